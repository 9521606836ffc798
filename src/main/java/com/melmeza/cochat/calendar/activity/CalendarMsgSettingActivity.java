/*
 * Shows two on/off notification switches and a row for clearing history. Each switch click flips
 * the stored value under its key through reverseKeyValue. renderIcons then reads both values again
 * through CalenSetValMgr and picks the open or closed icon.
 */
package com.melmeza.cochat.calendar.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.calendar.manager.CalenSetValMgr;

/**
 * 日程内容设置界面
 */
 public class CalendarMsgSettingActivity extends BaseActivity implements View.OnClickListener {
     private ImageView calendar_new_control;
     private ImageView refer_calendar_control;
     private RelativeLayout clear_news;

     @Override
     protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         requestWindowFeature(Window.FEATURE_NO_TITLE);
         setContentView(R.layout.activity_calendar_msg_setting);
         setBarTitle(getString(com.melmeza.base.R.string.calendar_msg_setting));
         calendar_new_control = (ImageView) findViewById(R.id.calendar_new_control);
         refer_calendar_control = (ImageView) findViewById(R.id.refer_calendar_control);
         clear_news = (RelativeLayout) findViewById(R.id.clear_news_record);
         calendar_new_control.setOnClickListener(this);
         refer_calendar_control.setOnClickListener(this);
         clear_news.setOnClickListener(this);
         // Draws the switches from the stored values once at startup; onClick redraws them after
         // every change.
         renderIcons();
     }

     @Override
     public void onClick(View v) {
         int id = v.getId();
         if (id == R.id.calendar_new_control) {
             reverseKeyValue("RLT_NEW_NTF", CalenSetValMgr.getRltNewNtf());
         } else if (id == R.id.refer_calendar_control) {
             reverseKeyValue("RF_CLD_NTF", CalenSetValMgr.getRfCldNtf());
         } else if (id == R.id.clear_news_record) {
             // The clear row only shows a toast; it changes no stored value.
             ToastUtils.shortMsg(com.melmeza.base.R.string.clear_news);
         }
         // Redraws both icons after any click, the clear row included, so they match the values
         // now stored.
         renderIcons();
     }

     private void renderIcons() {
         // Only the value 1 counts as on; any other value shows the closed icon.
         if (CalenSetValMgr.getRltNewNtf() == 1) {
             calendar_new_control.setImageResource(R.drawable.open_icon);
         } else {
             calendar_new_control.setImageResource(R.drawable.close_icon);
         }

         if (CalenSetValMgr.getRfCldNtf() == 1) {
             refer_calendar_control.setImageResource(R.drawable.open_icon);
         } else {
             refer_calendar_control.setImageResource(R.drawable.close_icon);
         }
     }

     /**
      * Writes 2 when the current value is 1 and writes 1 otherwise, so an unset or other value
      * turns on at the first click. For example, value 1 saves 2, and value 2 saves 1.
      */
     private void reverseKeyValue(String key, long value) {
         if (value == 1L) {
             KeyValueMgr.saveValue(key, 2L);
         } else {
             KeyValueMgr.saveValue(key, 1L);
         }
     }
 }

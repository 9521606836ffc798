/*
 * Settings screen for calendar sharing with two rows. One opens the share setup in
 * MyCalShareActivity and the other the block list in BlackListActivity. Both are started for a
 * result, under their own request code.
 */
package com.melmeza.cochat.calendar.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;

public class ShareCalendarSettingActivity extends BaseActivity {
    private RelativeLayout black_setting;
    private RelativeLayout share_setting;
    private TextView tv_black_num;
    private TextView tv_share_setting;
    /**
     * Request codes passed to startActivityForResult, distinct so a returned result can be told
     * apart by which screen produced it.
     */
    public static final int back_code_share = 122;
    public static final int back_code_black = 123;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_calendar_setting);
        setBarTitle(com.melmeza.base.R.string.share_calendar_setting);
        black_setting = (RelativeLayout) findViewById(R.id.share_black_list);
        share_setting = (RelativeLayout) findViewById(R.id.calendar_share);
        tv_black_num = (TextView) findViewById(R.id.tv_black_num);

        tv_share_setting = (TextView) findViewById(R.id.tv_share_setting);
        share_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShareCalendarSettingActivity.this, MyCalShareActivity.class);
                startActivityForResult(intent, back_code_share);
            }
        });
        black_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(ShareCalendarSettingActivity.this, BlackListActivity.class), back_code_black);
            }
        });
    }
}

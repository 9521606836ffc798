package com.melmeza.cochat.user.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.setting.service.SettingMgr;

/**
 * Three-choice picker for the stored MSG_NOT_ALERT value: the rows open_one, open_two and
 * open_three store 1, 2 and 0. Every click saves the value, pushes the settings with
 * SettingMgr.setting(null) and redraws the check marks, and the screen itself is the click
 * listener for all three rows.
 */
public class MessagesRemindSettingActivity extends BaseActivity implements View.OnClickListener {

    private ImageView remind_all, remind_night, remind_close;
    private RelativeLayout all, night, close;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_messages_remind_setting);
        setBarTitle(com.melmeza.base.R.string.messages_remind_no);

        initView();
        renderIcon();
        all.setOnClickListener(this);
        night.setOnClickListener(this);
        close.setOnClickListener(this);

    }

    private void initView() {
        remind_all = findViewById(R.id.remind_all_choose);
        remind_night = findViewById(R.id.remind_night_choose);
        remind_close = findViewById(R.id.remind_close_choose);
        all = findViewById(R.id.open_one);
        night = findViewById(R.id.open_two);
        close = findViewById(R.id.open_three);
    }

    private void renderIcon() {
        // All marks are hidden first, so exactly one is visible afterwards. Any value other than 1
        // or 2 marks the third row.
        remind_all.setVisibility(View.INVISIBLE);
        remind_night.setVisibility(View.INVISIBLE);
        remind_close.setVisibility(View.INVISIBLE);

        long value = SettingMgr.getMsgNotAlert();
        if (value == 1) {
            remind_all.setVisibility(View.VISIBLE);
        } else if (value == 2) {
            remind_night.setVisibility(View.VISIBLE);
        } else {
            remind_close.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void onClick(View v) {
        // Starts at 0, so a click from a view with any other id saves 0.
        long value = 0L;
        switch (v.getId()) {
            case R.id.open_one:
                value = 1L;
                break;
            case R.id.open_two:
                value = 2L;
                break;
            case R.id.open_three:
                value = 0L;
                break;
        }
        KeyValueMgr.saveValue("MSG_NOT_ALERT", value);
        SettingMgr.setting(null);
        renderIcon();
    }
}

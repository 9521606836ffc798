/*
 * New-message reminder screen: a single switch over the stored MSG_NOT_ALERT value, plus start and
 * end times that appear only while the switch is on. Time rows open DateTimeDialogPlugin's time
 * dialog, tagged "start" or "end". The chosen time comes back through a broadcast that
 * dateReceiver turns into today's date at that hour and minute, saves as R_TIME_START or
 * R_TIME_END through SettingMgr.getGMT, and shows in the row. Settings are pushed with
 * SettingMgr.setting(null) when the switch is turned off and on every back. The receiver is
 * registered in onCreate and unregistered in finish.
 */
package com.melmeza.cochat.user.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.cochat.ui.activity.BaseActivity2;
import com.melmeza.cochat.webview.plugin.DateTimeDialogPlugin;
import com.melmeza.echat.R;
import com.melmeza.function.setting.service.SettingMgr;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 新消息提示
 */
public class MessageActivity extends BaseActivity2 {

    private ImageView iv_open;
    private RelativeLayout rl_begintime;
    private RelativeLayout rl_endtime;
    private TextView iv_begintime;
    private TextView iv_endtime;

    /**
     * Both times default to "now" in initView, so a time dialog always has an initial value even
     * before any time was stored.
     */
    private Date initDate1;
    private Date initDate2;

    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mesaage);
        setBarTitle(com.melmeza.base.R.string.new_messages_remind);

        // Both callbacks are empty, so this screen draws from the locally stored values that
        // renderIcon reads, not from this response.
        SettingMgr.getSetting(new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
            }

            @Override
            public void onError(OutBean outBean) {
            }
        },false);

        initView();
        // renderIcon can throw ParseException when it reads the stored times. It is caught here so
        // the screen still opens.
        try {
            renderIcon();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        //注册广播监听时间选择
        registerReceiver(DateTimeDialogPlugin.action,dateReceiver);

        //开始时间触摸事件
        rl_begintime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locale.US keeps the digits in the initial-date string ASCII. The "whattime" tag
                // tells dateReceiver which of the two dates to update.
                String init = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(initDate1);
                Bean param=new Bean().set("dateMode", "TIME").set("initDate", init).set("whattime", "start");
                DateTimeDialogPlugin.instance().showTimeDialog(MessageActivity.this, param, null);
            }
        });
        //结束时间触摸事件
        rl_endtime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String init = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(initDate2);
                Bean param=new Bean().set("dateMode", "TIME").set("initDate", init).set("whattime", "end");
                DateTimeDialogPlugin.instance().showTimeDialog(MessageActivity.this, param, null);
            }
        });
    }

    private void initView() {
        iv_open = (ImageView) findViewById(R.id.iv_open);
        rl_begintime = (RelativeLayout) findViewById(R.id.rl_begintime);
        rl_endtime = (RelativeLayout) findViewById(R.id.rl_endtime);
        iv_begintime = (TextView) findViewById(R.id.iv_begintime);
        iv_endtime = (TextView) findViewById(R.id.iv_endtime);
        initDate1 = new Date();
        initDate2 = new Date();
    }


    /**
     * Stored values 1 and 2 both render as on and load the saved times. Any other value renders as
     * off, hides the time rows and clears the stored times. Each call attaches a fresh click
     * listener, which replaces the previous one.
     */
    private void renderIcon() throws ParseException {
        long value = SettingMgr.getMsgNotAlert();
        if (value == 1 || value == 2) {
            iv_open.setImageResource(R.drawable.open_icon);
            initDate1 = SettingMgr.getLocalTimeBegin();
            initDate2 = SettingMgr.getLocalTimeEnd();
            iv_begintime.setText(DateUtils.getCalendarTimestampString1(initDate1));
            iv_endtime.setText(DateUtils.getCalendarTimestampString1(initDate2));
        } else {
            iv_open.setImageResource(R.drawable.close_icon);
            rl_begintime.setVisibility(View.GONE);
            rl_endtime.setVisibility(View.GONE);
            KeyValueMgr.saveValue("R_TIME_START", "");
            KeyValueMgr.saveValue("R_TIME_END", "");
        }
        iv_open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long value = SettingMgr.getMsgNotAlert();
                // Turning off saves 0, clears both times and pushes the settings at once. Turning
                // on happens only from exactly 0: it saves 2 and calls renderIcon again to load
                // the times and relabel them. The new state is pushed later, on back.
                if (value == 1 || value == 2) {
                    iv_open.setImageResource(R.drawable.close_icon);
                    KeyValueMgr.saveValue("MSG_NOT_ALERT", 0L);
                    rl_begintime.setVisibility(View.GONE);
                    rl_endtime.setVisibility(View.GONE);
                    KeyValueMgr.saveValue("R_TIME_START", "");
                    KeyValueMgr.saveValue("R_TIME_END", "");

                    SettingMgr.setting(null);
                } else {
                    if (value == 0) {
                        iv_open.setImageResource(R.drawable.open_icon);
                        KeyValueMgr.saveValue("MSG_NOT_ALERT", 2L);
                        rl_begintime.setVisibility(View.VISIBLE);
                        rl_endtime.setVisibility(View.VISIBLE);
                        try {
                            renderIcon();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

    }

    /**
     * The time extra is expected as "H:mm" (length 4) or "HH:mm" (length 5). For example, "9:05"
     * gives hour "9" and minute "05", which become 9 and 5, and "21:30" gives 21 and 30. For any
     * other length the hour stays "", so Integer.parseInt throws.
     */
    BroadcastReceiver dateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String whatTime = intent.getStringExtra("whattime");
            String time =intent.getStringExtra("time");
            if (whatTime.equals("start")) {
                String hour = "";
                String min = "";
                if(time.length()==4) {
                    hour = time.substring(0,1);
                    min =time.substring(2);
                }else if(time.length()==5){
                    hour = intent.getStringExtra("time").substring(0,2);
                    min =intent.getStringExtra("time").substring(3);
                }
                initDate1.setHours(Integer.parseInt(hour));
                initDate1.setMinutes(Integer.parseInt(min));
                Date date=new Date();
                // The year, month and day are reset to today, keeping the picked hour and minute.
                // The stored value is therefore today's date at that time, in local time,
                // converted by SettingMgr.getGMT.
                initDate1.setYear(date.getYear());
                initDate1.setMonth(date.getMonth());
                initDate1.setDate(date.getDate());
                KeyValueMgr.saveValue("R_TIME_START", SettingMgr.getGMT(initDate1));
                iv_begintime.setText(DateUtils.getCalendarTimestampString1(initDate1));
            } else if (whatTime.equals("end")) {
                String hour = "";
                String min = "";
                if(time.length()==4) {
                    hour = time.substring(0,1);
                    min =time.substring(2);
                }else if(time.length()==5){
                    hour = intent.getStringExtra("time").substring(0,2);
                    min =intent.getStringExtra("time").substring(3);
                }

                initDate2.setHours(Integer.parseInt(hour));
                initDate2.setMinutes(Integer.parseInt(min));
                Date date=new Date();
                initDate2.setYear(date.getYear());
                initDate2.setMonth(date.getMonth());
                initDate2.setDate(date.getDate());
                KeyValueMgr.saveValue("R_TIME_END", SettingMgr.getGMT(initDate2));
                iv_endtime.setText(DateUtils.getCalendarTimestampString1(initDate2));
            }
        }
    };

    /**
     * Unregistering is wrapped in try, so a failure there is only logged once finishing has
     * already started.
     */
    @Override
    public void finish() {
        super.finish();
        try{
        unregisterReceiver(dateReceiver);}catch (Exception e){
            EMLog.e("error",e.toString(),e);
        }
    }

    @Override
    public void back(View view) {
        super.back(view);
        // Every back pushes the current local settings to the server, including times picked since
        // the last push.
        SettingMgr.setting(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The hardware back key goes through back(null) so the settings are pushed, and then
            // the key is still passed to the default handling.
            back(null);
        }
        return super.onKeyDown(keyCode, event);
    }
}

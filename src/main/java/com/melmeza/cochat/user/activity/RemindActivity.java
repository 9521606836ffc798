/*
 * Shows four notification switches (new-message alerts, notification detail, sound, vibration) as
 * open or closed icons, and flips the matching stored value on each tap. Icons are drawn from
 * SettingMgr's getters at creation, again after SettingMgr.getSetting succeeds, and after every
 * tap. Each tap goes through reverseKeyValue, which saves the flipped value under a KeyValueMgr
 * key and then calls SettingMgr.setting. The ringer mode read in onResume decides whether sound or
 * vibration may be turned back on.
 */
package com.melmeza.cochat.user.activity;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.setting.service.SettingMgr;

public class RemindActivity extends BaseActivity implements View.OnClickListener{
    private ImageView new_message_closeicon,notice_detail_closeicon,sound_closeicon,vibration_closeicon;
    private RelativeLayout message_disturb;
    private View rl_bottom;
    /**
     * Captured in onResume; onClick reads it to decide whether enabling sound or vibration is
     * allowed.
     */
    private int ringerMode;
    /**
     * Created with the activity, so posted work runs on the thread that built the activity, where
     * views may be touched.
     */
    private Handler handler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_remind);
        setBarTitle(com.melmeza.base.R.string.new_messages_remind);
        // Views must be bound before the listeners and renderIcons below use them.
        initView();
        message_disturb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RemindActivity.this,MessageActivity.class);
                startActivity(intent);
            }
        });
        // The first draw uses the values SettingMgr already holds, so the screen is filled before
        // the server reply arrives.
        renderIcons();

        SettingMgr.getSetting(new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                // The reply may arrive on another thread, so the redraw is posted to handler; on
                // error nothing happens and the first draw stays.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        renderIcons();
                    }
                });
            }

            @Override
            public void onError(OutBean outBean) {

            }
        },false);
        new_message_closeicon.setOnClickListener(this);
        notice_detail_closeicon.setOnClickListener(this);
        sound_closeicon.setOnClickListener(this);
        vibration_closeicon.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume, not only at creation, so a ringer change made in system settings
        // while this screen was hidden is seen on the next tap.
        AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        //判断当前处于什么模式
        ringerMode = am.getRingerMode();
    }

    /**
     * A value of 1 means on and draws open_icon; any other value draws close_icon.
     */
    private void renderIcons()
    {
        if (SettingMgr.getNewMsg()==1){
            new_message_closeicon.setImageResource(R.drawable.open_icon);
            // The rl_bottom section is shown only while new-message alerts are on.
            rl_bottom.setVisibility(View.VISIBLE);
        }else{
            new_message_closeicon.setImageResource(R.drawable.close_icon);
            rl_bottom.setVisibility(View.GONE);
        }
        if (SettingMgr.getNtfDisDtl()==1){
            notice_detail_closeicon.setImageResource(R.drawable.open_icon);
        }else{
            notice_detail_closeicon.setImageResource(R.drawable.close_icon);
        }
        if (SettingMgr.getNtfSound()==1){
            sound_closeicon.setImageResource(R.drawable.open_icon);
        }else{
            sound_closeicon.setImageResource(R.drawable.close_icon);
        }
        if (SettingMgr.getNtfShake()==1){
            vibration_closeicon.setImageResource(R.drawable.open_icon);
        }else{
            vibration_closeicon.setImageResource(R.drawable.close_icon);
        }
    }

    private void initView() {
        message_disturb = (RelativeLayout) findViewById(R.id.message_disturb);
        rl_bottom = findViewById(R.id.rl_bottom);
        new_message_closeicon = (ImageView) findViewById(R.id.new_message_closeicon);
        notice_detail_closeicon = (ImageView) findViewById(R.id.notice_detail_closeicon);
        sound_closeicon = (ImageView) findViewById(R.id.sound_closeicon);
        vibration_closeicon = (ImageView) findViewById(R.id.vibration_closeicon);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.new_message_closeicon) {
            reverseKeyValue("NEW_MSG", SettingMgr.getNewMsg());
        } else if (id == R.id.notice_detail_closeicon) {
            reverseKeyValue("NTF_DIS_DTL", SettingMgr.getNtfDisDtl());
        } else if (id == R.id.sound_closeicon) {
            // A value of 2 means sound is off, so this blocks only turning it on: in silent or
            // vibrate ringer mode a toast is shown and nothing is saved. Turning sound off is
            // never blocked.
            if(SettingMgr.getNtfSound() == 2 && ringerMode !=AudioManager.RINGER_MODE_NORMAL)
            {
                ToastUtils.shortMsg("请在系统设置页面检查响铃有没有开启。");
            } else {
                reverseKeyValue("NTF_SOUND",SettingMgr.getNtfSound());
            }
        } else if (id == R.id.vibration_closeicon) {
            // Enabling vibration is refused only in silent mode; vibrate mode passes, unlike the
            // sound check above.
            if(SettingMgr.getNtfShake() == 2 && (ringerMode ==AudioManager.RINGER_MODE_SILENT))
            {
                ToastUtils.shortMsg("请在系统设置页面检查震动有没有开启。");
            } else {
                reverseKeyValue("NTF_SHAKE",SettingMgr.getNtfShake());
            }
        }
        // Runs on every tap, including refused ones, so the icons are redrawn from SettingMgr's
        // getters each time.
        renderIcons();
    }

    /**
     * Flips a setting: 1 becomes 2, and any other value becomes 1, e.g. 2 → 1 and 0 → 1. The
     * caller passes the current getter value; the new value is saved before
     * SettingMgr.setting(null) is called.
     */
    private void reverseKeyValue(String key,long value)
    {
        if (value==1){
            KeyValueMgr.saveValue(key, 2l);
        }else{
            KeyValueMgr.saveValue(key, 1l);
        }
        SettingMgr.setting(null);
    }

}

/*
 * Privacy settings screen with three parts: a friend-verification switch kept in step with the
 * server, a row that opens the blacklist screen, and a gesture-password switch. Each switch shows
 * its state only by which of its two icons is visible, and a click reads that visibility to decide
 * the new state. getsetting fills the friend-verification icons from a locally cached value, or
 * from a server request when nothing is cached. A click uploads the new value and caches it only
 * after the server accepts it. onResume re-reads the stored gesture switch, so the icons are
 * corrected after returning from the gesture screens.
 */
package com.melmeza.cochat.user.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.setting.activity.UserBlackActivity;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.activity.CreateGestureActivity;
import com.melmeza.cochat.ui.activity.UnlockGestureActivity;
import com.melmeza.echat.R;

/**
 * 隐私设置：好友验证、黑名单、手势密码
 */
public class IntimitySettingActivity extends BaseActivity {
    /**
     * Compared against the stored gesture switch. Only "1" counts as on; any other stored value
     * shows the off icon.
     */
    public static String switch_on = "1";
    public static String switch_no = "0";
    private String TAG = "IntimitySettingActivity";

    private RelativeLayout need_invity;
    private ImageView need_invity_openicon;
    private ImageView need_invity_closeicon;
    private RelativeLayout rl_secret_phone_number;
    private RelativeLayout rl_work_number;
    private RelativeLayout rl_black_numer;
    private RelativeLayout Gestures_password;
    private RelativeLayout reset_ges;
    private ImageView Gestures_password_openicon;
    private ImageView Gestures_password_closeicon;

    /**
     * These are the values uploaded as FRIEND_NOT_VALIDATE. A cached value equal to close ("1")
     * shows the open icon, and any other non-empty value shows the close icon.
     */
    private String open = "2";
    private String close = "1";
    /**
     * Default when no gesture switch is stored. With "0", getshoushisetting shows the off icon.
     */
    private String shoushi = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_intimity_setting);

        setBarTitle(com.melmeza.base.R.string.intimity);

        need_invity = findViewById(R.id.need_invity);
        need_invity_openicon = findViewById(R.id.need_invity_openicon);
        need_invity_closeicon = findViewById(R.id.need_invity_closeicon);
        need_invity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The visible open icon is read as the current state. The icons flip right away,
                // before the upload answers, while the cache changes only in the upload's success
                // callback.
                if (need_invity_openicon.getVisibility() == View.VISIBLE) {
                    need_invity_openicon.setVisibility(View.INVISIBLE);
                    need_invity_closeicon.setVisibility(View.VISIBLE);
                    uploadFriendNotValidate(open);
                } else {
                    need_invity_openicon.setVisibility(View.VISIBLE);
                    need_invity_closeicon.setVisibility(View.INVISIBLE);
                    uploadFriendNotValidate(close);
                }
            }
        });
        rl_secret_phone_number = findViewById(R.id.rl_secret_phone_number);
        rl_secret_phone_number.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastUtils.shortMsg("手机号");
            }
        });
        rl_work_number = findViewById(R.id.rl_work_number);
        rl_work_number.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastUtils.shortMsg("办公电话");
            }
        });
        rl_black_numer = findViewById(R.id.rl_black_numer);
        rl_black_numer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The blacklist is handled entirely by UserBlackActivity; nothing is passed to it.
                startActivity(new Intent(IntimitySettingActivity.this, UserBlackActivity.class));
            }
        });
        Gestures_password = findViewById(R.id.Gestures_password);
        Gestures_password_openicon = findViewById(R.id.Gestures_password_openicon);
        Gestures_password_closeicon = findViewById(R.id.Gestures_password_closeicon);
        reset_ges=findViewById(R.id.reset_ges);


        String switchs = KeyValueMgr.getValue(KeyValueMgr.switch_shoushi_mima);
        StringUtils.isNotEmpty(switchs);
        switchs.equals("1");
        // Resetting goes through the unlock screen with the to_rest action, so the existing
        // gesture has to be entered before a new one is made.
        reset_ges.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(IntimitySettingActivity.this, UnlockGestureActivity.class);
                Bundle isres = new Bundle();
                isres.putString(UnlockGestureActivity.ACTION_go, UnlockGestureActivity.to_rest);
                intent.putExtras(isres);
                startActivity(intent);
            }
        });
        Gestures_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // These icon flips are only provisional. When the user comes back, onResume calls
                // getshoushisetting, which redraws both icons from the stored switch.
                if (Gestures_password_openicon.getVisibility() == View.VISIBLE) {
                    Gestures_password_openicon.setVisibility(View.INVISIBLE);
                    Gestures_password_closeicon.setVisibility(View.VISIBLE);
                } else {
                    Gestures_password_openicon.setVisibility(View.VISIBLE);
                    Gestures_password_closeicon.setVisibility(View.INVISIBLE);
                }
                String v = KeyValueMgr.getValue(KeyValueMgr.switch_shoushi_mima);
                // Any non-empty stored value, including "0", sends the user to unlock with
                // to_close. Only an absent or empty value opens gesture creation.
                if (StringUtils.isNotEmpty(v)) {
                    Bundle isres = new Bundle();
                    isres.putString(UnlockGestureActivity.ACTION_go, UnlockGestureActivity.to_close);
                    Intent intent = new Intent(IntimitySettingActivity.this, UnlockGestureActivity.class);
                    intent.putExtras(isres);
                    startActivity(intent);
                } else {
                    startActivity(new Intent(IntimitySettingActivity.this, CreateGestureActivity.class));
                }
            }
        });
        getsetting();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getshoushisetting();
    }

    /**
     * shoushi is replaced only when the store holds a non-empty value. Otherwise the field keeps
     * its last value, starting from "0". Example: stored "1" shows the open icon; stored "0" or
     * nothing shows the close icon.
     */
    private void getshoushisetting() {
        if (StringUtils.isNotEmpty(KeyValueMgr.getValue(KeyValueMgr.switch_shoushi_mima)))
            shoushi = KeyValueMgr.getValue(KeyValueMgr.switch_shoushi_mima);
        if (shoushi.equals(IntimitySettingActivity.switch_on)) {
            Gestures_password_openicon.setVisibility(View.VISIBLE);
            Gestures_password_closeicon.setVisibility(View.INVISIBLE);
        } else {
            Gestures_password_openicon.setVisibility(View.INVISIBLE);
            Gestures_password_closeicon.setVisibility(View.VISIBLE);
        }
    }

    private void getsetting() {
        // getshoushisetting also runs from onResume, so on first display the gesture icons are set
        // twice with the same result.
        getshoushisetting();
        String value = KeyValueMgr.getValue("FRIEND_NOT_VALIDATE");
        if (StringUtils.isNotEmpty(value)) {
            if (value.equals(close)) {
                need_invity_openicon.setVisibility(View.VISIBLE);
                need_invity_closeicon.setVisibility(View.INVISIBLE);
            } else {
                need_invity_openicon.setVisibility(View.INVISIBLE);
                need_invity_closeicon.setVisibility(View.VISIBLE);
            }
        } else {
            // 从网络加载请求
            ShortConnection.doAct("CC_ORG_USER_SETTING", "getSetting", null, new ShortConnHandler() {
                @Override
                public void onSuccess(final OutBean outBean) {
                    try {
                        // Reading the server response is wrapped in try, so a missing _DATA_ bean
                        // or field is logged instead of crashing the callback.
                        String msg = outBean.getBean("_DATA_").getStr("FRIEND_NOT_VALIDATE");
                        // The icon change is posted to the UI thread because views must be changed
                        // there.
                        IntimitySettingActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (msg.equals(close)) {
                                    need_invity_openicon.setVisibility(View.VISIBLE);
                                    need_invity_closeicon.setVisibility(View.INVISIBLE);
                                } else {
                                    need_invity_openicon.setVisibility(View.INVISIBLE);
                                    need_invity_closeicon.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    } catch (Exception e) {
                        EMLog.e(TAG, e.getMessage(), e);
                    }
                }

                @Override
                public void onError(final OutBean outBean) {
                    // On failure only a log entry is written, and the icons keep whatever
                    // visibility the layout gave them.
                    EMLog.e(TAG, "........" + outBean.getRealErrorMsg());
                }
            });
        }
    }

    /**
     * 上传好友验证设置
     */
    private void uploadFriendNotValidate(final String FRIEND_NOT_VALIDATE) {
        // Sends the chosen value to CC_ORG_USER_SETTING/setting. On success it shows a saved
        // message and caches the value through KeyValueMgr. On error it shows only a failure toast
        // and leaves the cache unchanged.
        Bean param = new Bean();
        param.set("FRIEND_NOT_VALIDATE", FRIEND_NOT_VALIDATE);
        ShortConnection.doAct("CC_ORG_USER_SETTING", "setting", param,
                new ShortConnHandler() {
                    @Override
                    public void onSuccess(OutBean outBean) {
                        IntimitySettingActivity.this.showLongMsg(getResources().getString(com.melmeza.base.R.string.sava_success));
                        KeyValueMgr.saveValue(KeyValueMgr.FRIEND_NOT_VALIDATE, FRIEND_NOT_VALIDATE);
                    }

                    @Override
                    public void onError(OutBean outBean) {
                        IntimitySettingActivity.this.showLongMsg("设置保存失败");
                    }
                });
    }

    /**
     * Public with a single View parameter, the signature an android:onClick handler needs; it just
     * closes the screen.
     */
    public void go_back(View view) {
        this.finish();
    }
}

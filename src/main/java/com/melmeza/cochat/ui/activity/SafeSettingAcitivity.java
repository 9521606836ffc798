/*
 * Security settings screen. It shows the login name and bound mobile number from the session's
 * login info, the account-protection state, and a gesture-password switch. Changing the password
 * starts with a dialog that sends the current password to the server for checking. On success the
 * reset screen opens; on failure a tip dialog shows the server message and brings the password
 * dialog back when it closes. The gesture row opens either an unlock screen that closes the
 * gesture or the create screen, depending on the stored switch value "1". onResume re-reads the
 * stored values to refresh the protection label and icon, the gesture icons and the mobile number,
 * so changes made on the opened screens show up on return.
 */
package com.melmeza.cochat.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.dialog.AnyViewDialog;
import com.melmeza.cochat.login.activity.ResetPsdActivity;
import com.melmeza.cochat.setting.activity.CommonDeviceActivity;
import com.melmeza.cochat.setting.activity.CountProtectActivity;
import com.melmeza.cochat.utils.ClickUtils;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.services.UserLoginInfo;

/**
 * 安全设置界面
 */

public class SafeSettingAcitivity extends BaseActivity {
    /**
     * Filled by getUserMsg from EMSessionManager's login info, which runs in both onCreate and
     * onResume, so it tracks the latest session data.
     */
    private UserLoginInfo currUser;
    //    登录账号
    private TextView account_code_me;
    //    修改密码
    private RelativeLayout update_password;
    //    绑定手机号码
    private RelativeLayout bind_phone_number;
    //    手机号码
    private String mobile;
    //    绑定手机号码
    private TextView tv_bind_number;
    //    账号保护
    private RelativeLayout count_protect;
    //    安全状态
    private TextView tv_count_protect;
    //    安全图标
    private ImageView img_count_protect;
    //    常用设备
    private RelativeLayout common_equipment;
    //    登录日志
    private RelativeLayout login_log;
    //    手势密码
    private RelativeLayout Gestures_password;
    //    重设手势密码
    private RelativeLayout reset_ges;
    private String open = "2";
    private String close = "1";
    private ImageView need_invity_closeicon;
    private ImageView need_invity_openicon;
    private ImageView Gestures_password_closeicon;
    private ImageView Gestures_password_openicon;
    /**
     * Tip dialog for failed password checks, created on the first failure and then reused. The
     * local Dialog named dialog in the password click handler shadows this field inside that
     * handler.
     */
    private AnyViewDialog dialog; // 自定义的提示信息dialog

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView; Android rejects window features
        // requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_safe_setting_acitivity);
        setBarTitle(getString(com.melmeza.base.R.string.safe));
        // Must come after setContentView, because getUserMsg looks up tv_bind_number in the
        // inflated layout.
        getUserMsg();
        // These two views are only filled in onResume, which runs after onCreate, so the lookups
        // here must happen first.
        tv_count_protect = (TextView) findViewById(R.id.tv_count_protect);
        img_count_protect = (ImageView) findViewById(R.id.img_count_protect);
        // 登录账号
        account_code_me = (TextView) findViewById(R.id.account_code_me);
        // 显示登录名
        account_code_me.setText(EMSessionManager.getLoginInfo().getLoginName());
        // 修改密码
        update_password = (RelativeLayout) findViewById(R.id.update_password);
        update_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
// 设置弹框，传递密码数据过去
                AlertDialog.Builder builder = new AlertDialog.Builder(SafeSettingAcitivity.this);
                // The inflated layout has no parent; the builder's setView attaches it to the
                // dialog's window.
                View footerView = getLayoutInflater().inflate(R.layout.edit_dialog, null);
                builder.setView(footerView);
                // Declared final so the nested listeners can dismiss it and so the error path can
                // hand it to showDialogTips to be shown again.
                final Dialog dialog = builder.create();
                final EditText edit_confrim = footerView.findViewById(R.id.edit_confrim);
                //                获得焦点时弹出软键盘
                edit_confrim.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            // Once the field has focus, the soft input mode is set to always
                            // visible, so the keyboard opens with the dialog instead of waiting
                            // for a tap.
                            dialog.getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    }
                });

                TextView del = (TextView) footerView.findViewById(R.id.cancel_eidt);
                del.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                TextView edit = (TextView) footerView.findViewById(R.id.confirm_edit);
                edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The text entered here is the current password; it is only sent if it is
                        // non-empty.
                        final String s = edit_confrim.getText().toString();
                        if (StringUtils.isEmpty(s)) {
                            ToastUtils.shortMsg("密码输入为空");
                            return;
                        }
//                         参数s  请求网络判断是否正确  如果不正确还在dialog中,弹出dialog设置txt
//                        如果密码对再跳转  不对就显示弹框提示用户
                        dialog.dismiss();
                        showLoadingDlg();
                        if (ClickUtils.doubleClickCheck(800)) {
                            return;
                        }
                        Bean param = new Bean();
                        // The entered text is sent under OLD_PASSWORD to the verifyUserPassword
                        // action of CC_ADMIN_USER_MGR; only success or error matters, and no data
                        // from the reply is read.
                        param.set("OLD_PASSWORD", s);

                        ShortConnection.doAct("CC_ADMIN_USER_MGR", "verifyUserPassword", param, new ShortConnHandler() {
                            @Override
                            public void onSuccess(OutBean outBean) {
                                // runOnUiThread moves the work onto the main thread, because the
                                // loading dialog and startActivity touch the UI; if the callback
                                // is already on the main thread, the work runs at once.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        cancelLoadingDlg();
                                        //  密码验证正确 跳转到重置密码界面
                                        startActivity(new Intent(SafeSettingAcitivity.this, ResetPsdActivity.class));
                                    }
                                });
                            }

                            @Override
                            public void onError(OutBean outBean) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        cancelLoadingDlg();
                                        // Only the text after the first comma of _MSG_ is shown,
                                        // so "A,B" displays "B". A message without a comma is
                                        // shown whole.
                                        String[] parts = outBean.getStr("_MSG_").split(",");
                                        // The input Dialog is passed in so that closing the tip
                                        // reopens it and the user can try again.
                                        showDialogTips(parts.length > 1 ? parts[1] : parts[0],dialog);
                                    }
                                });
                            }
                        });
                    }
                });
                dialog.show();
            }
        });

        //  已绑定的手机号码
        bind_phone_number = (RelativeLayout) findViewById(R.id.bind_phone_number);
        // 账号保护
        count_protect = (RelativeLayout) findViewById(R.id.count_protect);
        // CountProtectActivity changes the protection state; onResume reads it back from the
        // "safe_state" key when this screen returns.
        count_protect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //                跳到账号保护的界面
                startActivity(new Intent(SafeSettingAcitivity.this, CountProtectActivity.class));
            }
        });

        // 常用设备 管理登录的设备
        common_equipment = (RelativeLayout) findViewById(R.id.common_equipment);
        common_equipment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SafeSettingAcitivity.this, CommonDeviceActivity.class));
            }
        });

        //        登录日志  查看设备的登录日志
        login_log = (RelativeLayout) findViewById(R.id.login_log);
        login_log.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
//                跳转到登录日志界面
                startActivity(new Intent(SafeSettingAcitivity.this, LoginLogActivity.class));
            }
        });

        //        手势密码
        Gestures_password = (RelativeLayout) findViewById(R.id.Gestures_password);
        Gestures_password_openicon = (ImageView) findViewById(R.id.Gestures_password_openicon);
        Gestures_password_closeicon = (ImageView) findViewById(R.id.Gestures_password_closeicon);
        reset_ges = (RelativeLayout) findViewById(R.id.reset_ges);
        // Opens UnlockGestureActivity with ACTION_go set to to_rest and a password hint. onResume
        // only makes this row visible while the gesture switch is stored as "1".
        reset_ges.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SafeSettingAcitivity.this, UnlockGestureActivity.class);
                Bundle isres = new Bundle();
                isres.putString(UnlockGestureActivity.ACTION_go, UnlockGestureActivity.to_rest);
                intent.putExtras(isres);
                intent.putExtra("HINTSTR", getString(com.melmeza.base.R.string.qingshurummima));
                startActivity(intent);
            }
        });
        // The icons are flipped at once as visual feedback, and then the screen to open is chosen
        // from the stored switch. onResume later sets the icons again from the stored value, so
        // the flip only lasts until this screen comes back.
        Gestures_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only VISIBLE counts as on, so the toggle works whether the other state was set
                // to INVISIBLE here or GONE in onResume.
                if (Gestures_password_openicon.getVisibility() == View.VISIBLE) {
                    Gestures_password_openicon.setVisibility(View.INVISIBLE);
                    Gestures_password_closeicon.setVisibility(View.VISIBLE);
                } else {
                    Gestures_password_openicon.setVisibility(View.VISIBLE);
                    Gestures_password_closeicon.setVisibility(View.INVISIBLE);
                }
                String v = KeyValueMgr.getValue(KeyValueMgr.switch_shoushi_mima);
                // A value of "1" means a gesture is set. Closing it first asks for the original
                // gesture, with a hint and a success message. Any other value, including empty,
                // goes to creating a new gesture.
                if (StringUtils.isNotEmpty(v) && v.equals("1")) {
                    Bundle isres = new Bundle();
                    isres.putString(UnlockGestureActivity.ACTION_go, UnlockGestureActivity.to_close);
                    Intent intent = new Intent(SafeSettingAcitivity.this, UnlockGestureActivity.class);
                    intent.putExtras(isres);
                    intent.putExtra("HINTSTR", getString(com.melmeza.base.R.string.qingshuruyuanshimima));
                    intent.putExtra("SHOWMSG", getString(com.melmeza.base.R.string.guanbichenggong));
                    startActivity(intent);
                } else {
                    startActivity(new Intent(SafeSettingAcitivity.this, CreateGestureActivity.class));
                }
            }
        });
    }

    //    密码验证失败时的提示弹框
    private void showDialogTips(String s, final Dialog mDialog) {
        // On the first call the tip dialog is only created; on later calls the same instance is
        // shown again. In both cases its text and listeners are set again below for the current
        // failure.
        if (dialog == null) {
            dialog = new AnyViewDialog(this, R.layout.notice_alert_layout);
        } else {
            dialog.show();
        }
        View view = dialog.getview();
        TextView content = (TextView) view.findViewById(R.id.show_content);
        TextView button = (TextView) view.findViewById(R.id.tv_button);
        content.setText(s);
        // The button closes the tip and brings back the password dialog.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (mDialog != null) {
                    mDialog.show();
                }
            }
        });
        // Closing the tip any other way also reopens the password dialog, so the user always
        // returns to the input after a failure.
        dialog.setListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog1) {
                if (mDialog != null) {
                    mDialog.show();
                }
            }
        });
    }

    /**
     * 收起软键盘
     *
     * @param v
     */
    private void HideSoftKeyboard(View v) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Reads the mobile number from the current login info and shows it in tv_bind_number; it runs
     * from onCreate and again on each onResume.
     */
    private void getUserMsg() {
        currUser = EMSessionManager.getLoginInfo();
        mobile = currUser.getMobile();
        tv_bind_number = (TextView) findViewById(R.id.tv_bind_number);
        tv_bind_number.setText(mobile);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String v = KeyValueMgr.getValue(KeyValueMgr.switch_shoushi_mima);
        // A missing key defaults to "false", and only the exact text "true" counts as protected;
        // any other value shows the unprotected label and the lock-off icon.
        String value = KeyValueMgr.getValue("safe_state", "false");
        if (value.equals("true")) {
            tv_count_protect.setText(getResources().getString(com.melmeza.base.R.string.protectioned));
            img_count_protect.setImageResource(R.drawable.profile_lock_on);
        } else {
            tv_count_protect.setText(getResources().getString(com.melmeza.base.R.string.unprotectioned));
            img_count_protect.setImageResource(R.drawable.profile_lock_off);
        }
        // With "1" the reset row and the open icon show. Otherwise both are removed with GONE and
        // the closed icon shows.
        if (StringUtils.isNotEmpty(v) && v.equals("1")) {
            reset_ges.setVisibility(View.VISIBLE);
            Gestures_password_openicon.setVisibility(View.VISIBLE);
            Gestures_password_closeicon.setVisibility(View.GONE);
        } else {
            reset_ges.setVisibility(View.GONE);
            Gestures_password_openicon.setVisibility(View.GONE);
            Gestures_password_closeicon.setVisibility(View.VISIBLE);
        }
        getUserMsg();

    }
}

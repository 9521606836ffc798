/*
 * A screen for setting a new password: the user types it twice, strength bars update as the first
 * field changes, and a submit button checks the two entries before sending them through
 * LoginMgr.loginSetPsd. The submit button is enabled only while at least one field holds text,
 * through the INPUT_TAG and CONFIRM_TAG flags that the text watchers set and judgeTag reads. On
 * success two shared flags are saved and the screen closes once a delay helper calls back; on
 * error a toast shows and the screen stays open. An intent extra decides whether the user may
 * leave before finishing.
 */
package com.melmeza.cochat.login.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.base.R;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.SharedKeyValueMgr;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.dialog.AnyViewDialog;
import com.melmeza.cochat.ui.activity.BaseActivity2;
import com.melmeza.function.utils.DelayHandleUtil;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.login.service.LoginMgr;
import com.melmeza.function.news.utils.LogUtil;
import com.melmeza.function.services.UserLoginInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResetPsdActivity extends BaseActivity2 {
    /**
     * Intent extra key read in initView; when its boolean is false the back control is hidden and
     * back presses are ignored.
     */
    public static String canInterruptModifyTag="is_interrupt_modify_tag";
    /**
     * Passed as the reference time to the delay helper after a successful submit; nothing here
     * assigns it again, so it stays 0.
     */
    private static long recordTime = 0l;

    private LinearLayout back_parent;
    private TextView title;
    private EditText et_set_psd, et_confirm_psd;
    private TextView right_text;
    /**
     * INPUT_TAG and CONFIRM_TAG record whether each password field is non-empty; the text watchers
     * set them and judgeTag reads them.
     */
    private boolean INPUT_TAG = false;
    private boolean CONFIRM_TAG = false;
    private AnyViewDialog dialog;
    private String phoneNumber;
    private String user_code;
    /**
     * Defaults to true so the screen can be left unless the launching intent says otherwise.
     */
    private boolean canInterruptModifi=true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.melmeza.echat.R.layout.activity_set_all_chat_number);
        initView();
        initEvent();
    }

    private void initView() {
        back_parent = (LinearLayout) findViewById(com.melmeza.echat.R.id.back_parent);
        title = (TextView) findViewById(com.melmeza.R.id.title);
        et_set_psd = (EditText) findViewById(com.melmeza.echat.R.id.et_set_psd);
        et_confirm_psd = (EditText) findViewById(com.melmeza.echat.R.id.et_confirm_psd);
        right_text = (TextView) findViewById(com.melmeza.echat.R.id.tv_next);
        right_text.setVisibility(View.VISIBLE);
        title.setText(getString(R.string.setting_password));
        // A missing extra gives true, so leaving is allowed by default.
        canInterruptModifi=getIntent().getBooleanExtra(canInterruptModifyTag,true);

        if(canInterruptModifi){
            back_parent.setVisibility(View.VISIBLE);
        }else{
            // 拦截返回事件
            back_parent.setVisibility(View.GONE);
        }
        // Without login info user_code stays null; the field is only read by the chain that starts
        // in upateADPsd.
        UserLoginInfo currUser = EMSessionManager.getLoginInfo();
        if (currUser != null) {
            user_code = currUser.getCode();
        }
    }

    @Override
    public void onBackPressed() {
        // Skipping super when leaving is not allowed swallows the press; together with the hidden
        // back control this keeps the user on the screen.
        if(canInterruptModifi)
            super.onBackPressed();
    }

    private void initEvent() {
        right_text.setOnClickListener(rightListener);
        et_set_psd.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (StringUtils.isNotEmpty(s.toString())) {
                    // The strength value is the number of bars that updateBgColor shows; empty
                    // text skips the update.
                    int len = StringUtils.getPswdStrength(s.toString());
                    updateBgColor(len);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after each edit, so the flag always matches the field's current emptiness
                // before judgeTag runs.
                if (!TextUtils.isEmpty(s)) {
                    INPUT_TAG = true;
                } else {
                    INPUT_TAG = false;
                }
                judgeTag();
            }
        });

        et_confirm_psd.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                //新密码
                String setPwd = et_set_psd.getText().toString();
                //确认密码
                String confirmPwd = s.toString();
                if (setPwd.equals(confirmPwd)) {
                    if (StringUtils.isNotEmpty(et_set_psd.getText().toString())) {
                        findViewById(com.melmeza.echat.R.id.comfrim_icon).setVisibility(View.INVISIBLE);
                    } else {
                        findViewById(com.melmeza.echat.R.id.comfrim_icon).setVisibility(View.INVISIBLE);
                    }

                } else {
                    findViewById(com.melmeza.echat.R.id.comfrim_icon).setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s)) {
                    CONFIRM_TAG = true;
                } else {
                    CONFIRM_TAG = false;
                }
                judgeTag();
            }
        });

        // Both flags start false, so this first call disables the button before anything is typed.
        judgeTag();
    }

    private void showDialogTips(String message) {
        // One dialog instance is kept and reused; later calls show the existing one again.
        if (dialog == null) {
            dialog = new AnyViewDialog(this, com.melmeza.echat.R.layout.notice_alert_layout);
        } else {
            dialog.show();
        }
        // Message text and the button handler are set on each call, so the latest message replaces
        // any earlier one.
        View view = dialog.getview();
        TextView show_content = (TextView) view
                .findViewById(com.melmeza.echat.R.id.show_content);
        TextView tv_button = (TextView) view.findViewById(com.melmeza.echat.R.id.tv_button);
        show_content.setText(message);

        tv_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }

    private void HideSoftKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null)
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private View.OnClickListener rightListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HideSoftKeyboard(v);
            String psd = et_set_psd.getText().toString();
            //确认密码
            String confirmpsd = et_confirm_psd.getText().toString();

            // A mismatch is rejected first; only matching entries go on to the
            // StringUtils.regularVerifiPSWD pattern check.
            if (psd.equals(confirmpsd)) {
                    /**
                     * 正则校验可用密码
                     */
                    boolean tag = StringUtils.regularVerifiPSWD(psd);
                    if (!tag) {
                        showDialogTips(getString(R.string.Password_nofify_tips));
                        return;
                    }
            }else{
                showDialogTips(getString(R.string.password_different));
                return ;
            }

            // The account code comes from the intent's "name" extra when present, otherwise from
            // the current login info; if neither gives one, code stays an empty string.
            String code="";
            if(StringUtils.isNotEmpty(getIntent().getStringExtra("name"))){
               code=getIntent().getStringExtra("name");
            }
            if(StringUtils.isEmpty(code)){
                 UserLoginInfo currUser = EMSessionManager.getLoginInfo();
                 if (currUser != null) {
                     code = currUser.getCode();
                 }
            }
            // The loading dialog stays up until the delayed finish on success or the error
            // callback.
            showLoadingDlg();
            // psd and confirmpsd are equal at this point, so sending either gives the same
            // password.
            LoginMgr.loginSetPsd(code,confirmpsd,new CmdCallback() {
                @Override
                public void onSuccess(OutBean outBean) {
                    Log.i("dzw","loginSetPsd onSuccess outBean.json:"+JsonUtils.toJson(outBean));
                    // The callback is not assumed to run on the main thread, so shared-value
                    // writes and UI work are posted to it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SharedKeyValueMgr.saveValue("is_require_m_tag", "1");
                            SharedKeyValueMgr.saveValue("force_change_password", "1");
                            // The screen does not close at once: finishing waits until the delay
                            // helper calls ReachTheTime, which is posted back to the UI thread
                            // again.
                            DelayHandleUtil.setDelay(7001, recordTime, 1500, new DelayHandleUtil.HandleListener() {
                                @Override
                                public void ReachTheTime() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Both branches show the server's "_MSG_" text, so
                                            // whatever STATE is, the user sees the message and the
                                            // screen closes.
                                            if (outBean.getStr("STATE").equals("OK")) {
                                                ToastUtils.shortMsg(outBean.getStr("_MSG_"));
                                            } else {
                                                ToastUtils.shortMsg(outBean.getStr("_MSG_"));
                                            }
                                            cancelLoadingDlg();
                                            finish();
                                        }
                                    });
                                }
                            });
                        }
                    });
                }

                @Override
                public void onError(OutBean outBean) {
                    // On error the message is shown, the loading dialog is cancelled and the
                    // activity stays open so the user can try again.
                    LogUtil.i("dzw","loginSetPsd onError outBean.json:"+JsonUtils.toJson(outBean));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.shortMsg(outBean.getStr("_MSG_"));
                        }
                    });

                    cancelLoadingDlg();

                    EMLog.e("ERROR,",outBean.getRealErrorMsg());
                }
            });
        }
    };


    /**
     * Sends the new password to the CC_APP_AD "changePassowrd" action; on success it chains into
     * updateExchange, on failure it only shows a toast.
     */
    private void upateADPsd(String user_code, String confirmpsd) {
        Bean param = new Bean();
        param.set("user_code", user_code);
        param.set("password", confirmpsd);

        ShortConnection.doAct("CC_APP_AD", "changePassowrd", param, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // ResetPsdActivity.this.user_code is the field taken from login info in
                        // initView, not this method's parameter of the same name.
                        updateExchange(ResetPsdActivity.this.user_code);
                        ToastUtils.shortMsg(getString(R.string.ad_success));
                    }
                });
            }

            @Override
            public void onError(OutBean outBean) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.shortMsg(getString(R.string.ad_fail));
                    }
                });
            }
        });
    }

    /**
     * Calls SY_ORG_AUTHEXCHANGE "auth" for the given code; only success closes the screen, failure
     * shows a toast and keeps it open.
     */
    private void updateExchange(String user_code) {
        Bean param = new Bean();
        param.set("user_code", user_code);
        ShortConnection.doAct("SY_ORG_AUTHEXCHANGE", "auth", param, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.shortMsg(getString(R.string.exchange_success));
                        finish();
                    }
                });
            }

            @Override
            public void onError(OutBean outBean) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.shortMsg(getString(R.string.exchange_fail));
                    }
                });
            }
        });
    }


    private void judgeTag() {
        // Either field having text is enough to enable the button; a mismatch is only caught on
        // click, in rightListener.
        if (INPUT_TAG || CONFIRM_TAG) {
            showBtnClick();
        } else {
            hideBtnClick();
        }
    }

    private void showBtnClick() {
        // Enabled and clickable are always switched together with the text color, so the button's
        // look matches whether it accepts taps.
        right_text.setEnabled(true);
        right_text.setClickable(true);
        right_text.setTextColor(getResources().getColor(com.melmeza.echat.R.color.red));
    }

    private void hideBtnClick() {
        right_text.setClickable(false);
        right_text.setEnabled(false);
        right_text.setTextColor(getResources().getColor(com.melmeza.echat.R.color.actionsheet_half_red));
    }

    /**
     * Shows the first len bar and label children and hides the rest up to index 3; for example len
     * 2 shows children 0 and 1 and hides 2 and 3.
     */
    private void updateBgColor(int len) {

        LinearLayout ll_background = (LinearLayout) findViewById(com.melmeza.echat.R.id.ll_background);
        LinearLayout ll_background_text = (LinearLayout) findViewById(com.melmeza.echat.R.id.ll_background_text);


        // Each bar in ll_background is paired with the label at the same index in
        // ll_background_text, so both layouts need children at every index used.
        for (int i = 0; i < len; i++) {

            View childView = ll_background.getChildAt(i);
            childView.setVisibility(View.VISIBLE);

            View childText = ll_background_text.getChildAt(i);
            childText.setVisibility(View.VISIBLE);
        }

        // The fixed bound of 4 means four bars in total; len 4 skips this loop and len 0 hides
        // them all.
        for (int i = len; i < 4; i++) {
            View childView = ll_background.getChildAt(i);
            childView.setVisibility(View.INVISIBLE);

            View childText = ll_background_text.getChildAt(i);
            childText.setVisibility(View.INVISIBLE);
        }

    }


    /**
     * Rates a password from 0 to 4 by its length and by how many of four character classes occur:
     * digits, lowercase, uppercase and the listed punctuation.
     */
    private int getStrength(String psd) {
        int complexRate = 0;

        String reg1 = "\\d";
        String reg2 = "[a-z]";
        String reg3 = "[A-Z]";
        // A character class of punctuation symbols; the backslashes are doubled for the Java
        // string and escaped again for the regex.
        String reg4 = "[-`=\\\\\\[\\];',./~!@#$%^&*()_+|{}:\"<>?]";
        int num = 0;

        Pattern p1 = Pattern.compile(reg1);
        Matcher m1 = p1.matcher(psd);
        // find() needs only one match anywhere, so each class adds at most 1 and num ends between
        // 0 and 4.
        if (m1.find()) {
            num++;
        }

        Pattern p2 = Pattern.compile(reg2);
        Matcher m2 = p2.matcher(psd);
        if (m2.find()) {
            num++;
        }

        Pattern p3 = Pattern.compile(reg3);
        Matcher m3 = p3.matcher(psd);
        if (m3.find()) {
            num++;
        }

        Pattern p4 = Pattern.compile(reg4);
        Matcher m4 = p4.matcher(psd);
        if (m4.find()) {
            num++;
        }
        // Checks run in order, so "Abc123" (6 chars, 3 classes) gives 4; "abcdefgh12345" (13
        // chars, 2 classes) fails the first test and gives 3; "abc123" gives 2; "abc" gives 1.
        if (psd.length() >= 6 && num >= 3) {
            complexRate = 4;

        } else if (psd.length() >= 12 && num >= 2) {
            complexRate = 3;

        } else if (psd.length() >= 6 && num >= 2) {
            complexRate = 2;

        } else if (psd.length() == 0) {
            complexRate = 0;
        } else {
            complexRate = 1;
        }

        return complexRate;
    }

}

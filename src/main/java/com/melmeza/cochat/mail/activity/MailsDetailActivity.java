/*
 * Login form for one mail provider entry passed in as the MAIL_TAG map. The submit button is
 * enabled by judgeTag only while TAG_ACCOUNT and TAG_PSD are both true, and the text watchers call
 * judgeTag again after each edit. Submitting sends the trimmed account, the password and the
 * entry's ID to MailSettingMgr.saveMail. On success it broadcasts SEND_FINISH_INFORM and finishes.
 * On error it either offers IMAP help or shows a wrong-password toast.
 */
package com.melmeza.cochat.mail.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.dialog.ConfirmAndCancelDialog;
import com.melmeza.cochat.ui.activity.BaseActivity2;
import com.melmeza.cochat.webview.activity.MelmezaWebViewActivity;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.mail.service.MailSettingMgr;
import com.melmeza.function.services.UserLoginInfo;

import java.io.Serializable;
import java.util.HashMap;

public class MailsDetailActivity extends BaseActivity2 {

    private EditText etSetCount;//输入账号
    private EditText etConfirmPsd;//输入密码
    private Button btnCommit;//提交登录
    private UserLoginInfo currUser;

    /**
     * TAG_ACCOUNT starts true and TAG_PSD starts false, so the button begins disabled until a
     * password is typed.
     */
    private boolean TAG_ACCOUNT = true;
    private boolean TAG_PSD = false;


    private Bean mailBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_add);
        // Must run before setBarTitle and initView, which both read mailBean; mailBean is only set
        // when the MAIL_TAG extra is present.
        dataFromLastUI();
        setBarTitle(mailBean.getStr("NAME"));
        initView();
        initEvent();
    }

    private void dataFromLastUI() {
        Serializable map = getIntent().getSerializableExtra("MAIL_TAG");
        if (map != null) {
            // The extra is cast to HashMap<String, Object> and wrapped in a Bean.
            mailBean = new Bean((HashMap<String, Object>) map);
        }
    }

    private void initView() {
        etSetCount = (EditText) findViewById(R.id.et_set_count);
        etConfirmPsd = (EditText) findViewById(R.id.et_confirm_psd);
        btnCommit = (Button) findViewById(R.id.btn_commit);
        // The account hint depends on the entry's SMTP_HOST; for any other host the layout's own
        // hint stays.
        if (mailBean.getStr("SMTP_HOST").equals("smtp.qq.com")) {
            etSetCount.setHint("example@qq.com");
        } else if (mailBean.getStr("SMTP_HOST").equals("smtp.exmail.qq.com")) {
            etSetCount.setHint("example@company.com");
        }
        currUser = EMSessionManager.getLoginInfo();
        // The account field is prefilled with the logged-in user's email.
        etSetCount.setText(currUser.getEmail());
    }

    private void initEvent() {
        // Sets the button state before any typing; with the starting flags this disables it.
        judgeTag();
        etSetCount.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s)) {
                    TAG_ACCOUNT = true;
                } else {
                    TAG_ACCOUNT = true;
                }
                judgeTag();
            }
        });

        etConfirmPsd.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A non-empty password sets TAG_PSD, and judgeTag then enables the button only if
                // TAG_ACCOUNT is also true.
                if (!TextUtils.isEmpty(s)) {
                    TAG_PSD = true;
                } else {
                    TAG_PSD = false;
                }
                judgeTag();
            }
        });

        btnCommit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String etAccount = etSetCount.getText().toString().trim();
                String psd = etConfirmPsd.getText().toString().trim();
                String id = mailBean.getStr("ID");
                // The loading dialog is shown before the async call and cancelled in both
                // callbacks.
                showLoadingDlg("");
                MailSettingMgr.saveMail(etAccount, psd, id, new CmdCallback() {
                    @Override
                    public void onSuccess(OutBean outBean) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideKeybord();
                                sendFinishBroadcast();
                            }
                        });
                        // Runs on the callback's thread, outside the runOnUiThread block.
                        cancelLoadingDlg();
                    }

                    @Override
                    public void onError(final OutBean outBean) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideKeybord();
                                // A server message naming the help page triggers the IMAP prompt;
                                // any other error shows the fixed wrong-password toast whatever
                                // its cause.
                                if (outBean.getMsg().contains("163IMAP.jsp")) {
                                    openIMAP();
                                } else {
                                    String errorInfo = "密码错误,请重新输入密码";
                                    com.melmeza.base.utils.ToastUtils.shortMsg(errorInfo);
                                }
                            }
                        });
                        cancelLoadingDlg();
                    }
                });
            }
        });
    }

    private void openIMAP() {
        final ConfirmAndCancelDialog confirmAndCancelDialog = new ConfirmAndCancelDialog(this);
        confirmAndCancelDialog.setContentText("您还没有开通IMAP协议，是否查看开启帮助")
                .setConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The help page URL is the HTTP server base plus a fixed path, opened in
                        // the web view with a titled header.
                        String url = ServiceContext.getHttpServer()+"open/mail/help/163IMAP.jsp";
                        Intent intent = new Intent(
                                MailsDetailActivity.this,
                                MelmezaWebViewActivity.class
                        );
                        intent.putExtra(MelmezaWebViewActivity.PARAM_URL, url);
                        intent.putExtra(MelmezaWebViewActivity.PARAM_DISPLAY_HEADER, true);
                        intent.putExtra(MelmezaWebViewActivity.PARAM_HEADER_TITLE, "邮箱帮助");
                        startActivity(intent);
                        confirmAndCancelDialog.dismiss();
                    }
                });
    }

    private void sendFinishBroadcast() {
        // Notifies any receiver registered for SEND_FINISH_INFORM, then closes this screen.
        Intent intent = new Intent("SEND_FINISH_INFORM");
        sendBroadcast(intent);
        finish();
    }


    private void hideKeybord() {
        // Only hides the keyboard when a view has focus, since the window token comes from that
        // view.
        if (getCurrentFocus() != null)
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(getCurrentFocus()
                                    .getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void judgeTag() {
        // Both flags true gives a selected, clickable, enabled button with the red background;
        // otherwise the button is disabled and uses red_light.
        if (TAG_ACCOUNT && TAG_PSD) {
            showBtnClick();
        } else {
            hideBtnClick();
        }
    }

    private void hideBtnClick() {
        btnCommit.setSelected(false);
        btnCommit.setClickable(false);
        btnCommit.setEnabled(false);
        btnCommit.setBackgroundDrawable(getResources().getDrawable(R.drawable.red_light));
    }

    private void showBtnClick() {
        btnCommit.setSelected(true);
        btnCommit.setClickable(true);
        btnCommit.setEnabled(true);
        btnCommit.setBackgroundDrawable(getResources().getDrawable(R.drawable.red));
    }
}

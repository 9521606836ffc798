/*
 * Runs the second step of SMS-code login and of changing the bound phone number. It shows the
 * target number from the launching intent, runs a countdown before a new code may be requested,
 * and submits the typed code. With action tag SETTING_SHORT_TAG, the code is compared with msgId
 * and the new number and area are saved through MyInfoManager. Otherwise LoginMgr logs in by code:
 * msg_login goes through the forced-password check and after-login loading to MainActivity, while
 * forget_pswd stores the returned token and opens ResetPsdActivity. The countdown state in
 * wait_time and count is shared between the timer thread and the UI thread.
 */
package com.melmeza.cochat.login.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.callback.ResultCallback;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.cochat.ui.activity.BaseActivity2;
import com.melmeza.cochat.ui.activity.MainActivity;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMContactManager;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.login.service.LoginMgr;
import com.melmeza.function.manager.MyInfoManager;
import com.melmeza.function.news.utils.LogUtil;
import com.melmeza.function.services.LoginValidateMgr;
import com.melmeza.function.services.UserLoginInfo;

import java.util.Timer;
import java.util.TimerTask;

public class SafeCodeActivity extends BaseActivity2 {

    /**
     * Value put under the from_commit extra of MainActivity, only when modifyPSWDTag is true.
     */
    private String COMMIT_TAG = "commit_tag";
    private EditText et_phone_number;
    private EditText et_password;
    /**
     * Selects the flow: SETTING_SHORT_TAG changes the phone, msg_login or forget_pswd log in, and
     * any other value, including null, takes the login branch in nextStep.
     */
    private String actionTag;
    private String countryNumber;
    private String etPhoneNumber;
    private String userRoom;
    private TextView tv_cancel;
    private TextView tip2;
    /**
     * Starts as the MSG_ID extra and is replaced by each resend reply. The phone-change branch
     * compares the typed code with it, and the toasts treat OK as success and show any other value
     * as the message.
     */
    private String msgId;
    private TimerTask timerTask;
    /**
     * Static, so every instance shares it. Every countdown tick sets it to 0, the end of the
     * countdown sets it to 1, and the resend click sends a request only while it is 1.
     */
    public static int count = 0;  //判断时间即为0,即显示接收验证码 ,如果不为0,提示接收短信大约需要%s秒
    /**
     * Area value from area_number. The display uses only the part after the first '*', so
     * "Name*+86" shows "+86", and a value without '*' is shown whole.
     */
    private String quhao;
    private String newPhoneNumber;
    /**
     * Starts true and is overwritten with isNeedModify before gotoMainActivity reads it, because
     * login runs only from checkPSWD's callback.
     */
    private Boolean modifyPSWDTag = true;
    /**
     * 每次startCount()需要调用行代码, 而wait_time从下次开始应该恢复为原来值,不受前一次的影响
     * 故只能每次都赋值
     */
    private int wait_time = 60;


    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_security_code);
        // Must run before initView, which builds the displayed number from the extras read here.
        getData();
        initView();
        initEvent();
    }

    private void getData() {
        Intent intent = getIntent();
        actionTag = intent.getStringExtra("action_tag");
        countryNumber = intent.getStringExtra("countryNumber");
        etPhoneNumber = intent.getStringExtra("etPhoneNumber");
        userRoom = intent.getStringExtra("user_room");
        msgId = intent.getStringExtra("MSG_ID");
        quhao = intent.getStringExtra("area_number");
        newPhoneNumber = intent.getStringExtra("new_phone_number");

    }

    private void initView() {
        et_phone_number = (EditText) findViewById(R.id.et_phone_number);
        et_password = (EditText) findViewById(R.id.et_password);
        tip2 = (TextView) findViewById(R.id.tip2);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        if (StringUtils.isNotEmpty(actionTag) && "SETTING_SHORT_TAG".equals(actionTag)) {
            // In the phone-change flow the text is the area part after the first '*', a space,
            // then the new number; for example "Name*+86" gives "+86 " followed by the number.
            et_phone_number.setText(quhao.substring(quhao.indexOf("*") + 1) + " " + newPhoneNumber);
        } else {
            // Login flows show the country code and number exactly as ShortMsgLoginActivity passed
            // them.
            et_phone_number.setText(countryNumber + " " + etPhoneNumber);
        }

        // The resend handler later reads the number back out of this field, so the "code number"
        // form with a single space must be kept.
        et_phone_number.setTextColor(Color.GRAY);
    }

    private void initEvent() {
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        tip2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click disables the tip and restarts the countdown. wait_time is set back to 60
                // only after startCount, because the last countdown left it at -1 and the new
                // timer's first tick runs on another thread.
                tip2.setText(com.melmeza.base.R.string.cannot_accept_code);
                tip2.setClickable(false);
                startCount();
                wait_time = 60;
                // count is still 1 from the finished countdown at this point. The new timer sets
                // it to 0 only through runnables posted to the UI thread, and those run after this
                // handler returns.
                if (count>0) {
                String wholeNum = et_phone_number.getText().toString().trim();
                // The bare number is everything after the first space, so "+86 123456" gives
                // "123456".
                String etPhoneNumber = wholeNum.substring(wholeNum.indexOf(" ") + 1);
                String tag=null;
                // Only the phone-change flow passes a tag to resendCheckCode; login flows pass
                // null.
                if (StringUtils.isNotEmpty(actionTag)&&"SETTING_SHORT_TAG".equals(actionTag)){
                    tag = "SETTING_SHORT_TAG";
                }
                LoginValidateMgr.resendCheckCode(etPhoneNumber,tag, new ShortConnHandler() {
                    @Override
                    public void onSuccess(OutBean outBean) {
                        runOnUiThread( new Runnable() {
                            @Override
                            public void run() {
                                // The new MSG_ID replaces msgId, which changPhone later compares
                                // with the typed code.
                                msgId = outBean.getStr("MSG_ID");
                                if (msgId.equals("OK")){
                                    ToastUtils.shortMsg("验证码发送成功！");
                                }else {
                                    ToastUtils.shortMsg(msgId);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(OutBean outBean) {
                        // A failed resend is only logged, and the tip stays disabled until the new
                        // countdown ends.
                        EMLog.e("ERROR,",outBean.getRealErrorMsg());
                    }
                });
                }
                }
        });
        // The countdown starts as soon as the screen opens, so the resend tip is disabled for the
        // first period.
        startCount();
    }

    private void startCount() {
        tip2.setClickable(false);
        // Each call creates a new Timer whose task runs at once and then every 1000 ms on the
        // timer's own thread, and the task is stored in timerTask so run can cancel it.
        Timer timer = new Timer();
        timerTask = new TimerTask() {

            @Override
            public void run() {

                runOnUiThread(new Runnable() {//更新UI
                    @Override
                    public void run() {
                        // The runnable reads wait_time when it runs on the UI thread, which can be
                        // after the timer thread has decremented it. Adding 1 then shows the
                        // tick's starting value: a tick at 60 decrements to 59 and displays 60.
                        int num = wait_time + 1;
                        tip2.setText(String.format(
                                "接收短信大约需要%d秒", num));
                        count=0;//提示请稍等,不能点击

                    }
                });
                // At 0 a second runnable is posted after the first. The last tick therefore shows
                // the 1-second text with count 0 and then makes the tip clickable with count 1.
                // Starting from 60, this is the 61st tick, about 60 seconds in.
                if (wait_time == 0) {
                    runOnUiThread(new Runnable() {//更新UI
                @Override
                public void run() {
                        tip2.setClickable(true);
                        tip2.setText(getString(com.melmeza.base.R.string.cannot_accept_verify_code));
                        count=1;//点了之后接收短信
                    }
                    });
                    // Cancelling stops later runs, but this run still finishes, so the decrement
                    // below still happens.
                    timerTask.cancel();
                }
                wait_time--;
            }
        };
        timer.schedule(timerTask, 0, 1000);
    }


    /**
     * An empty code stops with a toast. SETTING_SHORT_TAG goes to changPhone, and every other tag
     * logs in by code. The keyboard is hidden as soon as the request starts, not when it
     * completes.
     */
    public void nextStep(View view) {
        String etPassword = et_password.getText().toString();
        if (StringUtils.isEmpty(etPassword)) {
            ToastUtils.shortMsg(getString(com.melmeza.base.R.string.write_verify_code));
            return;
        }

        if (StringUtils.isNotEmpty(actionTag) && "SETTING_SHORT_TAG".equals(actionTag)){
            changPhone(etPassword);
        }else {
            showLoadingDlg("");
            // Logs in with the number from the intent, not the displayed field, and the boolean is
            // true only for msg_login. For msg_login the loading dialog stays up until checkPSWD
            // cancels it.
            LoginMgr.loginByShortMsg(etPhoneNumber, etPassword, userRoom, "msgCode", "msg_login".equals(actionTag), new CmdCallback() {
                @Override
                public void onSuccess(OutBean outBean) {
                    LogUtil.longi("MPSWD", "loginByShortMsg() actionTag：" + actionTag + ",outBean.json:" + JsonUtils.toJson(outBean));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if ("msg_login".equals(actionTag)) {
                                checkPSWD();
                            } else if ("forget_pswd".equals(actionTag)) {
                                cancelLoadingDlg();
                                // The token from the reply is saved before ResetPsdActivity opens,
                                // because it is not passed as an extra.
                                EMSessionManager.getInstance().saveCurrentToken(outBean.getStr("USER_TOKEN"));
                                Intent intent = new Intent(SafeCodeActivity.this, ResetPsdActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }
                    });
                }

                @Override
                public void onError(final OutBean outBean) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cancelLoadingDlg();
                            ToastUtils.shortMsg(outBean.getRealErrorMsg());
                        }
                    });
                    EMLog.e("ERROR,", outBean.getRealErrorMsg());
                }
            });
        }


        hideKeyboard(view);
    }

    /**
     * The typed code must equal msgId exactly. On a match the server changes the current user's
     * phone and area, and only on success are USER_MOBILE and USER_ROOM set on the login info and
     * saved locally. cancelLoadingDlg is called on the callback thread, while toasts and finish go
     * through runOnUiThread.
     */
    private void changPhone(String word) {
        if (!word.equals(msgId)){
            ToastUtils.shortMsg("请输入正确验证码");
            return;
        }
        UserLoginInfo currUser = EMSessionManager.getLoginInfo();
        showLoadingDlg("");
        MyInfoManager.changePhoneAndArea(currUser, newPhoneNumber, quhao, msgId, new CmdCallback() {
            @Override
            public void onSuccess(OutBean outBean) {
                cancelLoadingDlg();
                currUser.set("USER_MOBILE",newPhoneNumber);
                currUser.set("USER_ROOM",quhao);
                EMContactManager.saveToLocal(currUser,"USER_MOBILE");
                EMContactManager.saveToLocal(currUser,"USER_ROOM");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.shortMsg(getString(com.melmeza.base.R.string.task_modify_success));
                        finish();
                    }
                });

            }

            @Override
            public void onError(OutBean outBean) {
                cancelLoadingDlg();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.shortMsg("修改失败");
                    }
                });
            }
        });


    }

    /**
     * Reached only for msg_login after a successful code login. The check result is stored before
     * login() runs, so gotoMainActivity sees it.
     */
    private void checkPSWD() {
        EMSessionManager.checkPSWDForcedToModify(new ResultCallback() {
            @Override
            public void onResult(OutBean outBean) {
                LogUtil.longi("MPSWD", "outBean.json:" + JsonUtils.toJson(outBean));
                modifyPSWDTag = outBean.getBoolean("isNeedModify");
                cancelLoadingDlg();
                login();
            }
        });
    }

    /**
     * MainActivity opens whether the after-login loading succeeds or fails. Only an exception
     * thrown while starting the load logs out and shows the failure text with the exception
     * message.
     */
    private void login() {
        try {
            EMSessionManager.loadDatasAfterLogin(new CmdCallback() {
                @Override
                public void onSuccess(OutBean outBean) {
                    gotoMainActivity();
                }
                @Override
                public void onError(OutBean outBean) {
                    EMLog.e("ERROR,",outBean.getRealErrorMsg());
                    gotoMainActivity();
                }
            });
        } catch (Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EChatApp.getInstance().logout(null);
                }
            });
            String msg = getResources().getString(com.melmeza.base.R.string.login_failure_failed);
            showLongMsg(msg + e.getMessage());
            cancelLoadingDlg();
        }
    }

    private void gotoMainActivity() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SafeCodeActivity.this, MainActivity.class);
                // from_commit is added only when the check reported that the password must be
                // changed.
                if (modifyPSWDTag) {
                    LogUtil.i("MPSWD", "gotoMainActivity() modifyPSWDTag:" + String.valueOf(modifyPSWDTag));
                    intent.putExtra("from_commit", COMMIT_TAG);
                }
                intent.putExtra("phone_number", etPhoneNumber);
                startActivity(intent);

                try {
                    // OFF_TIME is cleared to an empty string. A failed save is ignored, so the
                    // activity still finishes after starting MainActivity.
                    KeyValueMgr.saveValue("OFF_TIME", "");
                } catch (Exception e) {
                }

                finish();
            }
        });
    }

    /**
     * 隐藏键盘
     * @param v
     */
    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}

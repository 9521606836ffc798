/*
 * Screen where the user enters an SMS verification code to finish a login or device binding.
 * onCreate reads a JSON bean from the intent, shows the last four digits of the mobile number and
 * the message id, and fires a click on the get-code view, which starts a countdown. Later clicks
 * on that view also ask the server to resend the code. judge submits the typed code; on success it
 * saves the login info and opens LoginSuccessTipActivity. The static count is reset in onDestroy,
 * so the automatic first click of a new screen does not trigger a resend.
 */
package com.melmeza.cochat.login.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.SpannableUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.services.LoginValidateMgr;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 功能描述:验证短信
 */

public class VerifyAccountActivity extends BaseActivity {

    /**
     * Holds the full mobile number at first, then is cut to its last four digits when longer than
     * four characters, e.g. "13800001234" becomes "1234".
     */
    private String formalPhoneNumber;
    /**
     * Created when the activity object is built, so the resend callbacks posted through it update
     * views on the main thread.
     */
    private Handler handler = new Handler();
    private TextView tip_content;// 提示信息的TextView框
    private EditText verify_code;// 验证码输入框
    /**
     * Static and shared by every instance: 0 means the first click has not happened yet, so no
     * resend is made. It is set to 1 after each click and reset to 0 in onDestroy.
     */
    public static int count = 0;
    /**
     * Seconds left in the countdown, read and decremented once per tick by the timer task; the
     * click handler sets it to 60.
     */
    private int wait_time = 25;// 多少秒倒计时
    private TimerTask timerTask;// 定时任务
    private TextView accept_verify_code;// 获取短信
    private Button verify_ok;
    /**
     * Request bean sent to the validate call. USER_MOBILE, MSG_ID, LOGIN_NAME and SSIC_ID are read
     * from it, and judge adds MSG_CODE.
     */
    private Bean bindData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_account);
        String bindDataJson = getIntent().getStringExtra(
                "BINDING_DEVICE_DATA_JSON");
        // An absent or empty extra falls back to a new Bean instead of being parsed.
        if (TextUtils.isEmpty(bindDataJson)) {
            bindData = new Bean();
        } else {
            bindData = JsonUtils.toBean(bindDataJson);
        }

        setBarTitle(getString(com.melmeza.base.R.string.verify_page_name));
        formalPhoneNumber = bindData.getStr("USER_MOBILE");
        // Only numbers longer than four characters are cut; shorter or empty ones are shown
        // unchanged.
        if (!TextUtils.isEmpty(formalPhoneNumber)
                && formalPhoneNumber.length() > 4) {
            formalPhoneNumber = formalPhoneNumber.substring(formalPhoneNumber
                    .length() - 4);
        }
        /********** 初始化短信的提示信息 *********/
        tip_content = (TextView) findViewById(R.id.tip_content);
        String megId = bindData.get("MSG_ID").toString();
        // The message id is joined into the format string itself, while %s takes the four-digit
        // tail.
        tip_content.setText(String.format(
                "为了您的信息安全,系统将向您尾号%s的注册手机号发送短信验证码(短信编号:" + megId + "),收到后请在下面输入。",
                formalPhoneNumber));

        TextView tip2 = (TextView) findViewById(R.id.tip2);
        // The red highlight covers a fixed character range of the tip2 string, so editing that
        // resource text can shift which characters turn red.
        SpannableString showwords = SpannableUtils.setTextForeground(
                SpannableString.valueOf(getString(com.melmeza.base.R.string.tip2)), 4, 6,
                Color.RED);
        tip2.setText(showwords);
        verify_code = (EditText) findViewById(R.id.verify_code);
        accept_verify_code = (TextView) findViewById(R.id.accept_verify_code);
        // Each click disables and greys out the view, then starts a new countdown.
        accept_verify_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accept_verify_code.setText(com.melmeza.base.R.string.accept_again);
                accept_verify_code.setClickable(false);
                accept_verify_code.setBackgroundResource(R.drawable.gray);
                startCount();
                wait_time = 60;
                // On the automatic first click count is still 0, so only the countdown runs; any
                // later click also calls resendVerifyCode.
                if (count > 0) {
                    // 重新发送短信
                    resendVerifyCode();
                }
                count = 1;
            }
        });
        // 模拟按钮点击
        accept_verify_code.performClick();

        verify_ok = (Button) findViewById(R.id.verify_ok);
        verify_ok.setClickable(true); // 允许点击
    }

    // 判断用户输入的验证码
    public void judge(View view) {
        // The typed code goes into bindData under MSG_CODE, so the whole bean, code included, is
        // sent for validation.
        bindData.set("MSG_CODE", verify_code.getText().toString());

        showLoadingDlg(null);
        // Stays disabled until onError turns it back on; on success the activity finishes instead.
        verify_ok.setClickable(false); // 点击按钮后,有可能触发多次,需要设置为不可点击
        LoginValidateMgr.validateCheckCode(bindData,
                new ShortConnHandler() {

                    @Override
                    public void onSuccess(OutBean outBean) {
                        cancelLoadingDlg();
                        /*校验成功,保存登录信息*/
                        EMSessionManager.getInstance().saveLoginInfoAfterLogin(outBean, bindData.getStr("LOGIN_NAME"));
                        // BIND_COUNT and BIND_LIMIT from the response are passed on as strings to
                        // the tip screen.
                        gotoLoginSuccessTipActivity(outBean.get("BIND_COUNT").toString(), outBean.get("BIND_LIMIT").toString());
                    }

                    @Override
                    public void onError(OutBean outBean) {
                        cancelLoadingDlg();
                        EMLog.e("ERROR,", outBean.getRealErrorMsg());
                        verify_ok.setClickable(true);
                    }
                });
    }

    // 跳转到登录成功的提示界面
    private void gotoLoginSuccessTipActivity(final String bindcount, final String bindlimit) {
        // Wrapped in runOnUiThread so starting the next screen and finishing this one happen on
        // the UI thread, whichever thread delivers onSuccess.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(VerifyAccountActivity.this,
                        LoginSuccessTipActivity.class).putExtra("BIND_COUNT", bindcount).putExtra("BIND_LIMIT", bindlimit);
                startActivity(intent);
                cancelLoadingDlg();
                finish();
            }
        });
    }


    /**
     * 开始计时,用于短信验证倒计时
     */
    private void startCount() {
        // Each call creates a new Timer, and the timerTask field keeps only the latest task.
        Timer timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Shows one more than wait_time; when wait_time is 0 the label briefly
                        // reads 1 before the get-code text replaces it.
                        int num = wait_time + 1;
                        accept_verify_code.setText(String.format("%d秒后重新获取", num));
                    }
                });
                // At zero the view becomes clickable again with its normal text and background,
                // and the task cancels itself. The decrement below still runs once more.
                if (wait_time == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            accept_verify_code.setClickable(true);
                            accept_verify_code.setText(getString(com.melmeza.base.R.string.get_verify_code));
                            accept_verify_code
                                    .setBackgroundResource(R.drawable.button_shape);
                        }
                    });
                    timerTask.cancel();
                }
                wait_time--;
            }
        };
        // The first tick runs without delay and then once every 1000 ms on the Timer's background
        // thread, which is why views are only touched through runOnUiThread.
        timer.schedule(timerTask, 0, 1000);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key returns false without calling the base handling; leaving goes through
        // back(View), which reopens the login screen.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return false;
        else
            return super.onKeyDown(keyCode, event);
    }

    /*重新发送验证码
     */
    public void resendVerifyCode() {

        showLoadingDlg("短信发送中...");

        // Only SSIC_ID from the bean is sent with the resend request.
        LoginValidateMgr.resendCheckCode(bindData.getStr("SSIC_ID"), null, new ShortConnHandler() {
            @Override
            public void onSuccess(final OutBean outBean) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelLoadingDlg();
                        ToastUtils.shortMsg("短信发送成功!");
                        // The new MSG_ID from the response replaces the message number shown in
                        // the tip.
                        String num = outBean.getStr("MSG_ID");
                        tip_content
                                .setText(String
                                        .format("为了您的信息安全,系统将向您尾号%s的注册手机号发送短信验证码(短信编号:" + num + "),收到后请在下面输入。",
                                                formalPhoneNumber));
                    }
                });
            }

            @Override
            public void onError(final OutBean outBean) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelLoadingDlg();
                        // An error message containing "Unauthorized" counts as a remote logout: a
                        // prompt is shown and the login screen is opened. Any other error message
                        // is shown as is.
                        if (outBean.getRealErrorMsg().contains("Unauthorized")) {
                            ToastUtils.shortMsg(getResources().getString(com.melmeza.base.R.string.remote_logout_prompt));
                            startLogin();
                        } else {
                            ToastUtils.shortMsg(outBean.getRealErrorMsg());
                        }
                    }
                });

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the shared counter so the next instance's automatic click only starts the
        // countdown.
        count = 0;
    }

    @Override
    public void back(View v) {
        // 返回登录界面
        super.back(v);
        // After the base back handling runs, MultiLoginActivity is started.
        startLogin();
    }

    private void startLogin() {
        Intent intent = new Intent(this, MultiLoginActivity.class);
        startActivity(intent);
    }
}

/*
 * Shows a login form for work-number accounts. It checks the typed username and password and
 * passes them to the base class's loginWithResult with the type "worknum". onCreate calls
 * checkLastUserData before renderView. renderView loads the current login user first, because
 * initView uses it to choose which navigation link to show, and then calls diaplsyOutMsg. Back
 * must be pressed twice within three seconds to exit. Layout passes can also measure the soft
 * keyboard height and store it under KEYBOARD_HEIGHT.
 */
package com.melmeza.cochat.login.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.services.SharedKeyValueMgr;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.echat.R;
import com.melmeza.function.em.DemoHXSDKHelper;
import com.melmeza.function.login.service.LoginMgr;
import com.melmeza.function.utils.CommonUtils;

import java.util.Timer;
import java.util.TimerTask;

public class LoginWorkerActivity extends LoginBaseActivity {
    private EditText usernameEditText;
    private EditText passwordEditText;
    private EditText serverAddEdit;
    private TextView tv_worker_login;
    private TextView tv_cancel;
    /**
     * Holds the account returned by LoginMgr, or null when there is none; initView uses it to
     * choose between the cancel link and the worker-login link.
     */
    private Bean loginUserInfo;
    /**
     * Visible window height in pixels from the first layout pass; 0 means it has not been measured
     * yet, and later passes are compared against it.
     */
    private int mVisibleHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_worker_login);
        checkLastUserData();
        renderView();
    }

    /**
     * Must run after setContentView, because initView looks up the views and the listeners added
     * in initEvent use the fields it fills.
     */
    protected void renderView() {
        loginUserInfo = LoginMgr.getLoginUserInfo();
        initView();
        initEvent();
        diaplsyOutMsg();
    }

    private void initView() {
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        serverAddEdit = (EditText) findViewById(R.id.ip_address);
        usernameEditText = (EditText) findViewById(R.id.username);
        passwordEditText = (EditText) findViewById(R.id.password);
        tv_worker_login = (TextView) findViewById(R.id.tv_worker_login);

        // Exactly one of the two links is visible: with a known user the cancel link leads to
        // LoginSecondActivity, otherwise the link leads to LoginActivity.
        if (loginUserInfo != null) {
            tv_cancel.setVisibility(View.VISIBLE);
            tv_worker_login.setVisibility(View.GONE);
        } else {
            tv_cancel.setVisibility(View.GONE);
            tv_worker_login.setVisibility(View.VISIBLE);
        }

        LinearLayout ll_ip_address = (LinearLayout) findViewById(R.id.ll_ip_address);
        View line_horizontal1 = findViewById(R.id.line_horizontal1);
        // INVISIBLE rather than GONE keeps the space of the server address row outside debug
        // builds, so the rest of the form stays in place.
        if (ServiceContext.isDebug) {
            ll_ip_address.setVisibility(View.VISIBLE);
            line_horizontal1.setVisibility(View.VISIBLE);
        } else {
            ll_ip_address.setVisibility(View.INVISIBLE);
            line_horizontal1.setVisibility(View.INVISIBLE);
        }

        // The address field is filled only when an HTTP server is configured; doServiceAddr reads
        // this same field during login.
        if (ServiceContext.getHttpServer() != null) {
            EditText editText = (EditText) findViewById(R.id.ip_address);
            String httpAddr = ServiceContext.getServerAddress();
            if (httpAddr.contains("sampleworks")) {

            }
            editText.setText(httpAddr);
        }
    }

    private void initEvent() {
        tv_worker_login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginWorkerActivity.this, LoginActivity.class));
                SystemClock.sleep(300);
                finish();
            }
        });

        tv_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginWorkerActivity.this, LoginSecondActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // Any edit to the username empties the password field, so a password typed for one account
        // is not sent with another username.
        usernameEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                passwordEditText.setText(null);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The layout listener is added only while no keyboard height is stored, so once a nonzero
        // value has been saved, later launches skip the measurement.
        int keyboardHeight = SharedKeyValueMgr.getValue("KEYBOARD_HEIGHT", 0);
        if (keyboardHeight == 0) {
            usernameEditText.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    /**
     * Runs in this order: connectivity, then a non-empty username, then a non-empty password. Each
     * failure shows a toast and returns before any state is changed.
     */
    public void login(View view) {
        if (!CommonUtils.isNetWorkConnected(this)) {
            ToastUtils.shortMsg(com.melmeza.base.R.string.network_isnot_available);
            return;
        }

        final String currentUsername = usernameEditText.getText().toString();
        final String currentPassword = passwordEditText.getText().toString();

        // 判断用户名及密码是否为空
        if (TextUtils.isEmpty(currentUsername)) {
            ToastUtils.shortMsg(com.melmeza.base.R.string.User_name_cannot_be_empty);
            return;
        }
        if (TextUtils.isEmpty(currentPassword)) {
            ToastUtils.shortMsg(com.melmeza.base.R.string.Password_cannot_be_empty);
            return;
        }

        // progressShow, from the base class, means a login is already running; a repeated tap only
        // shows the loading dialog again and sends no second request.
        if (progressShow) {
            showLoadingDlg(getString(com.melmeza.base.R.string.Is_landing));
            return;
        }
        // 清除环信的USER_CODE
        DemoHXSDKHelper.getInstance().setUserCode("");
        // 设置服务地址
        doServiceAddr(serverAddEdit);

        loginWithResult(currentUsername, currentPassword, "worknum");
        manageKeyboard();
    }

    /**
     * Counts back presses since the last reset; a timer sets it back to 0 three seconds after the
     * first press.
     */
    private int keyBackClickCount = 0;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Post-increment: the first press matches case 0, and a second press within three
            // seconds matches case 1 and finishes. Any further press before the reset matches no
            // case and is only consumed.
            switch (keyBackClickCount++) {
                case 0:
                    ToastUtils.shortMsg("再按一次退出");
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            keyBackClickCount = 0;
                        }
                    }, 3000);
                    break;
                case 1:
                    if (!isFinishing()) {
                        finish();
                    }
                    break;
            }
            // Every back key-down is consumed here, so the default back handling never runs for
            // it; other keys and key-ups go to the superclass.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            getKeyboardHeight(usernameEditText);
        }
    };

    /**
     * The keyboard height is the drop in visible window height. If the first pass sees 1920 px and
     * a later pass with the keyboard open sees 1200 px, 720 is saved under KEYBOARD_HEIGHT.
     */
    private void getKeyboardHeight(View view) {
        Rect r = new Rect();
        view.getWindowVisibleDisplayFrame(r);
        int visibleHeight = r.height();
        EMLog.d("visibleHeight", "" + visibleHeight);
        if (mVisibleHeight == 0) {
            mVisibleHeight = visibleHeight;
        }
        if (mVisibleHeight != visibleHeight) {
            int keyboradHeight = mVisibleHeight - visibleHeight;
            SharedKeyValueMgr.saveValue("KEYBOARD_HEIGHT", keyboradHeight);
            // removeOnGlobalLayoutListener exists from API 16; on older versions the listener
            // stays attached and saves each changed height again.
            if (Build.VERSION.SDK_INT >= 16) {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
            }
        }
    }
}

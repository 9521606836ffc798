/*
 * Shows the main password login form. It accepts either a phone number or a work number, and a
 * privacy-agreement toggle must be selected before a request is sent. onCreate calls
 * checkLastUserData, then renderView: the current login user is loaded before initView so it can
 * decide whether the cancel link appears, and initEvent then wires the links. The SMS-login and
 * forgotten-password links both open ShortMsgLoginActivity and tell it which mode to use through
 * the ACTION extra. Back must be pressed twice within three seconds to exit, and layout passes can
 * store the soft keyboard height under KEYBOARD_HEIGHT.
 */
package com.melmeza.cochat.login.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.services.SharedKeyValueMgr;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.ui.activity.ZiZhuActivity;
import com.melmeza.cochat.utils.PhoneFormatCheckUtils;
import com.melmeza.echat.R;
import com.melmeza.function.em.DemoHXSDKHelper;
import com.melmeza.function.login.service.LoginMgr;
import com.melmeza.function.utils.CommonUtils;

import java.util.Timer;
import java.util.TimerTask;

public class MultiLoginActivity extends LoginBaseActivity {

    /**
     * The extra key and its two values that ShortMsgLoginActivity receives, set by the SMS-login
     * link and the forgotten-password link.
     */
    public final static String ACTION = "action_tag";

    public final static String ACTION_FORGET_PSWD = "forget_pswd";
    public final static String ACTION_MSG_LOGIN = "msg_login";
    private EditText usernameEditText;
    private EditText passwordEditText;
    private EditText serverAddEdit;
    private TextView tv_forget_pswd;
    private TextView tv_msg_login;
    private TextView tv_cancel;
    private TextView tv_userPrivate;
    private Bean loginUserInfo;
    /**
     * The selected state of this image is the agreement flag; login reads it, and initView turns
     * it on.
     */
    private ImageView iv_agree;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_login);
        checkLastUserData();
        renderView();
    }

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

        iv_agree = (ImageView) findViewById(R.id.aty_login_user_private_iv);
        tv_userPrivate = (TextView) findViewById(R.id.aty_login_user_private);

        tv_msg_login = (TextView) findViewById(R.id.tv_msg_login);
        tv_forget_pswd = (TextView) findViewById(R.id.tv_forget_pswd);
        // The agreement starts out selected, so login is not blocked unless the user deselects it.
        iv_agree.setSelected(true);

        LinearLayout ll_ip_address = (LinearLayout) findViewById(R.id.ll_ip_address);
        View line_horizontal1 = findViewById(R.id.line_horizontal1);
        String ipTag = getIntent().getStringExtra("canChangeIP");
        // The server address row is shown in debug builds, or when the launching intent carries
        // "canChangeIP" set to "1". Otherwise INVISIBLE hides it but keeps its space in the
        // layout.
        if (ServiceContext.isDebug || (StringUtils.isNotEmpty(ipTag) && "1".equals(ipTag))) {
            ll_ip_address.setVisibility(View.VISIBLE);
            line_horizontal1.setVisibility(View.VISIBLE);
        } else {
            ll_ip_address.setVisibility(View.INVISIBLE);
            line_horizontal1.setVisibility(View.INVISIBLE);
        }

        // The address field is filled only when an HTTP server is configured; doServiceAddr reads
        // this field during login.
        if (ServiceContext.getHttpServer() != null) {
            EditText editText = (EditText) findViewById(R.id.ip_address);
            String httpAddr = ServiceContext.getServerAddress();
            editText.setText(httpAddr);
        }

        // The cancel link back to LoginSecondActivity appears only when LoginMgr already has a
        // login user.
        if (loginUserInfo != null) {
            tv_cancel.setVisibility(View.VISIBLE);
        } else {
            tv_cancel.setVisibility(View.GONE);
        }
    }

    private void initEvent() {

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MultiLoginActivity.this, LoginSecondActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // This link and the forgotten-password link start the same activity without finishing this
        // one; only the ACTION value differs.
        tv_msg_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MultiLoginActivity.this, ShortMsgLoginActivity.class);
                intent.putExtra(ACTION, ACTION_MSG_LOGIN);
                startActivity(intent);
            }
        });

        tv_forget_pswd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MultiLoginActivity.this, ShortMsgLoginActivity.class);
                intent.putExtra(ACTION, ACTION_FORGET_PSWD);
                startActivity(intent);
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
        // The layout listener is added only while no keyboard height is stored; once a nonzero
        // value is saved, the measurement is skipped.
        int keyboardHeight = SharedKeyValueMgr.getValue("KEYBOARD_HEIGHT", 0);
        if (keyboardHeight == 0) {
            usernameEditText.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        }

        // Each tap flips the selected state, which login later checks.
        iv_agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (iv_agree.isSelected()) {
                    iv_agree.setSelected(false);
                } else {
                    iv_agree.setSelected(true);
                }
            }
        });


        // Opens ZiZhuActivity with a page title and a web address passed in the ZIZHU_TITLE and
        // ZIZHU_ACCESS_URL extras.
        tv_userPrivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MultiLoginActivity.this, ZiZhuActivity.class);
                intent.putExtra("ZIZHU_TITLE", "用户隐私协议");
                intent.putExtra("ZIZHU_ACCESS_URL", "https://portal.sampleworks.example/legal/legal.html");
                startActivity(intent);
            }
        });
    }

    /**
     * The checks run in order: connectivity, non-empty username, non-empty password, agreement
     * selected, no login in progress. Each failure shows a toast or the loading dialog and returns
     * before anything is changed.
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

        if (!iv_agree.isSelected()) {
            ToastUtils.shortMsg("请先阅读并同意用户隐私协议!");
            return;
        }

        // progressShow, from the base class, means a login is already running; a repeated tap only
        // shows the loading dialog again.
        if (progressShow) {
            showLoadingDlg(getString(com.melmeza.base.R.string.Is_landing));
            return;
        }

        // 清除环信的USER_CODE
        DemoHXSDKHelper.getInstance().setUserCode("");
        // 设置服务地址
        doServiceAddr(serverAddEdit);
        // A username that PhoneFormatCheckUtils accepts as a phone number is sent with the type
        // "mobile"; any other username is sent as "worknum".
        boolean isPhone = PhoneFormatCheckUtils.isPhoneLegal(currentUsername);
        String loginType = isPhone ? "mobile" : "worknum";
        loginWithResult(currentUsername, currentPassword, loginType);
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
            // seconds matches case 1 and finishes. Further presses before the reset match no case
            // and are only consumed.
            switch (keyBackClickCount++) {
                case 0:
                    ToastUtils.shortMsg("再按一次退出");
                    // Each first press creates a new Timer, whose own thread resets the counter
                    // after 3000 ms.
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
            // Every back key-down is consumed, so the default back handling never runs for it;
            // other keys and key-ups go to the superclass.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Visible window height from the first layout pass; 0 means it has not been measured yet.
     */
    private int mVisibleHeight;
    public ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            getKeyboardHeight(usernameEditText);
        }
    };

    /**
     * The keyboard height is the drop in visible height. For example, 1920 px on the first pass
     * and 1200 px with the keyboard open saves 720 under KEYBOARD_HEIGHT.
     */
    private void getKeyboardHeight(View view) {
        Rect r = new Rect();
        view.getWindowVisibleDisplayFrame(r);
        int visibleHeight = r.height();
        EMLog.d("visibleHeight", "" + visibleHeight);
        // The first pass, normally before the keyboard appears, becomes the baseline.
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

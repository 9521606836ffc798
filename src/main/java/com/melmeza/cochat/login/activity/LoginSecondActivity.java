/*
 * Second login screen for a returning user whose saved record LoginMgr supplies: only the password
 * is typed, and the account shown depends on the saved login type. onCreate may jump straight to
 * MainActivity through checkLastUserData. Otherwise each onResume re-reads the saved user, sends
 * the user to MultiLoginActivity when there is none, and rebuilds views, data, listeners and the
 * logout notice. login validates its inputs and hands off to loginWithResult. The screen also
 * measures the soft keyboard height once and stores it, and it needs two back presses within three
 * seconds to exit.
 */
package com.melmeza.cochat.login.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.services.SharedKeyValueMgr;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.cochat.ui.activity.CreateGestureActivity;
import com.melmeza.cochat.utils.ClickUtils;
import com.melmeza.echat.R;
import com.melmeza.function.em.DemoHXSDKHelper;
import com.melmeza.function.login.service.LoginMgr;
import com.melmeza.function.utils.CommonUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 2.判断之前是否已经登录过，登录过就直接进入到主页面 3.如果没有成功登录过，就选择去多用户登录页面
 */

public class LoginSecondActivity extends LoginBaseActivity {
	/**
	 * Stays null unless the saved login type is recognised; login refuses to run while it is
	 * empty.
	 */
	private String LOGIN_TYPE = null;
	/**
	 * Counts back presses; a timer resets it to 0 three seconds after the first press.
	 */
	private int keyBackClickCount = 0;
	public static final String    CANCHANGEIP           = "canChangeIP";

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_second_login);
		// If this finishes the activity on a restored session, the system skips onStart and
		// onResume, so renderView does not run.
		checkLastUserData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		renderView();
	}

	/**
	 * Runs on every resume, so the saved user is re-read and the listeners are set again each
	 * time. A missing or empty record sends the user to MultiLoginActivity instead.
	 */
	protected void renderView() {
		loginUserInfo = LoginMgr.getLoginUserInfo();
		if (loginUserInfo == null || loginUserInfo.isEmpty()) {
			Intent intent = new Intent(this, MultiLoginActivity.class);
			startActivity(intent);
			finish();
			return;
		}
		initView();
		initData();
		initEvent();
		diaplsyOutMsg();
	}

	/** 头像 */
	private ImageView avatar_setting_me_second;
	/** 电话 */
	private TextView  tv_phone_number_second;
	/** 密码框 */
	private EditText  password_second;
	/** 短信登录 */
	private TextView  tv_short_msg_second;
	/** 忘记密码 */
	private TextView  tv_forget_pswd;
	/** 切换账号 */
	private TextView  tv_change_account_second;
	/** 手势登录 */
	private TextView  tv_gesture_login_second;
	/** 服务器地址 */
	private EditText  editText;

	private Button    btnChangeIp;

	private void initView() {
		avatar_setting_me_second = (ImageView) findViewById(R.id.avatar_setting_me_second);
		tv_phone_number_second = (TextView) findViewById(R.id.tv_phone_number_second);
		password_second = (EditText) findViewById(R.id.password_second);
		tv_short_msg_second = (TextView) findViewById(R.id.tv_short_msg_second);
		tv_forget_pswd = (TextView) findViewById(R.id.tv_forget_pswd);
		tv_change_account_second = (TextView) findViewById(R.id.tv_change_account_second);
		tv_gesture_login_second = (TextView) findViewById(R.id.tv_gesture_login_second);
		editText = (EditText) findViewById(R.id.ip_address);
		btnChangeIp = (Button) findViewById(R.id.btn_longClick_changeIp);
		LinearLayout ll_ip_address = (LinearLayout) findViewById(R.id.ll_ip_address);
		View view = findViewById(R.id.line_horizontal1);
		// The server address row shows only in debug builds. In release it is INVISIBLE, so it
		// keeps its space in the layout, and its text is still applied on login.
		if (ServiceContext.isDebug) {
			ll_ip_address.setVisibility(View.VISIBLE);
			view.setVisibility(View.VISIBLE);
		} else {
			ll_ip_address.setVisibility(View.INVISIBLE);
			view.setVisibility(View.INVISIBLE);
		}
		if (ServiceContext.getHttpServer() != null) {
			editText = (EditText) findViewById(R.id.ip_address);
			String httpAddr = ServiceContext.getServerAddress();
			editText.setText(httpAddr);
		}
		// A stored KEYBOARD_HEIGHT of 0 means the height has not been measured yet, so the
		// measuring listener is attached only then.
		if (SharedKeyValueMgr.getValue("KEYBOARD_HEIGHT", 0) == 0) {
			password_second.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
		}
	}

	private String user_name;
	private String passwordSecond;
	private Bean   loginUserInfo;
	private String mobile;
	private String email;
	private String userCode;
	private String userName;

	/**
	 * Maps the saved logintype to LOGIN_TYPE and the account shown: mobile gives mobile and the
	 * phone number, worknum gives worknum and USER_WORK_NUM, and msgCode gives mobile and the
	 * phone number. Any other value, including the default empty string, leaves both unset.
	 */
	private void initData() {
		String logintype = null;
		if (loginUserInfo != null) {
			logintype = SharedKeyValueMgr.getValue("logintype", "");
			mobile = loginUserInfo.getStr("USER_MOBILE");
			email = loginUserInfo.getStr("USER_EMAIL");
			userCode = loginUserInfo.getStr("USER_CODE");
			userName = loginUserInfo.getStr("USER_WORK_NUM");
			user_name = loginUserInfo.getStr("USER_NAME");
		}
		String loginByMobile = "mobile";
		String loginByWorknum = "worknum";
		String loginByMsgCode = "msgCode";
		if (logintype != null) {
			if (logintype.equals(loginByMobile)) {
				LOGIN_TYPE = loginByMobile;
				tv_phone_number_second.setText(mobile);
			} else if (logintype.equals(loginByWorknum)) {
				LOGIN_TYPE = loginByWorknum;
				tv_phone_number_second.setText(userName);
			} else if (logintype.equals(loginByMsgCode)) {
				LOGIN_TYPE = loginByMobile;
				tv_phone_number_second.setText(mobile);
			}
		}
		if (StringUtils.isNotEmpty(userCode)) {
			loadHeadImg(userCode);
		}
	}

	/**
	 * Display waits for the next layout pass, so the image view has its size by then. The listener
	 * removes itself, so each call loads the image once; user_name feeds the fallback text
	 * options.
	 */
	private void loadHeadImg(String code) {
		ViewTreeObserver vto = avatar_setting_me_second.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				avatar_setting_me_second.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				String uri = ImagebaseUtils.getUserIconUrl(code);
				ImageLoaderParam param = ImageLoaderParam.getIconImageParam();
				ImageLoaderService.getInstance().displayImage(uri, avatar_setting_me_second, ImagebaseUtils.getUserImageOptions(user_name, avatar_setting_me_second, BuildConfig.userImageOptionsShowtextNum.intValue()), param);

			}
		});
	}

	/**
	 * 初始化监听
	 */
	private void initEvent() {
		tv_change_account_second.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				Intent intent = new Intent(LoginSecondActivity.this, MultiLoginActivity.class);
				startActivity(intent);
				finish();
			}
		});

		tv_short_msg_second.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				Intent intent = new Intent(LoginSecondActivity.this, ShortMsgLoginActivity.class);
				intent.putExtra("action_tag", "msg_login");
				startActivity(intent);
			}
		});

		tv_forget_pswd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Intent intent = new Intent(LoginSecondActivity.this, ShortMsgLoginActivity.class);
				intent.putExtra("action_tag", "forget_pswd");
				startActivity(intent);
			}
		});

		tv_gesture_login_second.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Intent intent = new Intent(LoginSecondActivity.this, CreateGestureActivity.class);
				startActivity(intent);
			}
		});

		// The handler and 10000 are passed to ClickUtils with the listener. The listener reopens
		// MultiLoginActivity with canChangeIP set to "1" and closes this screen.
		ClickUtils.setLongClick(EChatApp.getHandler(), btnChangeIp, 10000, new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				Intent intent = new Intent(LoginSecondActivity.this, MultiLoginActivity.class);
				intent.putExtra(LoginSecondActivity.CANCHANGEIP, "1");
				startActivity(intent);
				finish();
				return false;
			}
		});

	}

	/**
	 * The checks run in order, and each one stops with a toast: no network, empty password, then
	 * unknown login type. If a login is already in flight, the loading dialog is only shown again.
	 */
	public void login(View view) {
		if (!CommonUtils.isNetWorkConnected(this)) {
			ToastUtils.shortMsg(com.melmeza.base.R.string.network_isnot_available);
			return;
		}
		passwordSecond = password_second.getText().toString();
		if (TextUtils.isEmpty(passwordSecond)) {
			ToastUtils.shortMsg(com.melmeza.base.R.string.Password_cannot_be_empty);
			return;
		}
		if (StringUtils.isEmpty(LOGIN_TYPE)) {
			ToastUtils.shortMsg("请更换登录方式"); 
			return ;
		}
		if (progressShow) {
			showLoadingDlg(getString(com.melmeza.base.R.string.Is_landing));
			return;
		}
		// Clears the SDK helper's user code before a new attempt.
		DemoHXSDKHelper.getInstance().setUserCode("");
		String tvPhoneNemberSecond = tv_phone_number_second.getText().toString();

		// Applies the address field before logging in. An empty field only shows a toast, and the
		// login goes ahead.
		doServiceAddr(editText);

		loginWithResult(tvPhoneNemberSecond, passwordSecond,LOGIN_TYPE);
		manageKeyboard();
	}

	private int mVisibleHeight;

	/**
	 * The first call records the visible height without the keyboard. A later call with a
	 * different height stores the difference as the keyboard height and removes the listener. For
	 * example, 1920 before and 1180 with the keyboard open stores 740.
	 */
	private void getKeyboardHeight(View rootView) {
		Rect r = new Rect();
		rootView.getWindowVisibleDisplayFrame(r);
		int visibleHeight = r.height();
		EMLog.d("visibleHeight", "" + visibleHeight);
		if (mVisibleHeight == 0) {
			mVisibleHeight = visibleHeight;
		}
		if (mVisibleHeight != visibleHeight) {
			int keyboardHeight = mVisibleHeight - visibleHeight;
			SharedKeyValueMgr.saveValue("KEYBOARD_HEIGHT", keyboardHeight);
			// removeOnGlobalLayoutListener exists only from API 16, so on older devices the
			// listener stays attached.
			if (Build.VERSION.SDK_INT >= 16) {
				rootView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
			}
		}
	}

	private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			getKeyboardHeight(password_second);
		}
	};

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// 捕获返回键按下的事件
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// Uses post-increment. The first press (count 0) shows the hint and schedules the
			// reset. A second press within three seconds (count 1) finishes the activity, and
			// further presses do nothing.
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
			default:
				break;
			}
			// The back key-down is consumed here and does not reach the default handling.
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}

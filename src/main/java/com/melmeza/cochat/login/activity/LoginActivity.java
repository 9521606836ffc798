/*
 * Login screen that takes a phone number, with a country and area prefix, and a password, then
 * hands the combined credentials to the inherited login flow. Every onResume rebuilds its state
 * through renderView, which re-reads the stored login user, binds the views and listeners, and
 * shows any incoming message. Other links open country selection (the result comes back in
 * onActivityResult), SMS login, worker-number login, or a return to LoginSecondActivity. A
 * one-time global layout listener measures the soft keyboard height and stores it under
 * KEYBOARD_HEIGHT. The back key must be pressed twice within 3 seconds to close the screen.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.services.SharedKeyValueMgr;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.setting.activity.CountryActivity;
import com.melmeza.echat.R;
import com.melmeza.function.em.DemoHXSDKHelper;
import com.melmeza.function.login.service.LoginMgr;
import com.melmeza.function.utils.CommonUtils;

import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends LoginBaseActivity {
	private String LOGIN = "login";
	/**
	 * Request code that matches the CountryActivity result in onActivityResult.
	 */
	private final int LOGIN_COUNTRY_AND_AREA = 103;
	private EditText usernameEditText;
	private EditText passwordEditText;
	private EditText serverAddEdit;
	// 快捷登录
	private TextView tv_short_msg;
	// 工号登录
	private TextView tv_worker_login;
	/** 判断是否点击返回按钮两次退出系统 **/
	private int keyBackClickCount = 0;
	/** 选择国家区号 **/
	private RelativeLayout rl_choose_country;
	private TextView tv_zone_number;
	private TextView tv_area;
	private String countryName;
	private String countryNumber;
	/**
	 * Non-null when LoginMgr already holds a logged-in user. initView uses it to show the cancel
	 * link and hide worker-number login.
	 */
	private Bean loginUserInfo;
	private String userCode;
	private TextView tv_cancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		checkLastUserData();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the views, listeners and message display are set up again each
		// time the screen returns to the foreground.
		renderView();
	}

	public void renderView() {
		// 登录用户
		loginUserInfo = LoginMgr.getLoginUserInfo();
		initView();
		initEvent();
		diaplsyOutMsg();// 显示外界来的信息
	}

	private void initView() {
		// 获取服务ip地址
		serverAddEdit = (EditText) findViewById(R.id.ip_address);
		usernameEditText = (EditText) findViewById(R.id.username);
		passwordEditText = (EditText) findViewById(R.id.password);
		// 区号选择
		rl_choose_country = (RelativeLayout) findViewById(R.id.rl_choose_country);
		// 区号
		tv_zone_number = (TextView) findViewById(R.id.tv_zone_number);
		tv_area = (TextView) findViewById(R.id.tv_area);
		// 快捷登录
		tv_short_msg = (TextView) findViewById(R.id.tv_short_msg);
		// 工号登录
		tv_worker_login = (TextView) findViewById(R.id.tv_worker_login);
		tv_cancel = (TextView) findViewById(R.id.tv_cancel);
		LinearLayout ll_ip_address = (LinearLayout) findViewById(R.id.ll_ip_address);
		View line_horizontal1 = findViewById(R.id.line_horizontal1);
		String ipTag = this.getIntent().getStringExtra("canChangeIP");
		// The server address row is visible in debug builds or when the canChangeIP extra is
		// exactly "1". Otherwise it is INVISIBLE, so it still takes up layout space.
		if (ServiceContext.isDebug || (StringUtils.isNotEmpty(ipTag) && "1".equals(ipTag))) {
			ll_ip_address.setVisibility(View.VISIBLE);
			line_horizontal1.setVisibility(View.VISIBLE);
		} else {
			ll_ip_address.setVisibility(View.INVISIBLE);
			line_horizontal1.setVisibility(View.INVISIBLE);
		}

		if (ServiceContext.getHttpServer() != null) {
			EditText url = (EditText) findViewById(R.id.ip_address);
			String httpAddr = ServiceContext.getServerAddress();
			url.setText(httpAddr);
		}

		if (loginUserInfo != null) {
			tv_cancel.setVisibility(View.VISIBLE);
			tv_worker_login.setVisibility(View.GONE);
			// 是否是个人登录
			String room = loginUserInfo.getStr("USER_ROOM");
			if (StringUtils.isEmpty(room)) {
			}
		} else {
			tv_cancel.setVisibility(View.GONE);
		}

	}

	private void initEvent() {
		// 选择国家和区号
		rl_choose_country.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, CountryActivity.class);
				intent.putExtra("LOGIN", LOGIN);
				startActivityForResult(intent, LOGIN_COUNTRY_AND_AREA);

			}
		});
		// 快捷登录
		tv_short_msg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, ShortMsgLoginActivity.class));
			}
		});

		// 工号登录
		tv_worker_login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, LoginWorkerActivity.class));
				overridePendingTransition(R.anim.activity_login_open, R.anim.activity_login_close);

				SystemClock.sleep(300);
				finish();
			}
		});

		// 取消本次登录
		tv_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, LoginSecondActivity.class);
				startActivity(intent);
				finish();
			}
		});

		usernameEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any edit to the user name clears the password, so a password is never kept for a
				// different account.
				passwordEditText.setText(null);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// The keyboard listener is attached only while no height has been stored, since 0 is read
		// as "not yet measured".
		if (SharedKeyValueMgr.getValue("KEYBOARD_HEIGHT", 0) == 0) {
			usernameEditText.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
		}
	}

	/**
	 * 登录
	 * 
	 * @param view
	 */
	public void login(View view) {
		// The checks run in order: network, empty user name, empty password. The first one that
		// fails shows a toast and stops the login.
		if (!CommonUtils.isNetWorkConnected(this)) {
			ToastUtils.shortMsg(com.melmeza.base.R.string.network_isnot_available);
			return;
		}
		final String currentUsername = usernameEditText.getText().toString();
		final String currentPassword = passwordEditText.getText().toString();

		if (TextUtils.isEmpty(currentUsername)) {
			ToastUtils.shortMsg(com.melmeza.base.R.string.User_name_cannot_be_empty);
			return;
		}
		if (TextUtils.isEmpty(currentPassword)) {
			ToastUtils.shortMsg(com.melmeza.base.R.string.Password_cannot_be_empty);
			return;
		}

		// While a login is already in progress, the loading dialog is shown again and no second
		// request is sent.
		if (progressShow) {
			showLoadingDlg(getString(com.melmeza.base.R.string.Is_landing));
			return;
		}
		DemoHXSDKHelper.getInstance().setUserCode("");

		// 设置IP地址
		doServiceAddr(serverAddEdit);
		/** 组装区号和用户名 **/
		String tvArea = tv_area.getText().toString().trim();
		String tvZoneNumber = tv_zone_number.getText().toString().trim();
		// Example: area "X", zone "86" and user name "13800000000" give the login name
		// "X*86#13800000000".
		String quhao = tvArea + "*" + tvZoneNumber;

		String newCurrentUsername = quhao + "#" + currentUsername;

		loginWithResult(newCurrentUsername, currentPassword, "mobile");

		// 设置软键盘直接消失
		manageKeyboard();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == LOGIN_COUNTRY_AND_AREA && resultCode == RESULT_OK) {
			// data is assumed non-null on RESULT_OK, since CountryActivity returns its extras in
			// it.
			Bundle bundle = data.getExtras();
			countryName = bundle.getString("countryName");
			countryNumber = bundle.getString("countryNumber");
			tv_zone_number.setText(countryNumber);
			tv_area.setText(countryName);
		}
	}

	/**
	 * Window visible height taken at the first layout pass with the keyboard hidden. It is the
	 * baseline for measuring the keyboard.
	 */
	private int mVisibleHeight;
	private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			getKeyboardHeight(usernameEditText);
		}
	};

	/**
	 * 获取键盘高度
	 * 
	 * @param view
	 */
	private void getKeyboardHeight(View view) {
		Rect r = new Rect();
		view.getWindowVisibleDisplayFrame(r);
		int visibleHeight = r.height();
		EMLog.d("visibleHeight", visibleHeight + "");
		// The first layout pass only records the baseline. A later pass with the same height means
		// the keyboard is not showing.
		if (mVisibleHeight == 0) {
			mVisibleHeight = visibleHeight;
			return;
		}
		if (mVisibleHeight == visibleHeight) {
			return;
		}
		// 键盘高度
		int keyboardHeight = mVisibleHeight - visibleHeight;
		SharedKeyValueMgr.saveValue("KEYBOARD_HEIGHT", keyboardHeight);
		// removeOnGlobalLayoutListener exists only from API 16. Below that, the listener stays
		// attached and stores the height again on each change.
		if (Build.VERSION.SDK_INT >= 16) {
			view.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);// 首次获取后，停止监听
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// Post-increment: the first press (0) shows a toast and schedules the reset, and the
			// second press (1) finishes the activity. Later presses, 2 or more, match no case and
			// do nothing.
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
				if (!isFinishing())
					finish();
				break;

			}
			// Back key-downs are always consumed here, so the default back handling never runs for
			// them.
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}

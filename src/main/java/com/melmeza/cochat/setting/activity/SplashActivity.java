/*
 * Launch screen that decides where the app goes next. onCreate records a start time and forwards
 * the other-login flag. On Huawei devices it also fetches a push token in the background. If the
 * main screen is alive and the session is logged in, onCreate jumps straight back to it. Otherwise
 * onCreate shows the version with a fade-in, and onStart's background thread picks a route. The
 * routes are the guide pager after a version change, gesture unlock or the main screen for a
 * logged-in user, or a login screen. The shared start time sets each delay so the splash stays up
 * for roughly sleepTime.
 */
package com.melmeza.cochat.setting.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.common.ApiException;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.services.SharedKeyValueMgr;
import com.melmeza.base.utils.DeviceUtils;
import com.melmeza.base.utils.SmileUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.login.activity.LoginSecondActivity;
import com.melmeza.cochat.login.activity.MultiLoginActivity;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.activity.MainActivity;
import com.melmeza.cochat.ui.activity.UnlockGestureActivity;
import com.melmeza.echat.R;
import com.melmeza.function.em.DemoHXSDKHelper;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.login.service.LoginMgr;
import com.melmeza.function.services.UserLoginInfo;

public class SplashActivity extends BaseActivity {
	private static final String TP_LOGIN_MSG = "tp_msg_id";
	/**
	 * Created during field initialisation on the main thread, so runnables posted from the worker
	 * thread run on the UI thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Target splash duration in milliseconds, used by both delay calculations.
	 */
	private static final int sleepTime = 2000;
	private long start;
	private HuaweiApiClient client;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		start=System.currentTimeMillis();
		EMLog.i("wangming","43");
		// Only a true value is forwarded; false leaves the app-wide flag untouched.
		boolean idTag = getIntent().getBooleanExtra(TP_LOGIN_MSG, false);
		if(idTag) {
			EChatApp.getInstance().setOtherLogin(idTag);
		}
		if (isBrandHuawei()) {
			getToken();
		}
		// This fast path forwards notification extras only when EMNotifierAction is non-empty.
		if (EChatApp.sMainActivity != null && !EChatApp.sMainActivity.isFinishing()
				&& DemoHXSDKHelper.getInstance().isLogined()) {
			EMLog.i("wangming","45");
			Intent intent = new Intent(SplashActivity.this,
					MainActivity.class);
			intent.putExtra("Conversation", true);
			if(StringUtils.isNotEmpty(getIntent().getStringExtra("EMNotifierAction"))){
				intent.putExtra("EMNotifierAction", getIntent().getStringExtra("EMNotifierAction"));
				intent.putExtra("EMNotifier", getIntent().getStringExtra("EMNotifier"));
			}
			startActivity(intent);
			finish();
			return;
		} else {
			if(DemoHXSDKHelper.getInstance().isLogined()){
				// When logged in but the main screen is gone, OFF_TIME is cleared and any
				// exception from saving is ignored.
				try {
					KeyValueMgr.saveValue("OFF_TIME", "");
				} catch (Exception e) {
				}
			}
			RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.splash_root);
			TextView versionText = (TextView) findViewById(R.id.tv_version);
			versionText.setText(DeviceUtils.getVersion());
			
			// Fades the whole root from 30% to full opacity over 1000 ms.
			AlphaAnimation animation = new AlphaAnimation(0.3f, 1.0f);
			animation.setDuration(1000);
			rootLayout.startAnimation(animation);
		}
		initIKanalyzer();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on a worker thread so the guide sleep and the login-info load do not block the UI.
		new Thread() {
			@Override
			public void run() {
				// The guide path ignores start and always waits 2000 ms. It then stores the
				// current version, so the next launch skips the guide.
				if (needDisplayAndyView()) {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					}
					SharedKeyValueMgr.saveValue("ANDY_VIEW_APP_VERSION", getCurrentVersion());
					Intent intent=new Intent(SplashActivity.this, AndyViewPagerActivity.class);
					intent.putExtra("aa", true);
					startActivity(intent);
					finish();
				} else if (DemoHXSDKHelper.getInstance().isLogined()) {
					// If the saved login info cannot be loaded, the user is sent to login even
					// though the session reports logged in.
					boolean successLoadInfo = EMSessionManager.getInstance().loadLoginInfo();
					if (!successLoadInfo) {
						gotoLoginActivity();
						return;
					} else {
						LoginMgr.getModifyPswdTag();
						openingTheStatistical();		
					}
					// The callback does nothing, and navigation below does not wait for this load.
					EMSessionManager.loadDatasAfterLogin(new CmdCallback() {
						@Override
						public void onSuccess(OutBean outBean) {
						}

						@Override
						public void onError(OutBean outBean) {
						}
					});
					// The delay is sleepTime minus elapsed time minus 500, with a floor of 10 ms.
					// For example, 800 ms elapsed gives 700 ms, while 1600 ms elapsed gives -100
					// and falls to 10.
					long costTime = System.currentTimeMillis() - start;  
			        //等待sleeptime时长  
		            long delayTimme;
					if (sleepTime - costTime-500 > 0) {
						delayTimme = sleepTime - costTime-500;
					} else {
						delayTimme = 10;
					}
					EMLog.i("wangming","run: start:"+start+"---costTime"+costTime+"---delayTimme"+delayTimme);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							String switchs=KeyValueMgr.getValue(KeyValueMgr.switch_shoushi_mima);
							// When the gesture switch is "1", the unlock screen is opened with the
							// to_main action and OFF_TIME is cleared. Otherwise the main screen
							// opens, carrying any notification extras.
							if(StringUtils.isNotEmpty(switchs)&&switchs.equals("1")){
								Bundle isres = new Bundle();
								isres.putString(UnlockGestureActivity.ACTION_go,UnlockGestureActivity.to_main);
								Intent intent = new Intent(SplashActivity.this, UnlockGestureActivity.class);
								intent.putExtras(isres);
								intent.putExtra("HINTSTR", getString(com.melmeza.base.R.string.qingshuruyanzhengmima));
								intent.putExtra("HAVENODATA", false);
								startActivity(intent);
								KeyValueMgr.saveValue("OFF_TIME", "");
							}else{
								Intent intent = new Intent(SplashActivity.this, MainActivity.class);
								if(StringUtils.isNotEmpty(getIntent().getStringExtra("EMNotifierAction"))){
									intent.putExtra("EMNotifierAction", getIntent().getStringExtra("EMNotifierAction"));
									intent.putExtra("EMNotifier", getIntent().getStringExtra("EMNotifier"));
								}
								startActivity(intent);
							}
							// This finishes the splash screen in both branches.
							finish();
						}
					}, delayTimme);
				} else {
					gotoLoginActivity();
				}
				// The anonymous Thread has no target Runnable, so this call returns without doing
				// anything.
				super.run();
			}
		}.start();
	}

	/**
	 * SmileUtils.init runs on its own thread and is not awaited before navigation.
	 */
	private void initIKanalyzer(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				SmileUtils.init();
			}
		}).start();
	}
	private String getCurrentVersion() {
		return DeviceUtils.getVersion();
	}

	/**
	 * Returns true on first run, when no version is stored, and whenever the stored version
	 * differs from the current one.
	 */
	private boolean needDisplayAndyView() {
		String appVersion = SharedKeyValueMgr.getValue("ANDY_VIEW_APP_VERSION", "");
		if (TextUtils.isEmpty(appVersion)) {
			return true;
		}
		return !appVersion.equals(getCurrentVersion());
	}

	/**
	 * Unlike the logged-in path, there is no 500 ms subtraction here. For example, 300 ms elapsed
	 * gives a 1700 ms delay, and anything past 2000 ms gives 10 ms.
	 */
	private void gotoLoginActivity() {
		long costTime = System.currentTimeMillis() - start;    
        //等待sleeptime时长  
        long delayTimme;
		if (sleepTime - costTime > 0) {
			delayTimme = sleepTime - costTime;
		} else {
			delayTimme = 10;
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// A remembered login name opens LoginSecondActivity; otherwise MultiLoginActivity
				// opens.
				if (EChatApp.getHxSDKHelper().getLoginName() != null) {
					startActivity(new Intent(SplashActivity.this, LoginSecondActivity.class));
				} else {
					startActivity(new Intent(SplashActivity.this, MultiLoginActivity.class));
				}
				finish();
			}
		}, delayTimme);
	}
	
	//登录统计
	private void openingTheStatistical() {
		// This is called only after loadLoginInfo succeeded, so the login info read here has been
		// loaded.
		UserLoginInfo loginInfo = EMSessionManager.getLoginInfo();
		Bean param = new Bean();
		param.set("userCode", loginInfo.getCode());
		param.set("userName", loginInfo.getName());
		param.set("accessDevice","ANDROID");
		// The server result is only logged and does not affect navigation.
		ShortConnection.doAct("CC_COMMON_COUNT_SERV", "access2App", param, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				Log.i("statisticalOperations", "统计成功！");
			}

			@Override
			public void onError(OutBean outBean) {
				Log.i("statisticalOperations", "统计失败！");
			}
		});
	}

	public static boolean isBrandHuawei() {
		// Either the brand or the manufacturer matching "huawei", ignoring case, counts as a
		// Huawei device.
		if ("huawei".equalsIgnoreCase(Build.BRAND) ||
				"huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
			return true;
		}
		return false;
	}

	private void getToken() {
		// 创建一个新线程
		new Thread() {
			@Override
			public void run() {
				try {
					String appId = "YOUR_HMS_APP_ID";
					String token = HmsInstanceId.getInstance(SplashActivity.this).getToken(appId, "HCM");
					if (!TextUtils.isEmpty(token)) {
						SharedKeyValueMgr.saveValue("huawei.android", token);
					}
				} catch (ApiException e) {
					Log.e("ceshi", "get token failed, " + e);
				}
			}
		}.start();

	}
}

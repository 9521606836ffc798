/*
 * Does process-wide setup and holds shared state for the app. onCreate runs in a fixed order: it
 * suppresses the hidden API warning, installs crash handlers and sets the static context and
 * instance. It then creates the message handler, the SDK helper and libraries, registers activity
 * lifecycle tracking and starts a background thread for crash reporting, analytics, language and
 * the image loader, then registers with EventBus for call invitations. Other code reaches the
 * context, instance, handler and SDK helper through statics that stay null until onCreate has run.
 * gotoLoginActivity logs out, broadcasts ECHAT_LOGOUT and clears push, badge, cookie, cache and
 * HTTP client state.
 */
package com.melmeza.cochat.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.multidex.MultiDexApplication;
import android.util.Log;
import android.webkit.CookieManager;

import com.hikvision.open.hikvideoplayer.HikVideoPlayerFactory;
import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.king.thread.nevercrash.NeverCrash;
import com.liulishuo.filedownloader.FileDownloader;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.melmeza.base.callback.EMCallBack;
import com.melmeza.base.http.HttpClientProvider;
import com.melmeza.base.http.RhCookieJar;
import com.melmeza.base.log.WriteErrorLogUtil;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.ThemeManager;
import com.melmeza.cochat.ui.activity.MainActivity;
import com.melmeza.cochat.webrtc.activity.other.WaitingCallActivity;
import com.melmeza.function.webrtc.manager.MeetingManager;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.bean.RedUpdateMessageEvent2;
import com.melmeza.base.callback.CmdCallback;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import com.melmeza.cochat.uploadlog.BadgerManeger;
import com.melmeza.echat.BuildConfig;
import com.melmeza.function.em.DemoHXSDKHelper;
import com.melmeza.function.push.PushFactory;
import com.melmeza.function.push.PushInterface;
import com.melmeza.function.utils.EchatFunctionUtil;
import com.melmeza.function.utils.FileUtils;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.gotev.uploadservice.UploadService;

/**
 * echat Demo application
 * 
 */
public class EChatApp extends MultiDexApplication {

	private static final String TAG = "EChatApp";

	/**
	 * Broadcast action sent by gotoLoginActivity; its showMsg, message and deviceName extras are
	 * added only when given.
	 */
	public static final String ECHAT_LOGOUT = "echat.logout";

	/**
	 * Set in onCreate and null before it.
	 */
	public static Context applicationContext;

	/**
	 * 2 * 60 * 1000 = 120000 ms. Code updateOffTime in EchatAppDemoHandler waits this long before
	 * disconnecting and exiting.
	 */
	public static final long howlongtofinish = 2 * 60 * 1000;
	 public static String FRIENDS_SORT_TYPE = "LETTER";
	/**
	 * Set by setMainActivity; nothing here clears it.
	 */
	public static MainActivity sMainActivity = null;
	/**
	 * Recreated and initialized on every onCreate, then shared with EchatFunctionUtil.
	 */
	public static DemoHXSDKHelper hxSDKHelper = null;
	/**
	 * Created only while still null.
	 */
	private static EchatAppDemoHandler sHandler = null;

	private static EChatApp instance = null;
	/**
	 * Registered in onCreate; getNowActivity needs onCreate to have run.
	 */
	private ActivityCallback mActivityCallback;
	private boolean mOtherLogin = false;
	/**
	 * Boxed, so the setter also stores null and the getter can return it.
	 */
	private Boolean webViewrefresh = false;

	@SuppressLint("NewApi")
	@Override
	public void onCreate() {
		super.onCreate();
		// Runs first, before any crash handler or library setup.
		closeAndroidPDialog();
		if (BuildConfig.DEBUG) {//Debug builds keep the default crash behaviour

		} else {//Release builds log the error and show a toast instead of crashing

			// The toast text is fixed: ex's message is passed to showToast, but showToast does not
			// use it.
			NeverCrash.init(new NeverCrash.CrashHandler() {

				@Override
				public void uncaughtException(Thread t, Throwable ex) {
					WriteErrorLogUtil.writeErrorLog(ex);
					Log.e(TAG, ex.getMessage(), ex);
					Log.d("Jenly", Log.getStackTraceString(ex));
					showToast(ex.getMessage());
				}
			});
		}
		// Logs which default handler is installed before the next line replaces it.
		Log.d(TAG, "======" + Thread.getDefaultUncaughtExceptionHandler().getClass().getName());
		// handler is an instance field set at construction, so it is non-null here; it logs the
		// throwable and then kills the process.
		Thread.setDefaultUncaughtExceptionHandler(handler);
		applicationContext = this;
		instance = this;

		// Uses applicationContext, which must be assigned before this point.
		FileDownloader.init(applicationContext);

		EchatAppUtil.setContext(this);
		if (sHandler == null) {
			// Gets the application context, from which the handler starts MainActivity with
			// NEW_TASK for push messages.
			sHandler = new EchatAppDemoHandler(getApplicationContext());
		}
		// Must follow the creation of sHandler, or EchatAppUtil would receive null.
		EchatAppUtil.setHandler(getHandler());
		hxSDKHelper = new DemoHXSDKHelper();
		// Initialized before it is handed to EchatFunctionUtil below.
		hxSDKHelper.onInit(applicationContext);

		ServiceContext.initBaseInfo(applicationContext);
		EchatFunctionUtil.setDemoHXSDKHelper(hxSDKHelper);


		// init hik video player
		HikVideoPlayerFactory.initLib("", true);

		// Universal Upload Service Developers namespace initialization to prevent conflicts with other library namespaces
		UploadService.NAMESPACE = "com.chinabuild.oa";
		mActivityCallback = new ActivityCallback();
		registerActivityLifecycleCallbacks(mActivityCallback);
		// Crash reporting, analytics, language and the image loader start off the main thread, so
		// they may not be ready when onCreate returns.
		new Thread(new Runnable() {
			@Override
			public void run() {
				/*
				 * 初始化bugly  CrashReport.initCrashReport(context, appId, isDebug)
				 * 参数1: 上下文对象
				 * 参数2：注册时申请的AppId
				 * 参数3：是否开启调试模式，true为开启，false为未开启。
				 */
				CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);


				/**
				 * 设置友盟统计的场景类型
				 */
				MobclickAgent.setScenarioType(applicationContext, MobclickAgent.EScenarioType.E_UM_NORMAL);

				ThemeManager.instance().setLanguageConfig();
				//初始化图片加载器
				initImageLoader(getApplicationContext());
			}
		}).start();
		Toasty.Config.getInstance().setTextSize(14).apply();//Toasty Font Modification
		// Enables onEventMainThread; EventBus registration needs at least one @Subscribe method in
		// this class.
		EventBus.getDefault().register(this);
	}

	/** An invitation to a call or meeting (VideoConferenceListener): its room is fetched and the waiting screen shows it. */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(RedUpdateMessageEvent2 invitation) {
		// On success, the room data goes to WaitingCallActivity as a string extra, with NEW_TASK
		// because an Application context starts it. On error, only the message is logged.
		MeetingManager.getConference(invitation.getId(), new CmdCallback() {
			@Override
			public void onSuccess(OutBean outBean) {
				Intent intent = new Intent(applicationContext, WaitingCallActivity.class);
				intent.putExtra("data", outBean.toString());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}

			@Override
			public void onError(OutBean outBean) {
				Log.i(TAG, outBean.getRealErrorMsg());
			}
		});
	}
	/** Shows a generic error toast on the main thread.*/
	private void showToast(String message) {
		// Posts to the main looper because the crash callback can run on any thread, and a toast
		// needs a looper thread.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				ToastUtils.shortMsg("发展小e出了点小问题哦！");
			}
		});
	}
	/**Initialize picture loader*/
	private void initImageLoader(Context context) {
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
		config.threadPriority(Thread.NORM_PRIORITY);//Priority of the loading threads
		config.denyCacheImageMultipleSizesInMemory();//Do not cache multiple sizes of one image in memory
		// Uses a quarter of the maximum heap; for example, a 256 MB heap gives a 64 MB memory
		// cache.
		config.memoryCacheSize((int) Runtime.getRuntime().maxMemory() / 4);//Memory cache size
		config.diskCacheFileNameGenerator(new Md5FileNameGenerator());//Set the cached file name and in the form of md5
		config.diskCacheSize(100 * 1024 * 1024); // 100 MB disk cache
		config.tasksProcessingOrder(QueueProcessingType.LIFO);//Download Order is last in, first out
		// instance is assigned in onCreate before this background thread starts, so it is not null
		// here. Both timeouts are 5000 ms.
		config.imageDownloader(new BaseImageDownloader(instance, 5 * 1000, 5 * 1000));// Connection time, respond time
		ImageLoader.getInstance().init(config.build());// Initialize image load class
	}

	public void logout(final EMCallBack emCallBack) {
		// Delegates to the SDK helper; gotoLoginActivity passes null, so there is no callback.
		hxSDKHelper.logout(emCallBack);
	}

	public void gotoLoginActivity(EMCallBack emCallBack) {
		gotoLoginActivity(emCallBack, false, null, null);
	}


	/**
	 * Order: log out, broadcast ECHAT_LOGOUT, report success to emCallBack, then clear push,
	 * badge, cookies, the image cache directory, the HTTP client and WebView cookies. The callback
	 * therefore runs before local data is cleared. Example: showMsg true with an empty deviceName
	 * adds showMsg=1, plus message only if it is non-empty.
	 */
	public void gotoLoginActivity(EMCallBack emCallBack, boolean showMsg, String message, String deviceName) {
		logout(null);
		Intent intent = new Intent();
		intent.setAction(ECHAT_LOGOUT);
		if (showMsg) {
			intent.putExtra("showMsg", 1);
		}

		if (StringUtils.isNotEmpty(deviceName)) {
			intent.putExtra("deviceName", deviceName);
		}
		if (StringUtils.isNotEmpty(message)) {
			intent.putExtra("message", message);
		}
		sendBroadcast(intent);
		if (emCallBack != null) {
			emCallBack.onSuccess();
		}

		new PushFactory();
		// createPush may return null, which skips the clear.
		PushInterface push = PushFactory.createPush();
		if (push != null) {
			push.clear();
		}
		BadgerManeger.clearBadger();
		RhCookieJar.getInstance().clearCookies();
		File sdcache = StorageUtils.getCacheDirectory(EchatAppUtil.getAppContext());
		// A delete failure is printed and the cleanup goes on.
		try {
			FileUtils.del(sdcache.getAbsolutePath());
		} catch (IOException e) {
			e.printStackTrace();
		}

		HttpClientProvider.clearHttpClient();

		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// With a null callback, removal finishes without notice.
		cookieManager.removeAllCookies(null);
	}

	/**Cancel Huawei push token */
	private void cancelledHuaweiToken() {

		new Thread() {
			@Override
			public void run() {
				try {
					// Get appId in agconnect-serivcess.json file
					String appId = AGConnectServicesConfig.fromContext(applicationContext).getString("client/app_id");

					// Delete the token and cancel the association relationship
					HmsInstanceId.getInstance(applicationContext).deleteToken(appId, "HCM");

				} catch (ApiException e) {
				}
			}
		}.start();
	}

	/**
	 * The finally block kills the process and exits with status 10 even if writing the log throws.
	 */
	Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {

		@Override
		public void uncaughtException(Thread t, Throwable ex) {
			try {
				WriteErrorLogUtil.writeErrorLog(ex);
				Log.e(TAG, ex.getMessage(), ex);
			} finally {
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(10);
			}
		}
	};

	@Override
	public void onTerminate() {
		super.onTerminate();

		// Removes every pending message and callback from the shared handler, including delayed
		// disconnect and exit messages.
		if (getGlobalHandler() != null) {
			getGlobalHandler().removeCallbacksAndMessages(null);
		}

	}

	public static void setMainActivity(MainActivity activity) {
		sMainActivity = activity;
	}

	/**
	 * Null until onCreate.
	 */
	public static EChatApp getInstance() {
		return instance;
	}

	/**
	 * get global Handler
	 */
	public android.os.Handler getGlobalHandler() {
		// Returns the same object as the static getHandler(), typed as a plain Handler.
		return getHandler();
	}

	public static EchatAppDemoHandler getHandler() {
		return sHandler;
	}

	public void setOtherLogin(boolean isID) {
		mOtherLogin = isID;
	}

	public boolean getOtherLogin() {
		return mOtherLogin;
	}

	public void setWebViewrefresh(Boolean isRefresh) {
		webViewrefresh = isRefresh;
	}

	public Boolean getWebViewrefresh() {
		return webViewrefresh;
	}

	public static DemoHXSDKHelper getHxSDKHelper() {
		return hxSDKHelper;
	}

	/**
	 * Delegates to the lifecycle callback registered in onCreate.
	 */
	public Activity getNowActivity() {
		return mActivityCallback.getNowActivity();
	}

	/** On Android P and later, marks the hidden API warning as already shown via reflection. */
	private void closeAndroidPDialog() {
		// 28 is Android P; earlier versions skip both steps.
		if (Build.VERSION.SDK_INT < 28) {
			return;
		}
		// Each step has its own try, so a failure in the first still lets the second run.
		try {
			Class<?> aClass = Class.forName("android.content.pm.PackageParser$Package");
			Constructor<?> declaredConstructor = aClass.getDeclaredConstructor(String.class);
			declaredConstructor.setAccessible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			Class<?> cls = Class.forName("android.app.ActivityThread");
			Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
			declaredMethod.setAccessible(true);
			Object activityThread = declaredMethod.invoke(null);
			Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
			mHiddenApiWarningShown.setAccessible(true);
			mHiddenApiWarningShown.setBoolean(activityThread, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

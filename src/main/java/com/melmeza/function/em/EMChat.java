/*
 * Process-wide singleton that initialises the chat core, starts the socket connection and uploads
 * log files. init runs first: it stores the application context, initialises the chat and session
 * managers, picks the user from setUserName or else the last login, marks the SDK initialised and
 * sets up the image loader. setAppInited then loads login info and, when a user code exists,
 * connects and loads conversations. Both uploadLog overloads post each selected file to the
 * CC_MOBILE_LOG save action and count successes in the shared field i to decide when to report
 * completion.
 */
package com.melmeza.function.em;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.EMCallBack;
import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.DeviceUtils;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.function.eventlistener.LongConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class EMChat {
	private static final String TAG = "EMChat";

	private static final String APP_UPDATE_TIME = "app_update_time";

	public static final int connectionLogin = 3;

	/**
	 * Created when the class loads, so getInstance never returns null.
	 */
	private static EMChat instance = new EMChat();

	/**
	 * 是否已经调用了setAppInited()方法
	 */
	boolean appInited = false;
	/**
	 * 是否自动登录
	 */
	private boolean autoLogin = true;

	/**
	 * 只初始化一次
	 */
	private boolean initSingleProcess = true;

    /**
     * 标记sdk是否已经初始化
     */
    private boolean sdkInited = false;



	/**
	 * application context
	 */
	private Context appContext = null;

	/**
	 * 记录用户身份 ，只用于初始化登陆传入用户身份，覆盖session
	 */
	private String userName = null;

	public static EMChat getInstance() {
		return instance;
	}

	/**
	 * 设置debug开关,debug模式会打印些log
	 * 
	 * @param enable
	 */
	public void setDebugMode(boolean enable) {
		// One call switches both the config flag and the logger's flag.
		EMChatConfig.debugMode = enable;
		EMLog.debugMode = enable;
	}

	/**
	 * 标记应用已初始化，已登录时建立连接并加载会话
	 */
	public void setAppInited() {

		appInited = true;
		// load logged in information
		EMSessionManager.getInstance().loadLoginInfo();
		
		// A null or empty user code skips both connecting and loading conversations.
		String currentUser = HXSDKHelper.getInstance().getUserCode();
		if(currentUser != null && currentUser.length()>0){
			ensureConnection();
			EMConversationManager.getInstance().loadAllConversations();
		}

	}
	
	public static final String LOG_OTHER_NAME_PREFIX = "LOG_OTHER_NAME_PREFIX";
	/**
	 * Count of successful uploads in the current batch; each uploadLog call resets it to 0 and
	 * each success callback increments it.
	 */
	int i = 0;
	/**
	 *  上传所选日志，上传成功后删除日志文件
	 * @param select
	 */
	public void uploadLog(final List<Bean> select, final EMCallBack callback) {
		i = 0;
		for (Bean one : select) {
			Bean bean = new Bean();
			String filepath = one.getStr("NAME");
			final File file = new File(StorageHelper.getInstance()
					.getLogPath() + "/" + filepath);
			InputStream is = null;
			String fileStr = "";
			try {
				is = new FileInputStream(file);
				// The buffer is sized by available() and filled by one read; on IOException
				// fileStr stays empty and the entry is still uploaded without content.
				byte[] buffer = new byte[is.available()];
				is.read(buffer);
				fileStr = new String(buffer);
				EMLog.i(TAG, "read:" + fileStr);

			} catch (IOException e) {
				Log.e(TAG, "write file", e);
			} finally {
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					Log.e(TAG, "close file", e);
				}
			}

			// File.lastModified returns 0 for a missing file, so TS then formats the epoch start.
			String date = DateUtils.longToStr(file.lastModified(),
					"yyyy-MM-dd HH:mm:ss");
			bean.set("TS", date);
			bean.set("MSG", "android 客户端崩溃");
			// Names with this prefix replace the crash message with the analysis-log label.
			if (one.getStr("NAME").startsWith(LOG_OTHER_NAME_PREFIX)) {
				bean.set("MSG", "分析型日志");
			}
			bean.set("USR", EMSessionManager.getLoginInfo()
					.getName());// 用户名
			bean.set("MB", DeviceUtils.getReleaseVersion());// 系统版本
			bean.set("STK", fileStr);// 内容区
			bean.set("TP", "android");// android/ios
			bean.set("DEVICE_ID", DeviceUtils.getUUID(appContext));// 设备号
			bean.put("APP_VER", DeviceUtils.getVersion());

			ShortConnection.doAct("CC_MOBILE_LOG", "save", bean,
					new ShortConnHandler() {
						@Override
						public void onSuccess(OutBean out) {
							// The file is deleted only after the server accepts it, so a failed
							// upload leaves it in place.
							file.delete();
							EMChat.this.i ++;
							// With three files onSuccess fires once, on the third success; a
							// failure calls onError for that file and the count never reaches the
							// total. An empty list sends nothing and calls neither callback.
							if (EMChat.this.i == select.size()) {//只在最后一个请求返回时，callback
								callback.onSuccess();
							}
						}

						@Override
						public void onError(OutBean out) {
							EMLog.i("error", out.toString());
							callback.onError(1, out.toString());
						}
					});
		}
	}
	/**
	 * @param select
	 * @param callback
	 * @param logDir 指定读取日志文件目录
	 * @param needDel 上传后是否删除日志
	 */
	public void uploadLog(final List<Bean> select, final EMCallBack callback, final String logDir, final boolean needDel) {
		i = 0;
		final int num = select.size();
		for (Bean one : select) {
			Bean bean = new Bean();
			String filepath = one.getStr("NAME");
			// logDir is joined to the name with no separator, so it must end with one.
			final File file = new File(logDir + filepath);
			InputStream is = null;
			String fileStr = "";
			try {
				is = new FileInputStream(file);
				byte[] buffer = new byte[is.available()];
				is.read(buffer);
				fileStr = new String(buffer);
				EMLog.i(TAG, "read:" + fileStr);  

			} catch (IOException e) {
				Log.e(TAG, "write file", e);
			} finally {
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					Log.e(TAG, "close file", e);
				}
			}

			String date = DateUtils.longToStr(file.lastModified(),
					"yyyy-MM-dd HH:mm:ss");
			bean.set("TS", date);
			bean.set("MSG", "android 客户端调试");
			if (one.getStr("NAME").startsWith(LOG_OTHER_NAME_PREFIX)) {
				bean.set("MSG", "分析型日志");
			}
			bean.set("USR", EMSessionManager.getLoginInfo()
					.getName());// 用户名
			bean.set("MB", DeviceUtils.getReleaseVersion());// 系统版本
			bean.set("STK", fileStr);// 内容区
			bean.set("TP", "android");// android/ios
			bean.set("DEVICE_ID", DeviceUtils.getUUID(appContext));// 设备号
			bean.put("APP_VER", DeviceUtils.getVersion());

			ShortConnection.doAct("CC_MOBILE_LOG", "save", bean,
					new ShortConnHandler() {
						@Override
						public void onSuccess(OutBean out) {
							if (needDel) {
								file.delete();
							}
							EMChat.this.i ++;
							if (EMChat.this.i == num) {//只在最后一个请求返回时，callback
								callback.onSuccess();
							}
						}

						@Override
						public void onError(OutBean out) {
							EMLog.i("error", out.toString());
							callback.onError(1, out.toString());
						}
					});
		}
	}

	/**
	 * 设置用户名，初始化时优先于上次登录用户使用
	 * 
	 * @param userName
	 */
	public void setUserName(String userName) {
		// Null or empty names are ignored, keeping any name set earlier.
		if (userName == null || userName.equals("")) {
			return;
		} else {
			this.userName = userName;
		}
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 */
	public void init(final Context context) {
		// Once sdkInited is set, later calls return here, so configuration, managers and the image
		// loader are set up once per process.
		if(initSingleProcess && checkSDKInited(context)){
			Log.d("EaseMob", "skip init appcore since already inited");
			return;
		}

		EMLog.e("EaseMob", "appcore init in process:" + android.os.Process.myPid());
		appContext = context.getApplicationContext();
		// A failed config load aborts startup with a RuntimeException before any manager is
		// initialised.
		if (!EMChatConfig.getInstance().loadConfig(appContext)) {
			Log.e("EaseMob", "wrong configuration");
			throw new RuntimeException("Initialization failed! : wrong configuration");
		}
		
		 EMChatManager localEMManager = EMChatManager.getInstance().onInit();
		 EMSessionManager localEMSessionManager = EMSessionManager.getInstance().onInit();
		 // A name passed through setUserName wins over the session manager's last login user.
		 String cachedUserName = userName;
		 EMLog.e("EaseMob","passed userName : " + userName);
		if(cachedUserName == null) {
		 	cachedUserName = localEMSessionManager.getLastLoginUser();	
		 }
		 EMLog.e("EaseMob","is autoLogin : "+autoLogin);
		 EMLog.e("EaseMob","lastLoginUser : "+cachedUserName);
		// autoLogin is private, starts true and is never assigned elsewhere in this class, so
		// initDB is not reached from here.
		if (autoLogin) {
			// 自动登录时不在此初始化数据库
		} else {
			if (cachedUserName != null && !cachedUserName.equals("")) {
				localEMManager.initDB(cachedUserName);
			}	
		}
		
		EMLog.e("EaseMob", " SDK is initialized with version : 2.1.5");
		
		//标志已经初始化
        sdkInited =true;


		DisplayImageOptions options = ImagebaseUtils.getDefaultOptions();
		ImageLoaderConfiguration config=new ImageLoaderConfiguration.Builder(EchatAppUtil.getAppContext()).defaultDisplayImageOptions(options).build(); 
		ImageLoader.getInstance().init(config);

		// The webapp path is switched only on the first launch after an install or update.
		if (isNewInstallation()) {
			StorageHelper.getInstance().changeWebappPath(true);
		}
	}
	
	public String getVersion() {
		return "2.6";
	}

	public void setEnv(EMChatConfig.EMEnvMode mode) {
		EMChatConfig.getInstance().setEnv(mode);
	}

    /**
     * sdk是否已经初始化过
     * @return
     */
    boolean isSDKInited() {
        return sdkInited;
    }
	
	   private boolean checkSDKInited(Context context){
           return sdkInited;
    }

	/**
	 * Stores the package's lastUpdateTime in preferences and returns true whenever the live value
	 * differs: a first run compares against the default 0, an update changes the value, and the
	 * next launch sees them equal and returns false.
	 */
	private boolean isNewInstallation() {
		Context context = EchatAppUtil.getAppContext();
		SharedPreferences preferences = context.getSharedPreferences(
				APP_UPDATE_TIME, 0);
		long storeTime = preferences.getLong(APP_UPDATE_TIME, 0);
		long lastAppModified = getAppLastModified();
		if (lastAppModified != storeTime) {
			EMLog.d(TAG, "==== app first run! ====  storeTime:" + storeTime
					+ " lastAppModified:" + lastAppModified);
			SharedPreferences.Editor edit = preferences.edit();
			edit.putLong(APP_UPDATE_TIME, lastAppModified);
			edit.commit();
			return true;
		} else {
			return false;
		}
	}

	private long getAppLastModified() {
		// 得到ActivityManager
		int currentPID = android.os.Process.myPid();
		ActivityManager manager = (ActivityManager) appContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		PackageManager pManager = appContext.getPackageManager();
		long lastupdatetime = 0;
		try {
			PackageInfo packageinfo = pManager.getPackageInfo(
					appContext.getPackageName(), 0);
			lastupdatetime = packageinfo.lastUpdateTime;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If getPackageInfo fails this stays 0, which matches the stored default, so a first run
		// then reports false.
		return lastupdatetime;
	}

	/**
	 * 确保socket连接成功，如果还未连接，尝试重新连接
	 * 
	 * @return
	 */
	public synchronized boolean ensureConnection() {
		// Connects only when the long connection is neither running nor connected, the user is
		// logged in and a socket server is known; true means connect was issued. synchronized
		// keeps two callers from both seeing it idle and both connecting.
		if (!LongConnection.getInstance().isRun()
				&& !LongConnection.getInstance().isConnected()) {
			String server = ServiceContext.getSocketServer();
			if (DemoHXSDKHelper.getInstance().isLogined()
					&& server != null && server.length() > 0) {
				LongConnection.getInstance().connect(server);
				return true;
			}
		} else {
			return false;
		}

		return false;
	}

	/**
	 * 强制连接
	 * 
	 * @return
	 */
	public boolean forceConnection() {
		// Removing pending connectionLogin messages first collapses repeated calls into one
		// message handled 1000 ms after the last call; it always returns true.
		EchatAppUtil.getHandler().removeMessages(connectionLogin);
		EchatAppUtil.getHandler().sendEmptyMessageDelayed(connectionLogin, 1000);
		return true;
	}

}

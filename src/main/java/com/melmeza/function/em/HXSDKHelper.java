/*
 * Wraps one-time setup of the chat SDK and keeps the signed-in user's code, login name and token
 * behind a pluggable HXSDKHelper model. A subclass supplies the model through createModel and can
 * override the notification and connection hooks; every constructor call makes that object the
 * static instance. onInit runs the setup steps in a fixed order: create the model, share it with
 * HxHelper, start the SDK, apply sandbox and debug flags, set chat options, then register the
 * connection listener. The getters read from the model lazily and cache the value, and the setters
 * write to the model first, caching only when the save succeeds.
 */
package com.melmeza.function.em;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.melmeza.base.callback.EMCallBack;
import com.melmeza.base.callback.EMConnectionListener;
import com.melmeza.base.db.DefaultHXSDKModel;
import com.melmeza.base.db.HXSDKModel;
import com.melmeza.base.db.HxHelper;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.StringUtils;

import java.util.Iterator;
import java.util.List;

/**
 * sdk初始化和一些全局方法封装类<br>
 * 环信的初始化在这里进行
 * 
 */
public abstract class HXSDKHelper {
	private static final String TAG = "HXSDKHelper";

	/**
	 * 单例类的唯一实例
	 */
	private static HXSDKHelper instance = null;

	/**
	 * 是否保存登录真实用户名标志位
	 */
	private static boolean SAVE_LOGINNAME_FLAG = true;

	/**
	 * 全局上下文
	 */
	protected Context appContext = null;
	/**
	 * HXSDKModel
	 */
	protected HXSDKModel hxModel = null;
	/**
	 * 连接状态监听
	 */
	protected EMConnectionListener connectionListener = null;
	/**
	 * save the login user's code
	 */
	protected String userCode = null;
	/**
	 * save the loginName
	 */
	protected String loginName = null;
	/**
	 * Cached token; null makes getToken read the model again, and a successful logout sets it back
	 * to null through setToken.
	 */
	protected String token = null;

	/**
	 * Set only at the end of onInit and never reset here, so setup runs at most once per helper
	 * object.
	 */
	private boolean sdkInited = false;

	public HXSDKHelper() {
		// The last helper constructed wins; getInstance returns null until a subclass has been
		// constructed.
		instance = this;
	}

	/**
	 * 此方法应该尽可能在onCreate或Application onCreate中调用
	 * 
	 * @param context
	 * @return
	 */
	public synchronized boolean onInit(Context context) {
		// onInit is synchronized, so a second concurrent call waits and then returns here without
		// setting up again.
		if (sdkInited) {
			return true;
		}

		appContext = context;

		hxModel = createModel();
		// A subclass may return null from createModel, and the default model built on the same
		// context is then used.
		if (hxModel == null) {
			hxModel = new DefaultHXSDKModel(appContext);
		}

		HxHelper.getInstance().setModel(hxModel);

		int pid = android.os.Process.myPid();
		// Looked up from this process's pid and used only for the log line below.
		String processAppName = getAppName(pid);

		Log.d(TAG, "process app name : " + processAppName);

		// 初始化环信聊天sdk
		EMChat.getInstance().init(context);
		// debugmode设为true后，就能看到sdk打印的log了
		if (hxModel.isSandboxMode()) {
			EMChat.getInstance().setEnv(EMChatConfig.EMEnvMode.EMSandboxMode);
		}
		if (hxModel.isDebugMode()) {
			EMChat.getInstance().setDebugMode(true);
		}

		Log.d(TAG, "initialize EMChat SDK");

		// 设置EMChatOptions参数
		initHXOptions();
		// 初始化连接监听
		initListener();

		// If an earlier step throws, the flag stays false and the next onInit call runs every step
		// again.
		sdkInited = true;
		return true;
	}

	public static HXSDKHelper getInstance() {
		return instance;
	}

	// 返回sdk模型
	public HXSDKModel getModel() {
		return hxModel;
	}

	/**
	 * 获取当前登陆用户usercode
	 * 
	 * @return
	 */
	public String getUserCode() {
		// Re-reads the model whenever the cache is empty, while getLoginName re-reads only on
		// null.
		if (StringUtils.isEmpty(userCode))
			userCode = hxModel.getUserCode();
		return userCode;
	}

	/**
	 * 获取当前登陆用户loginName
	 * 
	 * @return
	 */
	public String getLoginName() {
		if (loginName == null) {
			loginName = hxModel.getLoginName();
		}
		return loginName;
	}

	/**
	 * 是否保存登录真实用户名标志位
	 * 
	 * @return
	 */
	public boolean getSaveLoginNameFlag() {
		// Static, so the flag is shared by every helper and survives creating a new one.
		return SAVE_LOGINNAME_FLAG;
	}

	/**
	 * 是否保存登录真实用户名标志位
	 * 
	 * @return
	 */
	public void setSaveLoginNameFlag(boolean flag) {
		SAVE_LOGINNAME_FLAG = flag;
	}

	/**
	 * 获取token
	 * 
	 * @return
	 */

	public String getToken() {
		if (token == null) {
			token = hxModel.getToken();
		}
		// Logs the token on every call, including cached reads.
		EMLog.d(TAG, "取得token：" + token);
		return token;
	}

	public void setUserCode(String userCode) {
		// A null code is ignored; otherwise the cache changes only if the model reports a
		// successful save, keeping cache and store in step.
		if (userCode != null) {
			// 保存用户名
			if (hxModel.saveUserCode(userCode)) {
				this.userCode = userCode;
			}
		}
	}

	public void setLoginName(String loginName) {
		// 保存用户名
		if (hxModel.saveLoginName(loginName)) {
			this.loginName = loginName;
		}
	}

	/**
	 * 保存用户token
	 * 
	 * @param token
	 */
	public void setToken(String token) {
		EMLog.d(TAG, "设置token：" + this.token + "---->" + token);

		// When logout passes null, the cached token is cleared only if the model accepts the null
		// save.
		if (hxModel.saveToken(token)) {
			this.token = token;
		}
	}

	/**
	 * 获取连接的服务器
	 * 
	 * @return
	 */
	public String getServer() {
		return hxModel.getServer();
	}

	/**
	 * 设置连接的服务器
	 * 
	 * @return
	 */
	public void setServer(String server) {
		// The server is not cached, so getServer always reads it back from the model.
		hxModel.saveServer(server);
	}

	/**
	 * 设置hxsdk 一些全局参数 比如自动同意接收好友请求，自动同意接受群邀请
	 */
	protected void initHXOptions() {
		Log.d(TAG, "init HuanXin Options");

		// 获取到EMChatOptions对象
		EMChatOptions options = EMChatManager.getInstance().getChatOptions();
		// 设置自动接受加好友申请
		options.setAcceptInvitationAlways(hxModel.getAcceptInvitationAlways());

		// 设置是否使用环信的好友体系
		options.setUseRoster(hxModel.getUseHXRoster());

		// 设置收到消息是否有新消息通知，声音和震动提示，默认为true
		options.setNotifyBySoundAndVibrate(hxModel
				.getSettingMsgNotification());

		// 设置收到消息是否有声音提示，默认为true
		options.setNoticeBySound(hxModel.getSettingMsgSound());

		// 设置收到消息是否震动 默认为true
		options.setNoticedByVibrate(hxModel.getSettingMsgVibrate());

		// 设置语音消息播放是否设置为扬声器播放 默认为true
		options.setUseSpeaker(hxModel.getSettingMsgSpeaker());

		// 设置是否需要已读回执
		options.setRequireAck(hxModel.getRequireReadAck());
		// 设置是否需要已送达回执
		options.setRequireDeliveryAck(hxModel.getRequireDeliveryAck());

		// 设置notification点击listener
		options.setOnNotificationClickListener(getNotificationClickListener());
		// Both listeners come from overridable hooks that return null unless a subclass overrides
		// them.
		options.setNotifyText(getMessageNotifyListener());
	}

	/**
	 * 退出登录
	 */
	public void logout(final EMCallBack callback) {
		// 调用sdk的退出方法
		EMChatManager.getInstance().logout(new EMCallBack() {
			@Override
			public void onSuccess() {
				// The token is cleared only on success; after an error it stays stored, so
				// isLogined can still return true.
				setToken(null);
				if (callback != null) {
					callback.onSuccess();
				}
			}

			@Override
			public void onProgress(int progress, String status) {
				if (callback != null) {
					callback.onProgress(progress, status);
				}
			}

			@Override
			public void onError(int code, String message) {
				if (callback != null) {
					callback.onError(code, message);
				}
			}
		});
	}

	/**
	 * 当前账号是否已经登陆
	 * 
	 * @return
	 */
	public boolean isLogined() {
		// Reads the model directly rather than the cached fields, and needs both the user code and
		// the token to be non-empty.
		return StringUtils.isNotEmpty(hxModel.getUserCode()) && StringUtils.isNotEmpty(hxModel.getToken());
	}

	protected OnMessageNotifyListener getMessageNotifyListener() {
		return null;
	}

	protected OnNotificationClickListener getNotificationClickListener() {
		return null;
	}

	/**
	 * 创建连接状态监听
	 */
	protected void initListener() {
		Log.d(TAG, "init listener");

		// 创建connect changelistener
		connectionListener = new EMConnectionListener() {

			@Override
			public void onDisconnected(int error) {
				// -1023: 账户被移除；-1014: 账户在其它设备登录
				if (error == -1023) {
					onCurrentAccountRemoved();
				} else if (error == -1014) {
					onConnectionConflict();
				} else {
					// Any other code is handed to the network-disconnect hook.
					onConnectionDisconnected(error);
				}
			}

			@Override
			public void onConnected() {
				HXSDKHelper.this.onConnectionConnected();
			}

			@Override
			public void onConnecting(String progress) {

			}
		};
		EMChatManager.getInstance().addConnectionListener(connectionListener);
	}

	/**
	 * 连接到服务器
	 */
	protected void onConnectionConnected() {

	}

	/**
	 * 连接断开，网络问题
	 * 
	 * @param error
	 *            error code for disconnection
	 */
	protected void onConnectionDisconnected(int error) {

	}

	/**
	 * 当前登录账户在其它设备登录时, 请在此方法实现相应逻辑
	 */
	protected void onConnectionConflict() {
	}

	/**
	 * 账户被从服务器端移除
	 */
	protected void onCurrentAccountRemoved() {

	}

	/**
	 * Scans the running processes for the given pid and returns its process name, or null when no
	 * match is found or the lookup for the match throws. For example, a process named "pkg:push"
	 * has no installed package of that name, so getApplicationInfo throws NameNotFoundException,
	 * the catch swallows it, and the loop ends with null.
	 */
	private String getAppName(int pID) {
		String processName = null;
		ActivityManager am = (ActivityManager) appContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List l = am.getRunningAppProcesses();
		Iterator i = l.iterator();
		PackageManager pm = appContext.getPackageManager();
		while (i.hasNext()) {
			ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) (i
					.next());
			try {
				if (info.pid == pID) {
					// The label itself is not used; this lookup decides, by throwing or not,
					// whether the match is returned.
					pm.getApplicationLabel(pm.getApplicationInfo(info.processName, PackageManager.GET_META_DATA));
					processName = info.processName;
					return processName;
				}
			} catch (Exception e) {
			}
		}
		return processName;
	}

	/**
	 * 获取sdk相关参数模型
	 * 
	 * @return
	 */
	protected abstract HXSDKModel createModel();

}

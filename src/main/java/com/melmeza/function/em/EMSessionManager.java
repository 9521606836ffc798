/*
 * Keeps the signed-in user's session. login posts the credentials and device details through
 * ShortConnection, and on success saveLoginInfoAfterLogin builds a UserLoginInfo from the reply
 * and persists it with the ORG_VARS and CONF_VARS beans. The static fields currentUser, orgVars
 * and confVars are shared process-wide. After a restart, getLoginInfo rebuilds them lazily through
 * loadLoginInfo from the HxHelper model and KeyValueMgr, so the save and load paths must use the
 * same keys. loadDatasAfterLogin fills local caches and starts server fetches once a user is
 * known, and clearLoginInfo drops the in-memory state and the stored token.
 */
package com.melmeza.function.em;

import android.content.Context;
import android.os.Build;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.callback.EMCallBack;
import com.melmeza.base.callback.ResultCallback;
import com.melmeza.base.db.AnyDao;
import com.melmeza.base.db.HxHelper;
import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.services.SharedKeyValueMgr;
import com.melmeza.base.utils.DeviceUtils;
import com.melmeza.base.utils.DigestUtils;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.app.service.AppDefMgr;
import com.melmeza.function.news.utils.LogUtil;
import com.melmeza.function.services.UserLoginInfo;
import com.melmeza.function.user.manager.EMorgManager;

import java.util.HashMap;
import java.util.List;

/**
 * 内部管理类，负责处理服务端登录相关事务
 */
public class EMSessionManager {
	public final static String IS_REQUIRE_M_TAG = "is_require_m_tag";

	public static final String LOGIN_TYPE = "logintype";
	public static final String LOGIN_BY_MOBILE = "mobile";
	public static final String LOGIN_BY_WORKNUM = "worknum";
	public static final String LOGIN_BY_MSGCODE = "msgCode";
	private static final String TAG = "EMSessionManager";
	public final static String TAG_FORCE_CHANGE_PASSWORD = "force_change_password";

	/**
	 * Cache of the signed-in user; null until a login succeeds or loadLoginInfo restores it, and
	 * reset to null by clearLoginInfo.
	 */
	private static UserLoginInfo currentUser = null;
	/**
	 * Starts as an empty Bean rather than null, so getOrgVars and getConf return values before any
	 * login; replaced by saveLoginInfoAfterLogin and loadOrgVars.
	 */
	private static Bean orgVars = new Bean();
	private static Bean confVars = new Bean();
	private static EMSessionManager instance = new EMSessionManager();
	/**
	 * Key looked up in the CONF_VARS bean to find the socket server address; initSocketServerAddr
	 * falls back to a fixed default when it is absent.
	 */
	private static String CONF_SOCKET_SERV = "@C_SY_COMM_SOCKET_SERV_V1.0@";
	private Context appContext = null;
	/**
	 * Set by login before the request is sent and read again in its success callback, so it
	 * carries the stripped login name across the asynchronous call.
	 */
	private String loginInfoName = null;

	/**
	 * A non-null context replaces any context stored earlier; passing null keeps the current one.
	 */
	public synchronized static EMSessionManager getInstance(Context context) {
		if (context != null) {
			instance.appContext = context;
		}
		return instance;
	}

	/**
	 * Fills the context from the application only when none is set yet, so a context given earlier
	 * through getInstance(Context) is kept.
	 */
	public synchronized static EMSessionManager getInstance() {
		if (instance.appContext == null) {
			instance.appContext = EchatAppUtil.getAppContext();
		}
		return instance;
	}

	synchronized EMSessionManager onInit() {

		if (appContext == null) {
			appContext = EchatAppUtil.getAppContext();
		}

		return this;
	}

	public void login(String loginName, String password, final String loginType, final EMCallBack callback) {
		if (!StringUtils.isEmpty(loginName) && !StringUtils.isEmpty(password)) {
			// 手机号登录，后台约定手机号为房间号+#号+手机号
			if (loginType.equals(LOGIN_BY_MOBILE) && loginName.contains("#")) {
				loginInfoName = loginName.substring(loginName.indexOf("#") + 1);
			} else {
				loginInfoName = loginName;
			}
			// createLoginParams puts the full name into id and loginName; the two puts below
			// overwrite them with the stripped name.
			HashMap<Object, Object> params = createLoginParams(loginName, password, loginType);
			params.put("id", loginInfoName);
			params.put("loginName", loginInfoName);
			ShortConnection.doAct("SY_ORG_LOGIN", "login", params, new ShortConnHandler() {
				@Override
				public void onSuccess(OutBean outBean) {
					LogUtil.longi("dzw", "SY_ORG_LOGIN login onSuccess()...USER_CODE:" + outBean.getStr("USER_CODE"));
					saveLoginInfoAfterLogin(outBean, loginInfoName);
					if (callback == null)
						return;
					callback.onSuccess();
				}

				@Override
				public void onError(OutBean outBean) {
					if (callback == null)
						return;
					String errMsg = outBean.getRealErrorMsg();
					// Every failure reports -1004 unless the reply has NEED_BINDING equal to 1,
					// which reports -1013; an empty server message is replaced with a generic
					// failure text.
					int errorCode = -1004;
					if (outBean.getInt("NEED_BINDING") == 1) {
						errorCode = -1013;
					} else if (errMsg.length() > 0) {
						errorCode = -1004;
					} else {
						errorCode = -1004;
						errMsg = "登录失败";
					}
					// The raw reply is handed to the callback so the caller can read fields beyond
					// the code and message.
					callback.outBean = outBean;
					if ("Connect to .. timed out".equals(errMsg)) {
						errMsg = "登录超时,未能连接到服务器。";
					}
					callback.onError(errorCode, errMsg);
				}
			});
		} else {
			if (callback != null) {
				// Rejects a null or empty name or password with -1005 without contacting the
				// server; with no callback the call does nothing.
				callback.onError(-1005, "the username or password is null or empty!");
				return;
			}

		}
	}

	public void logout(final CmdCallback callback) {

		Bean inb = new Bean();

		ShortConnection.doAct("CC_DEVICE_LOGIN_LOG_CLIENT", "logout", inb, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				if (callback == null) {
					return;
				}
				callback.onSuccess(outBean);
			}

			@Override
			public void onError(OutBean outBean) {
				if (callback == null) {
					return;
				}
				callback.onError(outBean);

			}
		});

	}

	public void saveLoginInfoAfterLogin(OutBean outBean, String loginName) {
		StorageHelper.getInstance().init();
		EMChatManager.getInstance().doStartService();
		// USER_ICON is dropped before the reply's fields are copied into the user info, so the
		// icon is never part of the persisted user bean.
		outBean.remove("USER_ICON");
		// These locals shadow the static fields; the statics are replaced only after both beans
		// are written to KeyValueMgr further down.
		Bean orgVars = outBean.getBean("ORG_VARS");
		Bean confVars = outBean.getBean("CONF_VARS");
		initSocketServerAddr(confVars);
		UserLoginInfo loginInfo = crateUserLoginInfo(outBean, orgVars, loginName, outBean.getStr("EMP_CODE"));
		// currentUser must be set before getLoginInfo is called below; otherwise that call would
		// try to reload the previous user from storage.
		currentUser = loginInfo;
		saveCurrentUser(loginInfo);
		getLoginInfo().saveUserCurrentEmail(outBean.getStr("HASBIND"));
		// "@ACCOUNT_STATE@" equal to "1" is stored as safe_state "true"; any other value,
		// including an empty one, stores "false".
		if (orgVars.getStr("@ACCOUNT_STATE@").equals("1")) {
			KeyValueMgr.saveValue("safe_state", "true");
		} else {
			KeyValueMgr.saveValue("safe_state", "false");
		}

		// Stored as JSON so that loadConfVars and loadOrgVars can restore the same beans after a
		// restart.
		KeyValueMgr.saveValue(KeyValueMgr.CONF_VARS, JsonUtils.toJson(confVars));
		EMSessionManager.confVars = confVars;
		KeyValueMgr.saveValue(KeyValueMgr.ORG_VARS, JsonUtils.toJson(orgVars));
		EMSessionManager.orgVars = orgVars;

		if (DemoHXSDKHelper.getInstance().isLogined()) {
			UrgentMgr.newInstance().executeUrgent();
		}
	}

	public UserLoginInfo crateUserLoginInfo(OutBean outBean, Bean orgVars, String loginName, String empCode) {
		UserLoginInfo loginInfo = new UserLoginInfo();
		loginInfo.setCode(outBean.getStr("USER_CODE"));
		loginInfo.setName(orgVars.getStr("@USER_NAME@"));
		loginInfo.setLoginName(orgVars.getStr("@LOGIN_NAME@"));// 要注意，当用户用手机号或工号登陆时，这个loginName
																// 不是手机号或工号而是 orgVars.getStr(
																// "@LOGIN_NAME@") 的值
		loginInfo.setToken(outBean.getStr("USER_TOKEN"));
		loginInfo.setUfFlag(0);

		loginInfo.set("DEPT_CODE", orgVars.getStr("@DEPT_CODE@"));
		loginInfo.set("DEPT_NAME", orgVars.getStr("@DEPT_NAME@"));
		loginInfo.set("USER_POST", orgVars.getStr("@USER_POST@"));
		loginInfo.set("USER_MOBILE", orgVars.getStr("@USER_MOBILE@"));
		loginInfo.set("USER_IDCARD", orgVars.getStr("@USER_IDCARD@"));
		loginInfo.set("USER_OFFICE_PHONE", orgVars.getStr("@OFFICE_PHONE@"));
		loginInfo.set("USER_SEX", orgVars.getStr("@USER_SEX@"));
		loginInfo.set("USER_EMAIL", orgVars.getStr("@USER_EMAIL@"));
		loginInfo.set("USER_ROOM", orgVars.getStr("@USER_ROOM@"));

		loginInfo.set("USER_WORK_NUM", orgVars.getStr("@USER_WORK_NUM@"));
		loginInfo.set("ROLE_CODES", orgVars.getStr("@ROLE_CODES@"));

		loginInfo.set("EMP_CODE", empCode);
		loginInfo.set("UF_FLAG", 0);
		EMLog.e(this.getClass().getName(), "USER_CODE:" + outBean.getStr("USER_CODE"));
		loginInfo.set("ODEPT_CODE", orgVars.getStr("@ODEPT_CODE@"));
		return loginInfo;
	}

	/**
	 * Never returns null. When nothing can be loaded it returns a fresh empty UserLoginInfo
	 * without caching it, so the next call tries to load again.
	 */
	public static UserLoginInfo getLoginInfo() {
		if (currentUser == null) {
			loadLoginInfo();
		}
		if (currentUser != null) {
			return currentUser;
		}
		return new UserLoginInfo();
	}

	/**
	 * 检测是否强制修登录密码
	 * 
	 * @param ccb
	 */
	public static void checkPSWDForcedToModify(final ResultCallback ccb) {
		Bean bean = new Bean();
		ShortConnection.doAct("CC_ORG_USER_INFO_SELF", "checkPassword", bean, new ShortConnHandler() {
			public void onSuccess(OutBean outBean) {
				LogUtil.i("MPSWD", "getModifyPswdTag onSuccess outBean.json:" + JsonUtils.toJson(outBean));
				if (null == outBean) {
					return;
				}
				try {
					boolean result = outBean.getBoolean("result");
					if (result) {
						// 已经修改过密码了
						SharedKeyValueMgr.saveValue(TAG_FORCE_CHANGE_PASSWORD, "1");
						SharedKeyValueMgr.saveValue(IS_REQUIRE_M_TAG, "1");

						if (null == ccb) {
							return;
						}
						outBean.setBoolean("isNeedModify", false);
						ccb.onResult(outBean);
					} else {
						SharedKeyValueMgr.saveValue(TAG_FORCE_CHANGE_PASSWORD, "");
						if (null == ccb) {
							return;
						}
						outBean.setBoolean("isNeedModify", true);
						ccb.onResult(outBean);
					}

				} catch (Exception e) {
					SharedKeyValueMgr.saveValue(TAG_FORCE_CHANGE_PASSWORD, "");
					if (null == ccb) {
						return;
					}
					outBean.setBoolean("isNeedModify", true);
					ccb.onResult(outBean);
				}

			}

			public void onError(OutBean outBean) {
				LogUtil.i("MPSWD", "getModifyPswdTag onError outBean.json:" + JsonUtils.toJson(outBean));
				SharedKeyValueMgr.saveValue(TAG_FORCE_CHANGE_PASSWORD, "");
				if (null == ccb) {
					return;
				}
				outBean.setBoolean("isNeedModify", true);
				ccb.onResult(outBean);
			}
		});
	}

	public static void loadDatasAfterLogin(final CmdCallback ccb) {

		// 获取key-value
		KeyValueMgr.init();

		EMGroupManager.getInstance().loadAllGroups();
		EMorgManager.instance().reloadDBDatas();
		EMConversationManager.getInstance().loadAllConversations();

		// 获取群组和成员
		EMContactManager.getInstance().appenAllFromServer(ccb);
		// 流程app版本
		AppDefMgr.instance().getAppLinksNew2(new CmdCallback() {

			@Override
			public void onSuccess(OutBean outBean) {
				List<Bean> datas = outBean.getDataList();
				// The cached app list is cleared only when the new list arrives, so a failed
				// request keeps the previous entries.
				AppDefMgr.instance().clear();
				for (int i = 0; i < datas.size(); i++) {
					Bean app = datas.get(i);
					AppDefMgr.instance().save(app);
				}
			}

			@Override
			public void onError(OutBean outBean) {
			}
		});

		// 缓存订阅的应用
		AppDefMgr.instance().getAppServAndSubscribers(new CmdCallback() {

			@Override
			public void onSuccess(OutBean outBean) {

			}

			@Override
			public void onError(OutBean outBean) {
			}

		});
		// Marked inited right after the requests are started, without waiting for any of them to
		// finish.
		EMChat.getInstance().setAppInited();
	}

	// @return 用户帐号
	public static String getUserCode() {
		String uc = "";
		try {
			uc = getLoginInfo().getCode();
		} catch (Exception e) {
			EMLog.d(TAG, e.toString());
		}
		return uc;
	}

	// @return 用户姓名
	public static String getUserName() {
		String un = "";
		try {
			un = getLoginInfo().getName();
		} catch (Exception e) {
			EMLog.d(TAG, e.toString());
		}
		return un;
	}

	// @return 用户邮箱
	public static String getUserMail() {
		String email = "";
		try {
			email = getLoginInfo().getEmail();
		} catch (Exception e) {
			EMLog.d(TAG, e.toString());
		}
		return email;
	}

	/**
	 * Restores currentUser only while DemoHXSDKHelper reports a login. The user bean comes from
	 * the HxHelper model; if that is empty it is looked up by user code in the user_friends table
	 * and written back to the model. Returns true only when a bean was parsed.
	 */
	public static boolean loadLoginInfo() {
		if (DemoHXSDKHelper.getInstance().isLogined()) {
			String loginStr = HxHelper.getInstance().getModel().getUserBean();
			if (StringUtils.isEmpty(loginStr)) {
				AnyDao anyDao = new AnyDao("user_friends");
				Bean findLogin = anyDao.find(DemoHXSDKHelper.getInstance().getUserCode());
				if (findLogin != null) {
					loginStr = findLogin.toString();
					HxHelper.getInstance().getModel().saveUserBean(loginStr);
				}
			}
			if (StringUtils.isEmpty(loginStr)) {
				return false;
			}
			Bean user = JsonUtils.toBean(loginStr);
			if (user != null) {
				UserLoginInfo currUser = new UserLoginInfo(user);
				// Login name and token are taken from the separately stored model values saved by
				// saveCurrentUser, not from the bean.
				currUser.setLoginName(HxHelper.getInstance().getModel().getLoginName());
				currUser.setToken(HxHelper.getInstance().getModel().getToken());
				try {
					// The last login time is read with a default of 0; a failure is logged and
					// leaves the time unset instead of aborting the restore.
					currUser.setLastLoginTime(KeyValueMgr.getValue(KeyValueMgr.LAST_LOGIN_TIME, 0L));
				} catch (Exception e) {
					EMLog.i(TAG, e.toString());
				}
				currentUser = currUser;

				// confVars must be loaded before the socket address is set, and orgVars before
				// ODEPT_CODE is copied from it.
				loadConfVars();
				loadOrgVars();
				initSocketServerAddr(confVars);
				currUser.set("ODEPT_CODE", orgVars.getStr("@ODEPT_CODE@"));

				if (DemoHXSDKHelper.getInstance().isLogined()) {
					UrgentMgr.newInstance().executeUrgent();
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * A null bean or a missing key selects the default address; the method always returns true.
	 */
	private static boolean initSocketServerAddr(Bean confVars) {
		if (confVars != null && confVars.containsKey(CONF_SOCKET_SERV)) {
			ServiceContext.setSocketServer(confVars.getStr(CONF_SOCKET_SERV));
		} else {
			ServiceContext.setSocketServer("http://socket.example:9091");
		}
		return true;
	}

	/**
	 * An empty stored string keeps whatever bean is already in memory; loadOrgVars follows the
	 * same rule.
	 */
	private static void loadConfVars() {
		String strConfVars = KeyValueMgr.getValue(KeyValueMgr.CONF_VARS);
		if (StringUtils.isNotEmpty(strConfVars)) {
			confVars = JsonUtils.toBean(strConfVars);
		}
	}

	private static void loadOrgVars() {
		String strOrgVars = KeyValueMgr.getValue(KeyValueMgr.ORG_VARS);
		if (StringUtils.isNotEmpty(strOrgVars)) {
			orgVars = JsonUtils.toBean(strOrgVars);
		}
	}

	/**
	 * Writes the values that loadLoginInfo reads back: user code, login name, token and the whole
	 * bean as a string.
	 */
	private void saveCurrentUser(UserLoginInfo loginInfo) {
		HxHelper.getInstance().getModel().saveUserCode(loginInfo.getCode());
		HxHelper.getInstance().getModel().saveLoginName(loginInfo.getLoginName());
		HxHelper.getInstance().getModel().saveToken(loginInfo.getToken());
		HxHelper.getInstance().getModel().saveUserBean(loginInfo.toString());
	}

	public void saveCurrentToken(String token) {
		HxHelper.getInstance().getModel().saveToken(token);

		// Blanks the user code that getLastLoginUser returns and that loadLoginInfo uses to look
		// up the user_friends record.
		DemoHXSDKHelper.getInstance().setUserCode("");
	}

	public String getLastLoginUser() {
		return DemoHXSDKHelper.getInstance().getUserCode();
	}

	/**
	 * Only the token is removed from storage; the stored user bean and the stored configuration
	 * values are kept, so getLoginInfo can rebuild the user from them while DemoHXSDKHelper still
	 * reports a login.
	 */
	public void clearLoginInfo() {
		currentUser = null;
		confVars = new Bean();
		orgVars = new Bean();
		HxHelper.getInstance().getModel().saveToken(null);
	}

	/**
	 * 构造登录请求参数
	 * 
	 * @param loginName
	 * @param password
	 * @param loginType
	 * @return
	 */
	private HashMap<Object, Object> createLoginParams(String loginName, String password, String loginType) {
		HashMap<Object, Object> params = new HashMap<Object, Object>();
		params.put("id", loginName);
		params.put("loginName", loginName);
		// The password is sent as an MD5 digest. CONF_VARS "*" and ORG_VARS "true" ask for the
		// configuration and org beans that saveLoginInfoAfterLogin reads from the reply.
		params.put("password", DigestUtils.md5(password));
		params.put("CONF_VARS", "*");
		params.put("ORG_VARS", "true");
		params.put("LOGIN_FLAG", "1");
		HashMap<String, Object> urlParams = createDeviceInfoMap();

		params.put("_URL_PARAM", urlParams);
		// The chosen login type is sent and also saved in SharedKeyValueMgr; a type matching none
		// of the three constants adds no logintype entry and saves nothing.
		if(loginType.equals(EMSessionManager.LOGIN_BY_MOBILE)){
			if(loginName.contains("#")){			
				String userRoom = loginName.substring(0, loginName.indexOf("#"));
				params.put("USER_ROOM", userRoom);
			}
			params.put(EMSessionManager.LOGIN_TYPE, EMSessionManager.LOGIN_BY_MOBILE);
			SharedKeyValueMgr.saveValue(EMSessionManager.LOGIN_TYPE, EMSessionManager.LOGIN_BY_MOBILE);
		}else if(loginType.equals(EMSessionManager.LOGIN_BY_WORKNUM)){
			params.put(EMSessionManager.LOGIN_TYPE, EMSessionManager.LOGIN_BY_WORKNUM);
			SharedKeyValueMgr.saveValue(EMSessionManager.LOGIN_TYPE, EMSessionManager.LOGIN_BY_WORKNUM);
		}else if(loginType.equals(EMSessionManager.LOGIN_BY_MSGCODE)){
			params.put(EMSessionManager.LOGIN_TYPE, EMSessionManager.LOGIN_BY_MSGCODE);
			SharedKeyValueMgr.saveValue(EMSessionManager.LOGIN_TYPE, EMSessionManager.LOGIN_BY_MSGCODE);
		}

		return params;
	}

	/**
	 * 构造设备信息参数
	 * 
	 * @return
	 */
	public HashMap<String, Object> createDeviceInfoMap() {
		// Sent under _URL_PARAM with each login: device id, OS release, device name, root check,
		// maximum CPU frequency, total memory and app version.
		HashMap<String, Object> urlParams = new HashMap<String, Object>();
		urlParams.put("DEVICE_ID", DeviceUtils.getUUID(null));
		urlParams.put("USER_LAST_OS", "Android" + Build.VERSION.RELEASE);
		urlParams.put("USER_LAST_CLIENT", DeviceUtils.getDeviceName());
		urlParams.put("JAILBREAKING", DeviceUtils.isRoot(EchatAppUtil.getAppContext()));
		urlParams.put("CPU", DeviceUtils.getMaxCpuFreq());
		urlParams.put("RAM", DeviceUtils.getTotalMemory());
		urlParams.put("APP_VER", DeviceUtils.getVersion());
		return urlParams;
	}

	public static void saveLastLoginTime(long time) {
		// Saved as a decimal string; loadLoginInfo reads it back as a long with 0 as the default.
		KeyValueMgr.saveValue(KeyValueMgr.LAST_LOGIN_TIME, String.valueOf(time));
		if (currentUser != null) {
			currentUser.setLastLoginTime(time);
		}
	}

	public static Bean getOrgVars() {
		// Returns the shared bean itself, so changes made by callers are seen by every later
		// reader until the next login, load or clear.
		return orgVars;
	}

	/**
	 * Returns ifNull when confVars is null; otherwise confVars.get is called with ifNull as its
	 * default.
	 */
	public static boolean getConf(String confKey, boolean ifNull) {
		if (confVars != null) {
			return confVars.get(confKey, ifNull);
		}

		return ifNull;
	}
}

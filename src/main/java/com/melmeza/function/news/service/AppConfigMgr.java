/*
 * Fetches app configuration from the server, caches selected fields as one string in shared
 * key-value storage, and reads them back for display. getAppConfigData sends the login department
 * code, and its success handler stores eleven fields under the "APP_CONFIG" key. Each getter
 * reparses that string and returns an empty string when nothing is cached. setLogined starts that
 * fetch and also sets a persistent has-logged-in flag, which getIsLogined checks.
 */
package com.melmeza.function.news.service;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.services.SharedKeyValueMgr;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.em.EMSessionManager;

public class AppConfigMgr {
	
	// 主键
	public static final String _PK_ = "_PK_";
	public static final String APP_ID = "APP_ID";
	
	// app配置
	
	public static final String APP_CMPY_FULL_NAME = "APP_CMPY_FULL_NAME";
	public static final String APP_CMPY_NAME = "APP_CMPY_NAME";
	public static final String APP_GZT_NAME = "APP_GZT_NAME";
	public static final String APP_GZT_LOGO = "APP_GZT_LOGO";
	

	// 系统信息
	public static final String S_USER = "S_USER";
	public static final String S_ODEPT = "S_ODEPT";
	public static final String S_CMPY = "S_CMPY";
	public static final String S_FLAG = "S_FLAG";
	public static final String S_MTIME = "S_MTIME";
	
	// 接口字段
	public static final String IS_USER_HAS_LOGINED = "IS_USER_HAS_LOGINED";
	
	/**
	 * 登录成功获取信息
	 */
	public static void getAppConfigData(){
		Bean bean = new Bean();
		String deptCode = EMSessionManager.getLoginInfo().getOdeptCode();
		bean.set("DEPT_CODE", deptCode);
		bean.set("VERSION", "");
		// The result arrives through a callback, so the cached config changes only when onSuccess
		// runs.
		ShortConnection.doAct("CC_OPEN_APP_SET", "getInfo", bean, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean data) {
				Bean res = (Bean) data.getData();
				Bean result = new Bean();
				result.set(APP_ID, res.getStr(APP_ID));
				result.set(_PK_, res.getStr(_PK_));
				result.set(APP_CMPY_FULL_NAME, res.getStr(APP_CMPY_FULL_NAME));
				result.set(APP_CMPY_NAME, res.getStr(APP_CMPY_NAME));
				result.set(APP_GZT_NAME, res.getStr(APP_GZT_NAME));
				result.set(APP_GZT_LOGO, res.getStr(APP_GZT_LOGO));
				result.set(S_USER, res.getStr(S_USER));
				result.set(S_ODEPT, res.getStr(S_ODEPT));
				result.set(S_CMPY, res.getStr(S_CMPY));
				result.set(S_FLAG, res.getStr(S_FLAG));
				result.set(S_MTIME, res.getStr(S_MTIME));
				// Replaces any previous cache; the getters read this string back through
				// JsonUtils.toBean, so only keys set here can be found.
				SharedKeyValueMgr.saveValue("APP_CONFIG", result.toString());
				
			}

			@Override
			public void onError(OutBean data) {

			}
		});
	}
	
	/**
	 * Returns the cached config string, or an empty string when none has been saved.
	 */
	private static String getConfigStr(){
		return SharedKeyValueMgr.getValue("APP_CONFIG", "");
	}

	public  static String getAppLogo() {
		String str = getConfigStr();
		String id = "";
		if (StringUtils.isNotEmpty(str)) {
			Bean bean = JsonUtils.toBean(str);
			String strId = bean.getStr(APP_GZT_LOGO);
			if(StringUtils.isNotEmpty(strId)){
				// Keeps the text before the last comma as the image id, e.g. "abc,1" gives "abc",
				// which is then turned into a URL.
				id = strId.substring(0, strId.lastIndexOf(","));
				return ImagebaseUtils.getImageUrl(id);
			}else{
				return "";
			}
			
		}
		return "";
	}
	
	public  static String getAppCMPYName() {
		String str = getConfigStr();
		if (StringUtils.isNotEmpty(str)) {
			Bean bean = JsonUtils.toBean(str);
			String name = bean.getStr(APP_CMPY_NAME);
			// Surrounding whitespace is trimmed; a null field falls through to an empty result.
			if(name!=null){
				return name.trim();
			}
			
		}
		return "";
	}
	
	public  static String getAppCMPYFullName() {
		String str = getConfigStr();
		if (StringUtils.isNotEmpty(str)) {
			Bean bean = JsonUtils.toBean(str);
			String fullName = bean.getStr(APP_CMPY_FULL_NAME);
			if(fullName!=null){
				return fullName.trim();
			}
			
		}
		return "";
	}
	
	public  static String getAppGZTName() {
		String str = getConfigStr();
		if (StringUtils.isNotEmpty(str)) {
			Bean bean = JsonUtils.toBean(str);
			String GZTName = bean.getStr(APP_GZT_NAME);
			if(GZTName!=null){
				return GZTName.trim();
			}
			
		}
		return "";
	}
	
	public static void setLogined(){
		AppConfigMgr.getAppConfigData();
		// The flag key is IS_USER_HAS_LOGINED plus "release", and getIsLogined must build the same
		// key.
		String id = "release";
		String str = SharedKeyValueMgr.getValue(IS_USER_HAS_LOGINED+id, "");
		// Written only once; later logins leave the existing value untouched.
		if(StringUtils.isEmpty(str)){
			SharedKeyValueMgr.saveValue(IS_USER_HAS_LOGINED+id, "hasLogin");
		}
	}
	
	public static boolean getIsLogined(){
		String id = "release";
		String str = SharedKeyValueMgr.getValue(IS_USER_HAS_LOGINED+id, "");
		// Any non-empty stored value counts as logged in.
		if(StringUtils.isNotEmpty(str)){
			return true;
		}
		return false;
	}
	
}

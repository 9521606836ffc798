/*
 * Clears or records red-flag markers keyed by APP_CODE through RedFlagEventMgr, and reports
 * success to the web callback after each change.
 */
package com.melmeza.cochat.webview.plugin;

import com.melmeza.base.bean.Bean;
import com.melmeza.function.dis.EMRedFlagEvent;
import com.melmeza.function.dis.RedFlagEventMgr;

import org.apache.cordova.CallbackContext;

public class RedFlagPlugin extends BasePluginImpl{
	
	private static String TAG = RedFlagPlugin.class.getSimpleName();

	private static RedFlagPlugin _instance = new RedFlagPlugin();

	public static RedFlagPlugin instance() {
		return _instance;
	}
	

	public void clearRedFlag(Bean params , CallbackContext callack){
		assertNotEmpty(params, "APP_CODE");
		String APP_CODE = params.getStr("APP_CODE");
		// The existing event is looked up first because delete needs its category. An unknown code
		// does nothing but still reports success.
		EMRedFlagEvent oldRedFlageEvent = RedFlagEventMgr.instance().find(APP_CODE);
		if (oldRedFlageEvent != null) {
			RedFlagEventMgr.instance().delete(oldRedFlageEvent.getCategory(), APP_CODE);
		}
		callack.success();
	}

	public void addRedFlag(Bean params , CallbackContext callack){
		assertNotEmpty(params,"APP_CODE");
		// The whole params bean is stored under the discovery category.
		RedFlagEventMgr.instance().save(params, "discovery");
		callack.success();
	}

}

/*
 * Opens web links for the webview's JavaScript bridge through one shared instance. OpenFile logs
 * the incoming parameters, requires a url and hands a MOMENTS-typed WebviewParam to
 * OpenUrlUtils.openInSso. OpenUrl builds an untyped WebviewParam and goes through
 * OpenUrlUtils.open. Neither method answers its callback.
 */
package com.melmeza.cochat.webview.plugin;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.CommTypeUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.activity.MelmezaWebViewActivity;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.function.news.utils.LogUtil;

import org.apache.cordova.CallbackContext;

public class OpenFilePlugin extends BasePluginImpl {

	
	
	private static OpenFilePlugin _instance = new OpenFilePlugin();
	
	public static OpenFilePlugin instance(){
		return _instance;
	}

	public void OpenFile(MelmezaWebViewActivity activity, Bean param, CallbackContext callback) {
		LogUtil.i("dzw", "OpenFilePlugin OpenFile() param.json:"+ JsonUtils.toJson(param));
		// The base-class check on url runs before any WebviewParam is built.
		assertNotEmpty(param, "url");
		WebviewParam p = WebviewParam.toParam("MOMENTS", param.getStr("title"), param.getStr("url"), CommTypeUtils.MOMENTS);
		OpenUrlUtils.openInSso(activity, p);
		
	}


	public void OpenUrl(MelmezaWebViewActivity activity, Bean param) {
		assertNotEmpty(param, "url");
		String url = param.getStr("url");
		String title = param.getStr("title");

		// Only url is checked here, so title may be absent.
		WebviewParam openPrams = WebviewParam.toParam(null, title, url, CommTypeUtils.NULL);
		OpenUrlUtils.open(activity, openPrams);
	}

	


}

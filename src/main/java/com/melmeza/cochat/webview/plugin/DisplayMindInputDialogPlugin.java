/*
 * Opens AdviceActivity with the page's Bean and the web activity's cookies, and later answers the
 * page with a result Bean as JSON. edit stores the callback that setResult uses, so edit must come
 * first.
 */
package com.melmeza.cochat.webview.plugin;

import android.content.Intent;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.cochat.user.activity.AdviceActivity;
import com.melmeza.cochat.webview.activity.MelmezaWebViewActivity;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

public class DisplayMindInputDialogPlugin  extends BasePluginImpl{
	public static final String strParam = "parambean";
	private static DisplayMindInputDialogPlugin _instance = new DisplayMindInputDialogPlugin();
	private CallbackContext back;
	public static DisplayMindInputDialogPlugin instance(){
		return _instance;
	}
	public void edit (final MelmezaWebViewActivity context ,final Bean param,CallbackContext callback){
		back = callback;
		// The Intent is built and started on the UI thread of the given activity.
		context.runOnUiThread(new Runnable() {
			@Override
            public void run() {
				  Intent data = new Intent(context, AdviceActivity.class);
				  data.putExtra(strParam, param);
				  data.putExtra("Cookies", context.getCookies());
		          context.startActivity(data);
            }
        });
	}
	/**
	 * Any failure, a missing callback included, is logged, and the page gets no reply.
	 */
	public void setResult(Bean bean) {
		String json = JsonUtils.toJson(bean);
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(json);
			back.success(jsonObject);
		} catch (Exception e) {
			EMLog.e("json", "数据格式化错误", e);
		}
	}
}

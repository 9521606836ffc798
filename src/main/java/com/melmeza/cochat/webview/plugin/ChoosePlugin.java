/*
 * Opens CheckActivity with the page's parameters as JSON and later answers the page with the
 * chosen result. GotoChoose must run first, because setData replies through the callback it
 * stores.
 */
package com.melmeza.cochat.webview.plugin;

import android.content.Context;
import android.content.Intent;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.cochat.flow.activity.CheckActivity;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

public class ChoosePlugin extends BasePluginImpl{
	/**
	 * The field is static and holds only the latest request, so an earlier page request is never
	 * answered.
	 */
	private static CallbackContext callback = null;
	public static ChoosePlugin instance;
	public static ChoosePlugin instance(){
	    if(instance!=null){
	        return instance;
	    }
	    synchronized (lock) {
	        if(instance!=null){
	            return instance;
	        }
	        instance = new ChoosePlugin();
	    }
	    return instance;
    }
	private static final Object lock = new Object();
	public void GotoChoose(Context context , Bean param , CallbackContext callbackContext){
		callback = callbackContext;
		Intent intent = new Intent(context,CheckActivity.class);
		intent.putExtra("data", JsonUtils.toJson(param));
		context.startActivity(intent);
	}
	/**
	 * Turns the Bean into JSON and then into a JSONObject. Any failure, including a missing
	 * callback, is logged, and the page gets no reply.
	 */
	public void setData(Bean bean){
		//发结果给前端
		String json = JsonUtils.toJson(bean);
		try {
			JSONObject jsonObject = new JSONObject(json);
			callback.success(jsonObject);
		} catch (Exception e) {
			EMLog.e("json", "数据格式化错误", e);
		}
	}
}

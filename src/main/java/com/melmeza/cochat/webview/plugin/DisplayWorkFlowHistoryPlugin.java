package com.melmeza.cochat.webview.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.cochat.flow.activity.FlowTrackingActivity;

import org.apache.cordova.CallbackContext;

/**
 * Opens the workflow tracking screen for the given Bean.
 */
public class DisplayWorkFlowHistoryPlugin  extends BasePluginImpl{
	public static final String strParam = "parambean";
	private static DisplayWorkFlowHistoryPlugin _instance = new DisplayWorkFlowHistoryPlugin();
	private CallbackContext back;
	public static DisplayWorkFlowHistoryPlugin instance(){
		return _instance;
	}
	/**
	 * context must be an Activity, or the cast throws. The Bean goes as JSON under the key the screen reads.
	 */
	public void edit (final Context context ,final Bean param,CallbackContext callback){
		back = callback;
		Intent data = new Intent(context, FlowTrackingActivity.class);
		data.putExtra(FlowTrackingActivity.INTENT_DATA, JsonUtils.toJson(param));
		((Activity) context).startActivity(data);
	}
	
}

package com.melmeza.cochat.webview.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.melmeza.base.bean.Bean;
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
	 * context must be an Activity, or the cast throws. The Bean goes under the key strParam.
	 */
	public void edit (final Context context ,final Bean param,CallbackContext callback){
		back = callback;
		Intent data = new Intent(context, FlowTrackingActivity.class);
		data.putExtra(strParam, param);
		((Activity) context).startActivity(data);
	}
	
}

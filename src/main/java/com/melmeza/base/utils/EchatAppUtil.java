/*
 * Holds process-wide static references to the application context, the main activity and a
 * Handler, which must be set before the other methods use them. gotoMain sends a logout broadcast
 * when a main activity is registered. Otherwise, when isDestroy is true, it stores the same values
 * through RemoteDestroyMsg.saveKV instead.
 */
package com.melmeza.base.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.melmeza.base.bean.RemoteDestroyMsg;
import com.melmeza.base.callback.EMCallBack;

public class EchatAppUtil {
	public static String logout = "logoutsdk";
	private static Context context = null;

	public static Activity sMainActivity = null;

	private static Handler handler = null;

	public static void setContext(Context c){
		context = c;
	}

	public static Context getAppContext(){
		return context;
	}

	public static void setMainActivity(Activity activity) {
		sMainActivity = activity;
	}


	public static void setHandler(Handler mhandler){
		handler = mhandler;
	}

	public static Handler getHandler(){
		return handler;
	}


	/**
	 *  发广播退出登录；主界面不存在时，若isDestroy则保存退出信息
	 */
	public static void gotoMain(EMCallBack emCallBack, boolean showMsg, String message, String deviceName, boolean isDestroy) {

		// The intent action is the value of the logout field, so receivers must register for that
		// same string.
		Intent intent = new Intent(logout);
		intent.putExtra("showMsg", showMsg);
		intent.putExtra("message", message);
		intent.putExtra("deviceName", deviceName);

		if(sMainActivity != null){
			context.sendBroadcast(intent);
		}else{
			if(isDestroy){
				RemoteDestroyMsg.saveKV(logout, logout);
				RemoteDestroyMsg.saveKV("showMsg", showMsg);
				RemoteDestroyMsg.saveKV("message", message);
				RemoteDestroyMsg.saveKV("deviceName", deviceName);
			}
		}
	}

	public static void  showToast(final String str){
		// This requires setMainActivity to have been called first; posting to the UI thread lets
		// callers on any thread show the toast.
		sMainActivity.runOnUiThread(new Runnable() {
			@SuppressLint("WrongConstant")
			@Override
			public void run() {
				android.widget.Toast.makeText(context, str, 2000).show();
			}
		});

    }


}

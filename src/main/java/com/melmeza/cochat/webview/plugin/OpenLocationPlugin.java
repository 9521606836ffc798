/*
 * Shows a coordinate on the map screen. openLocation checks that latitude and longitude are
 * present, parses both as doubles and starts GaoDeMapActivity with them and an optional address.
 * The instance is created lazily, with double-checked locking on a private lock object.
 */
package com.melmeza.cochat.webview.plugin;

import android.content.Context;
import android.content.Intent;

import com.melmeza.base.bean.Bean;
import com.melmeza.cochat.gaodemap.activity.GaoDeMapActivity;

import org.apache.cordova.CallbackContext;

public class OpenLocationPlugin extends BasePluginImpl {

	public static OpenLocationPlugin instance;

	private static Object lock = new Object();

	public static OpenLocationPlugin instance() {
		if (instance != null) return instance;
		synchronized (lock) {
			if (instance != null) return instance;
			instance = new OpenLocationPlugin();
		}
		return instance;
	}


	public void openLocation(Context context, Bean param ,CallbackContext CallbackContext) {
		assertNotEmpty(param, GaoDeMapActivity.KEY_LATITUDE);
		assertNotEmpty(param, GaoDeMapActivity.KEY_LONGITUDE);
		Intent i = new Intent(context, GaoDeMapActivity.class);
		// Double.parseDouble throws NumberFormatException on a non-numeric value such as "abc", so
		// in that case the activity is never started.
		i.putExtra(GaoDeMapActivity.KEY_LATITUDE, Double.parseDouble(param.getStr(GaoDeMapActivity.KEY_LATITUDE)));
		i.putExtra(GaoDeMapActivity.KEY_LONGITUDE, Double.parseDouble(param.getStr(GaoDeMapActivity.KEY_LONGITUDE)));
		i.putExtra(GaoDeMapActivity.KEY_ADDRESS, param.getStr(GaoDeMapActivity.KEY_ADDRESS));
		context.startActivity(i);
	}

}

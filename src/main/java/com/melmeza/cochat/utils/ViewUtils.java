/*
 * Static helpers for Android views: building a user tile with an avatar and a name, switching a
 * sidebar's visibility from any thread, and checking the screen orientation. The helpers share no
 * state, so each can be called on its own.
 */
package com.melmeza.cochat.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.cochat.widget.Sidebar;
import com.melmeza.echat.R;

import org.chromium.base.ThreadUtils;

public class ViewUtils {
	
	/**
	 * The layout is inflated without a parent, so wrap-content layout params are set by hand. The
	 * avatar loads asynchronously from a URL derived from orgId, while the name is set on the
	 * TextView at once.
	 */
	public static View getUserView(final String orgId,final String name,  final Activity _activity) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		View view = View.inflate(_activity, R.layout.image_icon2, null);
		view.setLayoutParams(params);

		ImageView img = (ImageView) view.findViewById(R.id.img);
		String url = ImagebaseUtils.getUserIconUrl(orgId);
		ImageLoaderService.getInstance().displayImage(url, img, ImagebaseUtils.getUserImageOptions(name, img, BuildConfig.userImageOptionsShowtextNum), ImageLoaderParam.getIconImageParam());
		
		TextView nameView = (TextView) view.findViewById(R.id.name);
		nameView.setText(name);
		
		return view;
	}

	public static void controlSidebar(final Sidebar sidebar,final boolean isShow) {
		// Posting to the UI thread lets callers on background threads toggle the sidebar. Hiding
		// it with GONE means it also takes no layout space.
		ThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(isShow){
					sidebar.setVisibility(View.VISIBLE);
				}else{
					sidebar.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * 是否为阅览模式（横屏时返回 true）
	 */
	public static boolean isScreenOriatationPortrait(Context context) {
		// Despite the method name, this returns true only in landscape. Portrait and any other
		// orientation value return false.
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
}

/*
 * Shows the About settings screen: a feature-introduction link that opens AndyViewPagerActivity
 * with the "about" extra set, and a label with the portal name followed by the installed version
 * name.
 */
package com.melmeza.cochat.setting.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;

public class AboutSettingActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about_setting);
		setBarTitle(getString(com.melmeza.base.R.string.about_cochat));
		findViewById(R.id.yijianfankui);
		TextView fuction_introduce =(TextView)findViewById(R.id.fuction_introduce);
		fuction_introduce.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AboutSettingActivity.this,
						AndyViewPagerActivity.class);
				// The "about" flag tells the pager screen it was opened from this page.
				intent.putExtra("about", true);
				startActivity(intent);
			}
		});

		TextView about_version = (TextView) findViewById(R.id.about_version);

		// The version name comes from the package info of the app's own package; any failure is
		// ignored and leaves the label as the layout defines it.
		try {
			Context context = EChatApp.getInstance().getBaseContext();
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			String local_versionName = packageInfo.versionName;
			// A tab separates the portal name from the version, for example "name\t1.0".
			about_version.setText(String.format("%s\t%s",
					getString(com.melmeza.base.R.string.melmeza_office_portal),
					local_versionName));
		} catch (Exception e) {
		}

	}

}

/*
 * Shown after a device-bound login, this page states how many devices the account has bound
 * against the allowed limit, with both numbers in red, and offers only a way forward to
 * MainActivity.
 */
package com.melmeza.cochat.login.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.melmeza.base.utils.SpannableUtils;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.activity.MainActivity;
import com.melmeza.echat.R;

/**    
 * 类名称：LoginSuccessTipActivity    
 * 类描述：    登录成功提示页面
 */
public class LoginSuccessTipActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_success_tip);
		setBarTitle(getString(com.melmeza.base.R.string.verify_page_name));
		// Hides the title bar's back control, in line with the blocked back key below.
		findViewById(R.id.back_parent).setVisibility(View.GONE);
		Intent i = getIntent();
		String bindcount = i.getStringExtra("BIND_COUNT");
		String bindlimit = i.getStringExtra("BIND_LIMIT");

		SpannableString stringToShow = SpannableString.valueOf(
				"您当前已绑定" + bindcount + "台设备,系统最多支持同时绑定" + bindlimit + "台设备,您可以进入帐号与安全的菜单下的常用设备功能中对绑定设备进行维护。");
		// Requires the BIND_COUNT and BIND_LIMIT extras. The count starts after the 6-character
		// prefix, and the limit after 14 more characters, which gives the offset 20 plus the
		// count's length. With count "2" and limit "5", the red spans are 6–7 and 21–22.
		stringToShow = SpannableUtils.setTextForeground(stringToShow, 6, 6 + bindcount.length(), Color.RED);
		stringToShow = SpannableUtils.setTextForeground(stringToShow, 20 + bindcount.length(), 20 + bindcount.length() + bindlimit.length(), Color.RED);
		TextView success_tip2 = (TextView) findViewById(R.id.success_tip2);
		success_tip2.setText(stringToShow);
	
	}

	public void toMainPage(View view) {
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is reported unhandled without reaching the superclass, so the page is left through
		// toMainPage.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}

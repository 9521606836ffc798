/*
 * Edits the mail signature. The field starts with MailSettingMgr's current value, and the
 * title-bar save action stores the text under MAIL_SETTING_SIGN through KeyValueMgr and closes the
 * screen.
 */
package com.melmeza.cochat.mail.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.mail.service.MailSettingMgr;

public class MailSignActivity extends BaseActivity{
	
	private EditText sign_change;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_sign);
		setBarTitle(getString(com.melmeza.base.R.string.mail_sign));
		sign_change = (EditText) findViewById(R.id.sign_change);
		sign_change.setText(MailSettingMgr.getMailSettingSign());
		setBarRightText(getString(com.melmeza.base.R.string.task_save),new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String signtext = sign_change.getText().toString();
				// An empty field is stored as a single space, not an empty string.
				if(signtext.equals("")) {
					signtext=" ";
				}
				KeyValueMgr.saveValue("MAIL_SETTING_SIGN", signtext);
				finish();
			}
		
	});
	
}
	@Override
	public void back(View v) {
		finish();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key calls back(null), which finishes the screen; the super call still runs
		// afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back(null);
		}
		return super.onKeyDown(keyCode, event);
	}
	
}

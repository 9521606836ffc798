package com.melmeza.cochat.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.melmeza.echat.R;

/**
 * 退出群聊确认：确定返回 RESULT_OK
 */
public class ExitGroupDialog extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exit_group_dialog);
	}

	public void exitgroup(View view) {
		setResult(RESULT_OK);
		finish();
	}

	public void cancel(View view) {
		finish();
	}
}

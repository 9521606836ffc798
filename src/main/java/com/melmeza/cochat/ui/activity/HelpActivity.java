/*
 * Shows the operation guide layout under the title 操作指南, and pans the window rather than resizing
 * it when the keyboard opens.
 */
package com.melmeza.cochat.ui.activity;

import android.os.Bundle;
import android.view.WindowManager;

import com.melmeza.echat.R;

/**
 * @Description: 操作指南
 */
public class HelpActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.activity_help_layout);
		setBarTitle("操作指南");
	}
}

/*
 * Shows the TITLE extra in the title bar and the CONTENT extra in the text view, both read once
 * from the starting intent in onCreate.
 */
package com.melmeza.cochat.ui.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.melmeza.echat.R;

/**
 * 显示文本文件内容：extras TITLE（文件名）、CONTENT（文字）
 */
public class ShowMessageActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_message);
		setBarTitle(getIntent().getStringExtra("TITLE"));
		TextView content = (TextView) findViewById(R.id.tv_content);
		content.setText(getIntent().getStringExtra("CONTENT"));
	}
}

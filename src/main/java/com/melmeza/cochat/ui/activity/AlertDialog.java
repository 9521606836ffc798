/*
 * A dialog-styled activity configured entirely by its extras. Only OK returns RESULT_OK, and it
 * echoes the caller's "position" back. Cancel finishes without setting a result, so the caller
 * sees RESULT_CANCELED.
 */
package com.melmeza.cochat.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melmeza.echat.R;

/**
 * 确认对话框（Activity）：extras msg、title、cancel（显示取消）、titleIsCancel（不显示标题）、position（原样带回）；
 * 确定返回 RESULT_OK
 */
public class AlertDialog extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alert_dialog);
		TextView titleView = (TextView) findViewById(R.id.alert_title);
		TextView msgView = (TextView) findViewById(R.id.alert_message);
		Button cancel = (Button) findViewById(R.id.btn_cancel);

		String title = getIntent().getStringExtra("title");
		// The title is hidden when titleIsCancel is set or when no title extra was given.
		if (getIntent().getBooleanExtra("titleIsCancel", false) || title == null) {
			titleView.setVisibility(View.GONE);
		} else {
			titleView.setText(title);
		}
		String msg = getIntent().getStringExtra("msg");
		// Without a msg extra, the layout's own message text stays in place.
		if (msg != null) {
			msgView.setText(msg);
		}
		// The cancel button is shown only when the "cancel" extra is true.
		cancel.setVisibility(getIntent().getBooleanExtra("cancel", false) ? View.VISIBLE : View.GONE);
	}

	public void ok(View view) {
		Intent data = new Intent();
		// Echoes the caller's row position so the caller knows which item was confirmed; it is -1
		// when none was given.
		data.putExtra("position", getIntent().getIntExtra("position", -1));
		setResult(RESULT_OK, data);
		finish();
	}

	public void cancel(View view) {
		finish();
	}
}

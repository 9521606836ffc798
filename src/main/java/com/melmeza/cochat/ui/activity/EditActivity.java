package com.melmeza.cochat.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMGroupManager;

/**
 * 修改文字（群名称）：extra data 为原文字；有 groupId 时保存到服务器；确定后以 data 返回新文字
 */
public class EditActivity extends BaseActivity {

	private EditText editText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit);
		setBarTitle(R.string.edit_group_name);
		editText = (EditText) findViewById(R.id.edittext);
		String data = getIntent().getStringExtra("data");
		if (data != null) {
			editText.setText(data);
			editText.setSelection(data.length());
		}
		setBarRightText(R.string.save_edit, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	private void save() {
		final String text = editText.getText().toString().trim();
		if (TextUtils.isEmpty(text)) {
			showShortMsg(getString(R.string.edit_not_empty));
			return;
		}
		String groupId = getIntent().getStringExtra("groupId");
		if (TextUtils.isEmpty(groupId)) {
			finishWith(text);
			return;
		}
		showLoadingDlg();
		EMGroupManager.saveNameToRemote(groupId, text, new CmdCallback() {
			@Override
			public void onSuccess(OutBean outBean) {
				cancelLoadingDlg();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						finishWith(text);
					}
				});
			}

			@Override
			public void onError(OutBean outBean) {
				cancelLoadingDlg();
				showShortMsg(getString(R.string.edit_save_failed));
			}
		});
	}

	private void finishWith(String text) {
		setResult(RESULT_OK, new Intent().putExtra("data", text));
		finish();
	}
}

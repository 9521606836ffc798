/*
 * A form with one text box: the bar's save button trims the input, refuses empty text, writes a
 * new entry through FlowMindDao and closes the screen without setting a result.
 */
package com.melmeza.cochat.user.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.dao.FlowMindDao;

import java.util.UUID;

/**
 * 添加常用意见：保存到本地flow_mind表，返回CommonActivity后列表重新加载
 */
public class AddCommonActivity extends BaseActivity {
	private EditText et_common;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_common);

		setBarTitle("添加常用意见");
		setBarRightText("保存", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				save();
			}
		});
		et_common = (EditText) findViewById(R.id.et_common);
	}

	private void save() {
		// Trimmed first, so text made only of spaces counts as empty and nothing is saved.
		String content = et_common.getText().toString().trim();
		if (StringUtils.isEmpty(content)) {
			showShortMsg("请输入意见内容");
			return;
		}
		// CommonActivity deletes an entry by its CLIENT_ID through the table's key ID, so both hold the same id.
		String id = UUID.randomUUID().toString();
		Bean bean = new Bean();
		bean.set("ID", id);
		bean.set("CLIENT_ID", id);
		bean.set("MIND_CONTENT", content);
		// Milliseconds since the epoch at the moment of saving.
		bean.set("TIME_STAMP", System.currentTimeMillis());
		new FlowMindDao().save(bean);
		finish();
	}
}

/*
 * Hosts TagFragment in R.id.container and sets the title from the TITLE extra. The bar's right
 * button calls the fragment's clickCreat. A returned result whose "type" equals
 * RESULT_CODE_GROUP_DELETE makes the fragment delete the tag given by "id".
 */
package com.melmeza.cochat.tag.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;

/**
 * 标签：承载TagFragment，标题由TITLE传入
 */
public class TagActivity extends BaseActivity {

	private TagFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_tag);
		// A fragment is created only on first creation; after recreation the fragment manager
		// restores it, so looking it up avoids adding a second copy.
		if (savedInstanceState == null) {
			fragment = new TagFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).show(fragment).commit();
		} else {
			fragment = (TagFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		}

		// 新建交给fragment处理
		setBarRightText(com.melmeza.base.R.string.new_xinjain, listener);

		setBarTitle(getIntent().getStringExtra("TITLE"));
	}

	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			fragment.clickCreat();
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled result has nothing to act on.
		if (resultCode == RESULT_CANCELED) {
			return;
		}
		// A missing "type" reads as -1 and matches no case.
		if (data.getIntExtra("type", -1) == TagFragment.RESULT_CODE_GROUP_DELETE) {
			fragment.deleteTag(data.getStringExtra("id"));
		}
	}

	@Override
	public void back(View v) {
		// 返回时通知调用方刷新标签列表
		setResult(RESULT_OK);
		finish();
	}
}

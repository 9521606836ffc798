/*
 * Hosts the shared-calendar group list fragment, titled from the TITLE extra. A right-bar button
 * asks the fragment to create a group. Results returned to this activity can delete a group from
 * that fragment.
 */
package com.melmeza.cochat.tag.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;

/**
 * desc   : 显示共享日历
 */
public class CalTagActivity extends BaseActivity {
	private CalTagFragment fragment;

	public static final int RESULT_CODE_GROUP_DELETE = 120;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_tag);
		// Only a fresh start adds a new fragment. After recreation the system has already restored
		// the fragment, so it is looked up in the container instead of being added twice.
		if (savedInstanceState == null) {
			fragment = new CalTagFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).show(fragment).commit();
		} else {
			fragment = (CalTagFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		}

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
		// RESULT_CANCELED is ignored. Otherwise a type extra of
		// RESULT_CODE_GROUP_DELETE (120) removes the group whose id is in "id".
		if (resultCode == RESULT_CANCELED) {
			return;
		}else if ((data.getIntExtra("type", -1)) == RESULT_CODE_GROUP_DELETE) {
			fragment.deleteTag(data.getStringExtra("id"));
		}

	}



	@Override
	public void back(View v) {
		// Going back always reports RESULT_OK.
		setResult(RESULT_OK);
		finish();
	}
}

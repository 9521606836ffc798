/*
 * Hosts SearchFragment in R.id.container, handing it the "add" flag as an argument, the
 * isShowRight extra and the os handler. Any message on os closes the activity. finish is
 * overridden, so any close made by a call to finish fades out.
 */
package com.melmeza.cochat.user.activity;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.melmeza.cochat.ui.activity.BaseActivity2;
import com.melmeza.cochat.user.fragment.SearchFragment;
import com.melmeza.echat.R;

public class SearchActivity extends BaseActivity2{
	private SearchFragment collFragment;
	
	public static final String isShowRight = "ISSHOWRIGHT";

	/**
	 * 搜索框中默认显示的文字
	 */
	public static final String searchText = "searchText";
	public static final int req = 122;

	boolean isadd;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.company_search);
		isadd = getIntent().getBooleanExtra("add",false);
		collFragment = new SearchFragment();
		// os is a field initialized at construction, so it is already set before this call.
		collFragment.setHandler(this.os);
		Bundle data = new Bundle();
		data.putBoolean("add",isadd);
		collFragment.setArguments(data);
		collFragment.setIsShowRight(getIntent().getBooleanExtra(isShowRight, false));
		getSupportFragmentManager().beginTransaction()
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
				.add(R.id.container, collFragment).show(collFragment).commit();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

	}

	Handler os = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			finish();
		}

	};
}

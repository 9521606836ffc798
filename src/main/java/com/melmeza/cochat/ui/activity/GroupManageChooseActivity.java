/*
 * Lets the user pick one of three group management kinds: organisation, common or system. The
 * screen marks the matching row's check image and returns the chosen label text as the "result"
 * extra with RESULT_OK. The first mark comes from the incoming "result" extra. A tap, the
 * title-bar back and the back key all return the current choice.
 */
package com.melmeza.cochat.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.R;

public class GroupManageChooseActivity extends BaseActivity{
	
	private ImageView one;
	private ImageView two;
	private ImageView three;
	
	private RelativeLayout org_group_layout;
	private RelativeLayout pt_layout;
	private RelativeLayout sys_layout;
	
	private String result = "";
	/**
	 * Counts matches inside choose: the first match sets it to 1, and the next match resets it to
	 * 0 and finishes through back().
	 */
	private int flag =0;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(com.melmeza.echat.R.layout.activity_group_manage_choose);
		setBarTitle("选择群管理方式");
		one = (ImageView) findViewById(com.melmeza.echat.R.id.group_manage_one);
		two = (ImageView) findViewById(com.melmeza.echat.R.id.group_manage_two);
		three = (ImageView) findViewById(com.melmeza.echat.R.id.group_manage_three);
		org_group_layout = (RelativeLayout) findViewById(com.melmeza.echat.R.id.group_one);
		pt_layout = (RelativeLayout) findViewById(com.melmeza.echat.R.id.group_two);
		sys_layout = (RelativeLayout) findViewById(com.melmeza.echat.R.id.group_three);
		org_group_layout.setOnClickListener(listener);
		pt_layout.setOnClickListener(listener);
		sys_layout.setOnClickListener(listener);
		// The incoming extra must not be null, because choose calls equals on it for each row.
		choose(getIntent().getStringExtra("result"));
	}
	
	View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v.getId() == org_group_layout.getId()){
				choose(getString(R.string.org_group));
			}else if(v.getId() == pt_layout.getId()){
				choose(getString(R.string.common_group));
			}else{
				choose(getString(R.string.sys_group));
			}
			Intent intent = new Intent();
			intent.putExtra("result", result);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};
	
	/**
	 * Hides all three checks, then walks the rows of the layout. Each child must be a
	 * RelativeLayout whose second child is a TextView, and a row whose text equals result has its
	 * first child shown. Example: when the initial extra matches, flag becomes 1, so the next tap
	 * on a row finishes inside choose before onClick's own setResult and finish run.
	 */
	private void choose(String result){
		this.result = result;
		one.setVisibility(View.INVISIBLE);
		two.setVisibility(View.INVISIBLE);
		three.setVisibility(View.INVISIBLE);
		LinearLayout layout = (LinearLayout) findViewById(com.melmeza.echat.R.id.layout);
		for(int i =0;i<layout.getChildCount();i++){
			RelativeLayout re = (RelativeLayout) layout.getChildAt(i);
			String text = ((TextView) re.getChildAt(1)).getText().toString();
			if(result.equals(text)){
				re.getChildAt(0).setVisibility(View.VISIBLE);
				if(flag == 0){
					flag = 1;
				}else{
					flag = 0;
					back(null);
				}
			}
		}
    }

	@Override
	public void back(View view) {
		Intent intent = new Intent();
		intent.putExtra("result", result);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns the current choice as RESULT_OK before the default key handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back(null);
		}
		return super.onKeyDown(keyCode, event);
	}
}

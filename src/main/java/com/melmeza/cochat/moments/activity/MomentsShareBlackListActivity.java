/*
 * Edits the moments share blacklist, a list of user codes shown as avatar tiles with an add button
 * and a delete-mode button. init fetches the saved list, splits it on commas into userList, and
 * snapshots it into oldUserList. The add flow merges codes returned by UserSelectorActivity, and
 * delete mode gives each tile a remove button. Every change calls showUserListView, which rebuilds
 * all tiles from userList. The bar's Complete button saves the comma-joined codes only when
 * isChanged reports a difference from the snapshot, and finishes the activity on success.
 */
package com.melmeza.cochat.moments.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.utils.ImageLoaderUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.moments.MomentsUtils;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.activity.UserSelectorActivity;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMContact;
import com.melmeza.function.em.EMContactManager;
import com.melmeza.function.jobTask.FriendC.MomentsNetServices;

import java.util.ArrayList;
import java.util.List;

public class MomentsShareBlackListActivity extends BaseActivity{

	public final static int RESULT_CODE_ADDUSER = 1;
	
	private ViewGroup userListView;
	private View addUserView;
	private View deleteUserView;
	/**
	 * Current blacklist as edited on screen; it is the single source for rendering and saving.
	 */
	private List<String> userList = new ArrayList<String>();
	/**
	 * Snapshot of the list as loaded from the server, kept for isChanged.
	 */
	private List<String> oldUserList = new ArrayList<String>();
	/**
	 * True while delete mode is on, which is entered by the delete button and left by tapping the
	 * tile container.
	 */
	private boolean showDeleteTag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_moments_share_blacklist);


		userListView = (ViewGroup) findViewById(R.id.userList);
		deleteUserView = findViewById(R.id.deleteUser);
		addUserView = findViewById(R.id.addUser);
		setBarTitle(com.melmeza.base.R.string.moments_blacklist_title);
		setBarRightText(com.melmeza.base.R.string.Complete, new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (!isChanged()) {
					Toast("数据没有任何变化");
					return;
				}
				MomentsNetServices.saveBlackList(getUserCodes(), new ShortConnHandler() {

					@Override
					public void onSuccess(OutBean out) {
						Toast("保存成功");
						finish();
					}

					@Override
					public void onError(OutBean out) {
						Toast("保存失败");
					}
				});

				
			}
		});

		init();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// On RESULT_CANCELED the result intent is not read.
		if (resultCode == RESULT_CANCELED) {
			return;
		}
		// Dispatches on the request code; only the user-selector request is handled.
		switch (requestCode) {
		case RESULT_CODE_ADDUSER:
			addUser(intent);
			break;
		}
	}

	private void init() {
		MomentsNetServices.findBlackList( new ShortConnHandler() {

			@Override
			public void onSuccess(OutBean out) {
				String userCodes = out.getStr("userCodes");
				// When the server returns no codes, nothing is rendered and the add and delete
				// buttons keep their layout defaults.
				if(StringUtils.isNotEmpty(userCodes)){
					String[] users = userCodes.split(",");
					for (String userCode : users) {
						userList.add(userCode);
				
					}
					// The snapshot is taken after the codes are parsed, so it matches the list
					// shown first.
					oldUserList.addAll(userList);
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							showUserListView();
							
						}
					});
				}
			}

			@Override
			public void onError(OutBean out) {
				Toast("获取黑名单列表数据出错");
			}
		});

		addUserView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toAddUserActivity();
			}
		});
		deleteUserView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteUser();
			}
		});

	}

	private void showUserListView() {
		// Button state depends on the list and the mode: an empty list shows add only; in normal
		// mode delete is shown; in delete mode add is hidden.
		if (userList.size() <= 0) {
			addUserView.setVisibility(View.VISIBLE);
			deleteUserView.setVisibility(View.INVISIBLE);
		} else {
			if (!showDeleteTag) {
				deleteUserView.setVisibility(View.VISIBLE);
			} else {
				addUserView.setVisibility(View.INVISIBLE);
			}
		}
		if (userListView.getChildCount() > 2) {
			// Keeps the last two children, which are the views that are not user tiles, and drops
			// every tile before rebuilding.
			userListView.removeViews(0, userListView.getChildCount() - 2);
		}
		for (int i = 0; i < userList.size(); i++) {
			final int index = i;
			String userCode = userList.get(i);
			View addView = getUserView(userCode);
			Button deleteView = (Button) addView.findViewById(R.id.delete);
			if (showDeleteTag) {
				deleteView.setVisibility(View.VISIBLE);
				deleteView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The captured index stays valid because every removal triggers a full
						// rebuild that creates new handlers with fresh indexes.
						userList.remove(index);
						showUserListView();
					}
				});
			} else {
				deleteView.setVisibility(View.GONE);
			}
			// Each tile is inserted at index 0, so tiles appear in reverse list order but always
			// before the two kept views.
			userListView.addView(addView, 0);
			// A tap on the container leaves delete mode. The listener is set again on each pass,
			// so it is set only when the list has at least one user.
			userListView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					showAddAndDelete(true);
					showUserListView();
				}
			});
		}
	}

	private View getUserView(String userCode) {
		// Each tile is fixed at 70dp wide and wraps its content in height.
		int w = MomentsUtils.dip2px(this, 70.0F);
		EMContact contact = EMContactManager.getContact(userCode);
		RelativeLayout view = (RelativeLayout) getLayoutInflater().inflate(R.layout.row_user, null);
		view.setLayoutParams(new ViewGroup.MarginLayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT));
		ImageView userView = (ImageView) view.findViewById(R.id.userImg);
		TextView userNameView = (TextView) view.findViewById(R.id.userName);
		userNameView.setText(contact.getName());
		String uri = ImagebaseUtils.getUserIconUrl(userCode);
		ImageLoaderUtils.displayImage(uri, userView, ImagebaseUtils.getUserImageOptions(contact.getName(), userView, BuildConfig.userImageOptionsShowtextNum),
				ImageLoaderParam.getIconImageParam());
	
		return view;
	}

	private void addUser(Intent intent) {
		ArrayList<String> ids = intent.getStringArrayListExtra("ids");
		// Codes from the selector are appended after the current ones, so the list order follows
		// the order of additions.
		for (int i = 0; i < ids.size(); i++) {
			userList.add(ids.get(i));
		}
		showUserListView();
	}

	private void toAddUserActivity() {
		Intent intent = new Intent(this, UserSelectorActivity.class);
		String des = "";
		for (String userCode : userList) {
			if(!TextUtils.isEmpty(des)){
				des += ",";
			}
			des+=userCode;
		}
		intent.putExtra("DISPLAY_TYPE", 1);
		// Passes the current codes, comma-joined, as disabledIds to the selector.
		intent.putExtra("disabledIds", des);
		startActivityForResult(intent, RESULT_CODE_ADDUSER);
	}

	private void deleteUser() {
		showAddAndDelete(false);
		showUserListView();
	}

	private void Toast(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ToastUtils.shortMsg(msg);
			}
		});

	}
	
	private String getUserCodes(){
		String userCodes = "";
		for (String userCode : userList) {
			if(!TextUtils.isEmpty(userCodes)){
				userCodes+=",";
			}
			// Joins with commas and no trailing separator, for example [a, b, c] gives "a,b,c",
			// and an empty list gives an empty string.
			userCodes+=userCode;
		}
		return userCodes;
	}
	
	private void showAddAndDelete(boolean isShow){
		int visible;
		if(isShow){
			visible = View.VISIBLE;
		}else{
			visible = View.INVISIBLE;
		}
		// Showing the buttons means normal mode and hiding them means delete mode, so the flag is
		// the inverse of isShow.
		showDeleteTag = !isShow;
		addUserView.setVisibility(visible);
		deleteUserView.setVisibility(visible);
	}
	
	//判断后台数据和当前选定的数据是否改变
	private boolean isChanged(){
		// The comparison depends on order: removing a from [a, b] and adding it back gives [b, a],
		// which counts as changed.
		return !(userList.equals(oldUserList));
	}

}

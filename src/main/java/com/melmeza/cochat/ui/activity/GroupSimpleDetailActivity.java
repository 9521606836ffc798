/*
 * Shows a group the user may not have joined yet and offers a join button. The name from the
 * "groupinfo" extra appears first, while a background thread loads the EMGroup. The UI thread then
 * fills in the name, admins and memo, and enables the button only for non-members. A load failure
 * shows a toast with the exception message. addToGroup reads the loaded group on another thread,
 * shows one of two messages depending on isMembersOnly, and then disables the button.
 */
package com.melmeza.cochat.ui.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmeza.base.utils.ToastUtils;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMGroupInfo;
import com.melmeza.function.em.EMGroupManager;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.groups.EMGroup;

/**
 * 简单的群信息，用于显示没有加入到群聊的群信息，申请加入群聊
 */
public class GroupSimpleDetailActivity extends BaseActivity {
	private TextView tv_name, tv_admin;
	private TextView tv_introduction;
	private Button btn_add_group;
	private ProgressBar progressBar;
	private String groupid;
	private EMGroup group;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_simle_details);
		tv_name = (TextView) findViewById(R.id.name);
		tv_admin = (TextView) findViewById(R.id.tv_admin);
		btn_add_group = (Button) findViewById(R.id.btn_add_to_group);
		tv_introduction = (TextView) findViewById(R.id.tv_introduction);
		progressBar = (ProgressBar) findViewById(R.id.loading);
		// The "groupinfo" extra is required, because its fields are read straight away.
		EMGroupInfo groupInfo = (EMGroupInfo) getIntent().getSerializableExtra("groupinfo");
		String groupname = groupInfo.getGroupName();
		groupid = groupInfo.getGroupId();
		tv_name.setText(groupname);
		new Thread(new Runnable() {
			public void run() {
				try {
					// The lookup runs off the UI thread. The group field it sets is later read by
					// addToGroup, so joining depends on this load having finished.
					group = EMGroupManager.getGroup(groupid);
					 runOnUiThread(new Runnable() {
						public void run() {
							progressBar.setVisibility(View.INVISIBLE);
							// The button is enabled only when the logged-in user's code is not
							// among the members, so members cannot request again.
							if (!group.containsMember(EMSessionManager.getLoginInfo().getCode())) {
								btn_add_group.setEnabled(true);
							}
							tv_name.setText(group.getName());
							tv_admin.setText(group.getAdmins());
							tv_introduction.setText(group.getMemo());
						}
					});

				} catch (final Exception e) {
					e.printStackTrace();
					 // The failure text is read here, on the worker thread, and the toast appends
					 // the exception message to it.
					 final String failedMsg=getResources().getString(com.melmeza.base.R.string.Failed_to_get_group_chat_information);
					runOnUiThread(new Runnable() {
						public void run() {
							progressBar.setVisibility(View.INVISIBLE);
							ToastUtils.shortMsg(failedMsg + e.getMessage());
						}
					});
				}
			}
		}).start();
	}

	public void addToGroup(View view) {
		final String st = getResources().getString(com.melmeza.base.R.string.Is_sending_a_request);
		getResources().getString(com.melmeza.base.R.string.Request_to_join);
		final String st5 = getResources().getString(com.melmeza.base.R.string.send_the_request_is);
		final String st6 = getResources().getString(com.melmeza.base.R.string.Join_the_group_chat);
		final String st7 = getResources().getString(com.melmeza.base.R.string.Failed_to_join_the_group_chat);
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage(st);
		// The dialog cannot be dismissed by tapping outside it; only the worker's callbacks close
		// it.
		pd.setCanceledOnTouchOutside(false);
		pd.show();
		new Thread(new Runnable() {
			public void run() {
				try {
					group.isMembersOnly();
					runOnUiThread(new Runnable() {
						public void run() {
							pd.dismiss();
							// A members-only group shows the send_the_request_is text, and any
							// other group shows the Join_the_group_chat text.
							if (group.isMembersOnly())
								ToastUtils.shortMsg(st5);
							else
								ToastUtils.shortMsg(st6);
							// Disabled after either message, so the request cannot be repeated
							// from this screen.
							btn_add_group.setEnabled(false);
						}
					});
				} catch (final Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							pd.dismiss();
							ToastUtils.shortMsg(st7 + e.getMessage());
						}
					});
				}
			}
		}).start();
	}

	@Override
	public void back(View view) {
		finish();
	}
}

/*
 * Lets the user create, rename or edit the member list of a sharing group, or delete the group,
 * and sends the outcome back to MomentsShareGroupActivity as the activity result. The group
 * arrives as a serialized map under "GROUP_BEAN"; initGroup copies its id, name and members into
 * the fields, and an empty id means a new group. Members picked in UserSelectorActivity are
 * appended to userList, and member tiles can be removed in delete mode. On save, userList is
 * compared against the snapshot taken when the screen opened, and only the added and removed
 * member codes are sent.
 */
package com.melmeza.cochat.moments.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.bean.Bean;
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
import com.melmeza.cochat.widget.FlowLayout;
import com.melmeza.echat.R;
import com.melmeza.function.jobTask.FriendC.MomentsNetServices;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MomentsShareGroupEditActivity extends BaseActivity {

	/**
	 * Request code for UserSelectorActivity; onActivityResult only handles results that carry this
	 * code.
	 */
	public static final int RESULT_CODE_GROUP_ADDUSER = 1;

	private TextView titleView;
	private EditText groupNameView;
	private FlowLayout userListView;
	private Button deleteGroupView;
	private View addUserView;
	private View deleteUserView;

	/**
	 * Empty for a new group. It keeps that value even after a successful first save, which is how
	 * the save callback chooses the ADD result code.
	 */
	private String groupId = "";
	private List<Bean> userList = new ArrayList();
	/**
	 * Members at the time the screen opened, never changed later; getAddMembers and
	 * getRemoveMembers compare against it.
	 */
	private List<Bean> oldUserList = new ArrayList<Bean>();
	private Bean groupBean;
	/**
	 * True while in delete mode: each member tile shows its delete button and the add and delete
	 * tiles are hidden.
	 */
	private boolean showDeleteTag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_moments_share_group_edit);

		titleView = (TextView) findViewById(com.melmeza.R.id.title);
		groupNameView = (EditText) findViewById(R.id.groupName);
		userListView = (FlowLayout) findViewById(R.id.userList);
		deleteGroupView = (Button) findViewById(R.id.deleteGroup);
		addUserView = findViewById(R.id.addUser);
		deleteUserView = findViewById(R.id.deleteUser);

		setBarRightText(com.melmeza.base.R.string.save, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String groupName = groupNameView.getText().toString();
				if (StringUtils.isEmpty(groupName)) {
					Toast("请输入名称");
					return;
				}
				if (userList.isEmpty()) {
					Toast("请选择用户");
					return;
				}
				// For a new group oldUserList is empty, so every member counts as added and
				// nothing is removed.
				String addMembers = getAddMembers();
				String removeMembers = "";
				if (StringUtils.isNotEmpty(groupId)) {
					removeMembers = getRemoveMembers();
				}

				MomentsNetServices.saveMyGroups(groupId, groupName, addMembers, removeMembers,
						new ShortConnHandler() {
							@Override
							public void onSuccess(OutBean out) {
								Toast("保存成功");
								// The group id is checked again before it changes, so a new group
								// takes the server-assigned id from the response only after the
								// first save.
								if (StringUtils.isEmpty(groupId)) {
									groupBean.set("GROUP_ID", out.getId());
								}
								backToMomentsShareGroupActivity(StringUtils.isNotEmpty(groupId)
										? MomentsShareGroupActivity.RESULT_CODE_GROUP_EDIT
										: MomentsShareGroupActivity.RESULT_CODE_GROUP_ADD);
							}

							@Override
							public void onError(OutBean out) {
								Toast("保存失败");
							}
						});
			}
		});

		// Must run before initGroup, which reads groupBean. With no extra, an empty Bean gives an
		// empty GROUP_ID, which puts the screen in create mode.
		Serializable data = getIntent().getSerializableExtra("GROUP_BEAN");
		if (data != null) {
			groupBean = MomentsUtils.hashMapToBean((HashMap) data);
		} else {
			groupBean = new Bean();
		}

		initGroup();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// If the selector was cancelled, no ids are read.
		if (resultCode == RESULT_CANCELED)
			return;

		if (requestCode == RESULT_CODE_GROUP_ADDUSER) {
			addUser(data);
		}
	}

	private void initGroup() {
		groupId = groupBean.getStr("GROUP_ID");
		if (StringUtils.isEmpty(groupId)) {
			groupNameView.setText("新建分组");
		} else {
			// An existing group with no members gets neither its name nor the delete button, and
			// keeps whatever the name field already holds.
			List<HashMap> memberList = groupBean.getList("GROUP_MEMBERS");
			if (memberList != null && !memberList.isEmpty()) {
				userList = MomentsUtils.hashMapToBean(memberList);
				oldUserList.addAll(userList);

				String name = groupBean.getStr("GROUP_NAME");
				groupNameView.setText(name);

				showUserListView();

				deleteGroupView.setVisibility(View.VISIBLE);
				deleteGroupView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						deleteGroup(groupId);
					}
				});
			}
		}

		// The title copies whatever text the name field holds at this point, either the stored
		// name or the default for a new group.
		titleView.setText(groupNameView.getText());

		addUserView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toAddUserActivity();
			}
		});
		deleteUserView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteUser();
			}
		});
	}

	/**
	 * Rebuilds the member tiles from userList on every call. The last two children of the flow
	 * layout are kept and every other child is removed first.
	 */
	private void showUserListView() {
		if (userList.size() <= 0) {
			addUserView.setVisibility(View.VISIBLE);
			deleteUserView.setVisibility(View.INVISIBLE);
		} else {
			if (!showDeleteTag) {
				deleteUserView.setVisibility(View.VISIBLE);
			} else if (showDeleteTag) {
				addUserView.setVisibility(View.INVISIBLE);
			}
		}
		if (userListView.getChildCount() > 2) {
			// Each tile is inserted at index 0, so the order is reversed. Members [A, B, C] become
			// C, B, A, followed by the two fixed children.
			userListView.removeViews(0, userListView.getChildCount() - 2);
		}
		for (int i = 0; i < userList.size(); i++) {
			final int index = i;
			Bean userBean = userList.get(index);
			View addView = getUserView(userBean);
			Button deleteView = (Button) addView.findViewById(R.id.delete);
			if (showDeleteTag) {
				deleteView.setVisibility(View.VISIBLE);
				deleteView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The captured index is valid because each removal calls showUserListView,
						// which rebuilds every tile with fresh indices.
						userList.remove(index);
						showUserListView();
					}
				});
			} else {
				deleteView.setVisibility(View.GONE);
			}
			userListView.addView(addView, 0);
			// Tapping the flow layout leaves delete mode. showAddAndDelete(true) clears
			// showDeleteTag and shows both tiles again.
			userListView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showAddAndDelete(true);
					showUserListView();
				}
			});
		}
	}

	private View getUserView(Bean userBean) {
		int w = MomentsUtils.dip2px(this, 70.0F);
		final String uCode = userBean.getStr("MEMBER_CODE");
		final String uName = userBean.getStr("MEMBER_NAME");
		RelativeLayout view = (RelativeLayout) getLayoutInflater().inflate(R.layout.row_user, null);
		view.setLayoutParams(new ViewGroup.MarginLayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT));
		ImageView userView = (ImageView) view.findViewById(R.id.userImg);
		TextView userNameView = (TextView) view.findViewById(R.id.userName);
		userNameView.setText(uName);
		String uri = ImagebaseUtils.getUserIconUrl(uCode);
		ImageLoaderUtils.displayImage(uri, userView,
				ImagebaseUtils.getUserImageOptions(uName, userView, BuildConfig.userImageOptionsShowtextNum),
				ImageLoaderParam.getIconImageParam());
		return view;
	}

	private void deleteGroup(String groupId) {
		MomentsNetServices.deleteMyGroups(groupId, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean out) {
				Toast("删除成功");
				backToMomentsShareGroupActivity(MomentsShareGroupActivity.RESULT_CODE_GROUP_DELETE);
			}

			@Override
			public void onError(OutBean out) {
				Toast("删除失败");
			}
		});
	}

	private void addUser(Intent data) {
		// ids and names are parallel lists read together by position, so names must have at least
		// as many entries as ids. Ids already in userList are passed as disabledIds, so the
		// selector is asked not to offer them again.
		ArrayList<String> ids = data.getStringArrayListExtra("ids");
		ArrayList<String> names = data.getStringArrayListExtra("names");
		for (int i = 0; i < ids.size(); i++) {
			Bean memberBean = new Bean();
			memberBean.set("MEMBER_CODE", ids.get(i));
			memberBean.set("MEMBER_NAME", names.get(i));
			userList.add(memberBean);
		}
		showUserListView();
	}

	private void toAddUserActivity() {
		Intent intent = new Intent(MomentsShareGroupEditActivity.this, UserSelectorActivity.class);
		// Joins the current member codes with commas, for example "u1" and "u2" become "u1,u2";
		// with no members it stays empty.
		String disabledIds = "";
		for (Bean bean : userList) {
			String userCode = bean.getStr("MEMBER_CODE");
			if (!TextUtils.isEmpty(disabledIds)) {
				disabledIds += ",";
			}
			disabledIds += userCode;
		}
		intent.putExtra("DISPLAY_TYPE", 2);
		intent.putExtra("isShowNewOrg", true);
		intent.putExtra("disabledIds", disabledIds);
		startActivityForResult(intent, RESULT_CODE_GROUP_ADDUSER);
	}

	/**
	 * Enters delete mode: showAddAndDelete(false) hides both tiles and sets showDeleteTag, then
	 * the tiles are redrawn with delete buttons.
	 */
	private void deleteUser() {
		showAddAndDelete(false);
		showUserListView();
	}

	/**
	 * Posts through runOnUiThread so the network callbacks can also show messages.
	 */
	private void Toast(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ToastUtils.shortMsg(msg);
			}
		});
	}

	/**
	 * Collects the codes in userList that are absent from oldUserList, joined with commas.
	 * Matching relies on the equality that List.contains uses for Bean.
	 */
	private String getAddMembers() {
		String addMembers = "";
		for (Bean memberBean : userList) {
			if (!oldUserList.contains(memberBean)) {
				if (!TextUtils.isEmpty(addMembers)) {
					addMembers += ",";
				}
				addMembers += memberBean.getStr("MEMBER_CODE");
			}
		}
		return addMembers;
	}

	private String getRemoveMembers() {
		String removeMembers = "";
		for (Bean memberBean : oldUserList) {
			if (!userList.contains(memberBean)) {
				if (!TextUtils.isEmpty(removeMembers)) {
					removeMembers += ",";
				}
				removeMembers += memberBean.getStr("MEMBER_CODE");
			}
		}
		return removeMembers;
	}

	/**
	 * A delete returns only the group id. Add and edit return the whole groupBean, refreshed with
	 * the current name and member list.
	 */
	private void backToMomentsShareGroupActivity(int type) {
		Intent intent = new Intent();
		intent.putExtra("type", type);
		if (type == MomentsShareGroupActivity.RESULT_CODE_GROUP_DELETE) {
			intent.putExtra("id", groupId);
		} else {
			groupBean.set("GROUP_NAME", groupNameView.getText().toString());
			groupBean.set("GROUP_MEMBERS", userList);
			intent.putExtra("data", groupBean);
		}
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * A true argument shows both tiles and leaves delete mode; false hides them and enters delete
	 * mode.
	 */
	private void showAddAndDelete(boolean isShow) {
		int visible = isShow ? View.VISIBLE : View.INVISIBLE;
		showDeleteTag = !isShow;
		addUserView.setVisibility(visible);
		deleteUserView.setVisibility(visible);
	}
}

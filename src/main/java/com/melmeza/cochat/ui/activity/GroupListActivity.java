/*
 * Lists the groups the user has saved to contacts and lets them search, open, hide or create
 * groups. Tapping a row opens its group chat and broadcasts the group code. Long-pressing offers a
 * delete item that hides the group on the server. The title-bar button opens a user picker, and
 * its result either creates a group or opens a one-to-one chat. refresh() reloads the shared
 * grouplist in place on every resume and after each successful remote save, so the adapter and the
 * count label stay in step.
 */
package com.melmeza.cochat.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.CommTypeUtils;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.adapter.GroupAdapter;
import com.melmeza.cochat.dialog.CommonMenuDialog;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMGroupManager;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.groups.EMGroup;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 群组列表
 */
public class GroupListActivity extends BaseActivity {
	/**
	 * Request code that onActivityResult matches to know the user picker has returned.
	 */
	public static final int REQUEST_CREATE_GROUP = 10;
	/**
	 * Static handle to the live screen, set in onCreate and cleared in onDestroy.
	 */
	public static GroupListActivity instance;

	private GroupAdapter groupAdapter;
	private ListView groupListView;
	/**
	 * This list object was passed to the adapter, and refresh() clears and refills it rather than
	 * replacing it.
	 */
	protected List<EMGroup> grouplist;
	private ProgressDialog progressDialog;

	private InputMethodManager inputMethodManager;

	private TextView tvEmpty;

	private TextView tvGroupNumber;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.fragment_groups);
		setBarTitle(getString(com.melmeza.base.R.string.group_chat));
		// The right bar button runs publicGroupsClickListener, which calls onPublicGroups to start
		// the user picker.
		setBarRightDrawable(getResources().getDrawable(R.drawable.group_picture), publicGroupsClickListener);
		instance = this;
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Must be filled before the adapter is built below, because the adapter is constructed
		// with this list.
		grouplist = getGroupList();
		
		groupListView = (ListView) findViewById(R.id.list);
		tvEmpty = (TextView) findViewById(R.id.tv_empty);
		tvGroupNumber = (TextView) findViewById(R.id.tv_group_number);
		
		groupAdapter = new GroupAdapter(this, 1, grouplist);
		groupListView.setAdapter(groupAdapter);
		groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				EMGroup group = groupAdapter.getItem(position);
				if (group == null) {
					return;
				}
				startChat(group);
				
				// After the chat is opened, the tapped group's code is broadcast under the action
				// group_order_change.
				Intent resIntent = new Intent();
				resIntent.putExtra("code", group.getCode());
				resIntent.setAction("group_order_change");
				sendBroadcast(resIntent);
			}
		});
		groupListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final EMGroup group = groupAdapter.getItem(position);
				if (group == null) {
					return false;
				}
				showDelete(group);
				// Returning true consumes the long press, so the ordinary item click does not also
				// open the chat.
				return true;
			}
		});
		groupListView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the list hides the keyboard unless the window's soft input mode equals
				// SOFT_INPUT_STATE_HIDDEN; returning false below leaves scrolling and clicks to
				// the list.
				if (GroupListActivity.this.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
					if (getCurrentFocus() != null)
						inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				return false;
			}
		});
		// Called after the adapter exists, since the text watcher filters through groupAdapter.
		search();
	}
	
	public static String SHOW_ME = "showme";

	public static String SHOW_ME_YES = "1";

	/**
	 * Builds a one-item menu whose item code is DELETE; choosing it saves GROUP_SHOW with value 2
	 * for this group and clears the group's save-to-contact flag.
	 */
	private void showDelete(final EMGroup group) {
		List<CommonMenuItem> menuItemList = new ArrayList<CommonMenuItem>();
		menuItemList.add(CommonMenuItem.create("DELETE", getResources().getString(com.melmeza.base.R.string.DETELE)));
		final CommonMenuDialog dialog = new CommonMenuDialog(this,menuItemList);
		dialog.itemClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				CommonMenuItem menu = (CommonMenuItem)v.getTag();
				if(menu != null){
					if("DELETE".equals(menu.getCode())){
						saveStatusToRemote(group.getCode(),"GROUP_SHOW",2);
						// The local flag changes at once, but the list only reloads when the
						// remote save reports success.
						group.setSaveToContact(false);
					}
				}
			}
		});
	}
	
	/**
	 * On success, refresh is posted to the UI thread because it touches views. onError does
	 * nothing, so a failed save leaves the list as it was.
	 */
	private void saveStatusToRemote(String gid, String type, int value) {
		EMGroupManager.saveSettingToRemote(gid, type, value, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refresh();
					}
				});
			}
			@Override
			public void onError(OutBean result) {
			}
		});
	}

	private List<EMGroup> getGroupList() {
		return EMGroupManager.getSaveToContactList();
	}

	/**
	 * 搜索框
	 */
	private void search() {
		final EditText query = (EditText) findViewById(R.id.query);
		final ImageButton clearSearch = (ImageButton) findViewById(R.id.search_clear);
		query.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The adapter is filtered on every keystroke. The group count is hidden while a
				// query is typed and shown again when the field is empty.
				groupAdapter.getFilter().filter(s);
				if (s.length() > 0) {
					clearSearch.setVisibility(View.VISIBLE);
					tvGroupNumber.setVisibility(View.GONE);
				} else {
					clearSearch.setVisibility(View.INVISIBLE);
					tvGroupNumber.setVisibility(View.VISIBLE);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		clearSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clearing the text fires onTextChanged with length 0, which hides the clear
				// button and shows the count again.
				query.getText().clear();
			}
		});
	}

	/**
	 * 进入群聊
	 * 
	 * @param group
	 */
	private void startChat(EMGroup group) {
		Intent intent = new Intent(GroupListActivity.this, ChatActivity.class);
		intent.putExtra("type", CommTypeUtils.GROUP);
		// The chat screen receives the group code expanded by IDUtils into a full id of type
		// TYPE_GROUP.
		intent.putExtra("id", IDUtils.getFullId(group.getCode(), IDUtils.IDType.TYPE_GROUP));
		intent.putExtra("name", group.getName());
		startActivity(intent);
	}

	/**
	 * 新建群组
	 */
	public void onPublicGroups() {
		Intent intent = new Intent(GroupListActivity.this, UserSelectorActivity.class);
		// The picker opens with DISPLAY_TYPE 1 and isShowNewOrg true, and it answers to
		// onActivityResult under REQUEST_CREATE_GROUP.
		intent.putExtra("DISPLAY_TYPE", 1);
		intent.putExtra("isShowNewOrg", true);
		startActivityForResult(intent, REQUEST_CREATE_GROUP);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CREATE_GROUP) {
				// The result is handled on a new thread, and the loading dialog is posted to the
				// UI thread. Every branch later closes it, either directly or through
				// intoGroupChat's callbacks.
				new Thread() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showLoadingDlg("请稍候...");
							}
						});

						// At least one id must be returned, because both fallbacks read index 0.
						// For example, picking A and B without self adds self and makes a group of
						// three. Picking self and A opens a one-to-one chat with A.
						// Picking only A also opens a one-to-one chat.
						List<String> ids = data.getStringArrayListExtra("ids");
						List<String> names = data.getStringArrayListExtra("names");
						if (ids.size() > 1) {
							if (!ids.contains(EMSessionManager.getUserCode())) {
								// The current user's name is appended together with the code, so
								// ids and names keep matching indexes.
								ids.add(EMSessionManager.getUserCode());
								names.add(EMSessionManager.getUserName());
								intoGroupChat(ids, names);
							} else {
								if (ids.size() > 2) {
									intoGroupChat(ids, names);
								} else {
									cancelLoadingDlg();
									// Picks the entry that is not the current user: for ids [self,
									// A], the first id equals self, so other is 1 and the chat
									// opens with A.
									int other = ids.get(0).equals(EMSessionManager.getUserCode()) ? 1 : 0;
									startChat(ids.get(other), names.get(other), IDUtils.IDType.TYPE_USER);
								}
							}
						} else {
							cancelLoadingDlg();
							startChat(ids.get(0), names.get(0), IDUtils.IDType.TYPE_USER);
						}
					}
				}.start();
			}
		}
	}

	/**
	 * 建立群组会话
	 */
	private void intoGroupChat(List<String> ids, List<String> names) {
		// On success, the id in the returned data is looked up through EMGroupManager and that
		// group's chat is opened. On error, the message is logged and the dialog closed, and no
		// chat opens.
		EMGroupManager.createGroup(ids, names, new CmdCallback() {
			
			@Override
			public void onSuccess(OutBean outBean) {
				Bean bean = (Bean) outBean.getData();
				EMGroup emGroup = EMGroupManager.getGroup(bean.getId());
				cancelLoadingDlg();
				startChat(emGroup);
			}
			
			@Override
			public void onError(OutBean outBean) {
				EMLog.e("ERROR,", outBean.getRealErrorMsg());
				cancelLoadingDlg();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume shows groups that changed while another screen was in front.
		refresh();
	}

	/**
	 * Refills the same list instance, redraws, updates the empty state and count, and then gives
	 * the list to the adapter as its unfiltered source for searching.
	 */
	private void refresh() {
		grouplist.clear();
		grouplist.addAll(getGroupList());
		groupAdapter.notifyDataSetChanged(); // 刷新ui
		renderWords(grouplist.size());
		groupAdapter.setOrigGroups(grouplist);
	}

	private void renderWords(int num) {
		// With zero groups, the empty text replaces both the list and the count label.
		if (num == 0) {
			tvEmpty.setVisibility(View.VISIBLE);
			groupListView.setVisibility(View.GONE);
			tvGroupNumber.setVisibility(View.GONE);
		} else {
			tvEmpty.setVisibility(View.GONE);
			groupListView.setVisibility(View.VISIBLE);
			tvGroupNumber.setVisibility(View.VISIBLE);
			// The label is the count followed by 个群聊; for example, 3 groups shows 3个群聊.
			tvGroupNumber.setText(getGroupList().size() + "个群聊");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the static handle stops it from pointing at a destroyed activity.
		instance = null;
	}

	@Override
	public void back(View view) {
		finish();
	}

	View.OnClickListener publicGroupsClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			onPublicGroups();
		}
	};

	/**
	 * Creates the dialog once and reuses it. An empty message keeps whatever text the dialog
	 * already had.
	 */
	private void showProgressDlg(String msg) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCanceledOnTouchOutside(false);
		}
		if (StringUtils.isNotEmpty(msg)) {
			progressDialog.setMessage(msg);
		}
		progressDialog.show();
	}
	
	/**
	 * Dismissal is posted to the UI thread, so this can be called from a background thread.
	 */
	private void dismissProgressDlg() {
		if (progressDialog != null) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					progressDialog.dismiss();
				}
			});
		}
	}
}

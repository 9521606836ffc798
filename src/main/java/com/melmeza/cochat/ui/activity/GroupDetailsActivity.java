/*
 * Shows and edits the settings of one group chat, identified by the "groupId" extra. This includes
 * a grid of member avatars with trailing add and delete tiles, toggles for save-to-contact, top
 * chat and message alerts, and entries for name, admins and management mode. onCreate renders the
 * locally cached EMGroup (or an empty one) and then asks the server for a fresh copy. Every later
 * change replaces or mutates `group` and calls refresh(), which refills the adapter and redraws
 * the labels. Child screens report back through onActivityResult by request code. Server callbacks
 * switch to the UI thread before touching views, and the receivers registered in onCreate are
 * released in onDestroy.
 */
package com.melmeza.cochat.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.melmeza.base.BuildConfig;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.DensityUtil;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.cochat.user.activity.ChatBackgroundActivity;
import com.melmeza.cochat.widget.ExpandGridView;
import com.melmeza.echat.R;
import com.melmeza.function.dao.GroupDao;
import com.melmeza.function.dao.OrgAddrDao;
import com.melmeza.function.em.EMChatManager;
import com.melmeza.function.em.EMConversationManager;
import com.melmeza.function.em.EMGroupManager;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.groups.EMGroup;
import com.melmeza.function.services.GroupMember;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GroupDetailsActivity extends BaseActivity implements OnClickListener {

	/**
	 * 群组成员gridview
	 */
	private ExpandGridView userGridview;

	/**
	 * 群组成员
	 */
	private List<GroupMember> members;

	/**
	 * Current group model that every label, toggle and grid tile reads from. Server reloads,
	 * member additions and member removals replace it wholesale, so each replacement must be
	 * followed by refresh() or the screen keeps showing the old data.
	 */
	private EMGroup group;
	/**
	 * Feeds the member grid. Its getCount and getView read `group` on every call, so they always
	 * reflect whichever group object is current.
	 */
	private GridAdapter adapter;

	/**
	 * 获取群组详情
	 */
	private String groupId;

	/**
	 * 清空所有聊天记录
	 */
	private RelativeLayout clearAllHistory;
	private Button exitBtn;
	private RelativeLayout rl_ownerLayout;
	private ProgressBar loadingPB;
	/**
	 * Request codes sent with startActivityForResult, and matched in onActivityResult to tell the
	 * child screens apart.
	 */
	private static final int REQUEST_CODE_ADD_USER = 0;
	private static final int REQUEST_CODE_EXIT = 1;
	private static final int REQUEST_CODE_CLEAR_ALL_HISTORY = 3;
	/**
	 * Used as the request code when launching the member-removal selector, even though the name
	 * reads like a result code.
	 */
	public static final int RESULT_CODE_GROUP_DEL_USER = 108;
	public static final String TAG = "GroupDetailsActivity";
	/**
	 * Request code for the management-mode chooser. It is compared against requestCode in
	 * onActivityResult.
	 */
	private int sup_mode_change = 456;
	private RelativeLayout changeGroupNameLayout;
	private TextView inputGroupName;
	/**
	 * Last group name read from GroupDao in onResume.
	 */
	private String groupNameDB;

	private TextView inputGroupAdmins;
	private RelativeLayout groupChatBackground;
	private RelativeLayout find_chat_background;
	private RelativeLayout rl_save_to_contact;
	private RelativeLayout chat_file;
	private ImageView iv_save_to_contact_open, iv_save_to_contact_close,
			to_up_open, to_up_close;

	private RelativeLayout rl_switch_block_groupmsg;

	private TextView supervisor_mode;

	private ImageView iv_switch_block_groupmsg;

	private ImageView iv_switch_unblock_groupmsg;

	/**
	 * Points at the most recently created instance. It is set in onCreate and cleared at the end
	 * of onDestroy, so it is null whenever no instance is alive.
	 */
	public static GroupDetailsActivity instance;

	private static final int REQUEST_CODE_ADD_TO_BALCKLIST = 4;
	private static final int ICON_SIZE = 160;
	private static final int TEXT_SIZE = 13;
	private static final int REQUEST_CODE_ADD_OWNER = 6;
	private static final int REQUEST_CODE_EDIT_GROUPNAME = 5;
	private long addmember_time;
	private long addMember_bef;

	/**
	 * Any new-message broadcast redraws the members and labels from the in-memory group. It does
	 * not fetch anything from the server.
	 */
	BroadcastReceiver msgReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_details);
		// Published before any other setup, so other code can reach this screen while onCreate is
		// still running.
		instance = this;

		supervisor_mode = (TextView) findViewById(R.id.supervisor_mode);

		clearAllHistory = (RelativeLayout) findViewById(R.id.clear_all_history);
		groupChatBackground = (RelativeLayout) findViewById(R.id.group_chat_background);
		userGridview = (ExpandGridView) findViewById(R.id.gridview);
		loadingPB = (ProgressBar) findViewById(R.id.progressBar);
		exitBtn = (Button) findViewById(R.id.btn_exit_grp);
		rl_ownerLayout = (RelativeLayout) findViewById(R.id.rl_owner);
		changeGroupNameLayout = (RelativeLayout) findViewById(R.id.rl_change_group_name);
		rl_switch_block_groupmsg = (RelativeLayout) findViewById(R.id.rl_switch_block_groupmsg);
		iv_switch_block_groupmsg = (ImageView) findViewById(R.id.iv_switch_block_groupmsg);
		iv_switch_unblock_groupmsg = (ImageView) findViewById(R.id.iv_switch_unblock_groupmsg);

		rl_switch_block_groupmsg.setOnClickListener(this);

		// This value serves both as the id for EMGroupManager calls and as the GROUP_CODE key for
		// the local database.
		groupId = getIntent().getStringExtra("groupId");

		group = EMGroupManager.getInstance().getGroup(groupId);
		// When the group is not cached, an empty EMGroup stands in so later calls never see null.
		// The screen stays empty until reloadGroupFromServer returns.
		if (group == null) {
			group = new EMGroup(groupId);
		}
		groupDao = new GroupDao();
		// These two views must be found before displayItemsValue runs, because it writes the type
		// label and the admin names into them.
		inputGroupName = (TextView) findViewById(R.id.qun_name_upd);
		inputGroupAdmins = (TextView) findViewById(R.id.group_owner);
		displayItemsValue();
		// The adapter gets its own copy of the member list, so clearing it during a refresh never
		// empties the group's list.
		members = createAdapterDataList();
		adapter = new GridAdapter(this, members);
		userGridview.setAdapter(adapter);

		// Asynchronous. The progress bar stays visible until a callback hides it, and a successful
		// reply swaps in the server copy of the group.
		reloadGroupFromServer();

		userGridview.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A touch-down while the adapter is in delete mode only leaves delete mode.
				// Returning true consumes the event so the tap does not also open a member or a
				// tile.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (adapter.isInDeleteMode) {
						adapter.isInDeleteMode = false;
						adapter.notifyDataSetChanged();
						return true;
					}
					break;
				default:
					break;
				}
				return false;
			}
		});

		groupChatBackground.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GroupDetailsActivity.this,
						ChatBackgroundActivity.class);
				// Forwards the chat id this screen itself received, so the background is chosen
				// for the same conversation.
				intent.putExtra("toChatObjId",
						getIntent().getStringExtra("toChatObjId"));
				startActivity(intent);
			}
		});
		clearAllHistory.setOnClickListener(this);

		findViewById(R.id.member_list_chen).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						memberList();
					}
				});

		find_chat_background = (RelativeLayout) findViewById(R.id.find_chat_background);
		find_chat_background.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GroupDetailsActivity.this,
						GroupFindChatRecordActivity.class);
				intent.putExtra("toChatObjId",
						getIntent().getStringExtra("toChatObjId"));
				intent.putExtra("groupId",
						getIntent().getStringExtra("groupId"));
				startActivity(intent);
			}
		});

		chat_file = (RelativeLayout) findViewById(R.id.chat_file);
		chat_file.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GroupDetailsActivity.this,
						ChatFileActivity.class);
				intent.putExtra("toChatObjId",
						getIntent().getStringExtra("toChatObjId"));
				intent.putExtra("groupId",
						getIntent().getStringExtra("groupId"));
				startActivity(intent);
			}
		});

		rl_save_to_contact = (RelativeLayout) findViewById(R.id.rl_save_to_contact);
		iv_save_to_contact_open = (ImageView) findViewById(R.id.iv_save_to_contact_open);
		iv_save_to_contact_close = (ImageView) findViewById(R.id.iv_save_to_contact_close);

		// Must run before the toggle listener below is used, because that listener treats the
		// visible icon as the current on/off state.
		initSaveToContact();

		rl_save_to_contact.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the icons at once and then saves the new value: 2 when switching off, 1
				// when switching on. The group flag only changes when the save succeeds, so after
				// a failure the icons and `group` disagree until the next redraw.
				if (iv_save_to_contact_open.getVisibility() == View.VISIBLE) {
					iv_save_to_contact_open.setVisibility(View.INVISIBLE);
					iv_save_to_contact_close.setVisibility(View.VISIBLE);
					saveStatusToRemote("GROUP_SHOW", 2);
				} else {
					iv_save_to_contact_open.setVisibility(View.VISIBLE);
					iv_save_to_contact_close.setVisibility(View.INVISIBLE);
					saveStatusToRemote("GROUP_SHOW", 1);
				}
			}
		});

		// The top-chat row exists only when the caller asked for it. Otherwise to_up_open and
		// to_up_close stay null, so initTopChatView may only run inside this branch.
		if (getIntent().getBooleanExtra("to_up", false)) {
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.container_to_up);
			LinearLayout to_up = (LinearLayout) View.inflate(this,
					R.layout.to_up, null);
			layout.addView(to_up);

			to_up_open = (ImageView) to_up.findViewById(R.id.to_up_open);
			to_up_close = (ImageView) to_up.findViewById(R.id.to_up_close);
			initTopChatView();

			to_up.findViewById(R.id.container_to_up_row).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (to_up_open.getVisibility() == View.VISIBLE) {
								to_up_open.setVisibility(View.INVISIBLE);
								to_up_close.setVisibility(View.VISIBLE);
								saveStatusToRemote("TOP_CHAT", 2);
							} else {
								to_up_open.setVisibility(View.VISIBLE);
								to_up_close.setVisibility(View.INVISIBLE);
								saveStatusToRemote("TOP_CHAT", 1);
							}
						}
					});
		}

		IntentFilter intentFilter = new IntentFilter(EMChatManager.getInstance()
				.getNewMessageBroadcastAction());

		// Receives the new-message broadcast at priority 1 relative to other ordered receivers for
		// the same action.
		intentFilter.setPriority(1);
		registerReceiver(msgReceiver, intentFilter);

		// The same groupReceiver serves both actions. Its switch on the action string decides
		// between a plain redraw and a member removal.
		registerReceiver("BROADCAST_RELOAD_GROUP", groupReceiver);
		registerReceiver("delete_info", groupReceiver);
	}

	/**
	 * The open icon is visible exactly when the group is marked as a top chat. The click handler
	 * reads the icons back as the state.
	 */
	private void initTopChatView() {
		if (group.isTopCat()) {
			to_up_open.setVisibility(View.VISIBLE);
			to_up_close.setVisibility(View.INVISIBLE);
		} else {
			to_up_open.setVisibility(View.INVISIBLE);
			to_up_close.setVisibility(View.VISIBLE);
		}
	}

	private void initSaveToContact() {
		if (group.isSaveToContact()) {
			iv_save_to_contact_open.setVisibility(View.VISIBLE);
			iv_save_to_contact_close.setVisibility(View.INVISIBLE);
		} else {
			iv_save_to_contact_open.setVisibility(View.INVISIBLE);
			iv_save_to_contact_close.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Maps status 1 to true and any other value to false, and applies the result to the in-memory
	 * flag for itemType only after the server accepts it. For example, ("TOP_CHAT", 2) becomes
	 * setTopChat(false) on success. Callers change the icons themselves beforehand. The callback
	 * touches no views, so it does not switch threads.
	 */
	private void saveStatusToRemote(final String itemType, final int status) {
		EMGroupManager.saveSettingToRemote(groupId, itemType, status,
				new ShortConnHandler() {

					@Override
					public void onSuccess(OutBean outBean) {
						if (itemType.equals("GROUP_SHOW")) {
							group.setSaveToContact(status == 1 ? true : false);
						} else if (itemType.equals("TOP_CHAT")) {
							group.setTopChat(status == 1 ? true : false);
						}
					}

					@Override
					public void onError(OutBean outBean) {
						EMLog.e("ERROR,", outBean.getRealErrorMsg());
					}
				});
	}

	private void memberList() {
		Intent intent = new Intent(this, MemberListActivity.class);
		// The member list screen is keyed by group.getId(), while most server calls here use
		// groupId or group.getCode().
		intent.putExtra("GROUP_ID", group.getId());
		this.startActivity(intent);
	}

	/**
	 * Redraws every label and permission-dependent control from `group`. refresh() and changeAdmin
	 * call it repeatedly, so each call re-sets visibility, padding and click listeners rather than
	 * adding to them. Organization status is tested before system status, so a group that is both
	 * is shown with the organization label.
	 */
	private void displayItemsValue() {
		if (group.isOrganizationGroup()) {
			supervisor_mode.setText(getString(com.melmeza.base.R.string.org_group));

		} else if (group.isSystemGroup()) {
			supervisor_mode.setText(getString(com.melmeza.base.R.string.sys_group));
		} else {
			supervisor_mode.setText(getString(com.melmeza.base.R.string.common_group));

		}
		// Shows the admin display names held by the group, which changeAdmin updates through
		// "ANAMES".
		inputGroupAdmins.setText(group.getAdminNames());

		// 显示群聊信息推送
		if (group.isMsgAlert()) {
			// The block icon is visible when alerts are on. The rl_switch_block_groupmsg handler
			// in onClick reads this visibility to decide which value to save.
			iv_switch_block_groupmsg.setVisibility(View.VISIBLE);
			iv_switch_unblock_groupmsg.setVisibility(View.INVISIBLE);
		} else {
			iv_switch_block_groupmsg.setVisibility(View.INVISIBLE);
			iv_switch_unblock_groupmsg.setVisibility(View.VISIBLE);
		}

		// Always clickable. The rename permission is checked in onClick, not here.
		changeGroupNameLayout.setVisibility(View.VISIBLE);
		changeGroupNameLayout.setOnClickListener(this);
		// 组织群不能退出
		if (group.isOrganizationGroup()) {
			// INVISIBLE keeps the button's space in the layout for organization groups, while GONE
			// for system groups collapses it.
			exitBtn.setVisibility(View.INVISIBLE);
		} else {
			exitBtn.setVisibility(View.VISIBLE);
			if (group.isSystemGroup()) {
				exitBtn.setVisibility(View.GONE);
			}
		}
		// 更改权限
		if (hasPrivilege(group)) {
			// 更改权限
			findViewById(R.id.imageView9).setVisibility(View.VISIBLE);
			// When the privilege markers are shown, 20dp of right padding keeps the text clear of
			// them.
			findViewById(R.id.supervisor_mode).setPadding(0, 0,
					DensityUtil.dip2px(this, 20), 0);

			findViewById(R.id.in_biaoji).setVisibility(View.VISIBLE);
			findViewById(R.id.group_owner).setPadding(0, 0,
					DensityUtil.dip2px(this, 20), 0);

		} else {

			findViewById(R.id.imageView9).setVisibility(View.GONE);
			findViewById(R.id.in_biaoji).setVisibility(View.GONE);

		}
		// Always clickable. onClick shows a message instead of the selector when hasPrivilege is
		// false.
		rl_ownerLayout.setVisibility(View.VISIBLE);
		rl_ownerLayout.setOnClickListener(this);

		View guanlifangshi = findViewById(R.id.guanlifangshi);
		guanlifangshi.setVisibility(View.VISIBLE);
		guanlifangshi.setOnClickListener(this);
	}

	/**
	 * True only for an admin of a non-system group. For example, an admin of a system group gets
	 * false, so the mode and admin editors stay locked.
	 */
	private boolean hasPrivilege(EMGroup group) {
		return group.isAdmin(EMSessionManager.getLoginInfo().getCode())
				&& !group.isSystemGroup();
	}

	private void setActivityTitle() {
		try {
			// Uses the raw member count rather than getCount(), which adds one or two tiles and
			// caps members at 39. With 50 members the title shows 50 while the grid shows 39
			// avatars plus the tiles. Any exception leaves the title unchanged.
			int personNum = adapter.getSupperCount();
			TextView textView = ((TextView) findViewById(R.id.group_name));
			textView.setText("群组信息(" + personNum + ")");
		} catch (Exception e) {
		}
	}

	/**
	 * Copies the members into a fresh list, which becomes the adapter's backing list.
	 */
	private List<GroupMember> createAdapterDataList() {
		List<GroupMember> dataList = new ArrayList<GroupMember>();
		dataList.addAll(group.getMembers());
		return dataList;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String st1 = getResources().getString(com.melmeza.base.R.string.is_quit_the_group_chat);

		// The selector returns the chosen member ids, which are joined into one string and removed
		// in a single server call. The return skips the remaining dispatch.
		if (requestCode == RESULT_CODE_GROUP_DEL_USER) {
			if (resultCode == RESULT_OK) {
				ArrayList<String> addIds = data.getStringArrayListExtra("ids");
				deleteMembers(Lang.arrayJoin(addIds));

				return;
			}
		}

		if (requestCode == sup_mode_change) {
			if (resultCode == RESULT_OK) {
				final String result = data.getStringExtra("result");
				String oldMode = supervisor_mode.getText().toString();
				// Nothing is sent when the chosen label equals the current one. Otherwise mode
				// starts at 1 and becomes 2 only for the organization label, so any other label
				// also maps to 1.
				if (!result.equals(oldMode)) {
					showLoadingDlg("正在修改群管理方式");
					int mode = 1;

					if (result.equals(getString(com.melmeza.base.R.string.common_group))) {
						mode = 1;
					} else if (result.equals(getString(com.melmeza.base.R.string.org_group))) {
						mode = 2;
					}
					final int finalMode = mode;
					EMGroupManager.saveManageToRemote(group.getCode(), mode,
							new ShortConnHandler() {
								@Override
								public void onSuccess(OutBean outBean) {
									// The in-memory group gets the new mode before the UI update.
									// refresh() then redraws the labels from it.
									group.setMtype(finalMode);
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											cancelLoadingDlg();
											supervisor_mode.setText(result);
											refresh();
										}
									});
								}

								@Override
								public void onError(OutBean outBean) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											cancelLoadingDlg();
											ToastUtils.shortMsg(
													"请检查网络，群管理方式修改失败");
										}
									});
								}
							});
				}
			}
		}
		// Adding an owner and adding users are handled whatever the resultCode is, so each path
		// checks data for null itself. Only the codes in the switch below require RESULT_OK.
		if (requestCode == REQUEST_CODE_ADD_OWNER) {
			changeAdmin(data);
		} else if (requestCode == REQUEST_CODE_ADD_USER) {
			// 添加群成员
			if (data == null) {
				return;
			}
			String add_menbers = getResources().getString(com.melmeza.base.R.string.being_added);
			// Every return path in addMembers, including its guards and its callbacks, calls
			// cancelLoadingDlg for this dialog.
			showLoadingDlg(add_menbers);
			List<String> addIds = data.getStringArrayListExtra("ids");
			List<String> addNames = data.getStringArrayListExtra("names");
			addMembers(addIds, addNames);
		} else if (resultCode == RESULT_OK) {

			switch (requestCode) {
			case REQUEST_CODE_EXIT: {
				// quitGroup only starts the request. The dialog is cancelled right after it is
				// sent, and the callbacks cancel it again.
				showLoadingDlg(st1);
				quitGroup();
				cancelLoadingDlg();
			}
				break;

			case REQUEST_CODE_CLEAR_ALL_HISTORY: {
				String st7 = getResources().getString(
						com.melmeza.base.R.string.are_empty_group_of_news);
				showLoadingDlg(st7);
				clearGroupHistory();
				cancelLoadingDlg();
			}
				break;
			case REQUEST_CODE_EDIT_GROUPNAME:
				// 修改群聊名称后返回再刷新
				String returnData = data.getStringExtra("data");
				inputGroupName.setText(returnData);
				break;
			}
		}
	}

	/**
	 * Expects parallel "ids" and "names" lists from the selector. Both are comma-joined: names
	 * ["A","B"] become "A,B", shown at once and kept as "ANAMES", while the ids become the admin
	 * list sent to the server without waiting for an answer. displayItemsValue then re-checks
	 * privilege, so a user who drops themselves as admin loses the edit markers immediately. Any
	 * exception, such as a missing names list, is logged and leaves the screen as it was.
	 */
	private void changeAdmin(Intent data) {
		if (data == null) {
			return;
		}
		try {
			List<String> addIds = data.getStringArrayListExtra("ids");
			List<String> addNames = data.getStringArrayListExtra("names");

			StringBuilder owner_names = new StringBuilder();
			owner_names.append(",");
			for (String name : addNames) {
				owner_names.append(name);
				owner_names.append(",");
			}

			String strNames = Lang.listJoin(addNames, ",");

			inputGroupAdmins.setText(strNames);
			group.setAdmins(Lang.listJoin(addIds, ","));
			group.set("ANAMES", strNames);

			EMGroupManager.saveAdminsToRemote(group.getCode(), group.getAdmins());
			displayItemsValue();
		} catch (Exception e) {
			EMLog.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Opens the confirmation dialog without an animation. A RESULT_OK from it arrives as
	 * REQUEST_CODE_EXIT and runs quitGroup.
	 */
	public void exitGroup(View v) {
		startActivityForResult(new Intent(this, ExitGroupDialog.class),
				REQUEST_CODE_EXIT);
		overridePendingTransition(0, 0);
	}

	// 清空群所有聊天记录
	private void clearGroupHistory() {
		// The conversation id is derived from the group code as a group-type full id, so only this
		// group's history is cleared.
		String chatId = IDUtils.getFullId(group.getCode(), IDUtils.IDType.TYPE_GROUP);
		EMConversationManager.getInstance().clearConversation(chatId);
	}

	/**
	 * 退出群聊
	 */
	private void quitGroup() {
		try {
			// On success this screen returns RESULT_OK and closes together with any open
			// ChatActivity, since the group no longer exists for this user. On failure the screen
			// stays open and shows the server error.
			EMGroupManager.quitAndDeleteGroup(groupId, new CmdCallback() {

				@Override
				public void onSuccess(OutBean outBean) {
					cancelLoadingDlg();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setResult(RESULT_OK);
							finish();
							if (ChatActivity.activityInstance != null)
								ChatActivity.activityInstance.finish();
						}
					});
				}

				@Override
				public void onError(OutBean outBean) {
					cancelLoadingDlg();
					String st1 = getResources().getString(
							com.melmeza.base.R.string.Exit_the_group_chat_failure);
					showLongMsg(st1 + outBean.getRealErrorMsg());
				}
			});
		} catch (Exception e) {
			cancelLoadingDlg();
			String st1 = getResources().getString(
					com.melmeza.base.R.string.Exit_the_group_chat_failure);
			showLongMsg(st1 + e.getMessage());
			EMLog.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * 添加群成员
	 */
	private void addMembers(final List<String> ids, final List<String> names) {
		// ids and names must be non-empty parallel lists. For example, three ids with two names
		// are rejected before any request, and only the loading dialog is dismissed.
		if (ids == null || ids.size() == 0 || names == null) {
			cancelLoadingDlg();
			return;
		}
		if (ids.size() != names.size()) {
			cancelLoadingDlg();
			return;
		}
		EMGroupManager.addMembers(groupId, ids, names, new CmdCallback() {

			@Override
			public void onSuccess(OutBean outBean) {
				try {
					// The reply carries the full updated group. It is stored in the local cache
					// first and then swapped in on the UI thread.
					Bean data = (Bean) outBean.getData();
					final EMGroup returnGroup = new EMGroup(data);
					EMGroupManager.getInstance().createOrUpdateLocalGroup(returnGroup);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							StringBuffer sb = new StringBuffer();
							for (String id : ids) {
								sb.append(id + "--");
							}
							// The swap must happen before refresh(), because the adapter and
							// labels read `group` on the fly.
							group = returnGroup;
							loadingPB.setVisibility(View.INVISIBLE);
							refresh();
							cancelLoadingDlg();
						}
					});
				} catch (Exception e) {
					// A reply that cannot be turned into an EMGroup is reported the same way as a
					// server error.
					cancelLoadingDlg();
					String st1 = getResources().getString(
							com.melmeza.base.R.string.Add_group_members_fail);
					showLongMsg(st1 + e.getMessage());
					EMLog.e(TAG, e.getMessage(), e);
				}
			}

			@Override
			public void onError(OutBean outBean) {
				cancelLoadingDlg();
				String st2 = getResources().getString(
						com.melmeza.base.R.string.Add_group_members_fail);
				showLongMsg(st2 + outBean.getRealErrorMsg());
			}
		});
	}

	/**
	 * Local store consulted in onResume for the group's saved name.
	 */
	private GroupDao groupDao;

	/**
	 * 刷新群成员
	 */
	private void refresh() {
		// The adapter copies the member list, the title is recounted, and then all labels are
		// redrawn. Each step reads the current `group`.
		adapter.refresh(group.getMembers());
		setActivityTitle();
		displayItemsValue();

	}

	@Override
	protected void onResume() {
		super.onResume();
		setActivityTitle();
		// Looks up rows whose GROUP_CODE equals groupId. When several match, the last one wins.
		// When none match, the name label keeps its previous text.
		List<Bean> list = groupDao
				.finds(new SqlBean().and("GROUP_CODE", groupId));

		for (Bean bean : list) {
			groupNameDB = bean.getStr("GROUP_NAME");
			inputGroupName.setText(groupNameDB);
			// Keeps the in-memory name in step, so the rename screen opened next starts from the
			// stored name.
			group.set("GROUP_NAME", groupNameDB);
		}

	}

	@Override
	public void back(View view) {
		// Both back paths return RESULT_OK so the caller always gets a result.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * 群成员gridadapter
	 */
	private class GridAdapter extends ArrayAdapter<GroupMember> {

		/**
		 * Layout inflated for every grid cell, both members and tiles.
		 */
		private int res = R.layout.grid;
		/**
		 * Same list the ArrayAdapter uses as its backing store, so getMemberCodes sees the members
		 * after each refresh.
		 */
		private List<GroupMember> objects = null;

		/**
		 * Images for the trailing tiles. They are loaded once and shared by every tile view.
		 */
		private Drawable delBtnImg = null;
		private Drawable addBtnImg = null;

		public GridAdapter(Context context, List<GroupMember> objects) {
			super(context, R.layout.grid, objects);
			this.objects = objects;
			delBtnImg = getResources().getDrawable(
					R.drawable.roominfo_minus_btn_pressed);
			addBtnImg = getResources().getDrawable(
					R.drawable.avatar_dotline_add_bg_pressed);

		}

		/**
		 * While true, the add and delete tiles are hidden and delete badges show on every member
		 * except the current user. A touch-down on the grid resets it to false.
		 */
		public boolean isInDeleteMode = false;

		/**
		 * Positions below getShowCount() are members. For admins of non-system groups, the next
		 * position is the add tile and the last is the delete tile. Other users of ordinary groups
		 * get only an add tile. For example, an admin with 5 members sees count 7, with position 5
		 * as add and position 6 as delete, while a non-admin sees count 6 with position 5 as add.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			boolean isAdmin = group.isAdmin(EChatApp.getHxSDKHelper()
					.getUserCode());
			boolean displayPlus = true;
			if (group.isOrganizationGroup()) {
				displayPlus = false;
			}
			ViewHolder holder = null;
			// Tile positions always get a newly inflated view. Member positions may reuse any
			// recycled view, which is why the member branch below resets visibility, padding and
			// the name.
			if (convertView == null
					|| position == getCount() - 1
					|| (position == getCount() - 2 && isAdmin)) {
				convertView = LayoutInflater.from(getContext()).inflate(res,
						null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.iconBtn = (ImageView) convertView
						.findViewById(R.id.button_avatar);
				holder.buttom_name = (TextView) convertView
						.findViewById(R.id.buttom_name);
				holder.delIcon = convertView.findViewById(R.id.badge_delete);
				holder.bi_ly = (RelativeLayout) convertView
						.findViewById(R.id.bi_ly);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// delete button
			if (position == getCount() - 1 && displayPlus
					&& !group.isSystemGroup()) {
				if (isAdmin) {
					putDelBtn(convertView, holder);
				} else {
					putAddBtn(convertView, holder);
				}
			} else if (position == getCount() - 2 && isAdmin
					&& !group.isSystemGroup()) {// 群主&&公共群
				putAddBtn(convertView, holder);
			} else if (position == getCount() - 1 && !displayPlus && isAdmin
					&& !group.isSystemGroup()) {

				putDelBtn(convertView, holder);
			} else if (position == getCount() - 2 && !displayPlus && isAdmin
					&& !group.isSystemGroup()) {

				putAddBtn(convertView, holder);

			} else if (position < getShowCount()) {
				final GroupMember gm = getItem(position);
				final String userCode = gm.getCode();
				convertView.setVisibility(View.VISIBLE);
				holder.iconBtn.setVisibility(View.VISIBLE);
				displayMembersImg(holder.iconBtn, gm);
				holder.buttom_name.setText(gm.getName());
				holder.buttom_name.setVisibility(View.VISIBLE);
				holder.bi_ly.setPadding(0, 0, 0, 0);
				// The badge is never shown on the current user's own tile, so a user cannot select
				// themselves for removal there.
				if (isInDeleteMode) {
					// 如果是自己，隐藏删除
					if (!EMSessionManager.getLoginInfo().getCode()
							.equals(userCode)) {
						holder.delIcon.setVisibility(View.VISIBLE);
					}
				} else {
					holder.delIcon.setVisibility(View.INVISIBLE);
				}

				// Opens the member's details only outside delete mode. In delete mode the tap does
				// nothing.
				holder.iconBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!isInDeleteMode) {
							startActivity(new Intent(GroupDetailsActivity.this,
									UserDetailActivity.class).putExtra("userId",
									gm.getCode()));
						}
					}
				});
			}

			return convertView;
		}

		/**
		 * The tile is offered when the group allows invites or the current user is an admin.
		 * Otherwise it is hidden. The selector receives every current member code as
		 * "disabledIds", so existing members cannot be picked again, and its answer arrives as
		 * REQUEST_CODE_ADD_USER.
		 */
		private void putAddBtn(View convertView, ViewHolder holder) {
			holder.iconBtn.setImageDrawable(addBtnImg);
			holder.bi_ly.setPadding(0, 13, 0, 0);
			if (group.isAllowInvites()
					|| group.isAdmin(EMSessionManager.getLoginInfo()
							.getCode())) {
				if (isInDeleteMode) {
					convertView.setVisibility(View.INVISIBLE);
				} else {
					convertView.setVisibility(View.VISIBLE);
					holder.delIcon.setVisibility(View.INVISIBLE);
				}

				holder.iconBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						String ids = getMemberCodes();

						Intent intent = new Intent(GroupDetailsActivity.this,
								UserSelectorActivity.class).putExtra("groupId",
										groupId);
						intent.putExtra("DISPLAY_TYPE", 1);
						intent.putExtra("disabledIds", ids);
						intent.putExtra("isShowNewOrg", true);
						startActivityForResult(intent, REQUEST_CODE_ADD_USER);
					}
				});
			} else {
				convertView.setVisibility(View.INVISIBLE);
			}
		}

		/**
		 * The tile hides while in delete mode. Tapping it opens the selector with the group's
		 * members, and the choice comes back under RESULT_CODE_GROUP_DEL_USER, which
		 * onActivityResult turns into deleteMembers.
		 */
		private void putDelBtn(View convertView, ViewHolder holder) {
			holder.iconBtn.setImageDrawable(delBtnImg);
			holder.bi_ly.setPadding(0, 13, 0, 0);
			if (isInDeleteMode) {
				convertView.setVisibility(View.INVISIBLE);
			} else {
				convertView.setVisibility(View.VISIBLE);
				holder.delIcon.setVisibility(View.INVISIBLE);
			}
			String stsd = getResources().getString(
					com.melmeza.base.R.string.The_delete_button_is_clicked);
			holder.iconBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					toAddUserActivity2(group.getMembers(),
							RESULT_CODE_GROUP_DEL_USER);
				}
			});
		}

		// 打开人员选择界面，选择要删除的群成员
		public void toAddUserActivity2(List<GroupMember> list, int code) {
			Intent intent = new Intent(getContext(), UserSelectorActivity.class);
			intent.putExtra("DISPLAY_TYPE", 1);

			ArrayList<String> dataIds = new ArrayList<String>();
			ArrayList<String> dataNames = new ArrayList<String>();
			for (GroupMember bean : list) {
				if (bean.getCode().equals(EMSessionManager.getUserCode())) {
					continue;
				}
				dataIds.add(bean.getCode());
				dataNames.add(bean.getName());

				Bean orgbean = new Bean();
				orgbean.set("ID", bean.getCode());
				orgbean.set("NAME", bean.getName());
				orgbean.set("POST", bean.getUserPost());
				orgbean.set("DEPT_NAME", bean.getDeptName());
				new OrgAddrDao().save(orgbean);

			}

			intent.putStringArrayListExtra("dataIds", dataIds);
			intent.putStringArrayListExtra("dataNames", dataNames);
			intent.putExtra("showme", "1");
			intent.putExtra("title", "删除群组成员");
			intent.putExtra("isShowNewOrg", true);
			intent.putExtra("invite", 2);
			intent.putExtra("email", true);
			GroupDetailsActivity.this.startActivityForResult(intent, code);

		}

		/**
		 * Sets the default avatar first when no non-empty cached file exists, so a recycled view
		 * does not show the previous member's picture while loading. The loader then replaces it
		 * with the bitmap. On failure it draws a name-based icon or falls back to the default
		 * avatar, depending on the BuildConfig flag.
		 */
		private void displayMembersImg(final ImageView button, final GroupMember gm) {
			final String uri = ImagebaseUtils.getUserIconUrl(gm.getCode());
			File file = ImageLoaderService.getInstance().findInCache(uri,
					ImageLoaderParam.getIconImageParam());
			if (file == null || file.length() == 0l) {
				Drawable bmpR = getResources()
						.getDrawable(R.drawable.default_avatar);
				button.setImageDrawable(bmpR);
			}
			ImageLoaderService.getInstance().loadImage(uri,
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String s, View vew) {

						}

						@Override
						public void onLoadingFailed(String s, View view,
								FailReason failReason) {
							if (BuildConfig.userImageOptionsIsShowtext) {
								Drawable icon = ImagebaseUtils
										.getUserIconDrawable(gm.getName(),
												button, 2);
								button.setImageDrawable(icon);
							} else {
								Drawable bmpR = getResources()
										.getDrawable(R.drawable.default_avatar);
								button.setImageDrawable(bmpR);
							}
						}

						@Override
						public void onLoadingComplete(String s, View view,
								Bitmap bitmap) {
							BitmapDrawable bd = new BitmapDrawable(
									getResources(), bitmap);
							button.setImageDrawable(bd);
						}

						@Override
						public void onLoadingCancelled(String s, View view) {

						}
					}, ImageLoaderParam.getIconImageParam());

		}

		/**
		 * Raw member count, without tiles or cap. setActivityTitle uses it for the title.
		 */
		public int getSupperCount() {
			return super.getCount();
		}

		/**
		 * Caps the visible members at 39. For example, 50 members give 39 and 12 members give 12.
		 */
		public int getShowCount() {
			return super.getCount() < 39 ? super.getCount() : 39;
		}

		/**
		 * Adds 2 tiles for an admin of a non-system group. Otherwise it adds 1 tile for
		 * non-organization, non-system groups. For example, a system group with 10 members gives
		 * 10, and a non-admin in an organization group also gives 10.
		 */
		@Override
		public int getCount() {
			boolean displayPlus = true;
			if (group.isOrganizationGroup()) {
				displayPlus = false;
			}
			if (group.isAdmin(EChatApp.getHxSDKHelper().getUserCode())
					&& !group.isSystemGroup()) {
				return getShowCount() + 2; // 群主
			} else if (displayPlus && !group.isSystemGroup()) {
				return getShowCount() + 1; // 添加成员按钮
			}

			return getShowCount();

		}

		/**
		 * Builds ",a,b" and drops the leading comma to return "a,b". An empty list gives "". All
		 * members are included, even those past the 39 cap.
		 */
		public String getMemberCodes() {
			StringBuilder result = new StringBuilder();
			for (GroupMember gm : objects) {
				result.append(",");
				result.append(gm.getCode());
			}
			if (result.length() > 0)
				return result.substring(1);
			else
				return "";
		}

		/**
		 * Copies the incoming list before clear(), so passing the adapter's own backing list would
		 * not empty it first. ArrayAdapter's clear and addAll notify the grid by default.
		 */
		public void refresh(List<GroupMember> members) {
			List<GroupMember> groupMembers = new ArrayList<GroupMember>();
			groupMembers.addAll(members);
			clear();
			addAll(groupMembers);
		}

		/**
		 * Caches the cell's child views on the cell through setTag, so recycled member cells skip
		 * findViewById.
		 */
		private class ViewHolder {
			ImageView iconBtn;
			View delIcon;
			TextView buttom_name;
			RelativeLayout bi_ly;

		}
	}

	/**
	 * Appends every member, including the current user, as parallel id and name lists for the
	 * admin selector.
	 */
	private void fillGroupMembers(ArrayList<String> dataIds,
			ArrayList<String> dataNames) {
		List<GroupMember> list = group.getMembers();
		for (GroupMember gm : list) {
			dataIds.add(gm.getCode());
			dataNames.add(gm.getName());
		}
	}

	/**
	 * userCode is either a comma-joined set of ids from the removal selector or a single code from
	 * the "delete_info" broadcast. Failures show the server message and dismiss the dialog.
	 */
	private void deleteMembers(String userCode) {
		showLoadingDlg(null);

		EMGroupManager.removeMembers(groupId, userCode, new CmdCallback() {
			@Override
			public void onSuccess(final OutBean outBean) {
				// The handler was created on the main thread, so this runs on the UI thread 90ms
				// after success. It rebuilds `group` from the returned bean and redraws.
				handler.postDelayed(new Runnable() {
					public void run() {
						Bean bean = (Bean) outBean.getData();
						group = new EMGroup(bean);
						EMLog.i("===========", group.getMembers().size() + "");
						refresh();
						cancelLoadingDlg();
					}
				}, 90);
			}

			@Override
			public void onError(OutBean outBean) {
				String str1 = getResources().getString(com.melmeza.base.R.string.Delete_failed);
				showLongMsg(str1 + outBean.getRealErrorMsg());
				cancelLoadingDlg();
			}
		});
	}

	private void reloadGroupFromServer() {
		// Sends the group's stored "S_MTIME" with the request. A reply with no data keeps the
		// current group.
		String smtime = group.getStr("S_MTIME");
		EMGroupManager.reloadGroupFromServer(group.getCode(), smtime,
				new CmdCallback() {

					@Override
					public void onSuccess(OutBean outBean) {
						try {
							Bean data = (Bean) outBean.getData();
							if (data == null)
								return;

							// The server copy is stored in the local cache, and the instance
							// returned by the cache becomes `group` on the UI thread.
							final EMGroup returnGroup = EMGroupManager.getInstance()
									.createOrUpdateLocalGroup(new EMGroup(data));
							runOnUiThread(new Runnable() {
								public void run() {
									group = returnGroup;
									loadingPB.setVisibility(View.INVISIBLE);
									refresh();
								}
							});
						} catch (Exception e) {
							EMLog.e(TAG, e.getMessage(), e);
						} finally {
							// Runs on every success path, including null data and parse errors, so
							// the progress bar never stays up after a reply.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									loadingPB.setVisibility(View.INVISIBLE);
								}
							});
						}
					}

					@Override
					public void onError(OutBean outBean) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								loadingPB.setVisibility(View.INVISIBLE);
							}
						});
					}
				});
	}

	private BroadcastReceiver groupReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			switch (action) {
			// Redraws from the in-memory group without contacting the server.
			case "BROADCAST_RELOAD_GROUP":
				refresh();
				break;
			case "delete_info":
				// Despite the variable name, the value is the "userCode" extra, which is passed
				// straight to deleteMembers.
				String deptName = intent.getStringExtra("userCode");
				deleteMembers(deptName);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Created on the main thread when the activity is constructed, so runnables posted to it touch
	 * views safely.
	 */
	Handler handler = new Handler();

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clear_all_history: {
			// Confirmation first. Only a RESULT_OK under REQUEST_CODE_CLEAR_ALL_HISTORY clears the
			// history.
			String st5 = getResources().getString(com.melmeza.base.R.string.sure_to_empty_this);
			Intent intent = new Intent(this, AlertDialog.class);
			intent.putExtra("cancel", true);
			intent.putExtra("titleIsCancel", true);
			intent.putExtra("msg", st5);
			startActivityForResult(intent, REQUEST_CODE_CLEAR_ALL_HISTORY);
		}
			break;
		case R.id.rl_change_group_name:
			// System groups can never be renamed, and organization groups only by an admin. Every
			// other group can be renamed by any member.
			if (group.isSystemGroup()) // 如果是系统生成群，不给更改名称
				return;
			if (group.isOrganizationGroup()
					&& !group.isAdmin(EMSessionManager.getLoginInfo()
							.getCode())) // 如果是机构群
				return;
			Intent intent = new Intent(GroupDetailsActivity.this,
					EditActivity.class);
			intent.putExtra("data", group.getName());
			intent.putExtra("groupId", groupId);
			startActivityForResult(intent, REQUEST_CODE_EDIT_GROUPNAME);
			break;
		case R.id.guanlifangshi:
			if (hasPrivilege(group)) {
				Intent intent1 = new Intent(GroupDetailsActivity.this,
						GroupManageChooseActivity.class);
				// Passes the current label so the chooser can mark it. onActivityResult compares
				// the answer with this same label.
				intent1.putExtra("result", supervisor_mode.getText().toString());
				startActivityForResult(intent1, sup_mode_change);
			} else {
				ToastUtils.shortMsg("没有权限");
			}
			break;
		case R.id.rl_owner:
			if (hasPrivilege(group)) {
				Intent intent1 = new Intent(GroupDetailsActivity.this,
						UserSelectorActivity.class);
				intent1.putExtra("DISPLAY_TYPE", 1);

				ArrayList<String> dataIds = new ArrayList<String>();
				ArrayList<String> dataNames = new ArrayList<String>();
				fillGroupMembers(dataIds, dataNames);
				intent1.putStringArrayListExtra("dataIds", dataIds);
				intent1.putStringArrayListExtra("dataNames", dataNames);
				// Current admins are preselected among all members, and the answer goes to
				// changeAdmin under REQUEST_CODE_ADD_OWNER.
				intent1.putExtra("selectIds", group.getAdmins());
				startActivityForResult(intent1, REQUEST_CODE_ADD_OWNER);
			} else {
				ToastUtils.shortMsg("没有权限");
			}
			break;
		case R.id.rl_switch_block_groupmsg: // 屏蔽群组
			// The in-memory "GU_ALERT" changes before the request, while the icons flip only after
			// the server accepts it. A visible block icon means alerts are on, so clicking it
			// saves 2, and clicking the other state saves 1. After a failure `group` holds the new
			// value but the icons show the old one.
			if (iv_switch_block_groupmsg.getVisibility() == View.VISIBLE) {
				group.set("GU_ALERT", 2);
				EMGroupManager.saveSettingToRemote(groupId, "GU_ALERT",
						2, new ShortConnHandler() {
							@Override
							public void onSuccess(OutBean outBean) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										iv_switch_block_groupmsg
												.setVisibility(View.INVISIBLE);
										iv_switch_unblock_groupmsg
												.setVisibility(View.VISIBLE);
									}
								});
							}

							@Override
							public void onError(OutBean outBean) {
							}
						});

			} else {
				group.set("GU_ALERT", 1);
				EMGroupManager.saveSettingToRemote(groupId, "GU_ALERT",
						1, new ShortConnHandler() {

							@Override
							public void onSuccess(OutBean outBean) {
								runOnUiThread(new Runnable() {
									public void run() {
										iv_switch_block_groupmsg
												.setVisibility(View.VISIBLE);
										iv_switch_unblock_groupmsg
												.setVisibility(View.INVISIBLE);
									}
								});
							}

							@Override
							public void onError(OutBean outBean) {
							}
						});

			}

			break;

		default:
			break;
		}

	}

	@Override
	protected void onDestroy() {
		// groupReceiver was registered for two actions but is unregistered once, together with
		// msgReceiver. instance is cleared only after super.onDestroy.
		unregisterReceiver(groupReceiver);
		unregisterReceiver(msgReceiver);
		super.onDestroy();
		instance = null;
	}
}

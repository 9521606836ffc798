/*
 * Abstract base fragment that shows a contact list in a pull-to-refresh list with a sidebar index,
 * a search box and a subclass-built header. onActivityCreated wires the views, loads data through
 * the abstract getContactList, builds the header and adapter, then installs click, long-click and
 * touch listeners and a new-friends broadcast receiver. Subclasses supply the data and the row
 * actions through initHeadView, initAdapter, getContactList and deleteItem. refresh,
 * pull-to-refresh, the handler and onHiddenChanged all reload through getContactList. Tapping the
 * search box slides the fragment up in 50-pixel steps before opening full-text search, and
 * returning from it slides the fragment back.
 */
package com.melmeza.cochat.friends.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.library.PullToRefreshBase;
import com.library.PullToRefreshListView;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.app.activity.AppForSubEnableActivity;
import com.melmeza.cochat.dialog.CommonMenuDialog;
import com.melmeza.cochat.friends.activity.FriendsActivity;
import com.melmeza.cochat.fullsearch.activity.FullTextSerachActivity;
import com.melmeza.cochat.tag.activity.TagActivity;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.cochat.ui.activity.GroupListActivity;
import com.melmeza.cochat.ui.activity.MainActivity;
import com.melmeza.cochat.ui.activity.NewFriendsMsgActivity;
import com.melmeza.cochat.ui.activity.UserDetailActivity;
import com.melmeza.cochat.ui.fragment.BaseFragment;
import com.melmeza.cochat.user.activity.OrgAddressActivity;
import com.melmeza.cochat.widget.Sidebar;
import com.melmeza.echat.R;
import com.melmeza.function.domain.User;
import com.melmeza.function.em.EMContactManager;
import com.melmeza.function.user.manager.NewFriendsMgr;
import com.melmeza.function.user.manager.OrgAddressMgr;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class ContactlistFragment extends BaseFragment {
	private static final String TAG = "ContactlistFragment";
	public static final String deptName = "deptName";
	protected PullToRefreshListView mPullRefreshListView;
	protected ArrayAdapter<Bean> adapter;
	protected List<Bean> contactList;
	/**
	 * Message "what" value that makes handler reload the list through getContactList.
	 */
	protected int needRef = 120;
	protected View headview;
	private EditText query;
	protected ListView listView;
	protected Handler mainThreadHandler;
	private InputMethodManager inputMethodManager;
	/*******
	 * header view
	 *******/
	private ImageButton clearSearch;
	private RelativeLayout head;
	/**
	 * Only written, in onHiddenChanged, so it mirrors the fragment's last visibility state.
	 */
	private boolean hidden;
	private Handler delayHanlder;
	/**
	 * Top margin in pixels applied to the fragment's root view by delayHanlder: 0 is the resting
	 * layout, and negative values push the header off screen.
	 */
	private int marginTop = 0;
	/** 从详情返回的code */
	protected static final int FROMDETAILBACK = 123;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// When restoring after a conflict, all setup below is skipped, so the views, adapter and
		// listeners stay unset in that case.
		if (savedInstanceState != null && savedInstanceState.getBoolean("isConflict", false))
			return;
		// b25 and b26 bracket the whole setup, and their difference is written to the warning log
		// at the end.
		long b25 = System.currentTimeMillis();
		inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		mPullRefreshListView = (PullToRefreshListView) getView().findViewById(R.id.pull_refresh_list);
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> pulltorefreshView) {
				// 下拉刷新
				ContactlistpullRefresh();
			}
		});
		sidebar = (Sidebar) getView().findViewById(R.id.sidebar);
		listView = mPullRefreshListView.getRefreshableView();
		sidebar.setListView(listView);
		head = (RelativeLayout) getView().findViewById(R.id.ssss);
		// The list must exist before getContactList so that the subclass has something to fill.
		contactList = new ArrayList<>();
		// 获取设置contactlist

		if (!KeyValueMgr.getValue("FRIENDS_SORT_TYPE").equals("")) {
			EChatApp.FRIENDS_SORT_TYPE = KeyValueMgr.getValue("FRIENDS_SORT_TYPE");
		}

		// Data is loaded before the header and adapter are created.
		getContactList();
		// 搜索框
		query = (EditText) getView().findViewById(R.id.query);

		String strSearch = getResources().getString(com.melmeza.base.R.string.search);
		query.setHint(strSearch);
		clearSearch = (ImageButton) getView().findViewById(R.id.search_clear);

		// Message 0 collapses the header and then opens search; message 1 restores the layout.
		// Each step re-posts itself until the end condition holds.
		delayHanlder = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					// With a head 120 px high, the margin goes 0, -50, -100, -150. At -150 the
					// check fails, so the margin is set to exactly -120 and search opens, but
					// marginTop stays -150.
					if (marginTop > -head.getHeight()) {
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getView().getLayoutParams();
						marginTop -= 50;
						layoutParams.setMargins(0, marginTop, 0, 0);
						Log.e("top", marginTop + "");
						getView().setLayoutParams(layoutParams);
						sendEmptyMessage(0);
					} else {
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getView().getLayoutParams();
						layoutParams.setMargins(0, -head.getHeight(), 0, 0);
						getView().setLayoutParams(layoutParams);
						gotoQuery();
					}
					break;

				case 1:
					// Counting back from -150 gives -100, -50, 0, and at 0 the margin is set to 0.
					if (marginTop < 0) {
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getView().getLayoutParams();
						marginTop += 50;
						layoutParams.setMargins(0, marginTop, 0, 0);
						Log.e("top", marginTop + "");
						getView().setLayoutParams(layoutParams);
						sendEmptyMessage(1);
					} else {
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getView().getLayoutParams();
						layoutParams.setMargins(0, 0, 0, 0);
						getView().setLayoutParams(layoutParams);
					}
					break;

				default:
					break;
				}
				super.handleMessage(msg);
			}

		};

		// With the box not focusable, a tap does not raise the keyboard; it only starts the
		// collapse animation, which ends in the search activity.
		query.setFocusable(false);
		query.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				delayHanlder.sendEmptyMessage(0);
			}
		});
		mainThreadHandler = new Handler();
		// The header is built once here; later rebuilds come only from the new-friends broadcast.
		if (headview == null) {
			initHeadView();
		}
		// The header is added before setAdapter, which older Android versions require for ListView
		// header views.
		listView.addHeaderView(headview);
		initAdapter();
		listView.setAdapter(adapter);
		listView.setTag(adapter);
		listView.setOnItemClickListener(itemClick);
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Hides the keyboard on any touch unless the window's soft input is already set to
				// hidden. Returning false lets the list still scroll and handle clicks.
				if (getActivity().getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
					if (getActivity().getCurrentFocus() != null)
						inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
				}
				return false;
			}
		});
		// 注册新好友广播

		registerReceiver("echat.broadcast.new_friends", new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Rebuilds the header only after it has been created, so the broadcast refreshes
				// the header's new-friends display.
				if (headview != null) {
					initHeadView();
				}

			}
		});
		listView.setOnItemLongClickListener(longClickListener);
		long b26 = System.currentTimeMillis();
		Log.w("MainActivity", "ContactlistFragmet中的onActvityCreated()=======" + (b26 - b25));
	}

	public void gotoQuery() {
		// Request code 122 is what onActivityResult checks to slide the layout back.
		startActivityForResult(new Intent(getActivity(), FullTextSerachActivity.class), 122);
		getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	public void ContactlistpullRefresh() {
		// Both callbacks post to handler so the list views are touched on that handler's thread.
		// Both paths stop the refresh spinner, but only success reloads the list.
		OrgAddressMgr.syncContacts(new CmdCallback() {
			@Override
			public void onSuccess(final OutBean outBean) {
				handler.post(new Runnable() {
					public void run() {
						refresh();

						mPullRefreshListView.cancelLongPress();
						mPullRefreshListView.onRefreshComplete();

					}
				});
			}

			@Override
			public void onError(final OutBean outBean) {
				try {
					handler.post(new Runnable() {
						@Override
						public void run() {
							EMLog.e("ERROR,", outBean.getRealErrorMsg());

							mPullRefreshListView.cancelLongPress();
							mPullRefreshListView.onRefreshComplete();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public abstract void initHeadView();

	public abstract void initAdapter();

	abstract void getContactList();

	/**
	 * Toggles the global sort between LETTER and DEPT_NAME, where any value other than LETTER
	 * becomes LETTER, then reloads. The new value is not written back to KeyValueMgr here.
	 */
	Handler os = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (EChatApp.FRIENDS_SORT_TYPE.equals("LETTER")) {
				EChatApp.FRIENDS_SORT_TYPE = "DEPT_NAME";
			} else {
				EChatApp.FRIENDS_SORT_TYPE = "LETTER";
			}
			getContactList();
			adapter.notifyDataSetChanged();
		}
	};

	private static final int USER_ADD_CODE = 3;

	/**
	 * Header buttons for the three organisation views pass the same type strings that the matching
	 * list rows pass to click.
	 */
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if (view.getId() == R.id.icbc_current_org) {
				click("Single_standard");
			} else if (view.getId() == R.id.icbc_all_org) {
				click("ALL");
			} else if (view.getId() == R.id.icbc_top_org) {
				click("mechanism_in_common_use");
			} else if (view.getId() == R.id.group_icon) {
				// 群组
				startActivity(new Intent(getActivity(), GroupListActivity.class));
			} else if (view.getId() == R.id.tag_icon) {
				// 标签
				toTag();
			} else if (view.getId() == R.id.default_brand_contact) {
				// 订阅号设置
				Intent intent = new Intent(getActivity(), AppForSubEnableActivity.class);
				startActivity(intent);
			} else if (view.getId() == R.id.myfriend) {
				startActivity(new Intent(getActivity(), FriendsActivity.class));

			}
		}
	};

	protected Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Only needRef reloads the list; the adapter is not notified here.
			if (msg.what == needRef) {
				getContactList();
			}

		}
	};

	/**
	 * 列表项点击
	 */
	public AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// Positions 0 and 1 are not data rows; every other position maps to adapter item
			// position - 2, so position 5 reads item 3.
			if (position < 2)
				return;
			// The row key is taken from ID, then USER_CODE, then FRIEND_USER_CODE, using the first
			// one that is non-empty.
			String userCode = adapter.getItem(position - 2).getStr("ID");
			if (StringUtils.isEmpty(userCode))
				userCode = adapter.getItem(position - 2).getStr("USER_CODE");

			if (StringUtils.isEmpty(userCode))
				userCode = adapter.getItem(position - 2).getStr("FRIEND_USER_CODE");

			if ("user_count".equals(userCode)) {
				return;
			}

			if ("pai_xu".equals(userCode)) {
				// 点击排序item 要做的操作

			} else if ("item_new_friends".equals(userCode) || "item_new_friends_notify".equals(userCode)) {
				// 进入到好友申请列表 隐藏未读红色未读条数

				EMContactManager.getInstance();
				// Both new-friends variants clear the unread count on the shared item_new_friends
				// contact before the request list opens.
				EMContactManager.getContactList().get("item_new_friends").setUnreadMsgCount(0);

				startActivity(new Intent(getActivity(), NewFriendsMsgActivity.class));
			} else if ("item_groups".equals(userCode)) {
				// 进入群聊列表页面
				startActivity(new Intent(getActivity(), GroupListActivity.class));
			} else if ("item_tag".equals(userCode)) {
				// 进入标签
				toTag();
			} else if ("TAG_SUB".equals(userCode)) {
				// 订阅号设置

				Intent intent = new Intent(getActivity(), AppForSubEnableActivity.class);
				startActivity(intent);

			} else if ("company_code".equals(userCode)) {// 跳转公司地址簿

				Intent orgAddress = new Intent(getActivity(), OrgAddressActivity.class);
				orgAddress.putExtra("ISSHOWADD", true);

				startActivity(orgAddress);

			} else if ("mechanism_in_common_use".equals(userCode)) { // 常用
				// The mechanism_in_common_use, ALL and Single_standard rows open the organisation
				// address book filtered by that same code.
				click(userCode);
			}

			else if ("ALL".equals(userCode)) { // 全部
				click(userCode);
			}

			else if ("Single_standard".equals(userCode)) { // 本位
				click(userCode);
			}

			else {
				// 进入联系人详细信息

				startActivityForResult(new Intent(getActivity(), UserDetailActivity.class).putExtra("userId", userCode),
						FROMDETAILBACK);
				getActivity().overridePendingTransition(R.anim.translate_to_left, R.anim.translate_to_left_hide);
			}
		}

	};

	// 打开机构地址簿
	private void click(String orgCode) {
		Intent intent = new Intent(getActivity(), OrgAddressActivity.class);
		// ISSHOWADD is false for organisation browsing and true only for the company_code row.
		intent.putExtra("ISSHOWADD", false);
		intent.putExtra("type", orgCode);
		startActivity(intent);

	}

	private void toTag() {
		// 进入标签
		Intent tag = new Intent(getActivity(), TagActivity.class);
		tag.putExtra("TITLE", getActivity().getResources().getString(com.melmeza.base.R.string.tag));
		startActivity(tag);
	}

	private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
			if (position < 2)
				return false;
			// Unlike a short click, a long click reads only ID to recognise the count row, and
			// that row consumes the long click without showing a menu.
			if (adapter.getItem(position - 2).getStr("ID").equals("user_count")) {
				return true;
			}
			List<CommonMenuItem> menuList = new ArrayList<>();
			menuList.add(CommonMenuItem.create("DELETE", getTintString()));

			final CommonMenuDialog dialog = new CommonMenuDialog(getActivity(), menuList);

			dialog.itemClick(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					dialog.dismiss();
					// The loading dialog is shown before deleteItem, so the subclass's delete path
					// is where it would be closed.
					showLoadingDlg("");
					// 删除item

					final Bean tobeDeleteUser = adapter.getItem(position - 2);
					deleteItem(tobeDeleteUser);

				}
			});

			return true;
		}
	};

	protected abstract void deleteItem(Bean tobeDeleteUser);

	/**
	 * Label of the single DELETE menu entry; subclasses can override it for other kinds of rows.
	 */
	public String getTintString() {
		return getString(com.melmeza.base.R.string.Delete_the_contact);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {

		super.onHiddenChanged(hidden);
		this.hidden = hidden;
		if (!hidden) {

			// Reloads each time the fragment becomes visible again.
			refresh();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			if (requestCode == USER_ADD_CODE && data.getStringArrayListExtra("ids") != null) {
				List<String> ids = data.getStringArrayListExtra("ids");
				// For request code USER_ADD_CODE, the returned id list is only shown in a toast.
				ToastUtils.shortMsg("" + ids.toString());
			}
		}
		// Runs even when data is null, so the layout is restored however the search screen closes.
		if (requestCode == 122) {
			// 从搜索页返回，恢复布局
			delayHanlder.sendEmptyMessage(1);
		}
	}

	/**
	 * Returns either a separate notify row or the shared item_new_friends entry from users with
	 * its unread count updated. users must contain item_new_friends in the branches that read it.
	 */
	protected User createNewFriendsItem(Map<String, User> users) {

		// 好友申请通知项
		Bean bean = NewFriendsMgr.getNotify();
		User user = null;

		if (bean != null) {
			String userName = bean.getStr("NAME");
			String userCode = bean.getStr("CODE");
			String msg = bean.getStr("MSG");
			int count = bean.getInt("COUNT");

			user = EMContactManager.getContact(userCode);
			// A special row keyed item_new_friends_notify is built only when the applicant is a
			// known contact with flag 3. It carries the applicant's code for the click handling.
			if (user != null && user.getUfFlag() == 3) {// 做一个标识,点击这个指定的item做特殊处理

				user = new User();

				user.setHeader("#");
				user.setCode("item_new_friends_notify");
				user.setNick(userName);
				user.set("USER_POST", msg);
				user.setUnreadMsgCount(count);
				user.set("_APPLY_USER_CODE", userCode);
				return user;

			} else {
				user = users.get("item_new_friends");
				user.setUnreadMsgCount(count);
			}
		} else {
			user = users.get("item_new_friends");
			// With no pending notification the shared entry's badge is reset to 0.
			user.setUnreadMsgCount(0);
		}

		return user;

	}

	public void refresh() {
		try {
			// Returns early before onActivityCreated has created the adapter, or when the fragment
			// is detached.
			if (getActivity() == null || adapter == null) {
				return;
			}
			// Running on the UI thread lets refresh be called from any thread.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					getContactList();
					adapter.notifyDataSetChanged();
				}
			});
		} catch (Exception e) {
			EMLog.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		try {
			// The host is assumed to be MainActivity, and any failure is swallowed. A saved
			// isConflict flag makes onActivityCreated skip setup on restore.
			if (((MainActivity) getActivity()).isConflict) {
				outState.putBoolean("isConflict", true);
			} else if (((MainActivity) getActivity()).getCurrentAccountRemoved()) {
				outState.putBoolean("account_removed", true);
			}
		} catch (Exception e) {
		}

	}

	protected Sidebar sidebar;

	/**
	 * 去联系人列表头
	 */
	boolean needToTop = false;

	public void goContactListTopPosition() {
		try {
			// smoothScrollToPosition can stop short of the top. The scroll listener re-snaps with
			// setSelection after one second until item 0 is first visible, then clears needToTop.
			// It replaces any earlier scroll listener.
			listView.smoothScrollToPosition(0);
			needToTop = true;
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {

				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					if (needToTop && firstVisibleItem != 0) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								listView.setSelection(0);
							}
						}, 1000);

					} else if (needToTop && firstVisibleItem == 0) {
						needToTop = false;
					}
				}
			});
		} catch (Exception e) {
		}
	}

}

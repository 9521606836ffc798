/*
 * Shows the signed-in user's friend list, with a header row for new-friend notices, an invite
 * button and delete support, on top of the shared contact-list base class. getContactList rebuilds
 * the shared contactList in place from EMContactManager's contact map, and the adapter built in
 * initAdapter holds that same list, so each rebuild is followed by notifyDataSetChanged. Rebuilds
 * run after a successful server query in onResume and when either the "refresh_friends" or the
 * "delete_info" broadcast arrives. Deletes go through EMContactManager and update the adapter on
 * the UI thread.
 */
package com.melmeza.cochat.friends.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.library.PullToRefreshBase;
import com.melmeza.base.BuildConfig;
import com.melmeza.base.R;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.adapter.FriendsAdapter;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.cochat.ui.activity.NewFriendsMsgActivity;
import com.melmeza.cochat.ui.activity.UserSelectorActivity;
import com.melmeza.cochat.utils.ViewUtils;
import com.melmeza.function.domain.User;
import com.melmeza.function.em.EMContactManager;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.friends.manager.EMFriendManager;
import com.melmeza.function.user.manager.NewFriendsMgr;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * 联系人列表页
 * 
 */
public class FriendsFragment extends ContactlistFragment {

	/**
	 * Request code for the user selector opened by rightClick.
	 */
	private static final int USER_SELECT = 1;
	
	/**
	 * Invite button handler: opens the user selector and passes the codes of current contacts as
	 * "disabledIds", along with an invite flag and a title.
	 */
	public OnClickListener rightClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), UserSelectorActivity.class).putExtra("DISPLAY_TYPE", 2);
			String ids = EMContactManager.getContactUserCodes();
			intent.putExtra("disabledIds", ids);
			intent.putExtra("invite", 1);
			intent.putExtra("title", getResources().getString(R.string.title));
			intent.putExtra("isShowNewOrg", true);
			startActivityForResult(intent, USER_SELECT);
		}
	};
	
	@Override
	public View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout comes from the com.melmeza.echat R class, not the base R imported above.
		return inflater.inflate(com.melmeza.echat.R.layout.fragment_contact_list3, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setBarTitle(R.string.my_friend);
		setBarRightText(R.string.invite, rightClick);
		View back = getView().findViewById(com.melmeza.echat.R.id.back_parent);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();

			}
		});
		// Pull-to-refresh is turned off; the list is refreshed instead by onResume and the two
		// receivers registered below.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		registerReceiver("refresh_friends", RefreshReceiver);
		registerReceiver("delete_info", delContactReceiver);
	}

	/**
	 * Handles "refresh_friends" by rebuilding contactList and redrawing the adapter.
	 */
	private BroadcastReceiver RefreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			getContactList();
			adapter.notifyDataSetChanged();
		}
	};
	/**
	 * Handles "delete_info" the same way as RefreshReceiver.
	 */
	private BroadcastReceiver delContactReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			getContactList();
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Asks the server for friend data on every resume; on success the rebuild is posted to the
		// UI thread because the adapter may only be changed there. On error the failure is only
		// logged and the list is left as it was.
		NewFriendsMgr.queryFriend(new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean response) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getContactList();
						adapter.notifyDataSetChanged();
					}
				});

			}

			@Override
			public void onError(OutBean response) {
				EMLog.e("ERROR,", response.getRealErrorMsg());
			}
		});
	}

	@Override
	public void initAdapter() {
		// The adapter is given the contactList reference itself, so getContactList's in-place
		// clear and add calls show up once notifyDataSetChanged runs.
		adapter = new FriendsAdapter(getActivity(), com.melmeza.echat.R.layout.row_contact, contactList, listView,os);
	}

	@Override
	public String getTintString() {
		return getString(com.melmeza.echat.R.string.delete_the_friend);
	}

	@Override
	public void initHeadView() {
		// The header view is inflated once and then reused on later calls.
		if (headview == null) {
			headview = View.inflate(getActivity(), com.melmeza.echat.R.layout.certification, null);
		}
		// An empty click listener, so taps on the header outside the certification row do nothing.
		headview.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		LinearLayout flowlayout = (LinearLayout) headview.findViewById(com.melmeza.echat.R.id.friend_cert);
		flowlayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EMFriendManager.getInstance();
				// 清除新朋友的未读数
				EMContactManager.getContactList().get("item_new_friends").setUnreadMsgCount(0);
				startActivity(new Intent(getActivity(), NewFriendsMsgActivity.class));
			}
		});

		View newfriend_alert = headview.findViewById(com.melmeza.echat.R.id.newfriend_alert);
		ImageView new_friend_icon = (ImageView) headview.findViewById(com.melmeza.echat.R.id.new_friend_icon);
		TextView msg_count = (TextView) headview.findViewById(com.melmeza.echat.R.id.msg_count);
		Bean bean = NewFriendsMgr.getNotify();//最新消息
		// With no notice bean the count is 0, and the banner shows only when the count is nonzero.
		int anInt = bean==null?0:bean.getInt("COUNT");//消息数量
		if (bean != null && anInt!= 0) {
			newfriend_alert.setVisibility(View.VISIBLE);
			String userCode = bean.getStr("CODE");//用户code
			String uri = ImagebaseUtils.getUserIconUrl(userCode);
			User user = EMContactManager.getContact(userCode);
			// A sender who is a known contact with ufFlag 3 gets the count badge and a name-based
			// avatar. Otherwise the badge is hidden and the generic app image options are used.
			if(user!=null&&user.getUfFlag()==3){
				// For example, a COUNT of 42 shows "42", while 150 shows the half_ellipsis string.
				if (bean.getInt("COUNT") >= 100) {
					msg_count.setText(getContext().getString(com.melmeza.echat.R.string.half_ellipsis));
				} else {
					msg_count.setText("" + bean.getInt("COUNT"));
				}
				msg_count.setVisibility(View.VISIBLE);
				ImageLoaderService.getInstance().displayImage(uri, new_friend_icon,
                        ImagebaseUtils.getUserImageOptions(user.getName(), new_friend_icon, BuildConfig.userImageOptionsShowtextNum),
                        ImageLoaderParam.getIconImageParam());
			}else{
				msg_count.setVisibility(View.GONE);
				ImageLoaderService.getInstance().displayImage(uri, new_friend_icon,
                        ImagebaseUtils.getAppImageOptions(), ImageLoaderParam.getIconImageParam());
			}
		} else {
			newfriend_alert.setVisibility(View.GONE);
		}

	}

	@Override
	public void getContactList() {
		contactList.clear();
		// needRefresh is set before the contact map is read.
		EMContactManager.needRefresh = true;
		EMFriendManager.getInstance();
		Map<String, User> users = EMContactManager.getContactList();
		Iterator<Entry<String, User>> iterator = users.entrySet().iterator();
		List<User> starredList = new ArrayList<User>();
		while (iterator.hasNext()) {
			Entry<String, User> entry = iterator.next();
			// These three keys are placeholder rows in the map, not real users, so they are
			// skipped.
			if (!entry.getKey().equals("item_new_friends") && !entry.getKey().equals("item_groups") && !entry.getKey().equals("pai_xu")) {
				User user = entry.getValue();
				contactList.add(user);
				if(user.isStarred()){
					// Starred users are copied with a "★星标用户" header, so the original User keeps
					// its own header.
					User starredUser = new User(user);
					starredUser.setHeader("★星标用户");
					starredList.add(starredUser);
				}
				// In DEPT_NAME mode the header is the department name. Otherwise it is the
				// upper-cased first letter of the short name, so "zhang" gives "Z", and users
				// without USER_SHORT_NAME keep their existing header.
				if(EChatApp.FRIENDS_SORT_TYPE.equals("DEPT_NAME")){
					user.setHeader(user.getDeptName());
				}else{
					if (user.isNotEmpty("USER_SHORT_NAME")) {
						char header = user.getShortName().toUpperCase().charAt(0);
						user.setHeader(String.valueOf(header));
					}
				}
			}
		}
		// Removes the signed-in user's own entry, found by their login code.
		User currentUser = users.get(EMSessionManager.getLoginInfo().getCode());
		if(currentUser!=null){
			contactList.remove(currentUser);
		}
		if(EChatApp.FRIENDS_SORT_TYPE.equals("DEPT_NAME")){
			// Department order sorts by DEPT_SORT ascending, then SORT, then HEADER; for example,
			// DEPT_SORT 2 against 5 gives -3, so the first one comes earlier. A pair where either
			// side has an empty DEPT_SORT or SORT returns 1.
			MYcollections.sort(contactList, new Comparator<Bean>() {  //添加排序
				@Override
				public int compare(Bean lhs, Bean rhs) {
					if (StringUtils.isEmpty(lhs.getStr("DEPT_SORT")) || StringUtils.isEmpty(rhs.getStr("DEPT_SORT"))) {
						return 1;
					}

					int result = lhs.getInt("DEPT_SORT") - rhs.getInt("DEPT_SORT");
					if (result == 0) {
						if (StringUtils.isEmpty(lhs.getStr("SORT")) || StringUtils.isEmpty(rhs.getStr("SORT")))
							return 1;
						int result2 = lhs.getInt("SORT") - rhs.getInt("SORT");
						if (result2 == 0) {
							return lhs.getStr("HEADER").compareTo(rhs.getStr("HEADER"));
						}
						return result2;
					}
					return result;
						}
					});
			// The sidebar is switched off here, because headers are department names rather than
			// letters.
			ViewUtils.controlSidebar(sidebar, false);
		}else{
			// Letter order sorts by HEADER first, and entries with the same HEADER fall back to
			// DEPT_SORT and then SORT.
			MYcollections.sort(contactList, new Comparator<Bean>() {  //添加排序
				@Override
				public int compare(Bean lhs, Bean rhs) {
					if (StringUtils.isEmpty(lhs.getStr("HEADER")) || StringUtils.isEmpty(rhs.getStr("HEADER"))) {
						return 1;
					}
					if (lhs.getStr("HEADER").equals(rhs.getStr("HEADER"))) {
						if (StringUtils.isEmpty(lhs.getStr("DEPT_SORT")) || StringUtils.isEmpty(rhs.getStr("DEPT_SORT"))) {
							return 1;
						}

						int result = lhs.getInt("DEPT_SORT") - rhs.getInt("DEPT_SORT");
						if (result == 0) {
							if (StringUtils.isEmpty(lhs.getStr("SORT")) || StringUtils.isEmpty(rhs.getStr("SORT")))
								return 1;
							int result2 = lhs.getInt("SORT") - rhs.getInt("SORT");
							if (result2 == 0) {
								// The headers are already equal here, so this returns 0.
								return lhs.getStr("HEADER").compareTo(rhs.getStr("HEADER"));
							}
							return result2;
						}
						return result;
					}
					return lhs.getStr("HEADER").compareTo(rhs.getStr("HEADER"));
						}
					});
			// The sidebar is switched on for letter headers.
			ViewUtils.controlSidebar(sidebar, true);
		}
		// Inserts the "pai_xu" tag row at index 0 with header "#"; this is the key that the loop
		// above filters out.
		Bean newfiend = new Bean();
		newfiend.set("ID", "pai_xu");
		newfiend.set("HEADER", "#");
		newfiend.set("NICK_NAME", getActivity().getResources().getString(R.string.tag));
		contactList.add(0, newfiend);
		// 添加用户数条目
		Bean taguser2 = new Bean();
		taguser2.set("ID", "user_count");
		taguser2.set("HEADER", "Z");
		contactList.add(taguser2);

	}

	@Override
	protected void deleteItem(final Bean tobeDeleteUser) {
		String st1 = getResources().getString(R.string.deleting);
		final ProgressDialog pd = new ProgressDialog(getActivity());
		pd.setMessage(st1);
		// The dialog cannot be dismissed by an outside touch while the delete request runs.
		pd.setCanceledOnTouchOutside(false);
		pd.show();
		// Deletes by FRIEND_USER_CODE; both callbacks switch to the UI thread before touching the
		// dialog or the adapter.
		EMContactManager.deleteContact(tobeDeleteUser.getStr("FRIEND_USER_CODE"), new CmdCallback() {

			@Override
			public void onSuccess(OutBean outBean) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						pd.dismiss();
						cancelLoadingDlg();
						// On success only the deleted bean is removed; the list is not rebuilt.
						adapter.remove(tobeDeleteUser);
						adapter.notifyDataSetChanged();
					}
				});
			}

			@Override
			public void onError(final OutBean outBean) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						pd.dismiss();
						cancelLoadingDlg();
						String st2 = getResources().getString(R.string.Delete_failed);
						// The toast joins the localized failure text with the server's error
						// message, and the list stays unchanged.
						ToastUtils.longMsg(st2 + outBean.getRealErrorMsg());
					}
				});
			}
		});
	}

}

/*
 * Shows a selectable contact list inside UserSelectorActivity and reports the user's picks back to
 * it. onActivityCreated binds the views, fills contactList through getContactList and hands that
 * same list to a SelectorAdapter; later rebuilds, triggered through sortToggleHandler, refill it
 * in place. getContactList takes rows from one of two sources. It uses the dataIds and dataNames
 * intent extras, resolved through OrgAddrDao, or else the common contacts from dao.findCommon,
 * which also adds a header of organisation shortcuts and turns the search box into a button. A row
 * tap either sends a message to the host's handler or toggles that person in the host's selection.
 */
package com.melmeza.cochat.user.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.base.utils.Trans2PinYin;
import com.melmeza.cochat.adapter.SelectorAdapter;
import com.melmeza.cochat.friends.fragment.MYcollections;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.cochat.ui.activity.GroupListActivity;
import com.melmeza.cochat.ui.activity.UserSelectorActivity;
import com.melmeza.cochat.ui.fragment.BaseFragment;
import com.melmeza.cochat.utils.ViewUtils;
import com.melmeza.cochat.widget.SelectImageVIew;
import com.melmeza.cochat.widget.Sidebar;
import com.melmeza.echat.R;
import com.melmeza.function.dao.OrgAddrDao;
import com.melmeza.function.user.manager.UserMgr;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

@SuppressLint("ValidFragment")
public class SelectContactFragement extends BaseFragment implements View.OnTouchListener {
	private UserSelectorActivity activity = null;
	/**
	 * Built once in onActivityCreated and passed to the adapter, so every rebuild clears and
	 * refills this object rather than assigning a new list.
	 */
	private List<Bean> contactList;
	private SelectorAdapter friendsAdapter;
	private ListView contactListView;
	private EditText query;
	private ImageButton clearSearch;
	private Sidebar sidebar;
	public static final String deptName = "deptName";
	private View title_layout;
	/**
	 * Assigned from outside before use: the item click adds to selectedIds and reads its size for
	 * the limit, and the adapter receives whatever reference is held here when onActivityCreated
	 * runs. disabledIds may stay null, which the click treats as no disabled ids.
	 */
	public HashSet<String> selectedIds = null;
	public HashSet<String> disabledIds = null;
	/**
	 * Read on each person tap to decide between select and deselect; this fragment never changes
	 * it, so it must be non-null by the first tap.
	 */
	public ArrayList<String> ids = null;
	public ArrayList<String> names = null;
	private Handler handler;
	/**
	 * Non-null only in the common-contacts mode; the item click uses it to shift positions by one
	 * for the list header.
	 */
	private View headview;
	public SelectContactFragement() {
		// empty constructor
	}
	/**
	 * activity and handler are kept only from this constructor. A fragment the system makes again
	 * through the no-arg one has neither, nor the host's lists, so it takes itself out; its host
	 * adds a new one.
	 */
	public SelectContactFragement(UserSelectorActivity activity,Handler handler) {
		super();
		this.activity = activity;
		this.handler = handler;
	}
	@Override
	public View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.fragement_user_select_contact, container, false);
		view.setOnTouchListener(this);
		return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Returns before any view or the adapter is set up.
		if(activity==null){
			getFragmentManager().beginTransaction().remove(this).commit();
			return;
		}
		
		contactListView = (ListView) getView().findViewById(R.id.list);
		sidebar = (Sidebar) getView().findViewById(R.id.sidebar);
		sidebar.setListView(contactListView);
		contactList = new ArrayList<Bean>();
		// 搜索框
		title_layout = getView().findViewById(R.id.ssss);
		title_layout.setVisibility(View.GONE);
		query = (EditText) getView().findViewById(R.id.query);
		// 搜索框中清除button
		String strSearch = getResources().getString(com.melmeza.base.R.string.search);
		query.setHint(strSearch);
		clearSearch = (ImageButton) getView().findViewById(R.id.search_clear);
		query.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				friendsAdapter.getFilter().filter(s);
				// The clear button shows only while there is text; clearing through it fires this
				// again with empty text, which resets the filter and hides the button.
				if (s.length() > 0) {
					clearSearch.setVisibility(View.VISIBLE);
				} else {
					clearSearch.setVisibility(View.INVISIBLE);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		clearSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				query.getText().clear();
			}
		});
		/** 创建列表，并且设置排序按钮 */
		getContactList();
		// The adapter receives sortToggleHandler, which is the path that rebuilds the list after
		// the first load.
		friendsAdapter = new SelectorAdapter(activity,R.layout.row_contact,contactList,selectedIds,disabledIds,sortToggleHandler);// 创建适配器
		contactListView.setAdapter(friendsAdapter);
		contactListView.setTag(friendsAdapter);
		contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, View view,int position, long id) {
				final SelectImageVIew imageView = (SelectImageVIew) view.findViewById(R.id.avatar_xuan);
				Bean user=null;
				// ListView positions count the header row, so with a header present, position 1 is
				// adapter item 0.
				if(headview==null){
					user = friendsAdapter.getItem(position);
				}else{
					user = friendsAdapter.getItem(position-1);
				}
				// Checked for every row, synthetic ones included; a row that fails
				// UserMgr.isPerssion shows a toast and ends the tap without a swipe.
				if(!chooseItem(user)) return ;
				String strID = user.getStr("ID");
				// Synthetic rows go to the host handler instead of being selected. item_tag sends
				// SHOWTAG. The organisation scopes send SHOWORG with the scope ID in obj, while
				// company_code sends SHOWORG with no obj.
				if(!"pai_xu".equals(strID)){
					if("item_tag".equals(strID)){
						Message message = new Message();
						message.what=UserSelectorActivity.SHOWTAG;
						handler.sendMessage(message);
						return;
					}else if("company_code".equals(strID)){//公司
						Message message = new Message();
						message.what=UserSelectorActivity.SHOWORG;
						handler.sendMessage(message);
						return;
					}else if("mechanism_in_common_use".equals(strID)){//常用部门
						Message message = new Message();
						message.what=UserSelectorActivity.SHOWORG;
						message.obj = strID;
						handler.sendMessage(message);
						return;
					}else if("ALL".equals(strID)){
						Message message = new Message();
						message.what=UserSelectorActivity.SHOWORG;
						message.obj = strID;
						handler.sendMessage(message);
						return ;
					}else if("Single_standard".equals(strID)){//本单位
						Message message = new Message();
						message.what=UserSelectorActivity.SHOWORG;
						message.obj = strID;
						handler.sendMessage(message);
						return ;
					}
				}
				// A disabled id is neither selected nor deselected, but the tap still reaches
				// swipeToRight.
				if(disabledIds==null||!disabledIds.contains(user.getStr("ID"))){
					// Selection state comes from ids, while a new pick is written to selectedIds
					// and the activity; deselecting goes only through the activity.
					if(ids.contains(user.getStr("ID"))){
						imageView.setImageResource(R.drawable.normal);
						activity.removeSelectedUser(user.getStr("ID"));
					} else{
						// A missing extra gives 0, meaning no limit. With a limit of 3 and three
						// ids in selectedIds, the tap shows a toast and returns before the swipe.
						int maxChoosePersion = getActivity().getIntent().getIntExtra("maxChoosePersion", 0);
						if(maxChoosePersion>0 && maxChoosePersion==selectedIds.size()){
							ToastUtils.shortMsg("最多只能选"+maxChoosePersion+"人");
							return ;
						}
						imageView.setMyImageDrawable(activity.getResources().getDrawable(R.drawable.selected));
						activity.addSelectedUser(user.getStr("ID"), user.getStr("NAME"), user.getStr("EMAIL"));
						selectedIds.add(user.getStr("ID"));
					}
				}
				// Reached after any toggle or disabled tap, but not after a synthetic-row message,
				// a failed permission check or the limit toast.
				activity.swipeToRight();
			}

		});
	}
	
	/**
	 * Passes the row's PERMISSION_CODE and USER_ENTER_GROUP to UserMgr.isPerssion; a false result
	 * also shows a toast.
	 */
	private boolean chooseItem(Bean user){
		boolean isCanEnterGroup= UserMgr.isPerssion(user.getStr("PERMISSION_CODE"), "USER_ENTER_GROUP");
		if(!isCanEnterGroup){
			ToastUtils.shortMsg("您的权限不够,不能选择该成员");
			return false;
		}
		return true;
	}
	
	/**
	 * Wires the header's shortcut buttons: every child of flowlayout gets listener and the last
	 * one is hidden, and every child of flowlayout2 is hidden. The empty click listener on the
	 * root takes taps on the header's background, so they do nothing.
	 */
	private void initHeadView(View parentView){
		LinearLayout flowlayout = (LinearLayout) parentView.findViewById(R.id.flowlayout);
		LinearLayout flowlayout2 = (LinearLayout) parentView.findViewById(R.id.flowlayout2);
		for(int i=0;i<flowlayout.getChildCount();i++){
			View v = flowlayout.getChildAt(i);
			v.setOnClickListener(listener);
			if(i==flowlayout.getChildCount()-1){
				v.setVisibility(View.GONE);
			}
		}
		for(int i=0;i<flowlayout2.getChildCount();i++){
			View v = flowlayout2.getChildAt(i);
			v.setVisibility(View.GONE);
		}
		parentView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
	}
	
	/**
	 * Sends the same SHOWORG scope messages as the synthetic rows in the item click; group_icon opens
	 * the group list instead.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.getId()==R.id.icbc_current_org){
				Message message = new Message();
				message.what=UserSelectorActivity.SHOWORG;
				message.obj = "Single_standard";
				handler.sendMessage(message);
			}else if(v.getId()==R.id.icbc_all_org){
				Message message = new Message();
				message.what=UserSelectorActivity.SHOWORG;
				message.obj = "ALL";
				handler.sendMessage(message);
			}else if(v.getId()==R.id.icbc_top_org){
				Message message = new Message();
				message.what=UserSelectorActivity.SHOWORG;
				message.obj = "mechanism_in_common_use";
				handler.sendMessage(message);
			}else if(v.getId()==R.id.group_icon){
				startActivity(new Intent(getActivity(), GroupListActivity.class));
			}
		}
	};
	
	
	/**
	 * Flips the static EChatApp.FRIENDS_SORT_TYPE between LETTER and DEPT_NAME, with any other
	 * value becoming LETTER. It then rebuilds contactList in place and redraws. Because the field
	 * is static, the new order also holds for any later rebuild that reads it.
	 */
	Handler sortToggleHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (EChatApp.FRIENDS_SORT_TYPE.equals("LETTER")) {
				EChatApp.FRIENDS_SORT_TYPE = "DEPT_NAME";
			} else {
				EChatApp.FRIENDS_SORT_TYPE = "LETTER";
			}
			getContactList();
			friendsAdapter.notifyDataSetChanged();
		};
	};
	
	/**
	 * The dataIds extra picks the mode: present means a given set of organisation entries, absent
	 * means the common contacts plus the header and search-button setup.
	 */
	private void getContactList() {
		contactList.clear();
		Intent intent = activity.getIntent();
		final ArrayList<String> orgIDs = intent.getStringArrayListExtra("dataIds");
		if(orgIDs!=null){
			Intent intent2 = activity.getIntent();
			ArrayList<String> orgNames = intent2.getStringArrayListExtra("dataNames");
			// A missing dataNames or a size mismatch leaves the list empty, and only the mismatch
			// warns the user; for example, three ids with two names shows the list_size_not_equal
			// toast.
			if(orgNames==null)return ;
			if(orgIDs.size()!=orgNames.size()){
				String msg = getResources().getString(com.melmeza.base.R.string.list_size_not_equal);
				ToastUtils.longMsg(msg);
				return ;
			}
			OrgAddrDao dao = new OrgAddrDao();
			for(int i=0;i<orgIDs.size();i++){
				Bean user = new Bean();
				user.set("NAME", orgNames.get(i));
				user.set("ID", orgIDs.get(i));
				Bean deptBean = dao.find(orgIDs.get(i));
				if(deptBean!=null){
					user.copyFrom(deptBean);
				}else{
					// An empty Bean gives the later deptBean.getStr call an object to read when
					// the DAO has no record.
					deptBean = new Bean();
				}
				// HEADER is the key for the final sort. Rows with a FROM_PERSON__NAME go under Z;
				// other rows get the capital initial from Trans2PinYin, taken from the department
				// or the name depending on the sort type.
				if(!StringUtils.isEmpty(user.getStr("FROM_PERSON__NAME"))){
					user.set("HEADER", "Z");
				}else if (EChatApp.FRIENDS_SORT_TYPE.equals("DEPT_NAME")) {
					user.set(
							"HEADER",Trans2PinYin.getInstance()
							.toShouzimuCapital(user.getStr("DEPT_NAME")));
					user.set(deptName, deptBean.getStr("DEPT_NAME"));
				} else {
					user.set(
							"HEADER",Trans2PinYin.getInstance()
							.toShouzimuCapital(user.getStr("NAME")));
					user.set(deptName, "");
				}
				contactList.add(user);
			}
			// Department order passes false and letter order passes true to
			// ViewUtils.controlSidebar; the comparators read DEPT_NAME or SNAME from each row.
			if (EChatApp.FRIENDS_SORT_TYPE.equals("DEPT_NAME")) {
				MYcollections.sort(contactList,
						new Comparator<Bean>() {
							@Override
							public int compare(Bean lhs, Bean rhs) {
								return lhs.getStr("DEPT_NAME").compareTo(
										rhs.getStr("DEPT_NAME"));
							}
						});
				ViewUtils.controlSidebar(sidebar, false);
			} else {
				MYcollections.sort(contactList,
						new Comparator<Bean>() {
							@Override
							public int compare(Bean lhs, Bean rhs) {
								return lhs.getStr("SNAME").compareTo(
										rhs.getStr("SNAME"));
							}
						});
				ViewUtils.controlSidebar(sidebar, true);
			}
			/** 开始处理标签数据 */
			Bean sort = new Bean();
			sort.set("ID", "pai_xu");
			sort.set("HEADER", "#");
			sort.set("NICK_NAME", getActivity().getResources().getString(
					com.melmeza.base.R.string.tag));
			contactList.add(0, sort);
			
			// The isCal extra adds a Single_standard row that sends SHOWORG when tapped; only this
			// mode adds it.
			boolean isCalSelect= getActivity().getIntent().getBooleanExtra("isCal", false);
			if(isCalSelect){
				Bean Single_standard = new Bean();//单位标准
				Single_standard.set("ID", "Single_standard");
				Single_standard.set("HEADER", "#");
				Single_standard.set("NICK_NAME", getActivity().getString(com.melmeza.base.R.string.Single_standard));
				contactList.add(0, Single_standard);
			}
			
			// The final order is by HEADER only; the earlier sort decides ties only if
			// MYcollections.sort keeps equal items in their order.
			MYcollections.sort(contactList, new Comparator<Bean>() {
				@Override
				public int compare(Bean lhs, Bean rhs) {
					return lhs.getStr("HEADER").compareTo(rhs.getStr("HEADER"));
				}
			});
		}else{
			loadFriendsList();
			// getContactList runs again on every sort toggle, so the header is added only the
			// first time.
			if(contactListView.getHeaderViewsCount()==0){
				headview = View.inflate(getActivity(), R.layout.tongxunlu_top_layout, null);
				initHeadView(headview);
				contactListView.addHeaderView(headview);
			}
			// In this mode the search box takes no typing; a tap only sends SHOWSEARCH to the host, and
			// nothing happens when handler is null.
			query.setFocusable(false);
			query.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(handler!=null){
						handler.sendEmptyMessage(UserSelectorActivity.SHOWSEARCH);
					}
				}
			});
		}
	}

	/**
	 * Applies the same header and sort steps as the dataIds mode to rows from dao.findCommon; it
	 * adds the tag row but no Single_standard row.
	 */
	private void loadFriendsList() {
		contactList.clear();
		// 获取常用通讯录信息
		OrgAddrDao dao = new OrgAddrDao();
		List<Bean> users = dao.findCommon();
		for (Bean bean : users) {
			contactList.add(bean);
			// Rows with an empty NAME go under Z and skip the deptName assignment.
			if(StringUtils.isEmpty(bean.getStr("NAME"))){
				bean.set("HEADER", "Z");
				continue;
			}
			
			if (EChatApp.FRIENDS_SORT_TYPE.equals("DEPT_NAME")) {
				bean.set(
						"HEADER",Trans2PinYin.getInstance()
								.toShouzimuCapital(bean.getStr("DEPT_NAME")));
				bean.set(deptName, bean.getStr("DEPT_NAME"));
			} else {
				bean.set(
						"HEADER",Trans2PinYin.getInstance()
								.toShouzimuCapital(bean.getStr("NAME")));
				bean.set(deptName, "");
			}
		}
		if (EChatApp.FRIENDS_SORT_TYPE.equals("DEPT_NAME")) {
			MYcollections.sort(contactList,
					new Comparator<Bean>() {
						@Override
						public int compare(Bean lhs, Bean rhs) {
							return lhs.getStr("DEPT_NAME").compareTo(
									rhs.getStr("DEPT_NAME"));
						}
					});
			ViewUtils.controlSidebar(sidebar, false);
		} else {
			MYcollections.sort(contactList,
					new Comparator<Bean>() {
						@Override
						public int compare(Bean lhs, Bean rhs) {
							return lhs.getStr("SNAME").compareTo(
									rhs.getStr("SNAME"));
						}
					});
			ViewUtils.controlSidebar(sidebar, true);
		}
		/** 开始处理标签数据 */
		Bean sort = new Bean();
		sort.set("ID", "pai_xu");
		sort.set("HEADER", "#");
		sort.set("NICK_NAME", getActivity().getResources().getString(
				com.melmeza.base.R.string.tag));
		contactList.add(0, sort);
		MYcollections.sort(contactList, new Comparator<Bean>() {
			@Override
			public int compare(Bean lhs, Bean rhs) {
				return lhs.getStr("HEADER").compareTo(rhs.getStr("HEADER"));
			}
		});
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	/**
	 * Redraws rows after the selection sets change; friendsAdapter exists only once
	 * onActivityCreated has run with a host.
	 */
	public void notifyDataSetChanged(){
		friendsAdapter.notifyDataSetChanged();
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}
}

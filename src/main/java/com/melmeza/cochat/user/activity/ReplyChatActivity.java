/*
 * Lists the members of the group whose id arrives in the "groupId" extra, leaving out the current
 * user, and returns the tapped one to the caller under USER with result code res_code. initList
 * builds the adapter first, because getContcList reads the adapter's SORT_TAG, then loads the
 * members into memberlistWithOutMe, then builds the shown list. The adapter receives mHandler; any
 * message on it toggles SORT_TAG between letter and department order and rebuilds the list.
 */
package com.melmeza.cochat.user.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.UserName2PinyinUtils;
import com.melmeza.cochat.friends.fragment.MYcollections;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.user.adapter.ReplyAdpter;
import com.melmeza.cochat.utils.ViewUtils;
import com.melmeza.cochat.widget.Sidebar;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMContactManager;
import com.melmeza.function.em.EMGroupManager;
import com.melmeza.function.em.EMOrgAddress;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.groups.EMGroup;
import com.melmeza.function.services.GroupMember;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ReplyChatActivity extends BaseActivity {
	public static final String USER = "user";
	public static final String USER_NAME = "userName";
	public static final String deptName = "deptName";
	/**
	 * Result code sent with the chosen member, used here instead of RESULT_OK.
	 */
	public static final int res_code = 23;
	private ListView listView;
	private ReplyAdpter adapter;
	private Sidebar sidebar;
	/**
	 * Filled once from the group; getContcList copies it into list, the adapter's backing data, on
	 * every rebuild.
	 */
	private List<Bean> memberlistWithOutMe =new ArrayList<>();
	private List<Bean> list =new ArrayList<>();
	private String groupId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reply_chat);
		setBarTitle(com.melmeza.base.R.string.reply);
		listView = (ListView) findViewById(R.id.repleylist);
		sidebar = (Sidebar) findViewById(R.id.sidebar);
		sidebar.setListView(listView);
		groupId = getIntent().getStringExtra("groupId");
		initList();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				Bean bean = adapter.getItem(position);
				// The member goes back in its string form under USER.
				setResult(res_code,new Intent().putExtra(USER, bean.toString()));
				finish();
			}
		});
	}
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Any tag other than "LETTER" switches to letter order.
			if (adapter.SORT_TAG.equals("LETTER")) {
				adapter.SORT_TAG = "DEPT_NAME";
			} else {
				adapter.SORT_TAG = "LETTER";
			}
			getContcList();
		}
	};

	private void initList() {
		initAdapter();
		initData();
		getContcList();
	}

	private void initData() {
		EMGroup group = EMGroupManager.getInstance().getGroup(groupId);

		List<GroupMember> memberList = group.getMembers();

		int length = memberList.size();
		for (int i = 0; i < length; i++) {
			GroupMember member = memberList.get(i);
			// A contact directory entry, when found, supplies the nickname; members without one
			// keep theirs.
			EMOrgAddress bean = EMContactManager.getUser(member.getCode());
			if(bean!=null)
			{
				member.setNickName(bean.getNick());
			}
			if(!member.getCode().equals(EMSessionManager.getUserCode()))
			{
				memberlistWithOutMe.add(member);
			}
		}

	}

	private void getContcList() {
		list.clear();
		for (Bean contact : memberlistWithOutMe) {
			list.add(contact);
			// Members without a USER_NAME get header "Z" in both orders and skip the pinyin step.
			if (StringUtils.isEmpty(contact.getStr("USER_NAME"))) {
				contact.set("HEADER", "Z");
			} else {
				if (adapter.SORT_TAG.equals("DEPT_NAME")) {
					String deptPinyin = UserName2PinyinUtils
							.toPinyin(contact.getStr("DEPT_NAME")).toUpperCase();
					// The header is the first letter of the department's uppercased pinyin, e.g.
					// pinyin starting with x gives X; empty pinyin falls back to "Z".
					contact.set("HEADER", deptPinyin.isEmpty() ? "Z" : deptPinyin.charAt(0));
					contact.set(deptName, contact.getStr("DEPT_NAME"));
				} else {
					contact.set("HEADER", UserName2PinyinUtils
							.toPinyin(contact.getStr("USER_NAME"))
							.toUpperCase().charAt(0));
					// Letter order stores an empty department label under the deptName key.
					contact.set(deptName, "");
				}
			}
		}
		// 根据a-z进行排序源数据
		if (adapter.SORT_TAG.equals("DEPT_NAME")) {
			// Department order sorts by raw DEPT_NAME and passes false to controlSidebar; letter
			// order sorts by HEADER and passes true.
			MYcollections.sort(list, new Comparator<Bean>() {
				@Override
				public int compare(Bean lhs, Bean rhs) {
					return lhs.getStr("DEPT_NAME").compareTo(
							rhs.getStr("DEPT_NAME"));
				}
			});
			ViewUtils.controlSidebar(sidebar, false);
		} else {
			MYcollections.sort(list, new Comparator<Bean>() {
				@Override
				public int compare(Bean lhs, Bean rhs) {
					return lhs.getStr("HEADER").compareTo(
							rhs.getStr("HEADER"));
				}
			});
			ViewUtils.controlSidebar(sidebar, true);
		}

		// The "#" entry is inserted after sorting, so it is never reordered and always sits at
		// position 0, ahead of the members.
		Bean beanSort = new Bean();
		beanSort.set("SORT_TYPE", "CALSORTTYPE");
		beanSort.set("HEADER", "#");
		list.add(0, beanSort);
		adapter.notifyDataSetChanged();
	}

	private void initAdapter() {
		adapter = new ReplyAdpter(this, R.layout.row_cal_contact, list,
				listView, mHandler);
		listView.setAdapter(adapter);
	}

}

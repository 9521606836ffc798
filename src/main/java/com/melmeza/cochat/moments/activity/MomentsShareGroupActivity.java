/*
 * Lists the user's moments share groups and keeps the list in step with
 * MomentsShareGroupEditActivity. initGroupList sets the adapter and fetches the groups behind a
 * loading dialog. Tapping a group row or the footer opens the editor for that group or with no
 * group. The editor's result carries a type extra that chooses edit, add or delete, and each of
 * these changes groupList in place and notifies the adapter.
 */
package com.melmeza.cochat.moments.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.adapter.MomentsShareGroupAdapter;
import com.melmeza.cochat.moments.MomentsUtils;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.jobTask.FriendC.MomentsNetServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MomentsShareGroupActivity extends BaseActivity {
	public static final int RESULT_CODE_GROUP_EDIT = 100;
	public static final int RESULT_CODE_GROUP_ADD = 110;
	public static final int RESULT_CODE_GROUP_DELETE = 120;
	private ListView groupListView;
	private MomentsShareGroupAdapter groupAdapter;
	List<Bean> groupList = new ArrayList<Bean>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_moments_share_group);
		
		groupListView = (ListView) findViewById(R.id.groupList);

		View footerView = getLayoutInflater().inflate(R.layout.footer_moments_share_group, null);
		groupListView.addFooterView(footerView);
		initGroupList();
		groupListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bean groupBean;
				// The footer row follows the last group, so its position equals the list size and
				// it opens the editor with a null group.
				if(position == groupList.size()){
					groupBean = null;
				}else{
					groupBean = groupList.get(position);
				}
				toMomentsShareGroupEditActivity(groupBean);
			}
		});
		if(StringUtils.isNotEmpty(getIntent().getStringExtra("title"))){
			setBarTitle(getIntent().getStringExtra("title"));
		}else{
			setBarTitle("同事圈分组");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == RESULT_CANCELED) {
			return;
		}
		// Dispatches on the type extra in the result instead of the request code; a missing type
		// gives -1, which matches no case.
		int type = intent.getIntExtra("type", -1);
		switch (type) {
		case RESULT_CODE_GROUP_EDIT:
			refreshGroup(getGroupBeanFromIntent(intent));
			break;
		case RESULT_CODE_GROUP_ADD:
			addGroup(getGroupBeanFromIntent(intent));
			break;
		case RESULT_CODE_GROUP_DELETE:
			deleteGroup(intent.getStringExtra("id"));
			break;
		}
	}

	private void initGroupList() {
		groupAdapter = new MomentsShareGroupAdapter(this, groupList);
		groupListView.setAdapter(groupAdapter);
		showLoadingDlg(getResources().getString(com.melmeza.base.R.string.loading));
		MomentsNetServices.getMyGroups(new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean out) {
				final List<Bean> groupTempList = out.getDataList();
				// An empty or missing result leaves the current list unchanged and only closes the
				// dialog.
				if(groupTempList == null || groupTempList.isEmpty()){
					cancelLoadingDlg();
					return;
				}
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// The list is replaced on the UI thread because the adapter reads it
						// during layout.
						groupList.clear();
						groupList.addAll(groupTempList);
						groupAdapter.notifyDataSetChanged();
						cancelLoadingDlg();
					}
				});
			}
			@Override
			public void onError(OutBean out) {
				cancelLoadingDlg();
			}
		});
	}

	
	
	private Bean getGroupBeanFromIntent(Intent intent) {
		@SuppressWarnings({ "unchecked", "rawtypes" })
		Bean groupBean = MomentsUtils.hashMapToBean((HashMap) intent.getSerializableExtra("data"));
		@SuppressWarnings({ "unchecked", "rawtypes" })
		List<HashMap> membersList = groupBean.getList("GROUP_MEMBERS");
		if (!membersList.isEmpty()) {
			groupBean.remove("GROUP_MEMBERS");
			groupBean.set("GROUP_MEMBERS", MomentsUtils.hashMapToBean(membersList));
		}
		return groupBean;
	}

	private void toMomentsShareGroupEditActivity(Bean groupBean) {
		Intent intent = new Intent(this, MomentsShareGroupEditActivity.class);
		intent.putExtra("GROUP_BEAN", groupBean);
		startActivityForResult(intent, RESULT_CODE_GROUP_EDIT);
	}

	private void addGroup(Bean group) {
		groupList.add(group);
		groupAdapter.notifyDataSetChanged();
	}

	private void refreshGroup(Bean group) {
		String groupId = group.getStr("GROUP_ID");
		for (int i = 0; i < groupList.size(); i++) {
			// Replaces every entry whose GROUP_ID matches and does not stop at the first match.
			if (groupList.get(i).getStr("GROUP_ID").equals(groupId)) {
				groupList.set(i, group);
			}
		}
		groupAdapter.notifyDataSetChanged();
	}

	private void deleteGroup(String groupId) {
		Iterator<Bean> iterator = groupList.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().getStr("GROUP_ID").equals(groupId)) {
				// Removal goes through the iterator, because removing from the list during the
				// loop would throw ConcurrentModificationException.
				iterator.remove();
			}
		}
		groupAdapter.notifyDataSetChanged();
	}

}

/*
 * Lists the user's tags for one server id from the local database and refreshes them from the
 * server. When the fragment runs in selection mode, tapping a tag adds or removes its members in
 * the hosting UserSelectorActivity. Otherwise a tap opens EditTagActivity, and a long press offers
 * delete or edit, except on public tags. A new tag is made by opening a user picker and then an
 * edit screen with the picked users. groupList is the adapter's data and is rebuilt in place from
 * the DAO by Refresh after loads, deletes and resumes.
 */
package com.melmeza.cochat.tag.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.db.AnyDao;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.dialog.CommonMenuDialog;
import com.melmeza.cochat.tag.adapter.TagAdapter;
import com.melmeza.cochat.ui.activity.UserSelectorActivity;
import com.melmeza.cochat.user.fragment.SelectOrgAddressFrameAbs;
import com.melmeza.echat.R;
import com.melmeza.function.dao.UserTagsDao;
import com.melmeza.function.tag.AbsTag;
import com.melmeza.function.tag.manager.TagKeyValueManager;
import com.melmeza.function.tag.manager.TagManager;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 标签 主人口
 *
 */
public class TagFragment extends SelectOrgAddressFrameAbs implements AbsTag {
	/**
	 * Request code for EditTagActivity when started from a tap or from the long-press edit item.
	 */
	public final static int RESULT_CODE_GROUP_EDIT = 100;
	/**
	 * Request code for the user picker; its result is handled in onActivityResult.
	 */
	public final static int RESULT_CODE_GROUP_ADDUSER = 1;
	public final static int RESULT_CODE_GROUP_ADD = 110;
	public final static int RESULT_CODE_GROUP_DELETE = 120;

	/**
	 * Backs groupAdapter; Refresh only clears and refills it, so the adapter's reference stays
	 * valid.
	 */
	List<Bean> groupList = new ArrayList<Bean>();
	/**
	 * Holds the server response from receiveData; the displayed list is reloaded from the local
	 * DAO instead.
	 */
	List<Bean> tempTagList = new ArrayList<Bean>();
	private ListView groupListView;
	private TagAdapter groupAdapter;
	private Button tag_new_btn;
	private UserTagsDao userTagsDao;
	/**
	 * Ids of the tags selected in selection mode; passed to TagAdapter with showChoose and toggled
	 * on each tap.
	 */
	private List<String> tagIds = new ArrayList<String>();
	private boolean showChoose = false;
	
	private Handler handler;
	private TextView no_data_tag_hint;
	private TextView no_data_tag;

	/**
	 * Parallel lists parsed from the last tapped tag: index i in the code, name and mail lists
	 * refers to the same user.
	 */
	private List<String> memberCodeList;
	private List<String> memberNameList;

	private List<String> memberMailList;
	/**
	 * Adds each member of the tapped tag to the host activity, so selection mode needs a
	 * UserSelectorActivity host; the message's value is not read.
	 */
	Handler selectHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (null == memberCodeList) {
				return;
			}
			for (int i = 0; i < memberCodeList.size(); i++){
				// 邮箱数量与用户数量不一致时用占位值补齐
				if (memberCodeList.size() != memberMailList.size()){
					memberMailList.clear();
					for(String code : memberCodeList){
						memberMailList.add("error");
					}
				}
				((UserSelectorActivity)getActivity()).addSelectedUser(memberCodeList.get(i),memberNameList.get(i),memberMailList.get(i));
			}
		}
	};
	public TagFragment() {
	}
	/**
	 * showChoose switches on selection mode.
	 */
	public TagFragment(boolean showChoose, Handler handler) {
		this.showChoose = showChoose;
		this.handler = handler;
	}

	@Override
	public void notifyDataSetChanged() {
		groupAdapter.notifyDataSetChanged();
	}

	@Override
	public void back() {
		
	}
	
	@Override
	public String getServerId() {
		// Selects which tags are loaded from the DAO and TagManager, and which edit screen
		// onActivityResult opens.
		return "CC_ADDRESS_TAG";
	}
	
	@Override
	public boolean hasHistory() {
		return false;
	}

	@Override
	public View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tag, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Views must be found first, since initTagList binds the adapter to groupListView and
		// initEvent attaches listeners to them.
		initUI();
		initTagList();
		initEvent();
	}

	private void initUI() {
		groupListView = ( ListView ) getView().findViewById(R.id.groupList_tag);
		tag_new_btn = (Button) getView().findViewById(R.id.tag_new_btn);
		no_data_tag_hint = (TextView) getView().findViewById(R.id.no_data_tag_hint);
		no_data_tag = (TextView) getView().findViewById(R.id.no_data_tag);
	}

	private void initTagList() {
		userTagsDao = new UserTagsDao(getActivity());
		// Cached tags appear at once; receiveData then fetches from the server and calls Refresh.
		groupList.addAll(userTagsDao.findsByServerId(getServerId()));
		groupAdapter = new TagAdapter(getActivity(), groupList, showChoose, tagIds);
		groupListView.setAdapter(groupAdapter);

		if(StringUtils.isNotEmpty(getActivity().getIntent().getStringExtra("title"))){
			setBarTitle(getActivity().getIntent().getStringExtra("title"));
		}
		receiveData();

		// When TagKeyValueManager reports a tag for this server id, the "address_tags" table is
		// cleared.
		if(TagKeyValueManager.isTagExist(getActivity(),getServerId()))
		{
      		AnyDao anyDao = new AnyDao("address_tags");
      		anyDao.clear();
		}
	}
	private void initEvent() {
		tag_new_btn.setOnClickListener(listener);
		groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (showChoose) {
					String tagId = groupAdapter.getItem(position).getStr("TAG_ID");
					String userids = groupAdapter.getItem(position).getStr("USER_CODES");
					String userNames = groupAdapter.getItem(position).getStr("USER_NAMES");
					String userMials = groupAdapter.getItem(position).getStr("USER_EMAILS");


					memberMailList = new ArrayList<String>();
					memberCodeList = new ArrayList<String>();
					memberNameList = new ArrayList<String>();

					// The -1 limit keeps trailing empty fields, e.g. "a,b," gives three items,
					// "a", "b" and "", so the counts stay aligned across the three lists.
					Collections.addAll( memberMailList, userMials.split(",", -1) );
					Collections.addAll( memberCodeList, userids.split(",", -1) );
					Collections.addAll( memberNameList, userNames.split(",", -1) );

					// A second tap on a selected tag deselects it and removes each of its member
					// codes from the host; a first tap records it and posts the add to
					// selectHandler.
					if (tagIds.contains(tagId)) {
						tagIds.remove(tagId);
						for (int i = 0; i < memberCodeList.size(); i++){
							String userCode = memberCodeList.get(i);
							((UserSelectorActivity)getActivity()).removeSelectedUser(userCode);
						}

					} else {
						tagIds.add(tagId);
						selectHandler.sendEmptyMessage(12);
					}

					notifyDataSetChanged();
					return;
				}
				Bean groupBean;
				
				// A position one past the data gets a null bean instead of an index error.
				if (position == groupList.size()) {
					groupBean = null;
				} else {
					groupBean = groupList.get(position);
				}
				itemClick(groupBean);
			}
		});
		groupListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l) {
				//没有权限不能删除改组
				if(groupList.get(position).getStr("IS_PUBLIC").equals("1")){
					//弹出一个小框显示提醒内容
					List<CommonMenuItem> list = new ArrayList<>();
					list.add( CommonMenuItem.create( "Prompt", "公共标签不能删除！") );
					final CommonMenuDialog d = new CommonMenuDialog(getActivity(), list );
					d.itemClick(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							d.dismiss();
							v.getTag();
						}
					});
					return true;
				}else {

					List<CommonMenuItem> list = new ArrayList<>();
					// The codes "del" and "edit" are matched in the click handler below.
					list.add(CommonMenuItem.create("del", getActivity().getResources().getString(com.melmeza.base.R.string.delete)));
					list.add(CommonMenuItem.create("edit", getActivity().getResources().getString(com.melmeza.base.R.string.edit)));

					final CommonMenuDialog d = new CommonMenuDialog(getActivity(), list);
					d.itemClick(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							d.dismiss();
							CommonMenuItem mi = ((CommonMenuItem) v.getTag());

							if ("del".equals(mi.getCode())) {
								// Uses the position captured when the long press happened.
								deletetag(groupList.get(position).getStr("TAG_ID"));
							} else if ("edit".equals(mi.getCode())) {
								Bean groupBean;
								groupBean = groupList.get(position);
								toMomentsShareGroupEditActivity(groupBean);
							}
						}
					});
					return true;
				}
			}
		});
	}

	private void receiveData() {

		// The dialog is dismissed in both callbacks, so a failed request does not leave it open.
		showLoadingDlg("");
		TagManager.getTagsData(getServerId(), new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				cancelLoadingDlg();
				tempTagList = outBean.getDataList();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Refresh();
					}
				});
			}

			@Override
			public void onError(OutBean outBean) {
				cancelLoadingDlg();
				EMLog.e("ERROR,", outBean.getRealErrorMsg());
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads from the DAO on every resume, so database changes made while other screens were
		// in front show up.
		Refresh();
		renderTitle();
	}

	private void renderTitle() {
		// Uses the uppercase "TITLE" extra, which is separate from the lowercase "title" used for
		// the bar title and the edit screens.
		String title = getActivity().getIntent().getStringExtra("TITLE");
		if(StringUtils.isNotEmpty(title)){
			tag_new_btn.setText(getResources().getString(com.melmeza.base.R.string.new_tag,title));
			TextView no_data_tag = (TextView) getView().findViewById(R.id.no_data_tag);
			no_data_tag.setText(getResources().getString(com.melmeza.base.R.string.no_data_tag,title));
		}
	}

	/**
	 * With no tags, the empty-state texts and the new-tag button are shown; otherwise all three
	 * are made INVISIBLE, which keeps their layout space.
	 */
	public void Refresh() {
		groupList.clear();
		groupList.addAll(userTagsDao.findsByServerId(getServerId()));
		groupAdapter.notifyDataSetChanged();
		if(groupList.size() == 0){
			no_data_tag.setVisibility(View.VISIBLE);
			no_data_tag_hint.setVisibility(View.VISIBLE);
			tag_new_btn.setVisibility(View.VISIBLE);
		}else{
			no_data_tag.setVisibility(View.INVISIBLE);
			no_data_tag_hint.setVisibility(View.INVISIBLE);
			tag_new_btn.setVisibility(View.INVISIBLE);
		}
	}

	public void itemClick(Bean groupBean) {
		toMomentsShareGroupEditActivity(groupBean);
	}
	
	/**
	 * 修改分组列表
	 * @param groupBean
	 */
	protected void toMomentsShareGroupEditActivity(Bean groupBean) {
		Intent intent = new Intent(getActivity(), EditTagActivity.class);
		// The bean is sent in its string form; "from" carries the hosting intent's "title" extra.
		intent.putExtra("GROUP_BEAN", groupBean.toString());
		intent.putExtra("from", getActivity().getIntent().getStringExtra("title"));
		startActivityForResult(intent, RESULT_CODE_GROUP_EDIT);
	}
	
	/**
	 * 删除分组
	 * @param groupId
	 */
	public void deletetag(final String groupId) {
		TagManager.deleteTag(groupId, new ShortConnHandler() {

			@Override
			public void onSuccess(OutBean outBean) {
				// The local copy is removed before Refresh is posted, so the reload from the DAO
				// no longer finds the tag.
				TagManager.deleteThis(groupId);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Refresh();
					}
				});
			}

			@Override
			public void onError(OutBean outBean) {
				EMLog.e("ERROR,", outBean.getRealErrorMsg());
			}
		});
	}

	/**
	 * 新建标签
	 */
	public void clickCreat(){
		// performClick runs the listener even while the button is invisible, which Refresh does
		// when tags exist.
		tag_new_btn.performClick();
	}

	protected void toChoosePersion() {
		// Starts the user picker with email enabled; its picked ids and names come back in
		// onActivityResult.
		Intent intent = new Intent(getActivity(), UserSelectorActivity.class);
		intent.putExtra("DISPLAY_TYPE", 1);
		intent.putExtra("showme","1");
		intent.putExtra("title", getString(com.melmeza.base.R.string.choose_please));
		intent.putExtra("isShowNewOrg", true);
		intent.putExtra("invite", 2);
		intent.putExtra("email", true);
		startActivityForResult(intent, RESULT_CODE_GROUP_ADDUSER);
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results return early, so data is read only for other result codes.
        if (resultCode == Activity.RESULT_CANCELED)
            return;
        switch (requestCode) {
        case RESULT_CODE_GROUP_ADDUSER:{
			ArrayList<String> ids = data.getStringArrayListExtra("ids");
			ArrayList<String> names = data.getStringArrayListExtra("names");
			Intent intent;
			// getServerId returns "CC_ADDRESS_TAG" here, so CalEditTagActivity is opened only if
			// getServerId is overridden.
			if (getServerId().equals("CC_ADDRESS_TAG")){
				intent = new Intent(getActivity(), EditTagActivity.class);
			}else{
				intent = new Intent(getActivity(), CalEditTagActivity.class);
			}
			intent.putExtra("ids", ids);
			intent.putExtra("names", names);
			intent.putExtra("from", getActivity().getIntent().getStringExtra("title"));
			// Request code 123 has no case in this switch and falls to default.
			startActivityForResult(intent, 123);
        }
	     break;
        default:
            break;
        }
	}

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			toChoosePersion();
		}
	};

	/**
	 * Unlike deletetag, this removes matching entries by GROUP_ID from the in-memory list only;
	 * the next Refresh reloads from the DAO.
	 */
	public void deleteTag(String groupId) {
		Iterator<Bean> iterator = groupList.iterator();
		while(iterator.hasNext()){
			Bean bean = iterator.next();
			if(bean.getStr("GROUP_ID").equals(groupId)){
				iterator.remove();
			}
		}
		groupAdapter.notifyDataSetChanged();
	}
}

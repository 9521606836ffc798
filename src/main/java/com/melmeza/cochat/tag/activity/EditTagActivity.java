/*
 * Screen for creating or editing a user tag: it shows the tag's name and its members as avatar
 * tiles, lets the user add members through a selector screen and remove them in a delete mode,
 * then sends only the membership changes to the server. Members come from the local relation
 * table, from ids/names extras and from selector results. They are held in the parallel lists
 * userList and nameList, whose positions must stay paired. oldUserList keeps the members loaded at
 * start, so save() can work out additions and removals and back() can detect unsaved edits.
 */
package com.melmeza.cochat.tag.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.R;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.dialog.ConfirmAndCancelDialog;
import com.melmeza.cochat.moments.MomentsUtils;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.activity.UserDetailActivity;
import com.melmeza.cochat.ui.activity.UserSelectorActivity;
import com.melmeza.cochat.widget.FlowLayout;
import com.melmeza.function.dao.UserTagsDao;
import com.melmeza.function.dao.UserTagsRelationDao;
import com.melmeza.function.tag.AbsTag;
import com.melmeza.function.tag.manager.TagManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements AbsTag; getServerId supplies the SERV_ID value that save() sends.
 */
public class EditTagActivity extends BaseActivity implements AbsTag {

	/**
	 * Request code passed to startActivityForResult for the user selector and checked again in
	 * onActivityResult.
	 */
	public static final int RESULT_CODE_GROUP_ADDUSER = 1;

	public static final String TAG_ID = "TAG_ID";

	public static final String USER_CODES = "USER_CODES";

	public static final String USER_NAMES = "USER_NAMES";

	private EditText groupNameView;

	private FlowLayout userListView;

	private TextView titleView;

	private Button deleteGroupView;

	private View addUserView, deleteUserView;

	private Button sendGroupView;

	private TextView right_text;

	private LinearLayout click_normal;

	private UserTagsDao userTagsDao;

	private UserTagsRelationDao userTagsRelationDao;


	/**
	 * Taken from TAG_ID in initGroup; empty for a new tag, and passed to deleteAag when deleting.
	 */
	private String groupId = "";

	/**
	 * Current member codes; index i here and index i in nameList describe the same user, so every
	 * add or remove must touch both lists.
	 */
	private List<String> userList = new ArrayList<String>();

	/**
	 * Filled by filterUserList on each save with codes present now but not at load time.
	 */
	private List<String> saveAddUserList = new ArrayList<String>();

	/**
	 * Filled by filterUserList on each save with codes present at load time but gone now.
	 */
	private List<String> saveDelUserList = new ArrayList<String>();

	private List<String> nameList = new ArrayList<String>();

	/**
	 * Snapshot of the members loaded in initGroup; stays empty for a new tag or one with no
	 * members.
	 */
	private List<String> oldUserList = new ArrayList<String>();

	/**
	 * Tag record parsed from the GROUP_BEAN extra, or an empty Bean for a new tag; setGroup
	 * overwrites its USER_CODES and USER_NAMES.
	 */
	private Bean groupBean;

	/**
	 * True while in delete mode, where tapping a tile removes that member; set by showAddAndDelete
	 * to the opposite of its argument.
	 */
	private boolean showDeleteTag = false;

	/**
	 * Screen title and delete-button label, picked in initData from the "from" extra.
	 */
	private String title = "";

	private String delete = "";

	private List<String> codes = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, or the call throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(com.melmeza.echat.R.layout.activity_moments_share_group_edit);
		setBarRightText(getString(R.string.save),new OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});

		// Forwards the member codes, tag id and names from groupBean, as last refreshed by
		// setGroup, to the mass-message history screen.
		findViewById(com.melmeza.echat.R.id.sendGroup).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(EditTagActivity.this,MassHistoryActivity.class);

				intent.putExtra("USER_CODES", groupBean.getStr("USER_CODES"));
				intent.putExtra("TAG_ID", groupBean.getStr("TAG_ID"));
				intent.putExtra("USER_NAMES", groupBean.getStr("USER_NAMES"));
				startActivity(intent);

			}

		});


		// Order matters: initView finds the buttons that initData hides for a new tag, and
		// initData builds groupBean and the labels that initGroup reads.
		initView();
		initData();
		initGroup();

	}



	public void save(){


		String groupName = groupNameView.getText().toString();
		// The diff lists must be rebuilt before they are joined into ADD_MEMBERS and
		// REMOVE_MEMBERS below.
		filterUserList();

		// An empty name or an empty member list shows a toast and returns before any request is
		// sent.
		if(StringUtils.isEmpty(groupName)){
			Toast("请输入名称");
			return;
		}

		if(userList.isEmpty()){
			Toast("请选择用户");
			return;
		}

		// The loading dialog is closed in both callbacks.
		showLoadingDlg(getResources().getString(R.string.loading));

		Bean p = new Bean();
		p.put("TAG_NAME", groupNameView.getText().toString().trim());
		p.put("TAG_ID", groupBean.getStr("TAG_ID"));
		p.put("ADD_MEMBERS",listToString(saveAddUserList,","));
		p.put("REMOVE_MEMBERS",listToString(saveDelUserList,","));
		p.put("SERV_ID", getServerId());

		TagManager.addTag(p,new ShortConnHandler() {

			@Override
			public void onSuccess(OutBean outBean) {

				// On success the returned tag record and each added relation are written to the
				// local tables, and each removed code's relation is deleted, before the screen
				// finishes.
				Bean tagBean = JsonUtils.toBean(outBean.getStr("TAG_DATA"));

				userTagsDao.save(tagBean);

				List<Bean> list = JsonUtils.toBeanList(outBean.getStr("ADD_USER_DATA"));

				for(Bean bean:list){
					userTagsRelationDao.save(bean);
				}

				for(String delStr :saveDelUserList){
					userTagsRelationDao.deleteByCodeTagId(groupBean.getStr("TAG_ID"),delStr);
				}


				cancelLoadingDlg();

				finish();

			}

			@Override
			public void onError(OutBean outBean) {
				// On error the screen stays open with the user's edits kept, so the save can be
				// retried.
				cancelLoadingDlg();
				EMLog.e("ERROR,",outBean.getRealErrorMsg());
			}
		});


	}


	/**
	 * Diffs userList against oldUserList. Example: old [a,b] and current [b,c] give added [c] and
	 * removed [a]. With no baseline, every current member counts as added.
	 */
	private void filterUserList(){

		// Rebuild the change lists on every save attempt
		saveAddUserList.clear();
		saveDelUserList.clear();

		if(oldUserList.size() != 0){
			for(String addUser : userList){
				if(!oldUserList.contains(addUser)){
					saveAddUserList.add(addUser);
				}
			}

			for(String delUser : oldUserList){
				if(!userList.contains(delUser)){
					saveDelUserList.add(delUser);
				}
			}
		}else{
			saveAddUserList.addAll(userList);
		}
	}

	private void initView() {
		titleView = (TextView)findViewById(com.melmeza.R.id.title);
		groupNameView = (EditText)findViewById(com.melmeza.echat.R.id.groupName);
		userListView = (FlowLayout)findViewById(com.melmeza.echat.R.id.userList);
		deleteGroupView = (Button)findViewById(com.melmeza.echat.R.id.deleteGroup);
		addUserView = findViewById(com.melmeza.echat.R.id.addUser);
		deleteUserView = findViewById(com.melmeza.echat.R.id.deleteUser);
		sendGroupView = (Button)findViewById(com.melmeza.echat.R.id.sendGroup);
		right_text = (TextView)findViewById(com.melmeza.echat.R.id.right_text);
		// Clears focus so the name field does not start in an editing state.
		groupNameView.clearFocus();
	}

	private void initData() {
		userTagsDao = new UserTagsDao(this);
		userTagsRelationDao = new UserTagsRelationDao(this);
		String groupData = getIntent().getStringExtra("GROUP_BEAN");

		// A missing GROUP_BEAN means a new tag, so the delete and send buttons are hidden.
		if (StringUtils.isNotEmpty(groupData)) {
			groupBean = JsonUtils.toBean(groupData);
		} else {
			groupBean = new Bean();
			deleteGroupView.setVisibility(View.INVISIBLE);
			sendGroupView.setVisibility(View.INVISIBLE);
		}
		String tag = getResources().getString(R.string.tag);

		String from = getIntent().getStringExtra("from");
		// A missing "from" extra, or one equal to the tag string, picks the tag labels; any other
		// value picks the group labels.
		if (StringUtils.isEmpty(from) || from.equals(tag)) {
			title = getResources().getString(R.string.tag_title);
			delete = getResources().getString(R.string.del_tag);
		} else {
			title = getResources().getString(R.string.add_group);
			delete = getResources().getString(R.string.del_group);
		}

		// Must run before initGroup, which splits the USER_CODES and USER_NAMES strings built
		// here.
		setGroup();

		ArrayList<String> ids = getIntent().getStringArrayListExtra("ids");
		ArrayList<String> names = getIntent().getStringArrayListExtra("names");
		// Preselected members passed in the intent are merged through addUser, which also redraws
		// the tiles.
		if (ids != null && names != null) {
			addUser(ids, names);
		}

		// Registered through BaseActivity under the "delete_info" action.
		registerReceiver("delete_info", delContactReceiver);

	}

	/**
	 * Only refreshes the member strings in groupBean that the send button forwards; the member
	 * tiles are not redrawn here.
	 */
	private BroadcastReceiver delContactReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			setGroup();			
		}
	};

	/**
	 * Each relation row is prepended, so rows u1, u2, u3 produce "u3,u2,u1", with names built in
	 * the same order so that positions stay paired.
	 */
	private void setGroup() {

		List<Bean> beanList = userTagsRelationDao.findReferece(groupBean.getStr("SERV_ID"),groupBean.getStr("TAG_ID"));

		String codes = "" , names = "";

		for (Bean bean:beanList){

			String usercode = bean.getStr("USER_CODE");
			String username = bean.getStr("USER_NAME");

			if (StringUtils.isEmpty(codes)) {
				codes = usercode;
				names = username;
			} else {
				codes = usercode + "," + codes;
				names = username + "," + names;
			}

		}


		groupBean.set("USER_CODES",codes);
		groupBean.set("USER_NAMES",names);

	}

	private void initGroup(){

		// No TAG_ID means a new tag: only the name hint is set, and the member lists stay empty.
		groupId = groupBean.getStr("TAG_ID");

		if(StringUtils.isEmpty(groupId)){
			groupNameView.setHint(getString(R.string.Intert_Blacklist));
		}else {
			String str_memberList = groupBean.getStr("USER_CODES");
			String str_mails = groupBean.getStr("USER_NAMES");

			List<String> memberList = new ArrayList<String>();
			List<String> memberNameList = new ArrayList<String>();

			if (StringUtils.isNotEmpty(str_memberList)) {

				// A limit of -1 keeps trailing empty fields, so "a,b," yields three entries, and
				// codes and names split the same way.
				Collections.addAll(memberList, str_memberList.split(",", -1));
				Collections.addAll(memberNameList, str_mails.split(",", -1));

				userList = memberList;
				nameList = memberNameList;

				// Baseline for filterUserList and for the unsaved-changes check in back().
				oldUserList.addAll(userList);

				String name = groupBean.getStr("TAG_NAME");
				groupNameView.setText(name);
				groupNameView.setSelection(groupNameView.getText().length());

				showUserListView();

				// Tags whose IS_PUBLIC is "1" get no delete button.
				if(groupBean.getStr("IS_PUBLIC").equals("1")){
					deleteGroupView.setVisibility(View.GONE);
				}else{
					deleteGroupView.setVisibility(View.VISIBLE);
				}

				deleteGroupView.setText(delete);

				// Deleting the tag asks for confirmation first; only the confirm button calls
				// deleteAag.
				deleteGroupView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(EditTagActivity.this);
						dialog.setContentText(getString(R.string.if_del_group)).setCancelListener(new OnClickListener(){

							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}

						}).setConfirmText(getString(R.string.DETELE)).setConfirmListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
								deleteAag(groupId);
							}
						});
					}

				});
			}
		}

		titleView.setText(title);	

		addUserView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toAddUserActivity();
			}
		});

		deleteUserView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteUser();
			}
		});
	}



	/**
	 * Redraws the member area: sets button visibility from the public flag, the member count and
	 * the mode, removes the old tiles, then adds one tile for each member.
	 */
	private void showUserListView() {


		// A public tag is read-only: the add and remove buttons and the save text are hidden, and
		// the name cannot be edited.
		if (groupBean.getStr("IS_PUBLIC").equals("1")) {
			addUserView.setVisibility(View.INVISIBLE);
			deleteUserView.setVisibility(View.INVISIBLE);
			groupNameView.setEnabled(false);
			right_text.setVisibility(View.INVISIBLE);
		} else {
			if (userList.size() <= 0) {
				addUserView.setVisibility(View.VISIBLE);
				deleteUserView.setVisibility(View.INVISIBLE);
			}else {
				if (!showDeleteTag) {
					deleteUserView.setVisibility(View.VISIBLE);
				} else if (showDeleteTag) {
					addUserView.setVisibility(View.INVISIBLE);
				}
			}
		}
		// Remove previously added user views, keeping the last two children
		if (userListView.getChildCount() > 2) {
			userListView.removeViews(0, userListView.getChildCount() - 2);
		}

		// In delete mode, tapping the surrounding area leaves delete mode and redraws.
		if (showDeleteTag) {
			click_normal = (LinearLayout)findViewById(com.melmeza.echat.R.id.click_normal);
			click_normal.setClickable(true);
			click_normal.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					showAddAndDelete(true);
					showUserListView();
				}
			});
		} else {
			click_normal = (LinearLayout)findViewById(com.melmeza.echat.R.id.click_normal);
			click_normal.setClickable(false);
		}

		for (int i=0;i<userList.size();i++) {
			final int index = i;
			String userCode = userList.get(i);
			String userName = "";
			try {
				// If a code has no name at the same index, a message is shown and the tile gets an
				// empty name.
				if (i >= nameList.size()) {
					showShortMsg("names不正常");
				}else{
					userName = nameList.get(i);
				}
			} catch (Exception e) {}

			View addView = getUserView(userCode,userName);

			Button deleteView = (Button)addView.findViewById(com.melmeza.echat.R.id.delete);

			if(showDeleteTag){
				deleteView.setVisibility(View.VISIBLE);
				deleteView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The index is captured when the tile is built; each removal redraws, so
						// every tile gets fresh indexes from the changed lists.
						userList.remove(index);
						nameList.remove(index);
						showUserListView();
					}
				});

				addView.setClickable(true);
				addView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						userList.remove(index);
						nameList.remove(index);
						showUserListView();
					}
				});

				userListView.setClickable(true);
				userListView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						showAddAndDelete(true);
						showUserListView();
					}
				});

			}else{
				userListView.setClickable(false);
				deleteView.setVisibility(View.GONE);
				addView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Outside delete mode, tapping a tile opens that user's detail screen.
						startActivity(new Intent(EditTagActivity.this,UserDetailActivity.class).putExtra("userId",userList.get(index)));
					}
				});
			}
			// Inserting at position 0 places each tile ahead of the previous ones, so the last
			// member shows first and the two fixed children stay at the end.
			userListView.addView(addView, 0);
		}
	}


	public void toAddUserActivity() {

		Intent intent = new Intent(this, UserSelectorActivity.class);

		String disabledIds = "";

		// Joins the current codes with commas, for example [a,b] to "a,b", and sends them as
		// disabledIds.
		for(String userBean:userList){
			if(!TextUtils.isEmpty(disabledIds)){
				disabledIds = disabledIds + ",";
			}
			disabledIds = disabledIds + userBean;
		}

		intent.putExtra("DISPLAY_TYPE",1);
		intent.putExtra("disabledIds", disabledIds);
		intent.putExtra("showme","1");
		intent.putExtra("title",getString(R.string.choose_please));
		intent.putExtra("isShowNewOrg",true);
		intent.putExtra("invite",2);
		intent.putExtra("email",true);
		startActivityForResult(intent, RESULT_CODE_GROUP_ADDUSER);
	}


	private void deleteUser() {
		// Passing false hides the add and remove buttons and sets showDeleteTag, which turns on
		// delete mode.
		showAddAndDelete(false);
		showUserListView();
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled selector leaves the members unchanged.
		if (resultCode == RESULT_CANCELED) {
			return;
		}
		if (requestCode == RESULT_CODE_GROUP_ADDUSER) {
			ArrayList<String> ids = data.getStringArrayListExtra("ids");
			ArrayList<String> names = data.getStringArrayListExtra("names");
			addUser(ids, names);
		}
	}

	/**
	 * Returns true when the name field differs from TAG_NAME or the membership differs. With equal
	 * sizes, it checks only that every entry of newlist is found in oldlist, so [a,b] against
	 * [b,a] gives false and [a] against [a,b] gives true.
	 */
	public boolean compair(List<String> newlist,List<String> oldlist){

		String oldname = groupBean.getStr("TAG_NAME");
		if(groupNameView.getText().toString().equals(oldname)){
			if(newlist.size() != oldlist.size()){
				return true;
			}else{
				for(int i = 0;i<newlist.size();i++){
					if (!oldlist.contains(newlist.get(i))) {
						return true;
					}
				}
				return false;
			}
		}
		return true;

	}

	private View getUserView(String usercode, String name) {
		// Each tile is a fixed 70dp wide, converted to pixels for this screen.
		int width = MomentsUtils.dip2px(this, 70.0F);
		RelativeLayout view = (RelativeLayout) getLayoutInflater().inflate(com.melmeza.echat.R.layout.row_user, null);
		view.setLayoutParams(new ViewGroup.MarginLayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
		ImageView  userView = (ImageView) view.findViewById(com.melmeza.echat.R.id.userImg);
		TextView userNameView = (TextView)view.findViewById(com.melmeza.echat.R.id.userName);
		userNameView.setText(name);
		String uri =ImagebaseUtils.getUserIconUrl(usercode);
		ImageLoaderParam param = ImageLoaderParam.getIconImageParam();
		ImageLoaderService.getInstance().displayImage(uri, userView, ImagebaseUtils.getUserImageOptions(name, userView,BuildConfig.userImageOptionsShowtextNum.intValue()),param);
		return view;
	}

	/**
	 * Sends the tag id to the CC_COMM_TAGS deleteTag action. On success it leaves the screen
	 * through backToMomentsShareGroupActivity; on failure it shows a toast and stays.
	 */
	private void deleteAag(String groupId){
		showLoadingDlg(getResources().getString(R.string.deleting));
		Bean param = new Bean();
		param.put("TAG_ID", groupId);

		ShortConnection.doAct("CC_COMM_TAGS", "deleteTag",param, new ShortConnHandler(){

			@Override
			public void onSuccess(OutBean outBean) {
				Toast(getResources().getString(R.string.succeed));
				cancelLoadingDlg();
				backToMomentsShareGroupActivity(120);
			}

			@Override
			public void onError(OutBean outBean) {
				cancelLoadingDlg();
				Toast(getResources().getString(R.string.Delete_failed));
			}
		});
	}

	private void addUser(ArrayList<String> ids, ArrayList<String> names) {
		// Adds only ids not already in userList, with the name at the same index, so names must be
		// at least as long as ids. Example: userList [a] with ids [a,b] adds only b.
		for (int i=0;i<ids.size();i++) {
			if (!userList.contains(ids.get(i))) {
				userList.add(ids.get(i));
				nameList.add(names.get(i));
			}
		}
		showUserListView();
	}

	private void Toast(final String msg) {
		// Posts through runOnUiThread, so it can be called from any thread, including the network
		// callbacks.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ToastUtils.shortMsg(msg);
			}
		});
	}

	/**
	 * Example: [a,b,c] with "," gives "a,b,c"; an empty list gives "".
	 */
	private String listToString(List list, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			sb.append(list.get(i));
			if (i < list.size() - 1) {
				sb.append(separator);
			}
		}
		return sb.toString();
	}

	private void backToMomentsShareGroupActivity(int type) {
		Intent intent = new Intent();
		// Removes the tag through TagManager, then returns RESULT_OK to the caller and finishes.
		TagManager.deleteThis(groupId);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void showAddAndDelete(boolean isShow) {
		int visible = View.INVISIBLE;
		if (isShow) {
			visible = View.VISIBLE;
		}
		// Showing the buttons means normal mode, so showDeleteTag is always the opposite of
		// isShow.
		showDeleteTag = !isShow;
		addUserView.setVisibility(visible);
		deleteUserView.setVisibility(visible);
	}

	@Override
	public void onBackPressed() {
		back(null);
	}
	@Override
	public void back(final View view) {

		// With unsaved name or member changes, a dialog offers a choice: cancel discards the edits
		// and finishes, and confirm runs save(). Otherwise the base back behaviour runs.
		if(compair(oldUserList, userList)){

			final ConfirmAndCancelDialog dialog=new ConfirmAndCancelDialog(this);
			dialog.setContentText(getString(R.string.if_exit)).setCancelListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					finish();
				}
			}).setConfirmListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					save();
				}
			});
			return;
		}else{
			super.back(view);
		}
	}

	@Override
	public String getServerId() {
		// Sent as SERV_ID with every save request.
		return "CC_ADDRESS_TAG";
	}

}

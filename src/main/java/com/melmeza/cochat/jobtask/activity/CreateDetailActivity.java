/*
 * Edits one field of a task, chosen by the TYPE extra: its name, its description or its members.
 * The starting values come from a JSON bean in the "EXCHANGE_DATA" extra. In auto-save mode, the
 * bar button sends only the changed fields through submitRemote. That method stores the returned
 * task and its members locally, then reloads task data before it closes the screen. Otherwise the
 * edited bean is put back into "EXCHANGE_DATA" on the result and the screen finishes. For members,
 * the codes present at start are kept in oldUserList, so doResult can split the current list into
 * added and removed codes.
 */
package com.melmeza.cochat.jobtask.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.cochat.dialog.ConfirmAndCancelDialog;
import com.melmeza.cochat.jobtask.adapter.TaskMemberSelectAdapter;
import com.melmeza.cochat.ui.activity.MemberListActivity;
import com.melmeza.echat.R;
import com.melmeza.function.dao.TaskDao;
import com.melmeza.function.dao.TaskMemberDao;
import com.melmeza.function.jobTask.bean.TaskBean;
import com.melmeza.function.jobTask.services.TaskNetService;
import com.melmeza.function.jobTask.services.TaskService;
import com.melmeza.function.services.GroupMember;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class CreateDetailActivity extends TaskBaseActivity {

	/**
	 * The field this screen edits, read as a Serializable extra under TYPE_KEY.
	 */
	public enum TYPE {
		NAME, MEMBER, DESC
	}

	public final static String TYPE_KEY="type";
	public final static String IS_AUTO_SAVE="IS_AUTO_SAVE";
	private EditText name,desc;
	private GridView gridview;
	private List<GroupMember> list;
	private TaskMemberSelectAdapter adapter;
	/**
	 * When true, edits go straight to the server; when false, they are handed back to the caller
	 * as a result.
	 */
	private boolean isAutoSave=false;
	private TextView toMember;
	/**
	 * Member codes read from the incoming ADD_MEMBERS JSON; doResult changes this list in place
	 * when it works out which members were removed.
	 */
	private List<String> oldUserList;
	private String taskId;
	private Bean bean;
	private TYPE type;
	private boolean isSystem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_detail);
		list=new ArrayList<>();
		name = (EditText) findViewById(R.id.name);
		gridview = (GridView) findViewById(R.id.gridview);
		desc = (EditText) findViewById(R.id.desc);
		toMember=(TextView) findViewById(R.id.toMember);
		type= (TYPE) getIntent().getSerializableExtra(TYPE_KEY);
		bean= toBean(getIntent().getStringExtra("EXCHANGE_DATA"));
		taskId=getIntent().getStringExtra("taskId");
		isAutoSave=getIntent().getBooleanExtra(IS_AUTO_SAVE, false);
		// Looked up for the task, but forced to true below when not auto-saving; it is passed on
		// to the member adapter.
		isSystem=TaskService.instance().ifSystem(taskId);
		String rightText="";
		if(isAutoSave){
			rightText ="保存";
		}else{
			rightText ="完成";
			isSystem=true;
		}
		setBarRightText(rightText, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doResult();
			}
		});
		// The member-list link and the quit option exist only for an existing task, that is, when
		// a task id was passed.
		if (!TextUtils.isEmpty(taskId)) {
			//任务成员
			if(type==TYPE.MEMBER){
				// Hides the view with id right_text when the members of an existing task are
				// edited.
				findViewById(R.id.right_text).setVisibility(View.GONE);
				toMember.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent=new Intent(CreateDetailActivity.this, MemberListActivity.class);
						intent.putExtra("GROUP_ID", taskId);
						startActivity(intent);
					}
				});
				TextView quitTask=(TextView) findViewById(R.id.quitTask);
				quitTask.setVisibility(View.VISIBLE);
				quitTask.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final ConfirmAndCancelDialog dialog=new ConfirmAndCancelDialog(CreateDetailActivity.this);
						dialog.setContentText("确定要删除并退出此项工作事务吗?退出后,将删除数据,并且您将不能主动参与到此项工作事务中。")
								.setConfirmText("退出").setCancelText("不退出").setConfirmListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								TaskNetService.quitTask(taskId, new ShortConnHandler() {
									@Override
									public void onSuccess(OutBean outBean) {
										// After the server confirms the quit, the local task row
										// is deleted and the task list opens; this screen is not
										// finished here.
										new TaskDao().delete(taskId);
										showShortMsg(getString(com.melmeza.base.R.string.task_logout_success));
										startActivity(new Intent(CreateDetailActivity.this, TaskActivity.class));
									}

									@Override
									public void onError(OutBean outBean) {
										showShortMsg(getString(com.melmeza.base.R.string.task_logout_fail));
									}
								});
							}
						});
					}
				});
			}
		}
		// oldUserList is built before refresh, from the same JSON that refresh later turns into
		// GroupMember objects.
		List<Bean> li = JsonUtils.toBeanList(bean.getStr(TaskBean.ADD_MEMBERS));
		oldUserList = getUserCodeList(li);
		refresh();
	}

	private List<String> getUserCodeList(List<Bean> beanList) {
		List<String> listCode = new ArrayList<>();
		for (int i = 0; i < beanList.size(); i++) {
			listCode.add(beanList.get(i).getStr("USER_CODE"));
		}
		return listCode;
	}

	private List<String> getUserCodeList2(List<GroupMember> beanList) {
		List<String> list = new ArrayList<>();
		for (GroupMember bean : beanList) {
			list.add(bean.getCode());
		}
		return list;
	}

	private void refresh() {
		switch (type) {
			case NAME:
				name.setVisibility(View.VISIBLE);
				setBarTitle(com.melmeza.base.R.string.task_write_name);
				name.setText(bean.getStr(TaskBean.NAME));
				// Moves the cursor to the end of the loaded text.
				name.setSelection(bean.getStr(TaskBean.NAME).length());
				break;
			case DESC:
				desc.setVisibility(View.VISIBLE);
				setBarTitle(com.melmeza.base.R.string.task_write_desc);
				desc.setText(bean.getStr(TaskBean.TEXT));
				desc.setSelection(bean.getStr(TaskBean.TEXT).length());
				break;
			case MEMBER:
				gridview.setVisibility(View.VISIBLE);
				final List<Bean> li = JsonUtils.toBeanList(bean.getStr(TaskBean.ADD_MEMBERS));
				if(isAutoSave){
					toMember.setVisibility(View.VISIBLE);
				}
				// Each new GroupMember is added to the list first and filled by copyFrom after;
				// the list holds that same object, so it ends up filled.
				for (Bean bean : li) {
					AtomicReference<GroupMember> member = new AtomicReference<>(new GroupMember());
					list.add(member.get());
					member.get().copyFrom(bean);
				}
				// The adapter gets the same list object, so members added or removed through it
				// are what doResult reads.
				adapter = new TaskMemberSelectAdapter(this, list,taskId,isSystem);
				gridview.setAdapter(adapter);
				setBarTitle(com.melmeza.base.R.string.task_write_member);
				break;
		}

	}

	private void doResult(){
		switch (type){
			case NAME:
				String nameValue = name.getText().toString();
				// An empty name is rejected and the screen stays open; a description may be empty.
				if (TextUtils.isEmpty(nameValue)) {
					showLongMsg("事项内容不能为空");
					return;
				}
				bean.set(TaskBean.NAME, nameValue);
				if(isAutoSave){
					// Only the key and the edited field are copied, so the save changes just that
					// field on the server.
					Bean saveBean = bean.copyOf(new String[]{TaskBean.KEY, TaskBean.NAME});
					submitRemote(saveBean, true);
				}else{
					setResult(RESULT_OK, new Intent().putExtra("EXCHANGE_DATA", bean.toString()));
					finish();
				}
				break;
			case DESC:
				String  descValue= desc.getText().toString();
				bean.set(TaskBean.TEXT, descValue);
				if(isAutoSave){
					Bean saveBean = bean.copyOf(new String[]{TaskBean.KEY, TaskBean.TEXT});
					submitRemote(saveBean, true);
				}else{
					setResult(RESULT_OK, new Intent().putExtra("EXCHANGE_DATA", bean.toString()));
					finish();
				}
				break;
			case MEMBER:
				if(isAutoSave) {
					// Example: old [a,b,c] and current [b,c,d] give kept [b,c]; the current list
					// then becomes [d], the added members, and old becomes [a], the removed ones.
					List<String> nowUserList = getUserCodeList2(list);
					//保存相同的
					List<String> addUserList = new ArrayList<>();
					for (String nowUserCode : nowUserList) {
						if (oldUserList.contains(nowUserCode)) {
							addUserList.add(nowUserCode);
						}
					}
					//删除相同的,剩余不同的
					nowUserList.removeAll(addUserList);
					//删除相同的成员,就是要删除的成员
					oldUserList.removeAll(addUserList);
					Bean saveBean = bean.copyOf(new String[]{TaskBean.KEY})
							.set(TaskBean.ADD_MEMBERS, Lang.arrayJoin(nowUserList))
							.set(TaskBean.REMOVE_MEMBERS, Lang.arrayJoin(oldUserList));
					submitRemote(saveBean, true);
				}else{
					// Without auto-save, the whole current member list is written back as JSON
					// rather than as a list of changes.
					bean.set(TaskBean.ADD_MEMBERS,JsonUtils.toJson(list));
					setResult(RESULT_OK, new Intent().putExtra("EXCHANGE_DATA", bean.toString()));
					finish();
				}
				break;
		}
	}

	/**
	 * ifFinish decides whether the screen closes after a successful save and reload.
	 */
	private void submitRemote(Bean saveBean,final boolean ifFinish) {
		showLoadingDlg("正在保存数据...");
		TaskNetService.saveTask(saveBean, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				Bean data = outBean.getBean("_DATA_");
				// The returned task and its members are stored locally only when the response
				// carries a task key; the reload below runs either way.
				if(data.isNotEmpty(TaskBean.KEY)) {
					//存数据库
					TaskDao taskDao = new TaskDao();
					taskDao.save(data);
					TaskMemberDao memberDao = new TaskMemberDao();
					List<Bean> m = data.getList("ADD_MEMBERS");
					memberDao.batchSave(m);
				}
				//保存数据完成,获取最新的任务详情
				TaskNetService.updateFromRemote(CreateDetailActivity.this, new ShortConnHandler() {
					@Override
					public void onSuccess(OutBean outBean) {
						cancelLoadingDlg();
						showLongMsg("保存成功");
						if(ifFinish){
							finish();
						}
					}

					@Override
					public void onError(OutBean outBean) {
						cancelLoadingDlg();
						EMLog.e("ERROR,", outBean.getRealErrorMsg());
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result that carries data is treated as a member pick, whatever its request or result
		// code.
		if (data != null) {
			final List<String> ids = data.getStringArrayListExtra("ids");
			final List<String> names = data.getStringArrayListExtra("names");
			addMembers(ids, names);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void addMembers(List<String> ids, List<String> names) {
		// Empty or missing lists, or lists of different lengths, are ignored so that ids and names
		// stay paired by index.
		if (ids == null || ids.size() == 0 || names == null || ids.size() != names.size()) return;
		StringBuilder addBuilder=new StringBuilder();
		// Change notifications are turned off while members are added; the grid is refreshed once
		// at the end.
		adapter.setNotifyOnChange(false);
		for (int i = 0; i < ids.size(); i++) {
			String id = ids.get(i);
			String name = names.get(i);
			GroupMember gm = new GroupMember();
			gm.setCode(id);
			gm.setName(name);
			list.add(gm);
			// Builds a comma-separated id string: ids [u1,u2] give "u1,u2".
			if(i==0){
				addBuilder.append(id);
			}else{
				addBuilder.append(",");
				addBuilder.append(id);
			}
		}
		if(addBuilder.length()>0){
			Bean saveBean = bean.copyOf(new String[]{TaskBean.KEY})
					.set(TaskBean.ADD_MEMBERS, addBuilder.toString());
			if(isAutoSave){
				// Passing false keeps the screen open after the new members are saved.
				submitRemote(saveBean,false);
			}
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}
}

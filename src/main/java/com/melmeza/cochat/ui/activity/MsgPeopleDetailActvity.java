package com.melmeza.cochat.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.cochat.ui.fragment.ReadMsgFragment;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMChatManager;
import com.melmeza.function.em.EMContactManager;
import com.melmeza.function.em.EMOrgAddress;

import java.util.ArrayList;
import java.util.List;

/**
 * 群消息的已读/未读人员（extras MSG_ID 服务器消息id、CHATTER 会话）；
 * 两个标签共用一个 ReadMsgFragment，切换时替换 getReadList() 的内容
 */
public class MsgPeopleDetailActvity extends BaseActivity {

	private final List<Bean> readList = new ArrayList<Bean>();
	private final List<Bean> readUsers = new ArrayList<Bean>();
	private final List<Bean> unreadUsers = new ArrayList<Bean>();
	private ReadMsgFragment fragment;
	private TextView tabRead;
	private TextView tabUnread;
	private boolean showRead = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_people_detail);
		setBarTitle(R.string.msg_people_title);
		tabRead = (TextView) findViewById(R.id.tv_read);
		tabUnread = (TextView) findViewById(R.id.tv_unread);
		tabRead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTab(true);
			}
		});
		tabUnread.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTab(false);
			}
		});
		if (savedInstanceState == null) {
			fragment = new ReadMsgFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
		} else {
			fragment = (ReadMsgFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		}
		load();
	}

	public List<Bean> getReadList() {
		return readList;
	}

	private void load() {
		showLoadingDlg();
		EMChatManager.getMsgReadList(getIntent().getStringExtra("MSG_ID"), new CmdCallback() {
			@Override
			public void onSuccess(OutBean outBean) {
				cancelLoadingDlg();
				Object data = outBean.getData();
				final Bean status = data instanceof Bean ? (Bean) data : new Bean();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						fill(readUsers, status.getList("READ_USERS"));
						fill(unreadUsers, status.getList("UNREAD_USERS"));
						showTab(showRead);
					}
				});
			}

			@Override
			public void onError(OutBean outBean) {
				cancelLoadingDlg();
				showShortMsg(outBean.getRealErrorMsg());
			}
		});
	}

	/**
	 * 用户编码列表变成 USER_CODE/USER_NAME 的 Bean
	 */
	private static void fill(List<Bean> target, List<?> codes) {
		target.clear();
		for (Object code : codes) {
			String userCode = String.valueOf(code);
			EMOrgAddress user = EMContactManager.getUser(userCode);
			target.add(new Bean().set("USER_CODE", userCode).set("USER_NAME", user != null ? user.getName() : userCode));
		}
	}

	private void showTab(boolean read) {
		showRead = read;
		tabRead.setText(getString(R.string.msg_people_read, readUsers.size()));
		tabUnread.setText(getString(R.string.msg_people_unread, unreadUsers.size()));
		tabRead.setSelected(read);
		tabUnread.setSelected(!read);
		readList.clear();
		readList.addAll(read ? readUsers : unreadUsers);
		if (fragment.getView() != null) {
			fragment.refreshRead();
		}
	}
}

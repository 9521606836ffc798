package com.melmeza.cochat.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melmeza.base.bean.RemoteDestroyMsg;
import com.melmeza.base.callback.EMConnectionListener;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.base.utils.NetUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.ThemeManager;
import com.melmeza.cochat.discovery.WorkbenchFragment;
import com.melmeza.cochat.friends.fragment.FrequentContactsFragment;
import com.melmeza.cochat.inforportal.fragment.NewsInfoFragment;
import com.melmeza.cochat.login.activity.LoginSecondActivity;
import com.melmeza.cochat.login.activity.MultiLoginActivity;
import com.melmeza.cochat.notify.EMNotifier;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.cochat.ui.fragment.ConversationFragment;
import com.melmeza.cochat.ui.fragment.InformationDataFragment;
import com.melmeza.cochat.ui.fragment.MyFragment;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMChatManager;
import com.melmeza.function.em.EMConversation;
import com.melmeza.function.em.EMConversationManager;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.eventlistener.LongConnection;
import com.melmeza.function.services.UserLoginInfo;

/**
 * 主界面：消息、通讯录、工作台、资讯、我的
 */
public class MainActivity extends BaseActivity {
	private static final String TAG = "MainActivity";

	/**
	 * 员工编号，打开员工自助应用时拼在地址上
	 */
	public static String EMP_CODE = "";

	/**
	 * 账号在别处登录（被挤下线）
	 */
	public boolean isConflict = false;
	private boolean isCurrentAccountRemoved = false;

	private static final int TAB_CONVERSATION = 0;

	private Button[] mTabs;
	private TextView unreadLabel;
	private TextView unreadAddressLabel;
	private Fragment[] fragments;
	private ConversationFragment conversationFragment;
	private int currentTabIndex = -1;
	private boolean screenReceiverOn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 被挤下线或账号被删除后系统重建界面时，直接回到登录页
		if (savedInstanceState != null && (savedInstanceState.getBoolean("isConflict", false)
				|| savedInstanceState.getBoolean("account_removed", false))) {
			gotoLogin(null);
			return;
		}
		setContentView(R.layout.activity_main);
		EChatApp.setMainActivity(this);
		EchatAppUtil.setMainActivity(this);

		UserLoginInfo loginInfo = EMSessionManager.getLoginInfo();
		if (loginInfo != null) {
			EMP_CODE = loginInfo.getStr("EMP_CODE");
		}

		mTabs = new Button[6];
		mTabs[0] = (Button) findViewById(R.id.btn_conversation);
		mTabs[1] = (Button) findViewById(R.id.btn_address_list);
		mTabs[2] = (Button) findViewById(R.id.btn_discovery);
		mTabs[3] = (Button) findViewById(R.id.btn_news);
		mTabs[4] = (Button) findViewById(R.id.btn_setting);
		mTabs[5] = (Button) findViewById(R.id.btn_information);
		unreadLabel = (TextView) findViewById(R.id.unread_msg_number);
		unreadAddressLabel = (TextView) findViewById(R.id.unread_address_number);
		initFragments();

		registerReceiver(EChatApp.ECHAT_LOGOUT, logoutReceiver);
		registerReceiver(EchatAppUtil.logout, remoteLogoutReceiver);
		registerReceiver(EMChatManager.getInstance().getNewMessageBroadcastAction(), newMessageReceiver);
		EMChatManager.getInstance().addConnectionListener(connectionListener);
		startScreenBroadcastReceiver();
		screenReceiverOn = true;

		show(TAB_CONVERSATION);
		// 不在主界面时收到的远程退出（被挤下线、数据被远程销毁）
		if (RemoteDestroyMsg.getKV(EchatAppUtil.logout) != null) {
			Object showMsg = RemoteDestroyMsg.getKV("showMsg");
			String message = (String) RemoteDestroyMsg.getKV("message");
			String deviceName = (String) RemoteDestroyMsg.getKV("deviceName");
			RemoteDestroyMsg.clearMap();
			isConflict = true;
			EChatApp.getInstance().gotoLoginActivity(null, Boolean.TRUE.equals(showMsg), message, deviceName);
			return;
		}
		handleIntent(getIntent());
	}

	/**
	 * Fragments restored by the system after a process restart are found again by their tag, so no tab is added
	 * twice.
	 */
	private void initFragments() {
		FragmentManager fm = getSupportFragmentManager();
		conversationFragment = (ConversationFragment) find(fm, 0, new ConversationFragment());
		fragments = new Fragment[]{conversationFragment, find(fm, 1, new FrequentContactsFragment()),
				find(fm, 2, new WorkbenchFragment()), find(fm, 3, new NewsInfoFragment()), find(fm, 4, new MyFragment()),
				find(fm, 5, new InformationDataFragment())};
		FragmentTransaction trx = fm.beginTransaction();
		for (Fragment fragment : fragments) {
			if (fragment.isAdded()) {
				trx.hide(fragment);
			}
		}
		trx.commitAllowingStateLoss();
	}

	private Fragment find(FragmentManager fm, int index, Fragment fresh) {
		Fragment fragment = fm.findFragmentByTag(tag(index));
		return fragment != null ? fragment : fresh;
	}

	private static String tag(int index) {
		return TAG + index;
	}

	/**
	 * 底部标签点击（布局中 onClick）
	 */
	public void onTabClicked(View view) {
		int id = view.getId();
		int index = currentTabIndex;
		if (id == R.id.btn_conversation) {
			index = 0;
			// 再次点击消息回到列表顶部
			if (currentTabIndex == 0) {
				conversationFragment.goConversionTopPosition();
			}
		} else if (id == R.id.btn_address_list) {
			index = 1;
		} else if (id == R.id.btn_discovery) {
			index = 2;
		} else if (id == R.id.btn_news) {
			index = 3;
		} else if (id == R.id.btn_setting) {
			index = 4;
		} else if (id == R.id.btn_information) {
			index = 5;
		}
		show(index);
	}

	/**
	 * Tabs are added on first show and hidden/shown afterwards, so each keeps its state.
	 */
	private void show(int index) {
		if (currentTabIndex != index) {
			FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
			if (currentTabIndex >= 0) {
				trx.hide(fragments[currentTabIndex]);
			}
			if (!fragments[index].isAdded()) {
				trx.add(R.id.fragment_container, fragments[index], tag(index));
			}
			trx.show(fragments[index]).commitAllowingStateLoss();
		}
		for (int i = 0; i < mTabs.length; i++) {
			mTabs[i].setSelected(i == index);
			mTabs[i].setTextColor(i == index ? ThemeManager.instance().getColor()
					: getResources().getColor(R.color.normal_color));
		}
		currentTabIndex = index;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * 从通知或启动页进入：回到消息页，并打开通知带来的功能（日程、待办、待阅、邮件）
	 */
	private void handleIntent(Intent intent) {
		if (intent.getBooleanExtra("Conversation", false)) {
			show(TAB_CONVERSATION);
		}
		String action = intent.getStringExtra(EMNotifier.EMNotifierAction);
		if (StringUtils.isNotEmpty(action)) {
			intent.removeExtra(EMNotifier.EMNotifierAction);
			WebviewParam param = new WebviewParam();
			param.url = action;
			OpenUrlUtils.open(this, param);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!isConflict && !isCurrentAccountRemoved) {
			updateUnreadChat();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("isConflict", isConflict);
		outState.putBoolean("account_removed", isCurrentAccountRemoved);
		super.onSaveInstanceState(outState);
	}

	/** A news row starts the video set's forward picker from this activity; its result goes on to the news tab. */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == NewsInfoFragment.ACTIVITY_FORWARD_VIDEO_SET) {
			fragments[3].onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// 返回键不关闭主界面，应用退到后台，长连接保持
		moveTaskToBack(false);
	}

	@Override
	protected void onDestroy() {
		LongConnection.getInstance().removeConnectionListener(connectionListener);
		if (screenReceiverOn) {
			stopScreenStateUpdate();
		}
		if (EChatApp.sMainActivity == this) {
			EChatApp.setMainActivity(null);
		}
		if (EchatAppUtil.sMainActivity == this) {
			EchatAppUtil.setMainActivity(null);
		}
		super.onDestroy();
	}

	public boolean getCurrentAccountRemoved() {
		return isCurrentAccountRemoved;
	}

	/**
	 * 消息标签上的未读数：所有聊天会话未读消息之和
	 */
	public void updateUnreadChat() {
		int count = 0;
		for (EMConversation conversation : EMConversationManager.getInstance().getConversationsForChat().values()) {
			count += conversation.getUnreadMsgCount();
		}
		showCount(unreadLabel, count);
	}

	/**
	 * 通讯录标签上的未读数（新的好友申请）
	 */
	public void updateAdressRead(int count) {
		showCount(unreadAddressLabel, count);
	}

	private void showCount(TextView label, int count) {
		if (count > 0) {
			label.setText(count > 99 ? getString(R.string.unread_count_max) : String.valueOf(count));
			label.setVisibility(View.VISIBLE);
		} else {
			label.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 关闭所有界面，打开登录页；extras 为 LoginBaseActivity.diaplsyOutMsg 读取的 showMsg/message/deviceName
	 */
	private void gotoLogin(Bundle extras) {
		Intent intent;
		if (EChatApp.getHxSDKHelper().getLoginName() != null) {
			intent = new Intent(this, LoginSecondActivity.class);
		} else {
			intent = new Intent(this, MultiLoginActivity.class);
		}
		if (extras != null) {
			intent.putExtras(extras);
		}
		startActivity(intent);
		ActivityManager.getInstance().exit();
		finish();
	}

	/**
	 * 退出登录（EChatApp.gotoLoginActivity 已完成注销），回到登录页
	 */
	private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getIntExtra("showMsg", 0) == 1) {
				isConflict = true;
			}
			gotoLogin(intent.getExtras());
		}
	};

	/**
	 * 被挤下线、登录失效或数据被远程销毁：注销后回到登录页并提示原因
	 */
	private BroadcastReceiver remoteLogoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean showMsg = intent.getBooleanExtra("showMsg", false);
			isConflict = showMsg;
			EChatApp.getInstance().gotoLoginActivity(null, showMsg, intent.getStringExtra("message"),
					intent.getStringExtra("deviceName"));
		}
	};

	/**
	 * 新消息（有序广播，打开的聊天页优先处理）：刷新会话列表和未读数，响铃振动
	 */
	private BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			EMLog.d(TAG, "new message from " + intent.getStringExtra("from"));
			updateUnreadChat();
			if (conversationFragment.isAdded()) {
				conversationFragment.refresh();
			}
			EMNotifier.getInstance(getApplicationContext()).notifyOnNewMsg();
		}
	};

	/**
	 * 长连接状态：断开时在消息页顶部提示
	 */
	private EMConnectionListener connectionListener = new EMConnectionListener() {
		@Override
		public void onConnected() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (conversationFragment.errorItem != null) {
						conversationFragment.errorItem.setVisibility(View.GONE);
					}
				}
			});
		}

		@Override
		public void onDisconnected(int error) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (conversationFragment.errorItem == null) {
						return;
					}
					conversationFragment.errorItem.setVisibility(View.VISIBLE);
					if (NetUtils.hasNetwork(MainActivity.this)) {
						conversationFragment.errorText.setText(R.string.can_not_connect_chat_server_connection);
					} else {
						conversationFragment.errorText.setText(com.melmeza.base.R.string.the_current_network);
					}
				}
			});
		}

		@Override
		public void onConnecting(String progress) {
		}
	};
}

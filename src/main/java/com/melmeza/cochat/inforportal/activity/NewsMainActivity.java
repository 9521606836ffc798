/*
 * Runs the news screen. It titles itself from the app definition named by the APP_ID extra, asks
 * NewsMgr for the user's portal, then builds one BaseNewsFragment page for each followed channel.
 * chooseChannelTab and fragmentList are handed by reference to NewsFragmentPagerAdapter3, so
 * setChangelView refills them in place and then notifies both the adapter and the
 * TabPageIndicator. Three child screens answer through onActivityResult: the portal picker
 * triggers a reload for the chosen portal, the channel screen rebuilds the tabs and jumps to the
 * selected one, and the forward screen sends videoSetLink to each chosen user.
 */
package com.melmeza.cochat.inforportal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.inforportal.adapter.NewsFragmentPagerAdapter3;
import com.melmeza.cochat.inforportal.fragment.BaseNewsFragment;
import com.melmeza.cochat.news.widget.EmptyLayout;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.app.service.AppDefMgr;
import com.melmeza.function.app.service.EMAppDef;
import com.melmeza.function.body.VideosMessageBody;
import com.melmeza.function.em.EMChatManager;
import com.melmeza.function.em.EMMessage;
import com.melmeza.function.em.EMMessageUtils;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.news.service.NewsMgr;
import com.viewpagerindicator.librarynews.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * 新闻主界面
 * 
 */
public class NewsMainActivity extends BaseActivity {

	/**
	 * Request code for the portal picker; its reply is used only when the result code is
	 * CHANGE_PORTAL_RESULT, with the extras name and portorgCode.
	 */
	public static final int ACTIVITY_ENTER_GATEWAY = 1001;		//进入切换门户

	/**
	 * Request code for ChannelActivity; the reply counts only with CHANNEL_RESULT and carries the
	 * chosen channel id under SELECTED.
	 */
	public static final int ACTIVITY_ENTER_CHANNEL_REQUEST = 1002;		//进入栏目设置界面

	/**
	 * Request code whose RESULT_OK reply carries an "ids" string list; each id receives one video
	 * message.
	 */
	public static final int ACTIVITY_FORWARD_VIDEO_SET = 1005;
	/**
	 * The result code ChangeGatewayActivity passes to setResult with the chosen portal.
	 */
	public static final int CHANGE_PORTAL_RESULT = 1004;

	/**
	 * Used both ways: it sends the current tab's CHANNEL_ID out and reads the chosen id back.
	 */
	public static final String SELECTED = "selected"; // 传递选中栏目时的key值
	public static final int CHANNEL_RESULT = 1003; // 选择栏目返回到新闻列表页时的返回码

	private ViewPager pager;
	private NewsFragmentPagerAdapter3 adapter;

	TabPageIndicator indicator;

	/**
	 * Outer-activity reference, used as the Intent context inside the anonymous channel listener.
	 */
	private BaseActivity activity = this;
	/**
	 * 关注的栏目数据
	 */
	private List<Bean> chooseChannelTab = new ArrayList<Bean>();

	/**
	 * 各栏目对应的Fragment
	 */
	private ArrayList<Fragment> fragmentList = new ArrayList<Fragment>();
	/**
	 * Set to NETWORK_LOADING at the start of each checkData call and to HIDE_LAYOUT once
	 * setChangelView runs.
	 */
	private EmptyLayout mErrorLayout;
	private LinearLayout ll_back; // 返回键

	private ImageView img_qiehuan; // 导航栏切换图（要有）
	/**
	 * Set once in onCreate; setThisTitle falls back to it whenever a portal name is empty.
	 */
	private String mainTitle = "";

	private RelativeLayout rl_channel;
	private TextView ll_fill;

	/**
	 * Right bar button; it starts NewsInterestActivity without a request code, so nothing comes
	 * back through onActivityResult.
	 */
	private View.OnClickListener addListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(NewsMainActivity.this, NewsInterestActivity.class);
			startActivity(intent);
		}
	};

	/**
	 * Portal switch button; the reply is handled under ACTIVITY_ENTER_GATEWAY.
	 */
	private View.OnClickListener rightListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(NewsMainActivity.this, ChangeGatewayActivity.class);
			startActivityForResult(intent, ACTIVITY_ENTER_GATEWAY);
		}
	};

	/**
	 * Opens the channel screen. It is visible only while at least one tab exists, which keeps the
	 * current-tab lookup in startChannleActivityListener in range.
	 */
	private ImageView iv_below;

	/**
	 * Intent extra key for the app id; its value goes through IDUtils.getId to look up the
	 * EMAppDef.
	 */
	public static final String APP_ID = "@APP_ID@";
	/**
	 * Static link bean that sendForVideoSet serializes to JSON once per recipient; being static,
	 * it is shared across instances of this activity.
	 */
	public static Bean videoSetLink = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);

		setBarRightDrawable(R.drawable.add, addListener);
		EMAppDef appDef = AppDefMgr.instance().getApp(IDUtils.getId(getIntent().getStringExtra(APP_ID)));
		// The app's own name titles the screen; an empty name falls back to the news string
		// resource.
		mainTitle = StringUtils.isNotEmpty(appDef.getName()) ? appDef.getName() : getString(com.melmeza.base.R.string.news);
		setThisTitle(mainTitle);
		addInfo();
		rl_channel = (RelativeLayout) findViewById(R.id.rl_channel);
		ll_fill = (TextView) findViewById(R.id.ll_fill);
		ll_back = (LinearLayout) findViewById(R.id.btn_function_back);
		mErrorLayout = (EmptyLayout) findViewById(R.id.error_layout);
		iv_below = (ImageView) findViewById(R.id.iv_below);
		iv_below.setOnClickListener(startChannleActivityListener);
		// Stays hidden until setChangelView finds at least one channel.
		iv_below.setVisibility(View.GONE);
		indicator = (TabPageIndicator) findViewById(R.id.indicator);
		pager = (ViewPager) findViewById(R.id.pager);
		// Before layout getTop returns 0; after each non-empty rebuild the value is replaced by a
		// measured position under rl_channel.
		loacation = pager.getTop();
		// The adapter receives the same list objects that setChangelView later clears and refills,
		// so a notify is enough to show new tabs.
		adapter = new NewsFragmentPagerAdapter3(getSupportFragmentManager(), chooseChannelTab, fragmentList);
		pager.setAdapter(adapter);
		// The pager already has its adapter at this point, which TabPageIndicator needs when it
		// binds to the pager.
		indicator.setViewPager(pager);
		// The first load sends no org id; a later portal-picker reply reloads with the chosen
		// portorgCode.
		checkData("");
		ll_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Tapping the error layout shows loading for 1000 ms and then sets error type 3; it sends
		// no new request.
		mErrorLayout.setOnLayoutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mErrorLayout.setErrorType(EmptyLayout.NETWORK_LOADING);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mErrorLayout.setErrorType(3);
					}
				}, 1000);
			}
		});
		// Registered on the indicator, which relays the pager's page events.
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			// Each newly selected page loads its channel via getChannelData(1). The cast assumes
			// fragmentList holds only BaseNewsFragment instances in page order, which is how
			// initFragmentList builds it.
			@Override
			public void onPageSelected(int position) {
				((BaseNewsFragment) fragmentList.get(position)).getChannelData(1);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

	}

	/**
	 * 增加导航栏切换图
	 */
	private void addInfo() {
		img_qiehuan = (ImageView) findViewById(R.id.qiehuan);
		img_qiehuan.setVisibility(View.VISIBLE);
		// Starts the portal picker for a result, so the chosen portal returns here.
		img_qiehuan.setOnClickListener(rightListener);
	}

	/**
	 * 设置标题
	 * 
	 * @param title
	 */
	private void setThisTitle(String title) {
		// An empty or missing title falls back to mainTitle, so a portal reply without a name
		// keeps the app's name.
		setBarTitle(StringUtils.isNotEmpty(title) ? title : mainTitle);
	}

	/**
	 * 获取门户数据并渲染界面
	 * 
	 * @param orgId
	 *            门户
	 */
	private void checkData(String orgId) {
		// The loading state remains until setChangelView hides it or the empty-portal message
		// replaces it.
		mErrorLayout.setErrorType(EmptyLayout.NETWORK_LOADING);
		// Any id that StringUtils.isNotEmpty rejects is sent as an empty string.
		String orgCode = StringUtils.isNotEmpty(orgId) ? orgId : "";
		NewsMgr.getInstance().getUserPortal(orgCode, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				// View work is posted with runOnUiThread so it runs on the main thread, whatever
				// thread calls the handler.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Bean result = (Bean) outBean.getData();
						// An empty portal bean only shows the message and leaves the current tabs
						// as they are; a non-empty one rebuilds the tabs from NewsMgr's channel
						// list.
						if (result.size() == 0) {
							mErrorLayout.setErrorMessage("此机构下暂无门户,请点击右上角\n'切换门户'看其他机构门户!");
						} else {
							setChangelView();
						}

					}
				});
			}

			@Override
			public void onError(OutBean outBean) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Even on error the tabs are rebuilt from the channel list NewsMgr already
						// holds.
						setChangelView();
					}
				});
				EMLog.e("ERROR,", outBean.getRealErrorMsg());
			}
		});
	}

	/**
	 * 改变界面
	 */
	private void setChangelView() {
		// The list is refilled in place rather than replaced, because the adapter keeps this same
		// list.
		chooseChannelTab.clear();
		chooseChannelTab.addAll(NewsMgr.getInstance().getNewChooseChannelTab());// 获取栏目数据
		try {
			mErrorLayout.setErrorType(EmptyLayout.HIDE_LAYOUT);
			// With no channels, the fragments are cleared and both the adapter and the indicator
			// are notified so no stale pages remain; then error type 3 is shown.
			if (chooseChannelTab == null || chooseChannelTab.size() == 0) {
				fragmentList.clear();
				iv_below.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				indicator.notifyDataSetChanged();
				mErrorLayout.setErrorType(3);
				return;
			}
			indicator.setVisibility(View.VISIBLE);
			// Fragments are rebuilt before the notifies, so the adapter sees a tab list and a
			// fragment list of the same length.
			initFragmentList();
			iv_below.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
			indicator.notifyDataSetChanged();

			final int[] location = new int[2];
			// Posted so the measurement happens after layout. The value is the bottom of
			// rl_channel below the status bar; for example, a top at 300 px, height 96 and a 72 px
			// status bar give 324.
			rl_channel.post(new Runnable() {
				@Override
				public void run() {
					rl_channel.getLocationOnScreen(location);
					loacation = location[1] + rl_channel.getHeight() - getStatusBarHeight();
				}
			});

		} catch (Exception e) {
			// Any exception here is only logged, under the tag IllegalStateException whatever its
			// real type.
			EMLog.i("IllegalStateException", e.toString());
		}
	}

	/**
	 * 初始化视图数据
	 * 
	 */
	private void initFragmentList() {
		// Builds one fragment per tab at the same index. Three channels, for example, give
		// fragments 0 to 2, whose arguments carry CHANNEL_CODE and CHANNEL_ID as channelCode and
		// channelId.
		fragmentList.clear();
		int mSize = chooseChannelTab.size();
		for (int i = 0; i < mSize; i++) {
			Bundle mBundle = new Bundle();
			mBundle.putString("channelCode", chooseChannelTab.get(i).getStr("CHANNEL_CODE"));
			mBundle.putString("channelId", chooseChannelTab.get(i).getStr("CHANNEL_ID"));
			BaseNewsFragment mBaseNewsFragment = new BaseNewsFragment();
			mBaseNewsFragment.setArguments(mBundle);
			fragmentList.add(mBaseNewsFragment);
		}
	}

	/**
	 * 进入栏目设置界面
	 */
	View.OnClickListener startChannleActivityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ll_fill.setVisibility(View.VISIBLE);
			indicator.setVisibility(View.VISIBLE);
			Intent intent = new Intent(activity, com.melmeza.cochat.news.activity.ChannelActivity.class);
			String id = null;
			// Needs at least one tab; iv_below, the only view given this listener, is visible only
			// then.
			id = chooseChannelTab.get(indicator.getCurrentItem()).getStr("CHANNEL_ID");
			intent.putExtra(SELECTED, id);
			startActivityForResult(intent, ACTIVITY_ENTER_CHANNEL_REQUEST);
		}
	};


	/**
	 * Screen y just below rl_channel, minus the status bar height.
	 */
	private int loacation;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// 选择机构门户回调
		case ACTIVITY_ENTER_GATEWAY:
			// Any other result code from the picker is ignored.
			if (resultCode == CHANGE_PORTAL_RESULT) {
				String name = data.getStringExtra("name");
				// A missing name keeps the main title; the portal id then drives a full reload
				// through checkData.
				setThisTitle(name);
				String portalId = data.getStringExtra("portorgCode");
				checkData(portalId);
			}
			break;
		case ACTIVITY_ENTER_CHANNEL_REQUEST:// 栏目设置后的返回码
			if (resultCode == CHANNEL_RESULT) {// 取到数据返回码，改变指定栏目选中状态（小圆圈）
				// Tabs are rebuilt first so the index is looked up in the fresh list; indexOf
				// gives -1 when the bean from getNewTab is not in it.
				setChangelView();
				String selected = data.getStringExtra(SELECTED);
				Bean tab = NewsMgr.getInstance().getNewTab(selected);
				int index = chooseChannelTab.indexOf(tab);
				indicator.setCurrentItem(index);
			}
			break;
		case ACTIVITY_FORWARD_VIDEO_SET:
			if (resultCode == RESULT_OK) {
				ArrayList<String> ids = data.getStringArrayListExtra("ids");
				sendForVideoSet(ids);
			}
			break;
		}
		// Runs for every request code after the switch, so fragments that started activities for a
		// result still get their replies.
		super.onActivityResult(requestCode, resultCode, data);

	}

	private void sendForVideoSet(ArrayList<String> ids) {
		// Sends one message per recipient id, each with a fresh message id. Two ids, for example,
		// give two messages with the same body JSON, both from the logged-in user's code turned
		// into a full user id.
		for (String id : ids) {
			String toId = IDUtils.getFullId(id, IDUtils.IDType.TYPE_USER);
			String userFullId = IDUtils.getFullId(EMSessionManager.getLoginInfo().getCode(), IDUtils.IDType.TYPE_USER);
			EMMessage msg = EMMessage.createSendMessage();
			VideosMessageBody body = new VideosMessageBody(JsonUtils.toJson(videoSetLink));
			msg.addBody(body);
			msg.setMsgId(EMMessageUtils.getUniqueMessageId());
			msg.setServerMessageId("");
			msg.setFrom(userFullId);
			msg.setTo(toId);
			EMChatManager.getInstance().saveAndSendMessage(msg, false);
		}
	}

	public int getStatusBarHeight() {
		int result = 0;
		// Looks up the platform's status_bar_height dimension by name; getIdentifier returns 0
		// when it is absent, and the height then stays 0.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

}

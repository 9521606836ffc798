/*
 * Hosts the news tab screen: it sets up the title bar, then asks NewsMgr for the user's portal by
 * org code and, once the reply is handled on the UI thread, rebuilds the channel tabs and one
 * BaseNewsFragment per tab inside a ViewPager bound to a TabPageIndicator. The lists
 * chooseChannelTab and fragmentList are shared with NewsFragmentPagerAdapter3 and are cleared and
 * refilled in place, so the adapter and indicator must be notified after each rebuild. Portal
 * switching, channel editing, interest settings and video forwarding run through child activities
 * whose results return to onActivityResult under the request codes declared at the top. Portal
 * name, id, org and type persist in KeyValueMgr between launches.
 */
package com.melmeza.cochat.inforportal.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.ImageLoaderUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.inforportal.activity.ChannelActivity;
import com.melmeza.cochat.inforportal.activity.NewsInterestActivity;
import com.melmeza.cochat.inforportal.activity.SecondChangeGatewayActivity;
import com.melmeza.cochat.inforportal.adapter.NewsFragmentPagerAdapter3;
import com.melmeza.cochat.news.widget.EmptyLayout;
import com.melmeza.cochat.souyisou.activity.SearchNewsActivity;
import com.melmeza.cochat.ui.activity.MainActivity;
import com.melmeza.cochat.ui.fragment.BaseFragment;
import com.melmeza.echat.R;
import com.melmeza.function.body.VideosMessageBody;
import com.melmeza.function.em.EMChatManager;
import com.melmeza.function.em.EMMessage;
import com.melmeza.function.em.EMMessageUtils;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.news.service.AppConfigMgr;
import com.melmeza.function.news.service.NewsMgr;
import com.melmeza.function.news.utils.LogUtil;
import com.viewpagerindicator.librarynews.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * 新闻typeFragment
 */
public class NewsInfoFragment extends BaseFragment {

    /**
     * Request codes passed to startActivityForResult; CHANNEL_RESULT and CHANGE_PORTAL_RESULT are
     * the result codes onActivityResult expects back from the channel and gateway screens.
     */
    public static final int ACTIVITY_ENTER_GATEWAY = 1001;
    public static final int ACTIVITY_ENTER_CHANNEL_REQUEST = 1002;
    public static final int CHANNEL_RESULT = 1003;
    public static final int CHANGE_PORTAL_RESULT = 1004;
    public static final int ACTIVITY_FORWARD_VIDEO_SET = 1005;
    public static final int ACTIVITY_NEWS_INTEREST = 1006;

    private static final String TAG = "NewsMainActivity";
    private NewsFragmentPagerAdapter3 adapter;
    TabPageIndicator indicator;
    private ViewPager pager;
    private ImageView iv_below;
    private LinearLayout ll_back;
    public static String PARAM_APP_NAME = "app_name";
    /**
     * Intent extra key that carries a channel id to ChannelActivity and is read back from its
     * result.
     */
    public static final String SELECTED = "selected";
    /**
     * Intent extra key under which the gateway screen returns the org code passed to checkData.
     */
    public static final String portorgCode = "portorgCode";
    private MainActivity activity;
    private TextView ll_fill;
    private RelativeLayout rl_channel;
    private RelativeLayout img_qiehuan;
    private EmptyLayout mErrorLayout;
    /**
     * Both lists are handed to the adapter by reference, so they are cleared and refilled rather
     * than replaced; index i of one always pairs with index i of the other after initFragmentList.
     */
    private List<Bean> chooseChannelTab = new ArrayList<>();
    private ArrayList<Fragment> fragmentList = new ArrayList<>();
    private String mainTitle = "";
    private View view;
    /**
     * Starts as the pager's top and is later set by setChangelView to the bottom edge of
     * rl_channel measured below the status bar.
     */
    private int loacation;
    /**
     * Static, so shared by every instance; sendForVideoSet serializes it to JSON as the body of
     * each forwarded video message.
     */
    public static Bean videoSetLink = null;

    @Override
    public View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_news, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The right bar icon opens the interest page; its return triggers a reload of the first
        // tab.
        setBarRightDrawable(R.drawable.dingziicon,addListener);
        getView().findViewById(R.id.right_image_query).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.right_image_query).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SearchNewsActivity.class));
            }
        });
        ImageView iv_logo= (ImageView) getView().findViewById(R.id.tv_left_im);
        // Uses the configured app logo when one is set, otherwise the bundled default image.
        String uriLogo = AppConfigMgr.getAppLogo();
        if(StringUtils.isNotEmpty(uriLogo)){
            ImageLoaderUtils.displayImage(uriLogo, iv_logo, ImagebaseUtils.getAppConfigImageOptions(),ImageLoaderParam.getIconImageParam());
        }else{
            iv_logo.setImageResource(R.drawable.default_image);
        }
        activity = (MainActivity) getActivity();
        view = getView();
        // NEWS_CHANGE_NAME is saved by checkData after the first successful portal fetch, so later
        // launches show the stored portal name at once.
        String value = KeyValueMgr.getValue("NEWS_CHANGE_NAME");
        getView().findViewById(com.melmeza.R.id.title).setOnClickListener(rightListener);
        if(StringUtils.isNotEmpty(value)){
            setThisTitle(value);
        }else{
            setThisTitle(getString(R.string.news_title));
        }
        //监听左上角布局的点击事件，开启SecondChangeGatewayActivity "切换门户"
        addInfo();
        rl_channel = (RelativeLayout) view.findViewById(R.id.rl_channel);
        ll_fill = (TextView) view.findViewById(R.id.ll_fill);
        ll_back = (LinearLayout) view.findViewById(R.id.btn_function_back);
        mErrorLayout = (EmptyLayout) view.findViewById(R.id.error_layout);
        iv_below = (ImageView) view.findViewById(R.id.iv_below);
        iv_below.setOnClickListener(startChannleActivityListener);
        iv_below.setVisibility(View.GONE);
        indicator = (TabPageIndicator) view.findViewById(R.id.indicator);
        pager = (ViewPager) view.findViewById(R.id.pager);
        loacation = pager.getTop();
        // The adapter is empty until checkData's callback fills the shared lists and calls
        // setChangelView.
        adapter = new NewsFragmentPagerAdapter3(getChildFragmentManager(), chooseChannelTab, fragmentList);
        pager.setAdapter(adapter);
        indicator.setViewPager(pager);
        LogUtil.longi("dzw", "onActivityCreated NEWS_CHANGE_ID=" + KeyValueMgr.getValue("NEWS_CHANGE_ID", ""));
        // Starts the asynchronous portal load with the stored portal id, which is an empty string
        // on a first launch.
        checkData(KeyValueMgr.getValue("NEWS_CHANGE_ID", ""));
        ll_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Tapping the error layout shows the loading state, then after 1000 ms sets error type 3
        // again.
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
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                LogUtil.longi("dzw", "position=" + i);
                KeyValueMgr.saveValue("NEWS_READ_INDEX", i);
                BaseNewsFragment fragment = (BaseNewsFragment) fragmentList.get(i);
                NewsMgr.getInstance().recordUserOperateLog(fragment.channelThisId, "2");
                fragment.getChannelData(1);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        // doOne is set true once per instance, so only the first onActivityCreated of this
        // instance selects tab index 1; later view recreations keep the current tab.
        if(doOne){
            indicator.setCurrentItem(1);
            doOne = false;
        }
    }

    private boolean doOne = true;



    //切换门户
    private void addInfo() {
        img_qiehuan = (RelativeLayout) view.findViewById(R.id.down_list_icon);
        img_qiehuan.setVisibility(View.VISIBLE);//显示,切换门户
        img_qiehuan.setOnClickListener(rightListener);
    }

    private View.OnClickListener addListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(activity, NewsInterestActivity.class);
            startActivityForResult(intent, ACTIVITY_NEWS_INTEREST);
        }
    };

    /**
     * An empty title falls back to mainTitle; titles longer than 12 characters get offset 3,
     * others 17, e.g. a 13-character name gives setTitleToLeft(3) and a 5-character one
     * setTitleToLeft(17).
     */
    private void setThisTitle(String title) {
        String str;
        if (StringUtils.isNotEmpty(title)) {
            str = title;
        } else {
            str = mainTitle;
        }
        if (str.length() > 12) {
            setTitleToLeft(3);
        } else {
            setTitleToLeft(17);
        }
        setBarTitle(str);
    }

    /**
     * 切换门户跳转
     */
    private View.OnClickListener rightListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(activity, SecondChangeGatewayActivity.class);
            startActivityForResult(intent, ACTIVITY_ENTER_GATEWAY);
        }
    };
    /**
     * 添加监听，跳转频道页面
     */
    View.OnClickListener startChannleActivityListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ll_fill.setVisibility(View.VISIBLE);
            indicator.setVisibility(View.VISIBLE);
            //创建一个Intent
            Intent intent = new Intent(activity, ChannelActivity.class);
            String id = chooseChannelTab.get(indicator.getCurrentItem()).getStr("CHANNEL_ID");//获取当前点击TAB的id
            intent.putExtra(SELECTED, id);
            startActivityForResult(intent, ACTIVITY_ENTER_CHANNEL_REQUEST);
        }
    };


    /**
     * A null or empty org code is sent as ""; on success an empty portal shows a hint to switch
     * portals, otherwise the tabs are rebuilt, and on error the tabs are still rebuilt from the
     * channel list NewsMgr already holds.
     */
    private void checkData( String orgCode) {
        mErrorLayout.setErrorType(EmptyLayout.NETWORK_LOADING);
        if (!StringUtils.isNotEmpty(orgCode)) {
            orgCode = "";
        }
        NewsMgr.getInstance().getUserPortal(orgCode, new ShortConnHandler() {
            @Override
            public void onSuccess(final OutBean outBean) {
                // View and list changes are applied on the UI thread because the adapter and
                // indicator read the shared lists during layout.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Bean data = (Bean) outBean.getData();
                        if (data.size() == 0) {
                            //当没有拿到门户数据的时候，页面显示一个需要更换的页面
                            mErrorLayout.setErrorMessage("此机构下暂无门户,请点击上面\n'切换门户'看其他机构门户!");
                        } else {
                            // Stored values are kept when an id or name is stored and a portal
                            // type is stored; otherwise, e.g. on a first launch where all keys are
                            // "", the fetched portal's name, id, org and type are saved and the
                            // title updated.
                            if ((!("".equals(KeyValueMgr.getValue("NEWS_CHANGE_ID"))) || !("".equals(KeyValueMgr.getValue("NEWS_CHANGE_NAME")))) && !"".equals(KeyValueMgr.getValue("NEWS_PORTAL_TYPE")) && !"".equals(KeyValueMgr.getValue("NEWS_PORTAL_TYPE"))) {
                            } else {
                                KeyValueMgr.saveValue("NEWS_CHANGE_NAME", data.getStr("PORTAL_NAME"));
                                KeyValueMgr.saveValue("NEWS_CHANGE_ID", data.getStr("PORTAL_ID"));
                                KeyValueMgr.saveValue("NEWS_PORTAL_ORG", data.getStr("PORTAL_ORG"));
                                KeyValueMgr.saveValue("NEWS_PORTAL_TYPE", data.getStr("PORTAL_TYPE"));
                                setThisTitle(data.getStr("PORTAL_NAME"));
                            }

                            // Rebuilds tabs in both branches, so a stored portal still gets its
                            // channel tabs reloaded.
                            setChangelView();
                        }
                    }
                });
            }

            @Override
            public void onError(final OutBean outBean) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setChangelView();
                    }
                });
                EMLog.e("ERROR,", outBean.getRealErrorMsg());
            }
        });
    }

    /**
     * When the fragment becomes visible again it restores an opaque white status bar;
     * setStatusBarColor needs API level 21 or higher.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            Window window = getActivity().getWindow();

            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#ffffff"));
        }
    }

    /**
     * 加载首页页面tab及相应的fragment。
     */
    private void setChangelView() {
        chooseChannelTab.clear();
        List<Bean> lists=NewsMgr.getInstance().getNewChooseChannelTab();
        chooseChannelTab.addAll(lists);
        try {
            mErrorLayout.setErrorType(EmptyLayout.HIDE_LAYOUT);
            if (chooseChannelTab == null || chooseChannelTab.size() == 0) {
                mErrorLayout.setErrorType(3);
            } else {
                indicator.setVisibility(View.VISIBLE);
                initFragmentList();
                iv_below.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
                indicator.notifyDataSetChanged();
                final int[] location = new int[2];
                // Posted so the position is read after layout, when getLocationOnScreen and
                // getHeight hold measured values; e.g. y 200, height 88 and a 50 px status bar
                // give 238.
                rl_channel.post(new Runnable() {
                    @Override
                    public void run() {
                        rl_channel.getLocationOnScreen(location);
                        loacation = location[1] + rl_channel.getHeight()-getStatusBarHeight();
                    }
                });
            }

        } catch (Exception e) {
            EMLog.i("IllegalStateException",e.toString());
        }
    }

    /**
     * Creates fresh fragment instances on every rebuild, each given its tab's CHANNEL_CODE and
     * CHANNEL_ID as "channelCode" and "channelId" arguments.
     */
    private void initFragmentList() {
        fragmentList.clear();
        int count = chooseChannelTab.size();
        for (int i = 0; i < count; i++) {
            Bundle data = new Bundle();
            data.putString("channelCode", chooseChannelTab.get(i).getStr("CHANNEL_CODE"));
            data.putString("channelId", chooseChannelTab.get(i).getStr("CHANNEL_ID"));
            BaseNewsFragment newsFragment = new BaseNewsFragment();
            newsFragment.setArguments(data);
            fragmentList.add(newsFragment);
        }
    }

    /**
     * Dispatches child results by request code; data is read only when the expected result code
     * arrives, except for the interest page, which reloads the first tab whatever the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACTIVITY_ENTER_GATEWAY:
                if (resultCode == CHANGE_PORTAL_RESULT) {
                    // Shows the returned portal name, logs operation "1" with an empty channel id,
                    // then reloads the portal for the returned org code.
                    setThisTitle(data.getStringExtra("name"));
                    String portorgCode = data.getStringExtra(NewsInfoFragment.portorgCode);
                    NewsMgr.getInstance().recordUserOperateLog("", "1");
                    LogUtil.longi("dzw", "ACTIVITY_ENTER_GATEWAY NEWS_CHANGE_ID=" + KeyValueMgr.getValue("NEWS_CHANGE_ID", ""));
                    checkData(portorgCode);
                }
                break;
            case ACTIVITY_ENTER_CHANNEL_REQUEST:
                if (resultCode == CHANNEL_RESULT) {
                    LogUtil.i("dzw", "setChangelView...3");
                    // Tabs are rebuilt before the lookup so the returned channel's position
                    // matches the new list.
                    setChangelView();
                    String selectedId = data.getStringExtra(NewsInfoFragment.SELECTED);
                    //找到selectedId所在的position
                    Bean tab = NewsMgr.getInstance().getNewTab(selectedId);
                    // indexOf depends on Bean equality with the object returned by getNewTab; a
                    // missing tab falls back to position 0.
                    int position = chooseChannelTab.indexOf(tab);
                    //indicator 设置选中的tab
                    if (position == -1) {
                        position = 0;
                    }
                    indicator.setCurrentItem(position);
                }
                break;
            case ACTIVITY_FORWARD_VIDEO_SET:
                if (resultCode == Activity.RESULT_OK) {
                    ArrayList<String> ids = data.getStringArrayListExtra("ids");
                    sendForVideoSet(ids);
                }
                break;
            case ACTIVITY_NEWS_INTEREST:
                //感觉兴趣页面点击返回的时候，重新请求一下
                if (!fragmentList.isEmpty()) {
                    BaseNewsFragment fragment = (BaseNewsFragment) fragmentList.get(0);
                    fragment.getChannelData(1);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * For each recipient id, builds one message whose body is videoSetLink as JSON, sent from the
     * logged-in user's full id to the recipient's full user id, with a fresh unique message id and
     * a blank server message id.
     */
    private void sendForVideoSet(ArrayList<String> ids) {
        for (String id : ids) {
            id = IDUtils.getFullId(id, IDUtils.IDType.TYPE_USER);
            String userFullId = IDUtils.getFullId(EMSessionManager.getLoginInfo().getCode(), IDUtils.IDType.TYPE_USER);
            EMMessage msg = EMMessage.createSendMessage();
            VideosMessageBody body = new VideosMessageBody(JsonUtils.toJson(videoSetLink));
            msg.addBody(body);
            msg.setMsgId(EMMessageUtils.getUniqueMessageId());
            msg.setServerMessageId("");
            msg.setFrom(userFullId);
            msg.setTo(id);
            EMChatManager.getInstance().saveAndSendMessage(msg, false);
        }
    }

    /**
     * Reads the platform's status_bar_height dimension; returns 0 when the resource is absent or
     * the lookup throws.
     */
    public int getStatusBarHeight() {
        int result = 0;
        try {
            int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = activity.getResources().getDimensionPixelSize(resourceId);
            }
        } catch (Exception e) {
        }
        return result;
    }


}

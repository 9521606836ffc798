/*
 * Shows the news screen as a tab strip (TabPageIndicator) bound to a ViewPager, with one
 * BaseNewsFragment per selected channel. onCreate wires up the views, puts the error layout into
 * its loading state and asks the server for column data. On success the tabs are stored in
 * NewsMgr, and setChangelView, run on the UI thread, reads the selected channels back from
 * NewsMgr, rebuilds fragmentList and installs a fresh pager adapter. The channel-edit button opens
 * ChannelActivity for a result, and onActivityResult rebuilds the pages and jumps to the tab whose
 * id came back. Load errors switch the error layout to type 3, and tapping that layout retries the
 * load.
 */
package com.melmeza.cochat.news.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.cochat.inforportal.activity.NewsSettingActivity;
import com.melmeza.cochat.news.adapter.NewsFragmentPagerAdapter2;
import com.melmeza.cochat.news.channeldialog.NewsChannelDialog;
import com.melmeza.cochat.news.widget.EmptyLayout;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.utils.CommonUtil;
import com.melmeza.echat.R;
import com.melmeza.function.app.service.AppDefMgr;
import com.melmeza.function.app.service.EMAppDef;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.news.dao.NewsDao;
import com.melmeza.function.news.service.NewsMgr;
import com.melmeza.function.news.service.ServerNewsMgr;
import com.melmeza.function.news.utils.LogUtil;
import com.melmeza.function.news.utils.NewsCacheUtils;
import com.melmeza.function.news.utils.NewsJsonUtil;
import com.viewpagerindicator.librarynews.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * 新闻主界面activity 展示主要内容页面
 * main页面主要是为导航栏以及主要内容栏 
 */
public class NewsMainActivity extends BaseActivity {

    private static final String TAG = "NewsMainActivity";

    /**
     * Intent extra key that carries a channel id to ChannelActivity and back in its result.
     */
    public static final String SELECTED = "selected";
    public static final int ACTIVITY_ENTER_GATEWAY = 1001;
    public static final int ACTIVITY_ENTER_CHANNEL_REQUEST = 1002;
    public static final int CHANNEL_RESULT = 1003;
    public static final int CHANGE_PORTAL_RESULT = 1004;
    public static final int ACTIVITY_FORWARD_VIDEO_SET = 1005;
    /**
     * CHANNELREQUEST is the request code given to startActivityForResult; onActivityResult acts
     * only when the result code is CHANNELRESULT, which the handler also uses as its message what.
     */
    public static final int CHANNELREQUEST = 1;
    public static final int CHANNELRESULT = 10;
    private ArrayList<Fragment> fragmentList;
    private EmptyLayout mErrorLayout;
    private NewsFragmentPagerAdapter2 adapter;
    private String channel_id;
    private BaseActivity activity = this;
    /**
     * Starts as the pager's top, then is recomputed in setChangelView as the bottom edge of
     * rl_channel on screen minus the status bar height.
     */
    private int loacation;
    String url;

    TabPageIndicator indicator;
    private String usercode;
    /**
     * Static, so one value is shared by every instance of this activity.
     */
    public static Bean videoSetLink = null;
    /**
     * Selected channels in tab order; index i matches fragmentList index i and pager page i, so
     * indicator.getCurrentItem() indexes straight into it.
     */
    private List<Bean> chooseChannelTab;
    private String appId;
    private EMAppDef appDef;
    private NewsChannelDialog dialog;
    private ViewPager pager;
    private RelativeLayout rl_channel;
    private ImageView iv_below;//频道编辑按钮
    private TextView ll_fill;



    //点击频道编辑按钮，打开频道选择页面
    View.OnClickListener startChannleActivityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ll_fill.setVisibility(View.VISIBLE);
            indicator.setVisibility(View.VISIBLE);
            //启动activity
            Intent intent = new Intent(activity, ChannelActivity.class);
            // Requires chooseChannelTab to hold an entry at the indicator's current position; the
            // current tab's id is passed so ChannelActivity knows which channel is active.
            intent.putExtra(SELECTED, chooseChannelTab.get(indicator.getCurrentItem()).getStr("id"));
            startActivityForResult(intent, CHANNELREQUEST);
        }
    };


    /**
     * Restores the tab strip, rotates iv_below back from 180° to 0° over 300 ms and hides ll_fill;
     * for CHANNELRESULT the string form of msg.obj is parsed as a tab index, so obj "2" selects
     * the third tab, and a non-numeric value throws NumberFormatException.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            indicator.setVisibility(View.VISIBLE);
            //返回动画
            RotateAnimation anim = new RotateAnimation(180.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setInterpolator(new LinearInterpolator());
            anim.setRepeatCount(0);
            // Keeps the arrow at its final angle once the animation ends instead of snapping back.
            anim.setFillAfter(true);
            anim.setDuration(300);
            iv_below.startAnimation(anim);
            ll_fill.setVisibility(View.GONE);

            switch (msg.what) {
                case CHANNELRESULT:
                    int position = Integer.parseInt(msg.obj.toString());
                    indicator.setCurrentItem(position);//根据item位置重新设置indicator
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        setBarTitle(com.melmeza.base.R.string.news);

        rl_channel = (RelativeLayout) findViewById(R.id.rl_channel);
        ll_fill = (TextView) findViewById(R.id.ll_fill);

        // The app id comes from the "@APP_ID@" extra; appDef, looked up from it, is passed to
        // every server request in this class.
        appId = getIntent().getStringExtra("@APP_ID@");
        appDef = AppDefMgr.instance().getApp(IDUtils.getId(appId));

        LinearLayout btn_function_back = (LinearLayout) findViewById(R.id.btn_function_back);
        btn_function_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();
            }
        });

        mErrorLayout = (EmptyLayout) findViewById(R.id.error_layout);
        mErrorLayout.setOnLayoutClickListener(new View.OnClickListener() { //加载数据数据失败后展示的布局，点击事件是重新加载数据

            @Override
            public void onClick(View v) {
                // Shows the loading state again before retrying so the user sees progress instead
                // of the old error.
                mErrorLayout.setErrorType(EmptyLayout.NETWORK_LOADING);
                getDataFromServer();
            }
        });

        //频道编辑按钮
        iv_below = (ImageView) findViewById(R.id.iv_below);//下拉按钮
        iv_below.setOnClickListener(startChannleActivityListener);//下拉按，单击事件
        iv_below.setVisibility(View.GONE);


        indicator = (TabPageIndicator) findViewById(R.id.indicator);//标签栏

        pager = (ViewPager) findViewById(R.id.pager);//内容栏
        // Read in onCreate, before layout has run, so this is normally 0 until setChangelView
        // recomputes it.
        loacation = pager.getTop();


        //初始化frag
        fragmentList = new ArrayList<Fragment>();

        // Loading state stays until setChangelView hides it or onError switches it to type 3.
        mErrorLayout.setErrorType(EmptyLayout.NETWORK_LOADING);
        //加载数据
        requestData(url);
    }

    /**
     * The url argument is not passed on; loading always goes through getDataFromServer.
     */
    private void requestData(String url) {

        getDataFromServer();
    }

    private void getDataFromServer() {
        Log.i("========请求数据=========", "请求数据");
        // Saving to NewsMgr happens before the UI post, so the tabs are already stored when
        // setChangelView reads them back.
        ServerNewsMgr.getColumnData(appDef, new CmdCallback() {
            @Override
            public void onSuccess(final OutBean outBean) {
                final List<Bean> allChannelTab = outBean.getDataList();

                NewsMgr.getInstance().saveTabs(allChannelTab);
                CommonUtil.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        setChangelView();

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        }).start();
                    }
                });
            }

            @Override
            public void onError(OutBean outBean) {
                CommonUtil.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // Error type 3 is the same state setChangelView uses for a null tab list;
                        // a click on the layout then retries the request.
                        mErrorLayout.setErrorType(3);
                    }
                });

            }
        });
    }

    /**
     * Looks up the platform's "status_bar_height" dimension by name and returns it in pixels, or 0
     * when no such resource exists.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }


    /**
     * Rewrites each selected tab's id to "<id>_<appId>" and adds an appcode field before
     * batch-saving; id "5" with appId "news" becomes "5_news". The Bean objects in
     * chooseChannelTab are changed in place, so running it twice on the same list appends the
     * suffix again.
     */
    private void saveDatabase() {
        List<Bean> allTabBean = chooseChannelTab;
        System.out.println("runOnUiThread中的allChannelTab.size()" + chooseChannelTab.size());
        for (Bean tabBean : allTabBean) {
            tabBean.replace("id", tabBean.getStr("id") + "_" + appId);
            tabBean.put("appcode", appId);
            int size = tabBean.size();
            System.out.println(size);
        }
        NewsDao.newInstance().batchSave(allTabBean);
    }

    /**
     * Fetches channel details for the logged-in user's code, caches the parsed bean as the app's
     * first news and parses the selected tabs from it. setChangelView then reloads
     * chooseChannelTab from NewsMgr, so saveDatabase, run afterwards on a background thread, works
     * on that list rather than the one parsed here.
     */
    private void getDetailServer(String channel_id) {
        usercode = EMSessionManager.getLoginInfo().getCode();
        NewsMgr.getNewsDetailData(appDef, channel_id, usercode, new CmdCallback() {
            @Override
            public void onSuccess(OutBean outBean) {
                String data = (String) outBean.getData();
                System.out.println("从服务器获取到的数据" + data);
                Bean bean = JsonUtils.toBean(data);
                NewsCacheUtils.writeFirstNews(appId, bean);
                chooseChannelTab = NewsJsonUtil.getChoseChannelTab(bean);
                CommonUtil.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        setChangelView();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                saveDatabase();
                            }
                        }).start();
                    }
                });
            }

            @Override
            public void onError(OutBean outBean) {
                CommonUtil.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        mErrorLayout.setErrorType(3);
                    }
                });
            }
        });
    }


    /**
     * 操作标签返回
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both the request code and the result code must match; any other result only goes to
        // super.
        if (requestCode == CHANNELREQUEST && resultCode == CHANNELRESULT) {
            // Pages are rebuilt first so chooseChannelTab reflects the edited selection before the
            // returned id is looked up in it.
            setChangelView();
            String selectedId = data.getStringExtra(SELECTED);
            Bean tab = NewsMgr.getInstance().getTab(selectedId);
            // indexOf depends on Bean equality with the tab NewsMgr returns, and gives -1 when the
            // tab is not in the selected list.
            int position = chooseChannelTab.indexOf(tab);
            indicator.setCurrentItem(position);//根据item位置重新设置indicator
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Only delegates to setChangelView, which rereads the selection from NewsMgr.
     */
    private void refreshChannel() {
        setChangelView();
    }



    /**
     * 右上方图标
     */
    private void renderRightImage() {

        // The top-right icon opens NewsSettingActivity without waiting for a result.
        setBarRightDrawable(R.drawable.popup_write, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(NewsMainActivity.this, NewsSettingActivity.class));
            }
        });
    }





    /**
     * 设置ViewPage的适配器
     */
    private void setChangelView() {
        // The error layout is hidden first, then set to type 3 when NewsMgr has no selection;
        // after that the fragments, adapter and indicator are rebuilt from the current list.
        chooseChannelTab = NewsMgr.getInstance().getChooseChannelTab();// 已选标签
        try {
            mErrorLayout.setErrorType(EmptyLayout.HIDE_LAYOUT);
            if(chooseChannelTab==null) mErrorLayout.setErrorType(3);
            indicator.setVisibility(View.VISIBLE);
            initFragmentList();
            // A new adapter is built on every call from the freshly filled fragmentList, then the
            // indicator is rebound to the pager and redrawn so the tab titles match.
            adapter = new NewsFragmentPagerAdapter2(getSupportFragmentManager(), chooseChannelTab, fragmentList);
            pager.setAdapter(adapter);
            indicator.setViewPager(pager);
            indicator.notifyDataSetChanged();
            // post defers the measurement until rl_channel has been laid out, so its height is
            // known; a[1] is its on-screen y. With y 200, height 96 and a 72 px status bar,
            // loacation becomes 224.
            final int[] a = new int[2];
            rl_channel.post(new Runnable() {
                @Override
                public void run() {
                    rl_channel.getLocationOnScreen(a);
                    loacation = a[1] + rl_channel.getHeight() - getStatusBarHeight();
                }


            });
        } catch (IllegalStateException e) {
            // The exception is only logged, so the pager and tabs keep whatever state they had
            // reached.
            EMLog.i("IllegalStateException",e.toString());
        }
    }

    /**
     * 初始化FragmentList
     */
    private void initFragmentList() {
        //清空fragList
        fragmentList.clear();
        LogUtil.i(TAG, "initFragmentList被调用");
        //转化list为字符串
        int count = chooseChannelTab.size();
        // Each fragment gets the tab as JSON under "channeltab", the app id under "appCode" and
        // the tab id under "channel_id", so fragment i shows tab i.
        BaseNewsFragment newsFragment;
        for (int i = 0; i < count; i++) {
            Bundle data = new Bundle();
            String allChannelTab_str = JsonUtils.toJson(chooseChannelTab.get(i));
            data.putString("channeltab", allChannelTab_str);
            data.putString("appCode", appId);
            data.putString("appCode", appId);
            data.putString("channel_id", chooseChannelTab.get(i).getStr("id")); //根据channelid去查询对应的数据
            // After the loop this holds the id of the last tab.
            channel_id = chooseChannelTab.get(i).getStr("id");
            LogUtil.i(TAG, i + "---initFragmentList----" + chooseChannelTab.get(i).toString());
            newsFragment = new BaseNewsFragment();
            newsFragment.setArguments(data);
            fragmentList.add(newsFragment);
            LogUtil.i(TAG, i + "----initFragmentList---" + fragmentList.size());
        }
    }

}

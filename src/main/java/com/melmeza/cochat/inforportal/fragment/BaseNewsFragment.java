/*
 * Shows one news channel as a pull-to-refresh list that is filled first from NewsMgr's local data
 * and then paged from the server through getChannelData. The channel code from the arguments picks
 * the path. COMMEND_CODE loads carousel top news plus home items, remembers the last read position
 * and asks for an update count. ATTENTION_CODE shows a follow prompt when empty, and any other
 * code loads plain channel data. The refresh and load-more listeners share the lock flag, and
 * PAGE_NUM holds the next page, or -1 once a short page ends paging. A page 1 result rebuilds the
 * list through initData; later pages are merged into listNewsList and the existing adapter is
 * notified.
 */
package com.melmeza.cochat.inforportal.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.library.PullToRefreshBase;
import com.library.PullToRefreshListView;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.inforportal.activity.ChannelListCreateActivity;
import com.melmeza.cochat.inforportal.adapter.NewsAdapter;
import com.melmeza.cochat.inforportal.bean.NewsEventBean;
import com.melmeza.cochat.inforportal.widget.CycleViewPager2;
import com.melmeza.cochat.news.widget.EmptyLayout;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.utils.CommonUtil;
import com.melmeza.echat.R;
import com.melmeza.function.news.bean.NewsBean;
import com.melmeza.function.news.dao.ProtalChannelDao;
import com.melmeza.function.news.service.NewsMgr;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @Description: 新闻分页通用布局fragment
 */
public class BaseNewsFragment extends Fragment {

    private EmptyLayout mErrorLayout;
    private PullToRefreshListView refreshListView;
    private ListView newsListView;
    private NewsAdapter newsAdapter;
    private BaseActivity mActivity;
    /**
     * Items behind newsAdapter: cleared and refilled from NewsMgr by initData, appended to by the
     * add*TypeData methods, and indexed by readLastIndex in onPause.
     */
    private List<NewsBean> listNewsList = new ArrayList<>();
    /**
     * Carousel items, filled by NewsMgr.divTopData only for COMMEND_CODE; a non-empty list makes
     * initData set up the carousel.
     */
    private List<NewsBean> topNewslist = new ArrayList<>();

    private RelativeLayout rlTopGuanzhu;
    private TextView tvTop;
    private LinearLayout llGuanzhu;
    private Button btnGuanzhu;
    private View footView;
    private CycleViewPager2 cycleViewPager;
    /**
     * True until the carousel view is first attached to the list, so later reloads through
     * initData do not call initTopNews again.
     */
    boolean isFirstLoadTopNews = true;
    //当前顶部频道CODE
    private String channelThisCode = "";
    /**
     * Channel id from the arguments, used for every NewsMgr lookup and server request in this
     * fragment.
     */
    public String channelThisId;
    /**
     * ID of the item saved by onPause in an earlier visit, handed to NewsAdapter.
     */
    private String readLastId;
    /**
     * Request code for ChannelListCreateActivity; because the host activity starts it, the result
     * goes to that activity's onActivityResult.
     */
    private final int ACTIVITY_CHANNEL_LIST_CREATE = 1006;
    /**
     * True when no refresh or load-more request is pending; the listeners clear it before calling
     * getChannelData and both callbacks set it back.
     */
    private boolean lock = true;
    /**
     * Next page to request: set to page + 1 after each response and to -1 by noDataPage, which
     * stops LoadMoreListener until a page 1 response sets it again.
     */
    private int PAGE_NUM = 1;
    private int readLastIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a BaseActivity, or this cast throws.
        mActivity = (BaseActivity) getActivity();
        Bundle extras = getArguments();
        // Missing arguments leave both values empty, so the channel takes the plain-channel
        // branches everywhere.
        channelThisCode = extras != null ? extras.getString("channelCode") : "";
        channelThisId = extras != null ? extras.getString("channelId") : "";
        readLastId = KeyValueMgr.getValue("news_last_position_id");
        // Registered here and unregistered in onDestroy, so NewsEventBean and String events reach
        // this fragment for its whole lifetime.
        EventBus.getDefault().register(this);

        // Only the recommend channel asks the server how many new items arrived.
        if (StringUtils.isNotEmpty(channelThisCode) && channelThisCode.equals("COMMEND_CODE")) {
            getUpdateCount();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_base_news2, container, false);
        refreshListView = (PullToRefreshListView) view.findViewById(R.id.news_list);
        newsListView = refreshListView.getRefreshableView();

        mErrorLayout = (EmptyLayout) view.findViewById(R.id.error_layout);

        rlTopGuanzhu = (RelativeLayout) view.findViewById(R.id.rl_top_guanzhu);
        tvTop = (TextView) view.findViewById(R.id.tv_top);
        tvTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The channel record from NewsMgr drives the toggle: flag 1 means followed, so a
                // tap unfollows, and any other value follows. Nothing happens if the channel is
                // unknown.
                Bean bean = NewsMgr.getInstance().byChannelID(channelThisId);
                if (bean != null) {
                    if (bean.getInt("ATTENTION_FLAG") == 1) {
                        delAttentionFrag(bean);
                    } else {
                        attentionFrag(bean);
                    }
                }
            }
        });
        refreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                if (StringUtils.isNotEmpty(channelThisCode) && channelThisCode.equals("COMMEND_CODE")) {
                    // Estimates the last read item as the last visible row minus 3; for example,
                    // first visible 5 with 8 visible rows gives 10. onPause saves the listNewsList
                    // item at this index.
                    readLastIndex = i + i1 - 3;
                }
                Log.e("hzyyyy", "onScroll: " + "=======i=" + i + ",i1=" + i1 + ",i2=" + i2 + ",index=" + readLastIndex);
            }
        });

        llGuanzhu = (LinearLayout) view.findViewById(R.id.ll_guanzhu);
        btnGuanzhu = (Button) view.findViewById(R.id.btn_guanzhu);
        btnGuanzhu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ChannelListCreateActivity.class);
                getActivity().startActivityForResult(intent, ACTIVITY_CHANNEL_LIST_CREATE);
            }
        });

        mErrorLayout.setOnLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the error layout only shows loading for 1000 ms and then shows the
                // no-data message again; no request is sent.
                mErrorLayout.setErrorType(EmptyLayout.NETWORK_LOADING);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mErrorLayout.setErrorType(7);
                        mErrorLayout.setErrorMessage(mActivity.getString(R.string.the_channel_no_data));
                    }
                }, 1000);
            }
        });

        // The footer holds a progress bar and a text; isShowMoreFootView and showFinalFootView
        // switch between its loading and final states.
        footView = View.inflate(getActivity(), R.layout.jiazhai, null);
        newsListView.addFooterView(footView);
        // Reaching the last item loads PAGE_NUM; pulling down reloads page 1.
        refreshListView.setOnLastItemVisibleListener(new LoadMoreListener());
        refreshListView.setOnRefreshListener(new RefreshNewsListener());
        return view;
    }

    private void attentionFrag(final Bean bean) {
        // Follows the channel on the server. On success the flag becomes 1, is stored through
        // NewsMgr.updateFlag, and the button switches to the unfollow text. On failure it only
        // logs, so the flag and button stay as they were.
        NewsMgr.getInstance().attention(bean.getStr("CHANNEL_ID"), bean.getStr("PORTAL_ID"), new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                bean.set("ATTENTION_FLAG", 1);
                NewsMgr.getInstance().updateFlag(bean);
                setTopText(mActivity.getString(R.string.un_care));
            }

            @Override
            public void onError(OutBean outBean) {
                EMLog.e("ERROR,", outBean.getRealErrorMsg());
            }
        });
    }

    private void delAttentionFrag(final Bean bean) {
        // Mirror of attentionFrag: on success it sets flag 2, stores it and shows the follow text.
        NewsMgr.getInstance().delAttention(bean.getStr("CHANNEL_ID"), bean.getStr("PORTAL_ID"), new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                bean.set("ATTENTION_FLAG", 2);
                NewsMgr.getInstance().updateFlag(bean);
                setTopText(mActivity.getString(R.string.care));
            }

            @Override
            public void onError(OutBean outBean) {
                EMLog.e("ERROR,", outBean.getRealErrorMsg());
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Shows loading before the first load; initData hides it once local data is read.
        mErrorLayout.setErrorType(EmptyLayout.NETWORK_LOADING);
        requestData();
    }

    /**
     * 接收EventBus消息
     *
     * @param eventBean 消息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NewsEventBean eventBean) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isFirstLoadTopNews = true;
        EventBus.getDefault().unregister(this);
    }

    /**
     * 获取数据
     */
    public void requestData() {
        // Fills the list from local data at once, then asks the server for page 1, whose success
        // calls initData again.
        initData();
        getChannelData(1);
    }

    public void initData() {
        try {
            // Cleared first so each call replaces the list instead of adding to it.
            listNewsList.clear();
            if (mErrorLayout != null) {
                mErrorLayout.setErrorType(EmptyLayout.HIDE_LAYOUT);
            }
            if (StringUtils.isNotEmpty(channelThisCode) && channelThisCode.equals("COMMEND_CODE")) {
                // The recommend channel fills both the carousel list and the main list.
                NewsMgr.getInstance().divTopData(topNewslist);
                NewsMgr.getInstance().divHomeTypeData(listNewsList, channelThisId);
            } else if (StringUtils.isNotEmpty(channelThisCode) && channelThisCode.equals("ATTENTION_CODE")) {
                NewsMgr.getInstance().getAttentionTypeData(channelThisId, listNewsList);
            } else {
                NewsMgr.getInstance().getChannelTypeData(channelThisId, listNewsList);
            }
            // An empty followed-channels list swaps the list for the follow prompt and skips the
            // adapter setup.
            if (listNewsList.size() == 0 && StringUtils.isNotEmpty(channelThisCode) && channelThisCode.equals("ATTENTION_CODE")) {
                llGuanzhu.setVisibility(View.VISIBLE);
                refreshListView.setVisibility(View.GONE);
                return;
            } else {
                llGuanzhu.setVisibility(View.GONE);
                refreshListView.setVisibility(View.VISIBLE);
            }
            // An empty list with no carousel items shows the no-data message and skips the
            // adapter. With carousel items alone, the adapter is still set with an empty list.
            if (listNewsList.size() == 0 && topNewslist.size() == 0) {
                mErrorLayout.setErrorType(5);
                mErrorLayout.setErrorMessage(mActivity.getString(R.string.the_channel_no_data));
                return;
            }
        } catch (Exception e) {
            // Any exception in the local load is printed, and the method goes on to set the
            // adapter with whatever listNewsList holds.
            e.printStackTrace();
        }
        // Builds a new adapter on each call, so later pages notify this adapter rather than
        // replace it.
        setListNewsData();
        if (hasTopNews()) {
            // The carousel view is attached once; later calls only pass it new data.
            if (isFirstLoadTopNews) {
                isFirstLoadTopNews = false;
                initTopNews(newsListView);
            }
            setTopNewsData();
        }
    }

    private void setTopText(final String text) {
        // Runs on the UI thread; the un_care text gets the green background and any other text the
        // red one.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (text.equals(mActivity.getString(R.string.un_care))) {
                    tvTop.setBackgroundResource(R.drawable.btn_news_green);
                } else {
                    tvTop.setBackgroundResource(R.drawable.btn_news_danger);
                }
                tvTop.setText(text);
            }
        });
    }

    /**
     * @param page 页码
     */
    public void getChannelData(final int page) {
        // Requests one page. Both branches update views on the UI thread and set PAGE_NUM to page
        // + 1 before the footer logic may lower it to -1.
        NewsMgr.getInstance().getChannelNews(channelThisId, channelThisCode, page, new ShortConnHandler() {
            @Override
            public void onSuccess(final OutBean outBean) {
                if (StringUtils.isNotEmpty(channelThisCode) && channelThisCode.equals("COMMEND_CODE")) {
                    // Stores the fetch time that getUpdateCount later sends as RECENT_TIME.
                    KeyValueMgr.saveValue("NEWS_RECENT_TIME", DateUtils.getCurrentTime(null));
                    CommonUtil.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            List<Bean> dataList = outBean.getDataList();
                            PAGE_NUM = page + 1;
                            if (dataList.size() > 0) {
                                for (Bean bean : dataList) {
                                    // Only the COMMEND_CODE group in the response decides the
                                    // footer: exactly 10 items means more may follow, and any
                                    // other count ends paging. Without such a group, the footer
                                    // and PAGE_NUM = page + 1 stay as they are.
                                    if (bean.getStr("CHANNEL_CODE").equals("COMMEND_CODE")) {
                                        List<Bean> newsList = bean.getList("NEWS_LIST");
                                        if (newsList.size() > 0 && newsList.size() == 10) {
                                            isShowMoreFootView(View.VISIBLE);
                                        } else {
                                            noDataPage();
                                        }
                                    }
                                }
                            }
                            // Page 1 rebuilds the list from NewsMgr through initData instead of
                            // from dataList; later pages are merged and the current adapter is
                            // notified.
                            if (page == 1) {
                                initData();
                            } else {
                                if (dataList.size() > 0) {
                                    addHomeTypeData(dataList);
                                }
                                newsAdapter.notifyDataSetChanged();
                            }
                            refreshListView.onRefreshComplete();
                        }
                    });
                } else {
                    CommonUtil.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            List<Bean> dataList = outBean.getDataList();
                            PAGE_NUM = page + 1;
                            // A full page of 10 keeps the loader. For example, 7 items set
                            // PAGE_NUM to -1 and show the all-loaded text.
                            if (dataList.size() == 10) {
                                isShowMoreFootView(View.VISIBLE);
                            } else {
                                noDataPage();
                            }
                            // An empty response for the followed channel shows the follow prompt
                            // on any page and returns before onRefreshComplete.
                            if (dataList.size() == 0 && StringUtils.isNotEmpty(channelThisCode) && channelThisCode.equals("ATTENTION_CODE")) {
                                llGuanzhu.setVisibility(View.VISIBLE);
                                refreshListView.setVisibility(View.GONE);
                                return;
                            }
                            if (page == 1) {
                                initData();
                            } else {
                                if (dataList.size() > 0) {
                                    addChannelTypeData(channelThisId, dataList);//本地没有的频道
                                }
                                newsAdapter.notifyDataSetChanged();
                            }
                            if (refreshListView != null) {
                                refreshListView.onRefreshComplete();
                            }

                        }
                    });
                }
                // Released as soon as the response arrives on the callback's thread, not after the
                // posted list update runs.
                lock = true;
            }

            @Override
            public void onError(OutBean outBean) {
                CommonUtil.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // Hides the footer; PAGE_NUM is left unchanged, so the next visit to the
                        // last item asks for the same page again.
                        isShowMoreFootView(View.GONE);
                    }
                });
                EMLog.e("ERROR,", outBean.getRealErrorMsg());
                lock = true;
            }
        });
    }

    //将推荐频道中的信息补到重复了本地得频道
    private void addHomeTypeData(List<Bean> dataList) {
        // Looks up the local channel record of type home for this id; if none is found, nothing is
        // added.
        ProtalChannelDao portalChannelDao = new ProtalChannelDao();
        Bean otherBean = portalChannelDao.findTypeData(channelThisId, "home");
        for (Bean bean : dataList) {
            if (bean.getStr("CHANNEL_CODE").equals("COMMEND_CODE")) {
                List<Bean> list = bean.getList("NEWS_LIST");
                if (otherBean != null) {
                    for (Bean newBean : list) {
                        NewsBean thisBean = new NewsBean(newBean);
                        newBean.set("CHANNEL_ID", otherBean.getStr("CHANNEL_ID"));
                        newBean.set("PORTAL_ID", otherBean.getStr("PORTAL_ID"));
                        newBean.set("CHANNEL_NAME", otherBean.getStr("CHANNEL_NAME"));
                        newBean.set("DATA_TYPE", otherBean.getStr("DATA_TYPE"));
                        // contains relies on NewsBean.equals to skip items already in the list.
                        if (!listNewsList.contains(thisBean)) {
                            listNewsList.add(thisBean);
                        }
                    }

                }
            }
        }
    }

    //为非本地频道的新闻补充频道信息并加入列表
    private void addChannelTypeData(String channelThisId, List<Bean> newsList) {
        ProtalChannelDao portalChannelDao = new ProtalChannelDao();
        // Copies the channel fields from the local record of type channel onto each item before
        // wrapping it, so added items carry this channel's ids and name. Nothing is added if the
        // record is missing.
        Bean otherBean = portalChannelDao.findTypeData(channelThisId, "channel");
        if (otherBean != null) {
            for (Bean newBean : newsList) {
                newBean.set("CHANNEL_ID", otherBean.getStr("CHANNEL_ID"));
                newBean.set("PORTAL_ID", otherBean.getStr("PORTAL_ID"));
                newBean.set("CHANNEL_CODE", otherBean.getStr("CHANNEL_CODE"));
                newBean.set("CHANNEL_NAME", otherBean.getStr("CHANNEL_NAME"));
                newBean.set("DATA_TYPE", otherBean.getStr("DATA_TYPE"));
                NewsBean thisBean = new NewsBean(newBean);
                if (!listNewsList.contains(thisBean)) {
                    listNewsList.add(thisBean);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the recommend channel remembers a read position: the item at readLastIndex has its
        // ID saved as news_last_position_id, which onCreate reads back. Index 0 and indexes past
        // the list end save nothing.
        if (StringUtils.isNotEmpty(channelThisCode) && channelThisCode.equals("COMMEND_CODE")) {
            if (listNewsList == null || listNewsList.size() == 0) return;
            if (readLastIndex > 0 && readLastIndex < listNewsList.size()) {
                NewsBean lastNewsBean = listNewsList.get(readLastIndex);
                KeyValueMgr.saveValue("news_last_position_id", lastNewsBean.getStr("ID"));
            }
        }
    }

    /**
     * 设置新闻显示内容
     */
    private void setListNewsData() {
        // Skipped when the fragment has no activity, which leaves the previous adapter in place.
        if (mActivity == null) return;
        newsAdapter = new NewsAdapter(mActivity, channelThisCode, readLastId, listNewsList);
        refreshListView.setAdapter(newsAdapter);
    }

    /**
     * 实例化顶部新闻
     *
     * @param newsListView
     */
    private void initTopNews(ListView newsListView) {
        //实例化轮播图对象
        cycleViewPager = new CycleViewPager2(mActivity);
        // The carousel is given the list view it is shown in.
        cycleViewPager.initView(newsListView);
    }

    /**
     * 设置顶部新闻显示内容
     */
    private void setTopNewsData() {
        // Called on every initData that has top items, replacing the carousel content.
        cycleViewPager.initData(topNewslist);
    }

    private boolean hasTopNews() {
        return topNewslist.size() > 0;
    }

    //上啦刷新
    private class LoadMoreListener implements PullToRefreshBase.OnLastItemVisibleListener {
        @Override
        public void onLastItemVisible() {
            // Loads only while paging has not ended (PAGE_NUM > 0) and no request is pending.
            if (PAGE_NUM > 0 && lock) {
                lock = false;
                getChannelData(PAGE_NUM);
            }
        }
    }

    //下拉刷新
    private class RefreshNewsListener implements PullToRefreshBase.OnRefreshListener<ListView> {

        @Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            // Pull-down reloads page 1, and the response sets PAGE_NUM to 2, which restarts
            // paging. It is ignored while the lock is held.
            if (lock) {
                lock = false;
                getChannelData(1);
            }
        }

    }

    //是否显示加载更多FootView
    private void isShowMoreFootView(int visible) {
        if (footView != null) {
            footView.setVisibility(visible);
            // The progress bar and text follow the given visibility together; the text is always
            // set back to the loading string.
            footView.findViewById(R.id.pb_load_more).setVisibility(visible);
            ((TextView) footView.findViewById(com.melmeza.R.id.text)).setText(com.melmeza.base.R.string.loading1);
            footView.findViewById(com.melmeza.R.id.text).setVisibility(visible);
        }
    }

    //显示最终的底部
    private void noDataPage() {
        // -1 stops LoadMoreListener until a page 1 response resets PAGE_NUM.
        PAGE_NUM = -1;
        String finalText = "";
        // If reading the string throws, for example with mActivity null, the footer is still shown
        // with empty text.
        try {
            finalText = mActivity.getString(R.string.all_load_complete);
            showFinalFootView(finalText);
        } catch (Exception e) {
            showFinalFootView("");
        }
    }

    private void showFinalFootView(String s) {
        if (footView != null) {
            footView.setVisibility(View.VISIBLE);
            // Final footer state: progress hidden, text shown.
            footView.findViewById(R.id.pb_load_more).setVisibility(View.GONE);
            TextView footText = (TextView) footView.findViewById(com.melmeza.R.id.text);
            footText.setText(s);
            footText.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void pageDataEventBus(String refreshDataFlag) {
        // Reloads page 1 when the posted String equals this refresh flag and ignores other
        // strings; it neither checks nor sets lock.
        if (refreshDataFlag.equals("刷新关注数据")) {
            getChannelData(1);
        }
    }

    private void getUpdateCount() {
        Bean bean = new Bean();
        // Sends the last successful recommend fetch time, or the current time when none is stored,
        // and asks how many new items exist since then.
        String recentTime = KeyValueMgr.getValue("NEWS_RECENT_TIME", DateUtils.getCurrentTime(null));
        bean.set("RECENT_TIME",recentTime);
        ShortConnection.doAct("CC_OPEN_PORTAL", "queryNewsRecommendCount", bean,
                new ShortConnHandler() {
                    @Override
                    public void onSuccess(OutBean outBean) {
                        final String count = outBean.getStr("COUNT");
                        // A positive count shows a header with that count for 2000 ms and then
                        // removes it. An empty or zero count shows nothing, and errors are
                        // ignored.
                        if (StringUtils.isNotEmpty(count) && Integer.parseInt(count) > 0) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final View inflate = View.inflate(getContext(), R.layout.news_top_update, null);
                                    TextView tvCount = (TextView) inflate.findViewById(R.id.news_update_tv);
                                    tvCount.setText("有" + count + "条更新");
                                    refreshListView.getRefreshableView().addHeaderView(inflate);
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshListView.getRefreshableView().removeHeaderView(inflate);
                                        }
                                    }, 2000);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(OutBean outBean) {

                    }
                });
    }

}

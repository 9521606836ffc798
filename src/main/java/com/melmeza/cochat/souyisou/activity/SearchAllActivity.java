/*
 * Runs a full-text search across several remote services and shows the results in tabs with paged
 * loading. The service categories are fetched first. They become tabs, with an "all" entry that
 * has an empty key at index 0. Each search sends service_key, iKeyWords and PAGE_NUM to
 * RemoteSearchManager and fills one shared result list that loads more when pulled up. While the
 * user types, suggested terms are fetched, and after a one-second pause the keyword is saved to
 * local history through SearchAllDao. Empty input shows that history, highest SORT first. isGetTab
 * decides whether a search can run at once or must first load the categories through getData. A
 * clicked result opens a webview, an image set or a file, or starts a chat, depending on its
 * fields.
 */
package com.melmeza.cochat.souyisou.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.library.PullToRefreshBase;
import com.library.PullToRefreshListView;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.utils.CommTypeUtils;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.bodyui.MailFileHelper;
import com.melmeza.cochat.souyisou.adapter.CommonNavigatorAdapter;
import com.melmeza.cochat.souyisou.adapter.FullSearchHistoryAdapter;
import com.melmeza.cochat.souyisou.adapter.RecommendAdapter;
import com.melmeza.cochat.souyisou.adapter.SearchContentAdapter;
import com.melmeza.cochat.souyisou.adapter.SearchTabAdapter;
import com.melmeza.cochat.souyisou.dao.SearchAllDao;
import com.melmeza.cochat.souyisou.manager.RemoteSearchManager;
import com.melmeza.cochat.souyisou.pageview.ColorTransitionPagerTitleView;
import com.melmeza.cochat.souyisou.pageview.CommonNavigator;
import com.melmeza.cochat.souyisou.pageview.IPagerIndicator;
import com.melmeza.cochat.souyisou.pageview.IPagerTitleView;
import com.melmeza.cochat.souyisou.pageview.LinePagerIndicator;
import com.melmeza.cochat.souyisou.pageview.MagicIndicator;
import com.melmeza.cochat.souyisou.pageview.SimplePagerTitleView;
import com.melmeza.cochat.souyisou.pageview.ViewPagerHelper;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.utils.ImageVideoSetUtils;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.echat.R;
import com.melmeza.function.news.service.NewsMgr;
import com.melmeza.function.news.utils.LogUtil;
import com.melmeza.function.user.manager.OrgAddressMgr;
import com.melmeza.function.utils.FileUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Acts as its own text watcher and click listener, and as the receiver of result clicks from
 * SearchContentAdapter.
 */
public class SearchAllActivity extends BaseActivity implements SearchContentAdapter.SearchItemClick, TextWatcher, View.OnClickListener {
    public static final String KEYWORDS="keyWords";
    /**
     * Holds the current keyword, which search, getTips and recordSearchContent read at the moment
     * they run. Because it is static, it keeps its value across instances until initView
     * overwrites it from the intent extra, which may be null.
     */
    public static String iKeyWords="";
    public static String DIRECT_OPEN="directOpen";
    private static final String SERVICE_NAME = "SERVICE_NAME";
    private static final String SERVICE_KEY = "SERVICE_KEY";


    private EditText query;
    private ImageView iv_clear;
    private ListView lv_search_history;
    private ListView lv_search_recommend;
    private RelativeLayout rl_his_tips;
    private TextView tv_no_searchData;
    private LinearLayout ll_all_view;
    private MagicIndicator indicator;
    private ViewPager mViewPager;
    private PullToRefreshListView refreshListView;

    /**
     * Index 0 is the "all" entry with an empty SERVICE_KEY, followed by the server's categories. A
     * tab index maps straight onto this list.
     */
    private List<Bean> titles = new ArrayList<>();//tab
    private List<Bean> searchDatas = new ArrayList<>();//搜索到的数据
    private SearchContentAdapter searchContentAdapter;
    /**
     * An empty key means the "all" tab.
     */
    private String service_key = "";
    private FullSearchHistoryAdapter historyAdapter;
    private List<Bean> historyData = new ArrayList<>();
    private List<Bean> recommendData = new ArrayList<>();
    private SearchAllDao hisDao = new SearchAllDao();
    private RecommendAdapter recommendAdapter;
    /**
     * Set to true as soon as getALLServices succeeds, even when it returns no categories. Later
     * searches then skip refetching the categories.
     */
    private boolean isGetTab = false;
    /**
     * Incremented by every search call. getTips compares its snapshot against this to drop
     * suggestions that arrive after a search has started.
     */
    private int searchCount = 0;
    /**
     * onRefresh advances PAGE_NUM only from state 0. State 1 marks a load-more page in flight, so
     * a failed request rolls PAGE_NUM back.
     */
    private int unLock = 0;//是否已获取全部数据 0:  初始化；1:请求中；2：全部数据已获取；3：无数据
    /**
     * Pages are numbered from 1, and reSet returns to 1. Page 1 replaces the results, and later
     * pages append to them.
     */
    private int PAGE_NUM = 1;
    /**
     * Time of the last non-empty text change, used to debounce history recording.
     */
    private long time = 0;
    private static final long DELAY_TIME=1000;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run first: it reads the intent keyword, which initData then uses to choose
        // between showing history and recording the keyword.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_all);
        initView();
        initData();
        setListener();
    }

    private void initView() {
        LinearLayout back_parent=findViewById(R.id.back_parent);
        TextView tv_cancel=findViewById(R.id.tv_cancel);
        query = findViewById(R.id.query);
        iv_clear = findViewById(R.id.iv_search_clear);
        rl_his_tips = findViewById(R.id.rl_his_tips);
        lv_search_history = findViewById(R.id.lv_search_history);
        lv_search_recommend = findViewById(R.id.lv_search_recommend);
        tv_no_searchData = findViewById(R.id.tv_empty_view);
        ll_all_view = findViewById(R.id.ll_all_view);
        indicator = findViewById(R.id.indicator);
        indicator.setBackgroundColor(Color.WHITE);
        mViewPager = findViewById(R.id.view_pager);
        refreshListView = findViewById(R.id.lv_search_content);
        // Only pulling up past the end of the list triggers onRefresh, which loads the next page.
        refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        // The text is set before the watcher is attached below. Prefilling therefore does not fire
        // afterTextChanged, so there is no tips request and no debounced record; initData records
        // the keyword instead.
        iKeyWords=getIntent().getStringExtra(KEYWORDS);
        if(StringUtils.isNotEmpty(iKeyWords)){
            query.setText(iKeyWords);
            iv_clear.setVisibility(View.VISIBLE);
        }

        query.addTextChangedListener(this);
        query.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // If the categories are loaded, the search restarts on tab 0 at page 1 and the tab
                // strip is rebuilt. Otherwise getData loads the categories and runs the search
                // itself when a keyword is present. Returning true consumes the action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (isGetTab) {
                        // titles can still be empty here, because isGetTab is set even when the
                        // server sent no categories.
                        service_key = titles.isEmpty() ? "" : titles.get(0).getStr(SERVICE_KEY);
                        reSet();
                        SearchAllActivity.this.showLoadingDlg("");
                        initTab();
                        search();
                    } else {
                        getData();
                    }
                    return true;
                }
                return false;
            }
        });
        //搜索结果加载更多监听
        refreshListView.setOnRefreshListener(new GetMoreContentListener());

        iv_clear.setOnClickListener(this);
        back_parent.setOnClickListener(this);
        tv_cancel.setOnClickListener(this);

        searchContentAdapter = new SearchContentAdapter(this, searchDatas);
        refreshListView.setAdapter(searchContentAdapter);

        recommendAdapter = new RecommendAdapter(this, recommendData);
        lv_search_recommend.setAdapter(recommendAdapter);

        historyAdapter = new FullSearchHistoryAdapter(this, historyData);
        lv_search_history.setAdapter(historyAdapter);

        // Footer holding the clear-history button, whose click is routed to onClick.
        View view = View.inflate(this, R.layout.clear_his_footer_layout, null);
        LinearLayout ll_clear_history = view.findViewById(R.id.ll_clear_history);
        ll_clear_history.setOnClickListener(this);
        lv_search_history.addFooterView(view);
    }

    private void setListener() {
        lv_search_history.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The chosen history title becomes the keyword; the recommend list does the same
                // with "searchContent".
                iKeyWords = historyData.get(position).getStr("TITLE");
                clickToSearch();
            }
        });
        lv_search_recommend.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                iKeyWords = recommendData.get(position).getStr("searchContent");
                clickToSearch();
            }
        });
    }

    /**
     * Setting the text fires afterTextChanged, which schedules a history record and requests tips
     * before search runs. Example: searchCount is 5, getTips snapshots 5, then search raises it to
     * 6, so those tips are discarded when they arrive.
     */
    private void clickToSearch() {
        query.setText(iKeyWords);
        if (isGetTab && !titles.isEmpty()) {
            service_key = titles.get(0).getStr(SERVICE_KEY);
        } else {
            service_key = "";
        }
        if (isGetTab) {
            showLoadingDlg("");
            reSet();
            initTab();
            search();
        } else {
            getData();
        }
    }

    /**
     * Worked example: with unLock 0 and PAGE_NUM 1, the state becomes 1 and page 2 is requested.
     * In any other state PAGE_NUM stays the same and the same page is requested again. If that
     * page comes back empty, unLock is set to 2 again and the last-page toast shows.
     */
    private class GetMoreContentListener implements PullToRefreshBase.OnRefreshListener<ListView>{

        @Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            if(unLock == 0){
                //还可加载
                unLock = 1;
                PAGE_NUM++;
            }
            search();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Here s is the text before the change, so the icon is set from the old value;
        // onTextChanged then sets it from the new one.
        if(StringUtils.isNotEmpty(s.toString())){
            iv_clear.setVisibility(View.VISIBLE);
        }else{
            iv_clear.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if(StringUtils.isNotEmpty(s.toString())){
            iv_clear.setVisibility(View.VISIBLE);
        }else{
            iv_clear.setVisibility(View.GONE);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (StringUtils.isNotEmpty(editable.toString())) {
            // The typed text replaces the keyword immediately, even while a search may still be
            // using the old one.
            iKeyWords=editable.toString();
            long pastTime = System.currentTimeMillis() - time;
            time = System.currentTimeMillis();
            // Debounce step: a change within 1000 ms of the previous one cancels the pending
            // record before posting a new one. Example: "a" typed at t=0 and "ab" at t=400 means
            // only "ab" is recorded, at about t=1400.
            if(time==0||pastTime<DELAY_TIME){
                EchatAppUtil.getHandler().removeCallbacks(runnable);
            }
            //输入停顿后再记录搜索内容
            EchatAppUtil.getHandler().postDelayed(runnable, DELAY_TIME);
            // Suggestions are requested on every non-empty change, with no delay.
            getTips();
        } else {
            // Clearing the input returns to the history view and hides the suggestions and the
            // results.
            disHistory();
            rl_his_tips.setVisibility(View.VISIBLE);
            lv_search_history.setVisibility(View.VISIBLE);
            lv_search_recommend.setVisibility(View.GONE);
            ll_all_view.setVisibility(View.GONE);
        }
    }

    /**
     * With no keyword, history is shown. With one, history stays hidden and the keyword is posted
     * for recording right away, with no delay. Either way getData loads the categories, and it
     * searches only when a keyword is present.
     */
    private void initData() {
        if(StringUtils.isEmpty(iKeyWords)){
            disHistory();
        }else{
            lv_search_history.setVisibility(View.GONE);
            //搜索记录
            loadHisData();
            EchatAppUtil.getHandler().post(runnable);
        }
        getData();
    }

    private void disHistory() {
        loadHisData();
        lv_search_recommend.setVisibility(View.GONE);
        if (historyData != null && historyData.size() > 0) {
            lv_search_history.setVisibility(View.VISIBLE);
            historyAdapter.notifyDataSetChanged();
        } else {
            lv_search_history.setVisibility(View.GONE);
        }
    }

    /**
     * Reloads the history from the DAO and orders it by SORT, highest first, so the newest record
     * leads.
     */
    private void loadHisData(){
        loadSerchContentHistory();
        //排序
        Collections.sort(historyData, new Comparator<Bean>() {
            @Override
            public int compare(Bean o1, Bean o2) {
                // Descending order: an entry with SORT 4 comes before one with SORT 1.
                return o2.getInt("SORT")-o1.getInt("SORT");
            }
        });
    }

    /**
     * Replaces the in-memory history with whatever hisDao.finds(null) returns. A null or empty
     * result leaves the list empty.
     */
    private void loadSerchContentHistory() {
        historyData.clear();
        List<Bean> historyList=hisDao.finds(null);
        if(null!=historyList && historyList.size() >0){
            historyData.addAll(historyList);
        }
    }

    //获取所有分类
    private void getData() {
        // The loading dialog stays up through the first search when a keyword exists, and that
        // search's callback dismisses it. Otherwise it is dismissed here.
        showLoadingDlg("");
        RemoteSearchManager.getALLServices(new CmdCallback() {
            @Override
            public void onSuccess(OutBean outBean) {
                LogUtil.i("srch", "获取所有分组类型onSuccess：outBean.json=" + JsonUtils.toJson(outBean));
                // Set on the callback's thread before the UI work is posted, and regardless of
                // whether the list is empty.
                isGetTab = true;
                List<Bean> dataList = outBean.getDataList();
                // The list and view changes are posted to the UI thread.
                SearchAllActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dataList != null && dataList.size() > 0) {
                            titles.clear();
                            // Builds the "all" tab with an empty key and places it ahead of the
                            // server categories, so it is selected first.
                            Bean bean = new Bean();
                            bean.set(SERVICE_NAME, SearchAllActivity.this.getResources().getString(com.melmeza.base.R.string.all_add));
                            bean.set(SERVICE_KEY, "");
                            titles.add(bean);
                            titles.addAll(dataList);
                            service_key = titles.get(0).getStr(SERVICE_KEY);
                            if (StringUtils.isNotEmpty(iKeyWords)) {
                                ll_all_view.setVisibility(View.VISIBLE);
                                initTab();
                                // Previous results are cleared before the first page so that old
                                // rows do not mix with the new ones.
                                searchDatas.clear();
                                search();
                            } else {
                                SearchAllActivity.this.cancelLoadingDlg();
                            }
                        } else {
                            SearchAllActivity.this.cancelLoadingDlg();
                            // With no categories, the tab and results area stays hidden.
                            ll_all_view.setVisibility(View.GONE);
                        }
                    }
                });
            }

            @Override
            public void onError(OutBean outBean) {
                SearchAllActivity.this.cancelLoadingDlg();
                SearchAllActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ll_all_view.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    //搜索操作
    private void search() {
        // search resets nothing itself. Callers that start a new query or tab call reSet first,
        // and load-more relies on the PAGE_NUM that onRefresh has already advanced.
        LogUtil.i("srch", "service_key:" + service_key + ",iKeyWords:" + iKeyWords +",PAGE_NUM:" + PAGE_NUM);
        searchCount++;
        RemoteSearchManager.getSearchData(service_key, iKeyWords, PAGE_NUM, new CmdCallback() {
            @Override
            public void onSuccess(OutBean outBean) {
                SearchAllActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The in-flight state is cleared first, and the page check below may then
                        // set state 2 or 3.
                        unLock=0;
                        SearchAllActivity.this.cancelLoadingDlg();
                        refreshListView.onRefreshComplete();
                        LogUtil.longi("srch", "查询数据返回onSuccess：outBean.json=" + JsonUtils.toJson(outBean));

                        //当前页数据
                        List<Bean> _DATA_ = outBean.getDataList();

                        // Examples: page 1 with 20 rows replaces the list with them. Page 3 with
                        // no rows sets state 2 and shows the last-page toast. Page 1 with no rows
                        // sets state 3 and leaves the list that reSet already emptied, so showData
                        // shows the empty view.
                        if (_DATA_ != null && _DATA_.size() > 0) {
                            if(PAGE_NUM==1){
                                searchDatas.clear();
                            }
                            searchDatas.addAll(outBean.getDataList());
                        }else{
                            if(PAGE_NUM==1){
                                unLock = 3;
                            }else{
                                unLock = 2;
                            }
                        }
                        if(unLock == 2){
                            //无更多数据
                            ToastUtils.shortMsg(getResources().getString(R.string.last_page_data));
                        }

                        ll_all_view.setVisibility(View.VISIBLE);
                        rl_his_tips.setVisibility(View.GONE);
                        // The empty view is hidden here, and showData shows it again if there are
                        // no rows.
                        tv_no_searchData.setVisibility(View.GONE);
                        showData();
                    }
                });
            }

            @Override
            public void onError(OutBean outBean) {
                LogUtil.longi("srch", "查询数据返回onError：outBean.json=" + outBean.toString());
                SearchAllActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed load-more rolls the page back, for example from 2 to 1, so the
                        // next pull asks for page 2 again.
                        if (unLock == 1) {
                            PAGE_NUM--;
                        }
                        unLock=0;
                        SearchAllActivity.this.cancelLoadingDlg();
                        refreshListView.onRefreshComplete();
                        rl_his_tips.setVisibility(View.GONE);
                        ll_all_view.setVisibility(View.VISIBLE);
                        tv_no_searchData.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    /**
     * Posted by afterTextChanged and initData. It reads iKeyWords when it runs, not when it was
     * posted.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            recordSearchContent();
        }
    };

    //记录搜索内容
    private synchronized void recordSearchContent() {
        int sort = 0;
        loadSerchContentHistory();
        for (int i = 0; i < historyData.size(); i++) {
            if (historyData.get(i).getStr("TITLE").equals(iKeyWords)) {
                return;
            }
            if(sort<historyData.get(i).getInt("SORT")){
                sort = historyData.get(i).getInt("SORT");
            }
        }

        Bean bean = new Bean();
        bean.set("TITLE", iKeyWords);
        bean.set("ID", System.currentTimeMillis());
        bean.set("SORT", sort + 1);
        hisDao.save(bean);
    }

    /**
     * Empties both the stored history and the in-memory history, then hides the history list.
     */
    private void delSearchHis(){
        if(hisDao==null){
            hisDao=new SearchAllDao();
        }
        hisDao.clear();
        historyData.clear();
        historyAdapter.notifyDataSetChanged();
        lv_search_history.setVisibility(View.GONE);
    }

    /**
     * Turns each returned string into a bean under "searchContent", the field the recommend click
     * reads. A null or empty result leaves the previous suggestions unchanged, and an error only
     * dismisses the dialog.
     */
    private void getTips() {
        showLoadingDlg("");
        // Snapshot of the search counter when this request is made.
        final int tipsSearchCount = searchCount;
        RemoteSearchManager.getDataTips(iKeyWords, "about", new CmdCallback() {
            @Override
            public void onSuccess(OutBean outBean) {
                SearchAllActivity.this.cancelLoadingDlg();
                LogUtil.i("srch", "获取的相关词条返回：outBean.json=" + JsonUtils.toJson(outBean));
                List<String> data_ = outBean.getList("_DATA_");
                if (data_ != null && data_.size() > 0) {
                    final List<Bean> list = new ArrayList<>();
                    for (int i = 0; i < data_.size(); i++) {
                        Bean bean = new Bean();
                        bean.set("searchContent", data_.get(i));
                        list.add(bean);
                    }

                    SearchAllActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Suggestions are dropped if any search started after they were
                            // requested, so they never cover its results.
                            if (tipsSearchCount != searchCount) {
                                return;
                            }
                            ll_all_view.setVisibility(View.GONE);
                            tv_no_searchData.setVisibility(View.GONE);
                            rl_his_tips.setVisibility(View.VISIBLE);
                            lv_search_history.setVisibility(View.GONE);
                            lv_search_recommend.setVisibility(View.VISIBLE);
                            recommendData.clear();
                            recommendData.addAll(list);
                            recommendAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }

            @Override
            public void onError(OutBean outBean) {
                SearchAllActivity.this.cancelLoadingDlg();
            }
        });
    }

    /**
     * Prepares for a new query or tab: back to page 1, load-more unlocked, and the result list
     * cleared on screen.
     */
    private void reSet() {
        unLock = 0;
        PAGE_NUM = 1;
        searchDatas.clear();
        searchContentAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.back_parent:
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.iv_search_clear:
                // Setting empty text fires afterTextChanged, which switches to the history view.
                query.setText("");
                iv_clear.setVisibility(View.GONE);
                break;
            case R.id.ll_clear_history:
                delSearchHis();
                break;
        }
    }

    /**
     * A new pager adapter and navigator are built from titles on every call, so the tabs always
     * match the current list.
     */
    private void initTab() {
        indicator.setVisibility(View.VISIBLE);
        SearchTabAdapter searchTabAdapter = new SearchTabAdapter(titles);
        mViewPager.setAdapter(searchTabAdapter);

        CommonNavigator commonNavigator = new CommonNavigator(this);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return titles.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                SimplePagerTitleView simplePagerTitleView = new ColorTransitionPagerTitleView(context);
                simplePagerTitleView.setNormalColor(Color.GRAY);
                simplePagerTitleView.setSelectedColor(getResources().getColor(R.color.btn_logout_normal));
                simplePagerTitleView.setTextSize(16);
                simplePagerTitleView.setText(titles.get(index).getStr(SERVICE_NAME));
                simplePagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping a tab selects its category and restarts the search from page 1
                        // with the current keyword.
                        mViewPager.setCurrentItem(index);
                        service_key = titles.get(index).getStr(SERVICE_KEY);
                        reSet();
                        SearchAllActivity.this.showLoadingDlg("");
                        search();
                    }
                });
                return simplePagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator linePagerIndicator = new LinePagerIndicator(context);
                linePagerIndicator.setMode(LinePagerIndicator.MODE_WRAP_CONTENT);
                linePagerIndicator.setColors(getResources().getColor(R.color.btn_logout_normal));
                linePagerIndicator.setLineHeight(8f);
                return linePagerIndicator;
            }
        });
        indicator.setNavigator(commonNavigator);
        ViewPagerHelper.bind(indicator, mViewPager);
    }

    /**
     * On page 1 only, stackFromBottom is set true and then false, so it ends false. Later pages
     * only notify the adapter. When there are no rows, the empty view is shown.
     */
    private void showData() {
        if (searchDatas != null && searchDatas.size() > 0) {
            if(PAGE_NUM==1){
                ListView mlist = refreshListView.getRefreshableView();
                if(!mlist.isStackFromBottom()) {
                    mlist.setStackFromBottom(true);
                }
                mlist.setStackFromBottom(false);
            }
            searchContentAdapter.notifyDataSetChanged();
        } else {
            tv_no_searchData.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSearchItemClick(Bean item) {
        final String beanType = item.getStr("MSG_TYPE");
        String service=item.getStr("service");
        if(StringUtils.isNotEmpty(service)&&(service.equals("OA_GW_GONGWEN")||service.equals("OA_GW_GONGWEN_QB"))){
            //公文、公文备案
            String url = item.getStr("mobile_url");
            String title = item.getStr("title");
            WebviewParam param = WebviewParam.toParam(null, title, url, CommTypeUtils.NULL);
            OpenUrlUtils.open(this, param);
        }else {
            if (StringUtils.isNotEmpty(beanType)) {
                switch (beanType) {
                    case "PHOTOS":
                        //图片
                        ImageVideoSetUtils.toShowImageSet(this, item);
                        break;
                    case "VIDEOS":
                        //新闻公告
                    case "PLAINTEXT":
                        //新闻公告
                    case "RichText":
                        //新闻公告
                        try {
                            WebviewParam param = new WebviewParam();
                            param.hideHeader = false;
                            param.showNewsHead = true;
                            param.newsTitle = item.getStr("title");
                            param.title = item.getStr("title");
                            param.displayShareMenu = false;
                            param.showCircleLoading = false;
                            // The page URL comes from the item's id through NewsMgr, not from a
                            // URL field on the item.
                            param.url = NewsMgr.getInstance().getUrl(item.getStr("id"));
                            OpenUrlUtils.open(this, param, ImageVideoSetUtils.beanForwardToWebView(2, item));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case "FILES":
                        //文件
                        MailFileHelper.openFileStandard(this, FileUtils.getRemoteFileId(item.getStr("FILE_ID")), item.getStr("title"), null, null, null);
                        break;
                }
            } else {
                //通讯录
                Bean bean = new Bean();
                // The contact is added by the item's id before the chat starts with that id and
                // title.
                bean.set("CT_UID", item.getStr("id"));
                OrgAddressMgr.addContact(bean, null);
                startChat(item.getStr("id"), item.getStr("title"), IDUtils.IDType.TYPE_USER);
            }
        }
    }
}

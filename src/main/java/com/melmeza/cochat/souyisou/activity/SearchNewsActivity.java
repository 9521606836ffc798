/*
 * Drives a full-text search screen: typing shows suggested terms, an empty box shows the stored
 * search history, and a submitted keyword fetches paged results filtered by a service tab. getData
 * loads the service list and sets isGetTab, after which search sends service_key, iKeyWords and
 * PAGE_NUM and fills searchDatas for the pull-to-refresh list. A handler runnable writes the
 * keyword to the history store after a one-second pause in typing. The fields unLock, PAGE_NUM and
 * searchCount coordinate paging and let late suggestion replies be dropped, and a result click is
 * routed by item type to a web view, an image viewer, a file opener or a chat.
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
 * @description: 嗖一嗖 搜一搜
 */
public class SearchNewsActivity extends BaseActivity implements SearchContentAdapter.SearchItemClick, TextWatcher, View.OnClickListener {
    private EditText query;
    private LinearLayout ll_all_view;
    private MagicIndicator indicator;
    private ViewPager mViewPager;
    private PullToRefreshListView refreshListView;
    private ImageView iv_clear;
    private SearchContentAdapter searchContentAdapter;
    private TextView tv_no_searchData;
    /**
     * After getData succeeds, index 0 is a synthetic all entry with an empty SERVICE_KEY, followed
     * by the services from the server; a tab index maps straight into this list.
     */
    private List<Bean> titles = new ArrayList<>();//标题
    /**
     * Backing list of the results adapter; a reply for page one replaces its contents, while
     * replies for later pages append to it.
     */
    private List<Bean> searchDatas = new ArrayList<>();
    /**
     * Service filter sent with every search; the leading synthetic tab sets it to an empty string,
     * and a tab click sets it to that tab's key.
     */
    private String service_key = "";
    private static final String SERVICE_KEY = "SERVICE_KEY";
    private FullSearchHistoryAdapter historyAdapter;
    private RecommendAdapter recommendAdapter;
    private ListView lv_search_history, lv_search_recommend;
    private static final String SERVICE_NAME = "SERVICE_NAME";
    private List<Bean> historyData = new ArrayList<>();//搜索历史记录
    private List<Bean> recommendData = new ArrayList<>();//相关搜索词
    /**
     * Local store of history rows, each holding TITLE, ID and SORT.
     */
    private SearchAllDao hisDao = new SearchAllDao();
    private RelativeLayout rl_his_tips;
    /**
     * 延迟时间
     */
    private static final long DELAY_TIME = 1000L;
    /**
     * Set to true once the service list request succeeds; until then a submitted search calls
     * getData, which runs the search itself when it finishes.
     */
    private boolean isGetTab = false;
    /**
     * Incremented by each search call; getTips compares it before and after its request to drop
     * suggestions that arrive after a search has started.
     */
    private int searchCount = 0;
    /**
     * Static, so the current keyword is shared by every instance of this screen; it is set from
     * the launching intent, by typing, and by history or suggestion clicks.
     */
    public static String iKeyWords = "";
    /**
     * KEYWORDS 查询关键字
     * */
    public static final String KEYWORDS ="keyWords";
    public static String DIRECT_OPEN="directOpen";

    /**
     * initView must run first because it reads the keyword from the intent, which initData then
     * checks; the list click handlers are attached last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_all);
        initView();
        initData();
        setListener();
    }

    private void initView() {
        LinearLayout back_parent = findViewById(R.id.back_parent);
        TextView tv_cancel = findViewById(R.id.tv_cancel);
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
        refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        // The keyword is put into the box before the text watcher is attached, so prefilling
        // requests no suggestions and schedules no history record; initData records it instead.
        iKeyWords=getIntent().getStringExtra(KEYWORDS);
        if(StringUtils.isNotEmpty(iKeyWords)){
            query.setText(iKeyWords);
            iv_clear.setVisibility(View.VISIBLE);
        }
        query.addTextChangedListener(this);
        query.setOnEditorActionListener(new TextView.OnEditorActionListener() {//软键盘 搜索监听
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // With tabs already loaded, the tabs are rebuilt, paging returns to page one and a
                // search runs with whatever service_key is set; otherwise getData loads the tabs
                // and searches on success if a keyword exists.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {//执行搜索动作
                    if (isGetTab) {
                        showLoadingDlg("");
                        initTab();
                        reSet();
                        search();
                    } else {
                        getData();
                    }
                    // Returning true consumes the search action; any other editor action falls
                    // through to default handling.
                    return true;
                }
                return false;
            }
        });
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
        // The footer appended to the history list holds the clear-history control, which onClick
        // handles.
        View view = View.inflate(this, R.layout.clear_his_footer_layout, null);
        LinearLayout ll_clear_history = view.findViewById(R.id.ll_clear_history);
        ll_clear_history.setOnClickListener(this);
        lv_search_history.addFooterView(view);
    }

    private void setListener() {
        //搜索历史记录点击搜索项，进行搜索
        lv_search_history.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // History rows keep the keyword under TITLE, while suggestion rows built in
                // getTips keep it under searchContent.
                iKeyWords = historyData.get(position).getStr("TITLE");
                clickToSearch();
            }
        });
        //相关搜索点击搜索项，进行搜索
        lv_search_recommend.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                iKeyWords = recommendData.get(position).getStr("searchContent");
                clickToSearch();
            }
        });
    }

    /**
     * setText fires afterTextChanged first, which calls getTips with the current searchCount; the
     * search started below then increments searchCount, so that suggestion reply is ignored and
     * the results stay visible.
     */
    private void clickToSearch() {
        query.setText(iKeyWords);
        // The filter returns to the first tab's key, or to an empty key while no tabs exist.
        if (isGetTab && titles.size() > 0) {
            service_key = titles.get(0).getStr(SERVICE_KEY);
        } else {
            service_key = "";
        }
        if (isGetTab) {
            showLoadingDlg("");
            initTab();
            reSet();
            search();
        } else {
            getData();
        }
    }

    /**
     * This sees the text before the edit, so the clear icon may briefly follow the old text until
     * onTextChanged sets it from the new text.
     */
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        if (StringUtils.isNotEmpty(charSequence.toString())) {
            iv_clear.setVisibility(View.VISIBLE);
        } else {
            iv_clear.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        if (StringUtils.isNotEmpty(charSequence.toString())) {
            iv_clear.setVisibility(View.VISIBLE);
        } else {
            iv_clear.setVisibility(View.GONE);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (StringUtils.isNotEmpty(editable.toString())) {
            this.iKeyWords = editable.toString();//监听输入框输入内容
            // pastTime is the gap since the previous non-empty edit. Example: edits at 0, 400 and
            // 900 ms each have a gap under 1000 ms, so each one after the first cancels the
            // pending record and reposts it; the record then runs once, at 1900 ms, with the text
            // present at that moment.
            long pastTime = System.currentTimeMillis() - time;
            time = System.currentTimeMillis();
            if (time == 0 || pastTime < DELAY_TIME) {
                EchatAppUtil.getHandler().removeCallbacks(runnable);
            }
            EchatAppUtil.getHandler().postDelayed(runnable, DELAY_TIME);//记录搜索内容
            // Suggestions are requested on every non-empty edit, with no delay.
            getTips();
        } else {
            // Clearing the box hides results and suggestions and shows the freshly reloaded
            // history.
            disHistory();
            rl_his_tips.setVisibility(View.VISIBLE);
            lv_search_history.setVisibility(View.VISIBLE);
            lv_search_recommend.setVisibility(View.GONE);
            ll_all_view.setVisibility(View.GONE);
        }
    }

    /**
     * With a keyword from the intent, history is loaded but hidden and the keyword is recorded at
     * once rather than after the typing delay; getData runs in both cases and searches only when a
     * keyword exists.
     */
    private void initData() {
        if (StringUtils.isEmpty(iKeyWords)) {
            disHistory();
        } else {
            lv_search_history.setVisibility(View.GONE);
            loadHisData();
            EchatAppUtil.getHandler().post(runnable);
        }
        getData();
    }

    /**
     * 搜索历史
     */
    private void disHistory() {
        // Reloads from the store on each call, so records saved since the last display appear; the
        // history list is shown only when at least one row exists.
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
     * 加载历史搜索 并排序
     */
    private void loadHisData() {
        // Higher SORT comes first because the comparator returns t2 minus t1: for t1 = 2 and t2 =
        // 5 it returns 3, placing t2 ahead. recordSearchContent gives each new entry the highest
        // SORT, so the newest search leads.
        loadSerchContentHistory();
        Collections.sort(historyData, new Comparator<Bean>() {
            @Override
            public int compare(Bean t1, Bean t2) {
                return t2.getInt("SORT") - t1.getInt("SORT");
            }
        });
    }

    private void loadSerchContentHistory() {
        // Clearing first keeps repeated loads from duplicating rows; a null or empty result from
        // the store leaves the list empty.
        historyData.clear();
        List<Bean> historyList = hisDao.finds(null);
        if (historyList != null && historyList.size() > 0) {
            historyData.addAll(historyList);
        }
    }

    private void getData() {
        showLoadingDlg("");
        RemoteSearchManager.getALLServices(new CmdCallback() {
            @Override
            public void onSuccess(OutBean outBean) {
                LogUtil.i("dzw", "获取所有分组类型onSuccess：outBean.json=" + JsonUtils.toJson(outBean));
                // isGetTab turns true on any success reply, even with an empty list, so later
                // searches skip this request and use the current titles.
                isGetTab = true;
                List<Bean> dataList = outBean.getDataList();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dataList != null && dataList.size() > 0) {
                            titles.clear();
                            // The synthetic all entry is prepended, and service_key is reset to
                            // its key.
                            Bean bean = new Bean();
                            bean.set(SearchNewsActivity.SERVICE_NAME, getResources().getString(com.melmeza.base.R.string.all_add));
                            bean.set(SearchNewsActivity.SERVICE_KEY, "");
                            titles.add(bean);
                            titles.addAll(dataList);
                            service_key = titles.get(0).getStr(SERVICE_KEY);
                            // Without a keyword, no tabs are built and only the loading dialog is
                            // closed; the next submitted search builds them.
                            if (StringUtils.isNotEmpty(iKeyWords)) {
                                ll_all_view.setVisibility(View.VISIBLE);
                                initTab();
                                searchDatas.clear();
                                search();
                            } else {
                                cancelLoadingDlg();
                            }
                        } else {
                            // An empty service list hides the results area and leaves titles
                            // unchanged.
                            cancelLoadingDlg();
                            ll_all_view.setVisibility(View.GONE);
                        }
                    }
                });
            }

            @Override
            public void onError(OutBean outBean) {
                // On failure isGetTab stays false, so the next submitted search retries getData.
                cancelLoadingDlg();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ll_all_view.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    private void search() {
        LogUtil.i("dzw", "service_key:" + service_key + ",iKeyWords:" + iKeyWords + ",PAGE_NUM:" + PAGE_NUM);
        // Incremented before the request goes out, so a suggestion request already in flight is
        // ignored when it returns.
        searchCount++;
        RemoteSearchManager.getSearchData(service_key, iKeyWords, PAGE_NUM, new CmdCallback() {
            @Override
            public void onSuccess(OutBean outBean) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // unLock is reset first, then set to 3 when page one is empty or to 2 when
                        // a later page is empty. Example: page 3 comes back empty, unLock becomes
                        // 2, the last-page toast shows, and because the pull listener increments
                        // only from 0, the next pull asks for page 3 again.
                        unLock = 0;
                        cancelLoadingDlg();
                        refreshListView.onRefreshComplete();
                        LogUtil.longi("dzw", "查询数据返回onSuccess：outBean.json=" + JsonUtils.toJson(outBean));
                        List<Bean> _DATA_ = outBean.getDataList();
                        if (_DATA_ != null && _DATA_.size() > 0) {
                            if (PAGE_NUM == 1) {//刷新数据 清空数据重新加载
                                searchDatas.clear();
                            }
                            searchDatas.addAll(outBean.getDataList());
                        } else {
                            if (PAGE_NUM == 1) {
                                unLock = 3;
                                searchDatas.clear();
                                searchContentAdapter.notifyDataSetChanged();
                            } else {
                                unLock = 2;
                            }
                        }
                        if (unLock == 2) {
                            ToastUtils.shortMsg(getResources().getString(R.string.last_page_data));
                        }
                        // Each success shows the results area and hides history and suggestions;
                        // showData then chooses between the list and the empty text.
                        ll_all_view.setVisibility(View.VISIBLE);
                        rl_his_tips.setVisibility(View.GONE);
                        tv_no_searchData.setVisibility(View.GONE);
                        showData();
                    }
                });
            }

            @Override
            public void onError(OutBean outBean) {
                LogUtil.longi("dzw", "查询数据返回onError：outBean.json=" + outBean.toString());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // unLock 1 means a pull had already advanced PAGE_NUM, so the step is
                        // undone and a retry asks for the same page. Example: pulling from page 2
                        // requests page 3, which fails, so PAGE_NUM goes back to 2.
                        if (unLock == 1) {
                            PAGE_NUM--;
                        }
                        unLock = 0;
                        cancelLoadingDlg();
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
     * Posted by initData and afterTextChanged; it only records the current keyword into history.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            recordSearchContent();
        }
    };
    /**
     * Time in milliseconds of the previous non-empty edit, starting at 0.
     */
    private long time = 0;

    /**
     * Reloads history, then returns without saving if an identical TITLE exists, which leaves its
     * order unchanged; otherwise it saves one above the highest SORT. Example: SORT values 3, 5
     * and 1 give 6, and an empty history gives 1.
     */
    private synchronized void recordSearchContent() {
        loadSerchContentHistory();
        int sort = 0;
        for (int i = 0; i < historyData.size(); i++) {//逐个匹配记录
            if (historyData.get(i).getStr("TITLE").equals(iKeyWords)) {
                return;
            } else {
                if (sort < historyData.get(i).getInt("SORT")) {
                    sort = historyData.get(i).getInt("SORT");
                }
            }
        }
        Bean bean = new Bean();
        bean.set("TITLE", iKeyWords);
        bean.set("ID", System.currentTimeMillis());
        bean.set("SORT", sort + 1);
        hisDao.save(bean);
    }

    /**
     * Empties both the store and the in-memory list and hides the history list; suggestions are
     * left as they are.
     */
    private void delSearchHis() {
        if (hisDao == null) {
            hisDao = new SearchAllDao();
        }
        hisDao.clear();
        historyData.clear();
        historyAdapter.notifyDataSetChanged();
        lv_search_history.setVisibility(View.GONE);
    }

    /**
     * 获取关联搜索相关词
     */
    private void getTips() {
        showLoadingDlg("");
        // Snapshot of searchCount, compared on the main thread when the reply comes back.
        final int tipsSearchCount = searchCount;
        RemoteSearchManager.getDataTips(iKeyWords, "about", new CmdCallback() {
            @Override
            public void onSuccess(OutBean outBean) {
                cancelLoadingDlg();
                LogUtil.i("dzw", "获取的相关词条返回：outBean.json=" + JsonUtils.toJson(outBean));
                // Each string in _DATA_ becomes a row keyed searchContent, which the suggestion
                // click reads back; a null or empty reply leaves the previous suggestions in
                // place.
                List<String> data_ = outBean.getList("_DATA_");
                if (data_ != null && data_.size() > 0) {
                    final List<Bean> list = new ArrayList<>();
                    for (int i = 0; i < data_.size(); i++) {
                        Bean bean = new Bean();
                        bean.set("searchContent", data_.get(i));
                        list.add(bean);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (tipsSearchCount != searchCount) {
                                return;
                            }
                            // Suggestions replace both history and results in the visible area.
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
                cancelLoadingDlg();
            }
        });
    }

    /**
     * Returns paging to page one in the idle state and empties the results at once, so old rows
     * are not shown while the new request runs.
     */
    private void reSet() {
        unLock = 0;
        PAGE_NUM = 1;
        searchDatas.clear();
        searchContentAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back_parent || id == R.id.tv_cancel) {
            finish();
        } else if (id == R.id.iv_search_clear) {
            // Emptying the box fires afterTextChanged with empty text, which brings the history
            // list back.
            query.setText("");
            iv_clear.setVisibility(View.GONE);
        } else if (id == R.id.ll_clear_history) {
            delSearchHis();
        }
    }

    /**
     * A pull from the end advances the page only when unLock is 0; in states 1, 2 or 3 PAGE_NUM
     * stays put and the same page is requested again.
     */
    private class GetMoreContentListener implements PullToRefreshBase.OnRefreshListener<ListView> {
        @Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            if (unLock == 0) {
                unLock = 1;
                PAGE_NUM++;
            }
            search();
        }
    }

    /**
     * Rebuilds the pager adapter and navigator from the current titles on every call; the
     * indicator is set to GONE here, and nothing else in this class changes its visibility.
     */
    private void initTab() {
        indicator.setVisibility(View.GONE);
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
                simplePagerTitleView.setSelectedColor(SearchNewsActivity.this.getResources().getColor(R.color.btn_logout_normal));
                simplePagerTitleView.setTextSize(16);
                simplePagerTitleView.setText(titles.get(index).getStr(SERVICE_NAME));
                // A title click selects its page, switches the filter to that tab's key and
                // restarts the search from page one.
                simplePagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mViewPager.setCurrentItem(index);
                        service_key = titles.get(index).getStr(SERVICE_KEY);
                        reSet();
                        showLoadingDlg("");
                        search();
                    }
                });
                return simplePagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                // The underline is sized to the title text and uses the same colour as the
                // selected title.
                LinePagerIndicator linePagerIndicator = new LinePagerIndicator(context);
                linePagerIndicator.setMode(LinePagerIndicator.MODE_WRAP_CONTENT);
                linePagerIndicator.setColors(SearchNewsActivity.this.getResources().getColor(R.color.btn_logout_normal));
                linePagerIndicator.setLineHeight(8);
                return linePagerIndicator;
            }
        });
        indicator.setNavigator(commonNavigator);
        // Binding keeps the indicator in step with pager swipes, but only a title click changes
        // service_key.
        ViewPagerHelper.bind(indicator, mViewPager);
    }

    /**
     * For page one with rows, stackFromBottom is switched to true and then to false, so the list
     * ends stacking from the top and lays out again; with no rows the empty text is shown.
     */
    private void showData() {
        if (searchDatas != null && searchDatas.size() > 0) {
            if (PAGE_NUM == 1) {
                ListView mlist = refreshListView.getRefreshableView();
                if (!mlist.isStackFromBottom()) {
                    mlist.setStackFromBottom(true);
                }
                mlist.setStackFromBottom(false);
            }
            searchContentAdapter.notifyDataSetChanged();
        } else {
            tv_no_searchData.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Besides the states noted here, search sets 2 after an empty later page and 3 after an empty
     * first page; only the pull listener sets 1.
     */
    private int unLock = 0; // 0 可以加载， 1 不能加载
    /**
     * One-based page number: reSet returns it to 1, a pull increments it, and a failed pull
     * decrements it.
     */
    private int PAGE_NUM = 1;

    /**
     * Routing is checked in order: document service first, then MSG_TYPE, then a person when
     * MSG_TYPE is empty.
     */
    @Override
    public void onSearchItemClick(Bean item) {
        String beanType = item.getStr("MSG_TYPE");
        String service = item.getStr("service");//判断是否是内部公文
        // These two service values open the item's mobile_url in a web view under the item's
        // title.
        if (StringUtils.isNotEmpty(service) && (service.equals("OA_GW_GONGWEN") || service.equals("OA_GW_GONGWEN_QB"))) {
            String url = item.getStr("mobile_url");
            String title = item.getStr("title");
            WebviewParam param = WebviewParam.toParam(null, title, url, CommTypeUtils.NULL);
            OpenUrlUtils.open(this, param);
        } else if (StringUtils.isNotEmpty(beanType)) {
            // Any MSG_TYPE value not listed below matches no case and the click does nothing.
            switch (beanType) {
                case "PLAINTEXT"://文章
                case "VIDEOS"://视频
                case "RichText"://新闻正文
                    // The page URL is built from the item id, and any exception is printed so the
                    // screen stays open.
                    try {
                        WebviewParam param = new WebviewParam();
                        param.hideHeader = false;
                        param.showNewsHead = true;
                        param.newsTitle = item.getStr("title");//资讯标题
                        param.title = item.getStr("title");//webview标题
                        param.displayShareMenu = false;// 设置分享
                        param.showCircleLoading = false;// 设置转圈loading
                        param.url = NewsMgr.getInstance().getUrl(item.getStr("id"));// 设置传送地址
                        OpenUrlUtils.open(this, param, ImageVideoSetUtils.beanForwardToWebView(2, item));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case "PHOTOS"://图片
                    ImageVideoSetUtils.toShowImageSet(this, item);
                    break;
                case "FILES"://文档
                    // The stored FILE_ID is converted to a remote file id before the file is
                    // opened.
                    MailFileHelper.openFileStandard(this, FileUtils.getRemoteFileId(item.getStr("FILE_ID")), item.getStr("title"),
                            null, null, null);
                    break;
            }
        } else {//默认为人员，没有msg_type这个字段，可以打开会话
            // The item id is treated as a user id: it is added as a contact, then a chat is
            // started with that user.
            Bean bean = new Bean();
            bean.set("CT_UID", item.getStr("id"));
            OrgAddressMgr.addContact(bean, null);
            startChat(item.getStr("id"), item.getStr("title"), IDUtils.IDType.TYPE_USER);
        }
    }
}

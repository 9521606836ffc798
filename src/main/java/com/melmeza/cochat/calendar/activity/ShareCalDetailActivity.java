/*
 * Shows another user's calendar entries as a pull-to-refresh list grouped by date, under a header
 * with that user's avatar, name, post and department. onCreate builds the views, reads the
 * USER_CODE extra and starts two requests: a user lookup whose reply arrives through the handler,
 * and a first page of entries starting 15 days before today. Each non-empty page is merged into
 * the staging collections calKeys_ and calMapList_ and sorted there. Message 1002 then copies them
 * into the collections the adapter displays and chooses which group to select. Pulling from the
 * top loads entries before the first group, and reaching the bottom loads entries after the last
 * one, while isLock stops a second scroll-triggered load from starting before the first one
 * finishes.
 */
package com.melmeza.cochat.calendar.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.library.PullToRefreshBase;
import com.library.PullToRefreshExpandableListView;
import com.melmeza.base.BuildConfig;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.CalendarUtil;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.cochat.calendar.adpter.BillAdapter;
import com.melmeza.cochat.editor.OpenCalHelper;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.activity.UserDetailActivity;
import com.melmeza.echat.R;
import com.melmeza.function.calendar.CalDataUtil;
import com.melmeza.function.calendar.RHCalendar;
import com.melmeza.function.calendar.manager.CalendarManager;
import com.melmeza.function.calendar.manager.ShareManager;
import com.melmeza.function.dao.OrgAddrDao;
import com.melmeza.function.em.EMOrgAddress;
import com.melmeza.function.user.manager.OrgAddressMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 好友的日程详情
 */
public class ShareCalDetailActivity extends BaseActivity {

    private PullToRefreshExpandableListView listView;
    private ExpandableListView refreshableView;

    private TextView name;
    private TextView post;
    private TextView dept;
    private ImageView icon;
    private LinearLayout llUserDetail;
    /**
     * Starts as an empty EMOrgAddress in initData and is replaced by handler messages 12 and 13
     * once the lookup reply is read from OrgAddrDao.
     */
    private EMOrgAddress user;

    /**日程的展示形式*/
    private BillAdapter calendarAdpter3;

    /**默认提示值:无日程*/
    private int hint = 3;
    private TextView tv_hint;
    private static final int HINT_NORMAL = 1;//無提示,已有數據
    private static final int HINT_NO_PERMISSION = 2;//無權限觀察他人日程
    private static final int HINT_NO_DATA = 3;//無日程

    /**
     * Set just before a pull or bottom-scroll load starts and cleared on success or error, so
     * those listeners skip new requests while one is still in flight.
     */
    private boolean isLock = false;

    private String todayDate;
    /**
     * calKeys and calMapList are the same objects handed to the adapter, while the underscored
     * copies collect every page loaded so far; because putAll replaces entries by key, a page that
     * repeats a date replaces that date's entry list.
     */
    private List<String> calKeys = new ArrayList<>();
    private List<String> calKeys_ = new ArrayList<>();
    private HashMap<String, List<Bean>> calMapList = new HashMap<>();
    private HashMap<String, List<Bean>> calMapList_ = new HashMap<>();
    /**已下拉刷新的数据量*/
    private int newDataSize;

    /**加载方式*/
    private int style_load = 0;
    /**向上加載*/
    private final static int _UP = -1;
    /**向下加載*/
    private final static int _DOWN = 1;

    private String userId;
    public static final String TITLE = "title";

    /**
     * Added to the list as a footer, but it is inflated hidden, with its progress bar and text
     * also hidden.
     */
    private View footview;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_cal_detail);

        initView();
        initData();
        initEvent();
    }

    /**
     * The adapter keeps references to calKeys and calMapList, so changing their contents and then
     * calling notifyDataSetChanged redraws the list without building a new adapter.
     */
    private void initView(){
        listView = (PullToRefreshExpandableListView) findViewById(R.id.list);
        // PULL_FROM_START means only a pull at the top of the list fires onRefresh; later data is
        // loaded through the last-item listener instead.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        tv_hint = (TextView) findViewById(R.id.tv_hint);
        llUserDetail=(LinearLayout) findViewById(R.id.ll_user_detail);
        footview = View.inflate(this, R.layout.jiazhai, null);
        footview.setVisibility(View.GONE);
        footview.findViewById(R.id.pb_load_more).setVisibility(View.GONE);
        footview.findViewById(com.melmeza.R.id.text).setVisibility(View.GONE);
        refreshableView = listView.getRefreshableView();
        refreshableView.setGroupIndicator(null);
        refreshableView.addFooterView(footview);
        calendarAdpter3 = new BillAdapter(calKeys, calMapList, this);
        refreshableView.setAdapter(calendarAdpter3);

        icon=(ImageView) findViewById(R.id.avatar_other);
        dept=(TextView) findViewById(R.id.department_other);
        post=(TextView) findViewById(R.id.position_other);
        name=(TextView) findViewById(R.id.name_other);
    }

    /**
     * The first page starts 15 days before today with direction "gt", so recent past entries
     * appear as well as upcoming ones; style_load is still 0 here, which later makes message 1002
     * jump to the group nearest today.
     */
    private void initData(){
        userId = getIntent().getStringExtra("USER_CODE");
        user = new EMOrgAddress();
        getUserDetailInfo(userId);
        todayDate = DateUtils.longToStr(System.currentTimeMillis(), "yyyy-MM-dd");
        String date_new = CalendarUtil.addDays(-15, todayDate);
        getCaleList(userId, date_new, "gt");
    }

    private void getUserDetailInfo(String userCode) {
        showLoadingDlg("");
        OrgAddressMgr.findUser(userCode,handler);
    }

    /**
     * Requests a page of 30 for the user in the direction given by fangxiang, passing 1 for the
     * initial load (style_load 0) and 0 for every pull or scroll load.
     */
    private void getCaleList(String USER_CODE, String date, String fangxiang) {
        ShareManager.getCalListByPage(USER_CODE, date, 30, fangxiang,  style_load == 0 ? 1 : 0,new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                isLock = false;
                List<Bean> outList = outBean.getDataList();
                String startDay = outBean.getStr("START_DATE");
                for (Bean bean : outList) {
                    // Each returned entry gets CAL_CATEGORY "1" before it is grouped by date.
                    bean.set(RHCalendar.CAL_CATEGORY, "1");
                }
                // Only a non-empty page changes the staging collections, so after an empty page
                // newDataSize still holds the group count of the previous non-empty page.
                if(outList.size()!=0) {
                    HashMap<String, List<Bean>> sort = CalendarManager.assembleDate(outList, startDay, 30);
                    newDataSize = sort.size();
                    calMapList_.putAll(sort);
                    CalDataUtil.sort(calMapList_, calKeys_);
                }
                // The hint is set before either branch below so that showHint reads the result of
                // this response.
                setHint(outBean);
                Message msg = Message.obtain();
                msg.what = 1002;
                if(outList.size()!=0) {
                    handler.sendMessage(msg);
                }else {
                    // For an empty page only the spinner stops, and the hint is shown only while
                    // nothing is displayed, so an empty extra page never hides entries that are
                    // already listed.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listView.onRefreshComplete();
                            if (calKeys.isEmpty()) {
                                showHint();
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(OutBean outBean) {
                // On error the lock is released and the spinner stops; the displayed lists and the
                // hint stay as they were.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isLock = false;
                        listView.onRefreshComplete();
                    }
                });
            }
        });
    }

    /**
     * A null response, or an empty one whose _MSG_ lacks "permissions", gives HINT_NO_DATA; any
     * rows give HINT_NORMAL; an empty one whose _MSG_ contains "permissions" gives
     * HINT_NO_PERMISSION.
     */
    private void setHint(OutBean outBean){
        if (outBean == null){
            hint = 3;
        }else if (outBean.getDataList().size() > 0){
            hint = 1;
        }else if (outBean.getStr("_MSG_").contains("permissions")){
            hint = HINT_NO_PERMISSION;
        }else{
            hint = 3;
        }
    }

    /**
     * HINT_NORMAL, or any value other than the two message codes, shows the list and hides the
     * text.
     */
    private void showHint(){
        if (hint == HINT_NO_PERMISSION){
            tv_hint.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            tv_hint.setText("您没有权限查看他的日程");
        }else if (hint == HINT_NO_DATA){
            tv_hint.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            tv_hint.setText("暂无日程");
        }else{
            tv_hint.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Walks the keys in order, comparing the first 10 characters of each with todayDate, and
     * returns the index of the key just before the first one where diff2 is negative. For example,
     * if that first happens at index 3, the result is 2. It returns 0 for an empty list or when
     * index 0 already stops the loop, and the last index when the loop never stops.
     */
    private int getRecentDate(List<String> calKeys) {
        int i = 0;
        int j = 0;
        for (i = 0; i < calKeys.size(); i++) {
            String date = "";
            date = calKeys.get(i).substring(0, 10);
            if (DateUtils.diff2(todayDate, date) < 0) {
                break;
            }
            j = i;
        }
        return j;
    }

    private void initEvent(){
        llUserDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(user!=null) {
                    Intent i = new Intent(ShareCalDetailActivity.this, UserDetailActivity.class);
                    i.putExtra("userId", user.getId());
                    startActivity(i);
                }
            }
        });
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
                // A pull while a load is running is ignored.
                if (isLock) {
                    return;
                }
                isLock = true;
                String date = "";
                // The first group's date (the first 10 characters of its key) is parsed and
                // re-formatted to yyyy-MM-dd and used with direction "lt"; with no groups, today's
                // date is used instead.
                if (calendarAdpter3.getGroupCount() > 0) {
                    date = ((String) calendarAdpter3.getGroup(0)).substring(0,10);
                    date = DateUtils.longToStr(DateUtils.stringToDate(date).getTime(), "yyyy-MM-dd");
                } else {
                    date = DateUtils.longToStr(System.currentTimeMillis(), "yyyy-MM-dd");
                    EMLog.i("onRefresh", "暂无数据");
                }
                style_load = _UP;
                getCaleList(userId, date, "lt");
            }
        });
        listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // There is nothing to extend when the list is empty, so only the pull or the
                // initial load can fill it.
                if (isLock || calendarAdpter3.getGroupCount() == 0) {
                    return;
                }
                isLock = true;
                // Uses the last group's date with direction "gt" to fetch the entries that follow
                // it.
                String date = DateUtils.longToStr(DateUtils.stringToDate(((String) calendarAdpter3.getGroup(calendarAdpter3.getGroupCount() - 1)).substring(0, 10)).getTime(), "yyyy-MM-dd");
                style_load = _DOWN;
                getCaleList(userId, date, "gt");
            }
        });
        refreshableView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                Bean item = (Bean) calendarAdpter3.getChild(groupPosition, childPosition);
                OpenCalHelper.startCalShowActivity(ShareCalDetailActivity.this,item,false);
                // Returning false lets the list's default child-click handling run after the
                // detail screen is opened.
                return false;
            }
        });
        refreshableView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Consuming group clicks keeps every group expanded, since message 1002 expands
                // them all and a tap would otherwise collapse one.
                return true;
            }
        });
    }


    /**
     * Created with no Looper argument, the handler is bound to the thread that builds the
     * activity, so the view updates below run on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Messages 12 and 13 do the same thing: close the loading dialog, re-read the user
                // from OrgAddrDao by userId, and fill the title and header; if nothing is stored,
                // the header stays as it was.
                case 12:
                    cancelLoadingDlg();
                    Bean newContactInfo_ = OrgAddrDao.get(userId);
                    if (newContactInfo_ != null) {
                        user = new EMOrgAddress(newContactInfo_);
                        String uri = ImagebaseUtils.getUserIconUrl(user.getId());
                        ImageLoaderService.getInstance().displayImage(uri, icon, ImagebaseUtils.getUserImageOptions(user.getName(),icon, BuildConfig.userImageOptionsShowtextNum), ImageLoaderParam.getIconImageParam());
                        setBarTitle(user.getName()+"的日程");
                        name.setText(user.getName());
                        post.setText(user.getUserPostName());
                        dept.setText(user.getDeptName());
                    }
                    break;
                case 13:
                    cancelLoadingDlg();
                    Bean newContactInfo = OrgAddrDao.get(userId);
                    if (newContactInfo != null) {
                        user = new EMOrgAddress(newContactInfo);
                        String uri = ImagebaseUtils.getUserIconUrl(user.getId());
                        ImageLoaderService.getInstance().displayImage(uri, icon, ImagebaseUtils.getUserImageOptions(user.getName(),icon,BuildConfig.userImageOptionsShowtextNum), ImageLoaderParam.getIconImageParam());
                        setBarTitle(user.getName()+"的日程");
                        name.setText(user.getName());
                        post.setText(user.getUserPostName());
                        dept.setText(user.getDeptName());
                    }
                    break;
                // Shows the hint area and hides the list without changing the hint text.
                case 1003:
                    tv_hint.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    break;
                case 1002:
                    listView.onRefreshComplete();
                    // Clearing and then refilling the adapter's own collections from the staging
                    // copies keeps the adapter bound to the same objects while showing every page
                    // loaded so far.
                    calKeys.clear();
                    calMapList.clear();
                    calKeys.addAll(calKeys_);
                    calMapList.putAll(calMapList_);

                    // The group count is read after the copy because the adapter reads the shared
                    // collections directly.
                    int size = calendarAdpter3.getGroupCount();
                    for (int j = 0; j < size; j++) {
                        refreshableView.expandGroup(j);
                    }

                    calendarAdpter3.notifyDataSetChanged();
                    int selectedGroupIndex_ = 0;
                    // The initial load selects the group nearest today. A pull selects index
                    // newDataSize, which is the old first group when the new groups were placed
                    // ahead of it, as in 4 new groups moving it to index 4. A bottom-scroll load
                    // leaves the position unchanged.
                    if (style_load == 0) {
                        selectedGroupIndex_ = getRecentDate(calKeys);
                        refreshableView.setSelectedGroup(selectedGroupIndex_);
                    } else if (style_load == _UP) {
                        if (newDataSize >= 0) {
                            refreshableView.setSelectedGroup(newDataSize);
                        }
                    }
                    showHint();
                    break;
            }
        }
    };

}

/*
 * Shows the calendar entries of another user whom the current user acts for, with that user's
 * profile card on top and a button for adding an entry on their behalf. getList computes a start
 * date and calls getAgentCalList, which reads entries locally, marks them, groups them by date
 * into the staging collections calKeys_ and calMapList_, and posts message 1002. The handler then
 * copies the staging data into calKeys and calMapList, the lists the adapter reads, and scrolls
 * according to style_load. onResume, pull-to-refresh, reaching the last item, returning from the
 * create screen and a successful re-save all reload this way.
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
import com.melmeza.base.utils.CalendarUtil;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.calendar.adpter.AgentedAdapter;
import com.melmeza.cochat.dialog.ConfirmAndCancelDialog;
import com.melmeza.cochat.editor.htmleditor.AgentCalShowActivity;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.activity.UserDetailActivity;
import com.melmeza.echat.R;
import com.melmeza.function.calendar.CalDataUtil;
import com.melmeza.function.calendar.RHCalendar;
import com.melmeza.function.calendar.manager.CalendarManager;
import com.melmeza.function.dao.OrgAddrDao;
import com.melmeza.function.em.EMOrgAddress;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.user.manager.OrgAddressMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/***
 *题目：设置代理日程信息
 **/

public class SetAgentedCalDetailActivity extends BaseActivity {
    /**
     * Number of date groups produced by the latest load; message 1002 uses it as the group to
     * select when style_load is -1.
     */
    private int newDataSize;
    private AgentedAdapter agentedAdapter;
    private String userId;
    private View footView;
    private int style_load = 0;// -1表示跳转到最新的数据处，0表示跳到当前时间处，1表示不跳转
    protected PullToRefreshExpandableListView listView;
    /**
     * calKeys and calMapList are handed to the adapter in initView, so they are refilled in place
     * rather than replaced; the underscored pair is only filled off the adapter's view and copied
     * in by message 1002.
     */
    private List<String> calKeys = new ArrayList<String>();
    private List<String> calKeys_ = new ArrayList<String>();
    private HashMap<String, List<Bean>> calMapList = new HashMap<String, List<Bean>>();
    private HashMap<String, List<Bean>> calMapList_ = new HashMap<String, List<Bean>>();
    private TextView tv_hint;
    private ExpandableListView refreshableView;
    private String username; //被代理人姓名

    protected EMOrgAddress user;
    private LinearLayout llUserDetail;
    private ImageView icon;
    private TextView dept, post, name;
    private String todayDate;
    private Bean userDataBean;
    private String myUserCode;
    /**
     * Set by the refresh and last-item listeners to ignore repeated triggers, and released at the
     * end of getAgentCalList.
     */
    private boolean isLock = false;
    private int perPosition;
    public static final int RESULT_CODE_ADD_CALENDAR = 1;

    /**
     * Created on the activity's thread, so every list and view update below runs on the main
     * thread even when posted from a network callback.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 103:
                    tv_hint.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    break;

                // Clearing and then adding all items keeps the adapter's list and map objects the
                // same, so the adapter sees the new data without being rebuilt.
                case 1002:
                    listView.onRefreshComplete();
                    calKeys.clear();
                    calMapList.clear();
                    calKeys.addAll(calKeys_);
                    calMapList.putAll(calMapList_);
                    int groupCount = agentedAdapter.getGroupCount();
                    // Every group is expanded because group clicks are consumed by the group click
                    // listener, which leaves the user no way to open a group.
                    for (int i = 0; i < groupCount; i++) {
                        refreshableView.expandGroup(i);
                    }
                    agentedAdapter.notifyDataSetChanged();
                    if (style_load == 0) {
                        int recentDate = getRecentDate(calKeys);
                        refreshableView.setSelectedGroup(recentDate);
                    } else if (style_load == -1) {
                        if (newDataSize >= 0) {
                            refreshableView.setSelectedGroup(newDataSize);
                        }
                    }
                    break;
                case 1004:
                    getList();
                    break;

                // Messages 12 and 13 both close the loading dialog opened in getAgentedInfo. For
                // 12, the user is read from the local OrgAddrDao store, and the header is filled
                // only if a record exists.
                case 12://获取当前被代理人信息
                    cancelLoadingDlg();
                    Bean bean = OrgAddrDao.get(userId);
                    if (bean != null) {
                        user = new EMOrgAddress(bean);
                        String url = ImagebaseUtils.getUserIconUrl(user.getId());
                        ImageLoaderService.getInstance().displayImage(url, icon, ImagebaseUtils.getUserImageOptions(user.getName(), icon, BuildConfig.userImageOptionsShowtextNum), ImageLoaderParam.getIconImageParam());
                        name.setText(user.getName());
                        post.setText(user.getPost());
                        dept.setText(user.getDeptName());
                    }
                    break;
                case 13:
                    cancelLoadingDlg();
                    break;

                default:
                    break;
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_cal_detail);
        setBarTitle(getString(R.string.fill_in_the_schedule_list));
        setBarRightText(getString(R.string.fill_in_the_schedule), rightListener);
        initView();
        initData();
        initEvent();
    }

    private void initView() {
        listView = (PullToRefreshExpandableListView) findViewById(R.id.list);
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        tv_hint = (TextView) findViewById(R.id.tv_hint);
        llUserDetail = (LinearLayout) findViewById(R.id.ll_user_detail);
        // The footer and its progress bar and text all start hidden, so the list shows no
        // load-more indicator.
        footView = View.inflate(this, R.layout.jiazhai, null);
        footView.setVisibility(View.GONE);
        footView.findViewById(R.id.pb_load_more).setVisibility(View.GONE);
        footView.findViewById(com.melmeza.R.id.text).setVisibility(View.GONE);
        refreshableView = listView.getRefreshableView();
        refreshableView.setGroupIndicator(null);
        refreshableView.addFooterView(footView);
        agentedAdapter = new AgentedAdapter(calKeys, calMapList, this);
        refreshableView.setAdapter(agentedAdapter);
        icon = (ImageView) findViewById(R.id.avatar_other);
        dept = (TextView) findViewById(R.id.department_other);
        post = (TextView) findViewById(R.id.position_other);
        name = (TextView) findViewById(R.id.name_other);
    }

    private void initData() {
        userId = getIntent().getStringExtra("USER_CODE");
        username = getIntent().getStringExtra("USER_NAME");
        CalendarManager.findData(null);
        myUserCode = EMSessionManager.getUserCode();
        // A blank user, so the header click handler has a non-null object before the lookup
        // finishes.
        user = new EMOrgAddress();
        getAgentedInfo(userId);
    }

    private void initEvent() {
        llUserDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (user == null) {
                    return;
                }

                Intent intent = new Intent(SetAgentedCalDetailActivity.this, UserDetailActivity.class);
                intent.putExtra("userId", user.getId());
                startActivity(intent);
            }
        });

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
                // style_load -1 makes message 1002 jump to group newDataSize after a pull, while 1
                // in the last-item listener leaves the scroll position as it is.
                if (isLock) {
                    return;
                }
                isLock = true;
                perPosition = refreshableView.getVerticalScrollbarPosition();
                style_load = -1;
                getList();
            }
        });
        listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {
                if (isLock) {
                    return;
                }
                isLock = true;
                style_load = 1;
                getList();
            }
        });

        refreshableView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                Bean bean = (Bean) agentedAdapter.getChild(groupPosition, childPosition);
                Intent intent = new Intent(SetAgentedCalDetailActivity.this, AgentCalShowActivity.class);
                // Returning false leaves the click unconsumed after the detail screen for the
                // tapped entry has been started.
                intent.putExtra("TITLE", "日程");
                intent.putExtra("editorId", bean.getStr("CAL_ID"));
                intent.putExtra("DATA", bean);
                intent.putExtra("MY_CALENDAR_TAG", "1");
                startActivity(intent);
                return false;
            }
        });

        refreshableView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });

        agentedAdapter.setOnMsgFailListner(new AgentedAdapter.MsgFailListener() {
            @Override
            public void onMsgFail(Bean t) {
                syncThisData(t);
            }
        });
    }

    protected void onResume() {
        super.onResume();
        getList();
    }

    //冲突 需要更新原数据
    private void syncThisData(Bean data) {
        showLoadingDlg("同步数据中,请稍后...");
        // Bean.remove returns the bean, so both keys are removed from the same object that is then
        // saved.
        Bean saveBean = data.remove("_PK_").remove("cal_category");
        CalendarManager.save(saveBean, false, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                cancelLoadingDlg();
                Message msg = Message.obtain();
                msg.what = 1004;
                handler.sendMessage(msg);
            }

            @Override
            public void onError(OutBean outBean) {
                cancelLoadingDlg();
                final Bean dataBean = (Bean) outBean.getData();
                if (dataBean != null) {
                    final String startTime = dataBean.getStr("CONFLICT_START_TIME");
                    final String endTime = dataBean.getStr("CONFLICT_END_TIME");

                    // The conflict dialog is shown only when the server returns at least one
                    // conflict bound. It is posted with runOnUiThread so it is built on the UI
                    // thread, whatever thread the callback runs on.
                    if (StringUtils.isEmpty(startTime) && StringUtils.isEmpty(endTime)) {
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showRemindDialog(startTime, endTime);
                        }
                    });
                }
            }

        });
    }

    private void showRemindDialog(String startTime, String endTime) {
        // The dialog has only a confirm button, which dismisses it; it tells the user the saved
        // time overlaps the other user's entry between the two times given.
        final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(this);
        dialog.setContentText("您设置的时间与被代理人设置的日程时间冲突,冲突区间为:\n" + startTime + "--" + "\n" + endTime + "\n请修改日程时间,重新保存!").hideCancelBtn().setConfirmTextColor("blue").setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void getAgentedInfo(String userCode) {
        showLoadingDlg("");
        OrgAddressMgr.findUser(userCode, handler);
    }

    /**
     * Walks the date keys in order and compares the first 10 characters (the yyyy-MM-dd part) with
     * todayDate, which getList sets before message 1002 arrives. It stops at the first key where
     * DateUtils.diff2 is negative and returns the index before it. For example, with three keys
     * where the first negative result is at index 2, it returns 1. It returns 0 if the first
     * negative is at index 0 or the list is empty, and the last index if no result is negative.
     * Every key must have at least 10 characters, or substring throws.
     */
    private int getRecentDate(List<String> calKeys) {
        int recentDate = 0;
        for (int i = 0; i < calKeys.size(); i++) {
            String calDate = calKeys.get(i).substring(0, 10);
            if (DateUtils.diff2(todayDate, calDate) < 0) {
                return recentDate;
            }
            recentDate = i;
        }
        return recentDate;
    }

    private View.OnClickListener rightListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //添加日程
            Intent intent = new Intent(SetAgentedCalDetailActivity.this, ShareCalendarCreateActivity.class);
            intent.putExtra("PERSON_ID", userId);
            intent.putExtra("PERSON_NAME", username);
            // onActivityResult reloads the list for this request code whatever result code comes
            // back, so returning from the create screen without saving also refreshes.
            startActivityForResult(intent, RESULT_CODE_ADD_CALENDAR);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        super.onActivityResult(requestCode, resultCode, dataIntent);
        if (requestCode == RESULT_CODE_ADD_CALENDAR) {
            getList();
        }
    }

    private void getList() {
        todayDate = DateUtils.longToStr(System.currentTimeMillis(), "yyyy-MM-dd");
        String date_new;
        // The start date is 15 days before today, as CalendarUtil.addDays computes it, so recent
        // past entries stay in view.
        date_new = CalendarUtil.addDays(-15, todayDate);
        getAgentCalList(myUserCode, date_new, "gt");
    }

    private void getAgentCalList(String userCode, String date, String fangxiang) {
        // Entries come from CalendarManager's local data for the pair of current user and
        // represented user. Each one gets CAL_CATEGORY "1" before grouping, and syncThisData
        // strips this category key again before saving.
        List<Bean> outList = CalendarManager.findAgentData(myUserCode, userId);
        for (Bean bean : outList) {
            bean.set(RHCalendar.CAL_CATEGORY, "1");
        }

        // Groups the entries into a map keyed by date string, starting from the given date with a
        // span of 30. CalDataUtil.sort then refills calKeys_ from the merged map for the handler
        // to copy.
        HashMap<String, List<Bean>> sort = CalendarManager.assembleDate(outList, date, 30);
        newDataSize = sort.size();
        calMapList_.putAll(sort);
        CalDataUtil.sort(calMapList_, calKeys_);
        Message msg = Message.obtain();
        msg.what = 1002;
        handler.sendMessage(msg);
        isLock = false;
    }

}

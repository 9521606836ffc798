/*
 * Shows the schedule entries of one chosen day under a week/month calendar widget and keeps the
 * bar title on that day's year and month. A chosen date (today at start, or a tap in the widget)
 * is stored as year/month/day fields, which getSelectTime turns into a yyyy-MM-dd string.
 * refreshListview then reads local entries from the day before through the day after on a pool
 * thread, narrows and sorts them for that day, and swaps them into the adapter's list on the UI
 * thread. The needRef and pendingRef flags let only one load run at a time. A server fetch at
 * start, EventBus events and refresh() also trigger reloads, while the add button and row clicks
 * open other screens.
 */
package com.melmeza.cochat.calendar.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.CalendarSmallDotBean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.NetWorkThreadPool;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.DensityUtil;
import com.melmeza.cochat.calendar.activity.CalendarCreateActivity;
import com.melmeza.cochat.calendar.activity.CalendarIndexActivity;
import com.melmeza.cochat.calendar.adpter.CalendarAdpter2;
import com.melmeza.cochat.editor.OpenCalHelper;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.fragment.BaseFragment;
import com.melmeza.echat.R;
import com.melmeza.function.calendar.RHCalendar;
import com.melmeza.function.calendar.abs.RefreshListener;
import com.melmeza.function.calendar.dao.CalendarDao;
import com.melmeza.function.calendar.manager.CalendarManager;

import hei.permission.PermissionActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import weekview.OnCalendarClickListener;
import weekview.schedule.ScheduleLayout;
import weekview.schedule.ScheduleListView;

/**
 * Implements the widget's click callbacks so that date taps drive the list; the RefreshListener
 * callback is left empty.
 */
public class MyCalendarFragment extends BaseFragment implements RefreshListener, OnCalendarClickListener {
    /**
     * 向前翻页
     */
    public static final int pagerLast = 102;
    /**
     * 向后翻页
     */
    public static final int pagerNext = 101;
    public static final int change = 90;
    public static final int change2 = 91;
    public static final int change3 = 92;

    private ScheduleLayout slSchedule;
    private ScheduleListView listView;
    private CalendarAdpter2 calendarAdpter2;
    private List<RHCalendar> listDataBean = new ArrayList<>();
    private CalendarDao dao;
    private ImageView img_qiehuan;
    private RelativeLayout llNodata;
    /**
     * Read from the key-value store in initData and handed to ScheduleLayout.setDefaultView.
     */
    private int defaultView;
    /**
     * Holds a Calendar.MONTH value, which is zero-based; getSelectTime adds one before printing
     * it.
     */
    private int mCurrentSelectYear;
    private int mCurrentSelectMonth;
    private int mCurrentSelectDay;
    private ArrayList<String> timeList = new ArrayList<>();
    String dateFormat = "yyyy-MM-dd";
    SimpleDateFormat format = new SimpleDateFormat(dateFormat);
    /**
     * Guards refreshListview. It is cleared when a load starts and set again on the UI thread once
     * results are applied, so a call made while a load is pending is remembered and run once that
     * load has been applied.
     */
    private boolean needRef = true;
    /**
     * Set when refreshListview is called while a load runs; being a boolean, it queues at most one
     * extra reload however many calls arrive in the meantime.
     */
    private boolean pendingRef = false;
    /**
     * Used only by the view-switch icon; while it is null, tapping the icon does nothing.
     */
    private Handler osHandler;//外部传入

    /**
     * Android re-creates fragments through this no-argument constructor, and it leaves osHandler
     * null.
     */
    public MyCalendarFragment() {
    }

    @SuppressLint("ValidFragment")
    public MyCalendarFragment(Handler handler) {
        this.osHandler = handler;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The order matters: initData sets defaultView and dao before initViews uses them, and
        // initDate comes last because its first reload needs the adapter and dao to be in place.
        this.initData();
        this.initViews();
        this.initDate();
    }

    private void initData() {
        // The store returns a long with 0L as the default, so an unset key gives view 0 after the
        // cast.
        defaultView = (int) KeyValueMgr.getValue("CAL_MonthViewIsShow", 0L);
        dao = new CalendarDao();
    }

    private void initViews() {
        img_qiehuan = (ImageView) getView().findViewById(R.id.qiehuan);
        slSchedule = (ScheduleLayout) getView().findViewById(R.id.slSchedule);
        llNodata = (RelativeLayout) getView().findViewById(R.id.rlNoTask);
        // 设置默认视图
        slSchedule.setDefaultView(defaultView);
        // 添加日历点击事件
        slSchedule.setOnCalendarClickListener(this);

        // The list view comes from ScheduleLayout, and the adapter wraps listDataBean itself, so
        // refreshListview must change that same list in place.
        listView = slSchedule.getSchedulerRecyclerView();
        calendarAdpter2 = new CalendarAdpter2(getActivity(), R.layout.row_calendar, listDataBean);
        listView.setAdapter(calendarAdpter2);
        listView.setOnItemLongClickListener(longClickListener);
        listView.setOnItemClickListener(listener);
        listView.setEmptyView(llNodata);
        // The list height is the screen height minus 209 dp in pixels: on a 1920 px screen at
        // density 3, 209 dp is about 627 px, which leaves about 1293 px.
        listView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            DensityUtil.getScreenHeight(getActivity()) - DensityUtil.dip2px(getActivity(), 209)));
        Drawable addImg = getResources().getDrawable(R.drawable.add);
        // The WRITE_CALENDAR check wraps the READ_CALENDAR check, and the create screen is opened
        // only from the inner callback.
        setBarRightDrawable(addImg, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity)getActivity()).checkPermission(new PermissionActivity.CheckPermListener() {
                    @Override
                    public void superPermission() {
                        ((BaseActivity)getActivity()).checkPermission(new PermissionActivity.CheckPermListener() {
                            @Override
                            public void superPermission() {
                                Intent in = new Intent(getActivity(), CalendarCreateActivity.class);
                                // Hands the selected day to the create screen as yyyy-MM-dd under
                                // SELECTTIME, with request code 121.
                                in.putExtra(SELECTTIME, getSelectTime());
                                CalendarIndexActivity activity = (CalendarIndexActivity) getActivity();
                                startActivityForResult(in, 121);
                            }
                        },R.string.READ_CALENDAR, Manifest.permission.READ_CALENDAR);
                    }
                },R.string.WRITE_CALENDAR, Manifest.permission.WRITE_CALENDAR);
            }
        });
        img_qiehuan.setImageDrawable(getResources().getDrawable(R.drawable.calendar_list));
        img_qiehuan.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each tap sends message 0 to the outer handler; the two branches differ only in
                // flipping the icon's selected state, so that state alternates on every tap.
                if (osHandler != null) {
                    if (v.isSelected()) {
                        osHandler.sendEmptyMessage(0);
                        v.setSelected(false);
                    } else {
                        osHandler.sendEmptyMessage(0);
                        v.setSelected(true);
                    }
                }

            }
        });
        // Guards against registering twice if the views are built again; onDestroy unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Stores the date, with the month zero-based as Calendar gives it, and then reloads both the
     * list and the title from it.
     */
    private void setCurrentSelectDate(int year, int month, int selectDay) {
        this.mCurrentSelectYear = year;
        this.mCurrentSelectMonth = month;
        this.mCurrentSelectDay = selectDay;
        refreshListview();
        setTitle();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public int getDefaultView() {
        // Returns 0 while the views are not yet built.
        return slSchedule == null ? 0:slSchedule.getDefaultView();
    }

    /**
     * 设置标题
     */
    private void setTitle() {
        // Parses the yyyy-MM-dd string back into a Date so that the title follows the stored
        // fields.
        Date date = DateUtils.stringToDate(getSelectTime());
        Calendar gc = Calendar.getInstance();
        gc.setTime(date);
        setBarTitle(getTopTitleTime(gc));
    }

    @Override
    public View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_calender, container, false);

    }
    public synchronized void refreshListview() {

        // If a load is running, this only marks a follow-up load. The synchronized lock covers
        // this check, while needRef is set back on the UI thread once results are applied.
        if (!needRef) {
            pendingRef = true;
            return;
        }
        needRef = false;
        showLoadingDlg("");
        NetWorkThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The date fields are read when the task runs, not when it is queued, so a date
                // picked in between is the one loaded.
                Date start = DateUtils.stringToDate(getSelectTime());

                // For a selected day D, the query covers D-1 to D+1: one day back gives the start
                // tag, and two days forward from there give the end tag.
                Calendar today = new GregorianCalendar();
                today.setTimeInMillis(start.getTime());
                today.add(Calendar.DATE, -1);
                String strStart = DateUtils.getTagTimeStr(today);
                today.add(Calendar.DATE, 2);
                String endEnd = DateUtils.getTagTimeStr(today);

                final List<Bean> listfromLocal = dao.selectByTime(strStart, endEnd);

                // The rows are built in a fresh list off the UI thread; the adapter's list is
                // changed only inside the UI-thread block below.
                final List<RHCalendar> listDataBean_copy = new ArrayList<>();
                CalendarManager.assembleDate(listfromLocal, listDataBean_copy);
                // Narrows the three-day rows down to the selected day before sorting.
                CalendarManager.filterOneDay(listDataBean_copy, getSelectTime());
                CalendarManager.sort(listDataBean_copy);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelLoadingDlg();
                        // Clearing and refilling keeps the list instance the adapter holds, so
                        // notifyDataSetChanged sees the new rows.
                        listDataBean.clear();
                        listDataBean.addAll(listDataBean_copy);
                        calendarAdpter2.notifyDataSetChanged();
                        // needRef is reset before the pending check, so the call below starts a
                        // real load instead of only marking another one.
                        needRef = true;
                        if (pendingRef) {
                            pendingRef = false;
                            refreshListview();
                        }
                    }
                });
            }
        });
    }

    /**
     * Called from the EventBus handler: it refreshes the widget's task hints and then reloads the
     * list.
     */
    public void refresh() {
        slSchedule.refreshTaskHint();
        refreshListview();
    }

    private void refreshUI() {

    }

    /**
     * 标题显示的年月
     */
    private String getTopTitleTime(Calendar gc) {
        // A null Calendar gives an empty title.
        String ss = "";
        if (gc != null) {
            // The result reads as a four-digit year followed by 年 and a two-digit month followed
            // by 月, for example Y年03月.
            ss = DateUtils.longToStr(gc.getTimeInMillis(), "yyyy年MM月");
        }
        return ss;
    }

    @Override
    public void refreshListener(ViewPager viewPager) {
    }

    /**
     * 加载数据
     */
    private void initDate() {
        Calendar gca = Calendar.getInstance();
        // Shows today from the local store first; the server fetch below runs after that.
        setCurrentSelectDate(gca.get(Calendar.YEAR), gca.get(Calendar.MONTH), gca.get(Calendar.DAY_OF_MONTH));
        CalendarManager.findData(new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On success, only a CalendarIndexActivity host is asked to refresh, and
                        // the loading dialog is closed.
                        if (getActivity() instanceof CalendarIndexActivity) {
                            CalendarIndexActivity indexActivity = (CalendarIndexActivity) getActivity();
                            indexActivity.refesh();
                        }
                        cancelLoadingDlg();
                    }
                });
                // Runs on the callback's thread right after posting the UI work, without waiting
                // for that work to finish.
                CalendarManager.syncLocalData();
            }

            @Override
            public void onError(OutBean outBean) {

            }
        });
    }

    /**
     * Every CalendarSmallDotBean posted on the bus reloads the hints and the list on the main
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CalendarSmallDotBean busBean) {
        refresh();
    }

    /**
     * Intent extra key under which the create screen receives the selected yyyy-MM-dd day.
     */
    public static final String SELECTTIME = "selectTime";



    @Override
    public void onDestroy() {
        // Pairs with the registration in initViews.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onClickDate(int year, int month, int day) {
        setCurrentSelectDate(year, month, day);
    }

    @Override
    public void onPageChange(int year, int month, int day) {
    }

    /**
     * Pads month and day to two digits: a month field of 0 and a day of 7 give Y-01-07.
     */
    public String getSelectTime() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.mCurrentSelectYear);
        sb.append("-");
        if ((this.mCurrentSelectMonth + 1) < 10) sb.append("0");
        sb.append(this.mCurrentSelectMonth + 1);
        sb.append("-");
        if (this.mCurrentSelectDay < 10) sb.append("0");
        sb.append(this.mCurrentSelectDay);
        return sb.toString();
    }

    /**
     * Opens the host's calendar dialog for the pressed row's bean, and only when the host is a
     * CalendarIndexActivity that is not finishing.
     */
    AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Any exception here is printed, and the long press still counts as handled.
            try {
                RHCalendar calbean = calendarAdpter2.getItem(position);
                Bean bean = calbean.getBean();
                if (getActivity() == null || getActivity().isFinishing()) {
                    return true;
                }
                if (getActivity() instanceof CalendarIndexActivity) {
                    CalendarIndexActivity activity = (CalendarIndexActivity) getActivity();
                    activity.createCalDialog(bean, new CalendarIndexActivity.CalDialogInter() {
                        @Override
                        public void delete() {
                            refreshUI();
                        }

                        @Override
                        public void edit() {

                        }

                        @Override
                        public void share() {

                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }
    };

    /**
     * A tap opens the detail screen for the RHCalendar at that row.
     */
    AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            RHCalendar item = calendarAdpter2.getItem(position);
            OpenCalHelper.startCalShowActivity(getActivity(), item);
        }
    };
}

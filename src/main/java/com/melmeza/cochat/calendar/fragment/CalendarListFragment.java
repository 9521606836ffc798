/*
 * Lists the user's calendar entries from the local CalendarDao in a ListView, scrolled to the
 * first entry dated today or later. getData is the single reload path: it reads rows on a new
 * thread, refresh turns them into sorted RHCalendar items, and the result is swapped on the UI
 * thread into the list field that the adapter shares. The isLock flag lets one reload run at a
 * time, and overlapping calls retry every 200 ms until the swap clears it. Reloads are triggered
 * when the fragment is shown again, on a CalendarListEventbusEvent while the fragment is
 * user-visible, and after CalendarManager.findData succeeds inside CalendarChooseActivity.
 */
package com.melmeza.cochat.calendar.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.CalendarListEventbusEvent;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.calendar.activity.CalendarChooseActivity;
import com.melmeza.cochat.calendar.activity.CalendarCreateActivity;
import com.melmeza.cochat.calendar.activity.CalendarIndexActivity;
import com.melmeza.cochat.calendar.adpter.CalendarAdpter2;
import com.melmeza.cochat.editor.OpenCalHelper;
import com.melmeza.cochat.ui.fragment.BaseFragment;
import com.melmeza.echat.R;
import com.melmeza.function.calendar.RHCalendar;
import com.melmeza.function.calendar.dao.CalendarDao;
import com.melmeza.function.calendar.manager.CalendarManager;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.services.UserLoginInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 日程列表页面
 *
 */
public class CalendarListFragment extends BaseFragment {
    /**
     * Request code used when the add button opens CalendarCreateActivity.
     */
    public static final int back_code = 121;
    public ListView listView;
    public CalendarAdpter2 calendarAdpter2;
    private UserLoginInfo info;
    /**
     * Backing list of the adapter; only the UI-thread step of refresh replaces its contents.
     */
    private List<RHCalendar> list = new ArrayList<>();
    private Calendar today = null;
    /**
     * List index to scroll to after a reload; refresh does not reset it, so it carries over
     * between reloads.
     */
    private int currentPosition = 0;
    /**
     * True from the start of a reload until its results are applied on the UI thread; getData
     * reads it to defer overlapping reloads.
     */
    private boolean isLock = false;
    AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            RHCalendar item = calendarAdpter2.getItem(position);
            OpenCalHelper.startCalShowActivity(getActivity(), item);

        }
    };
    private Handler osHandler;

    /**
     * Public no-argument constructor, which Android uses when it recreates the fragment; in that
     * case osHandler stays null.
     */
    public CalendarListFragment() {

    }

    /**
     * The handler is set only here. Without it, qiehuan clicks do nothing, and the retry in
     * getData posts to a main-thread handler instead.
     */
    @SuppressLint("ValidFragment")
    public CalendarListFragment(Handler os) {
        this.osHandler = os;
    }

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
        return inflater.inflate(R.layout.persion_row_cal, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setBarTitle(getActivity().getResources().getString(com.melmeza.base.R.string.MyCalendar));
        setBarRightDrawable(getResources().getDrawable(R.drawable.add), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CalendarCreateActivity.class);
                CalendarIndexActivity activity = (CalendarIndexActivity) getActivity();
                startActivityForResult(intent, back_code);
            }
        });
        // Both branches send message 0 to the handler; the branch only decides whether the view's
        // selected state is turned on or off.
        getView().findViewById(R.id.qiehuan).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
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

        // EventBus throws if the same subscriber registers twice, so registration is guarded in
        // case this callback runs again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        ((ImageView) getView().findViewById(R.id.qiehuan)).setImageDrawable(getResources().getDrawable(R.drawable.calendar));
        today = new GregorianCalendar();
        today.setTimeInMillis(System.currentTimeMillis());

        initView();
        info = EMSessionManager.getLoginInfo();
        // The adapter wraps the same list field that refresh later repopulates, so
        // notifyDataSetChanged is enough to show new data.
        calendarAdpter2 = new CalendarAdpter2(getActivity(), R.layout.row_calendar, list);
        listView.setAdapter(calendarAdpter2);
        listView.setOnItemLongClickListener(longClickListener);
        listView.setOnItemClickListener(listener);
        // On success the UI work is posted to the main thread first, and syncLocalData then runs
        // on the callback's own thread.
        CalendarManager.findData(new ShortConnHandler() {

            @Override
            public void onSuccess(OutBean outBean) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Inside CalendarIndexActivity the activity's refesh does the reload;
                        // inside CalendarChooseActivity this fragment reloads itself.
                        if (getActivity() instanceof CalendarIndexActivity) {
                            CalendarIndexActivity indexActivity = (CalendarIndexActivity) getActivity();
                            indexActivity.refesh();

                        } else if (getActivity() instanceof CalendarChooseActivity) {
                            getData();
                        }
                        cancelLoadingDlg();
                    }
                });
                CalendarManager.syncLocalData();
            }

            @Override
            public void onError(OutBean outBean) {

            }
        });


    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reloads each time the fragment is shown again after being hidden.
        if (!hidden) {
            getData();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CalendarListEventbusEvent event) {
        // Only a fragment whose user-visible hint is set reloads on this event.
        if (getUserVisibleHint()) {
            getData();
        }
    }

    public void getData() {
        // While another reload holds the lock, this call reschedules itself 200 ms later and
        // repeats until the lock is released, so each deferred call still runs a reload
        // eventually.
        if (isLock) {
            // Retries go through osHandler when one was supplied, otherwise through a handler
            // bound to the main looper.
            Handler retryHandler = osHandler != null ? osHandler : new Handler(Looper.getMainLooper());
            retryHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    getData();
                }
            }, 200);
            return;
        }
        isLock = true;
        // The database is read off the UI thread; refresh posts its own UI work back, and that is
        // where the lock is released.
        new Thread(new Runnable() {

            @Override
            public void run() {
                CalendarDao dao = new CalendarDao();
                List<Bean> listfromLocal = dao.findsAll();
                List<RHCalendar> list_copy = new ArrayList<>();
                refresh(listfromLocal, list_copy, calendarAdpter2);
            }
        }).start();
    }

    private void initView() {
        listView = getView().findViewById(R.id.list);
        listView.setEmptyView(getView().findViewById(R.id.tv_hint));
    }

    AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view,
                                       final int i, final long l) {
            try {
                RHCalendar calbean = calendarAdpter2.getItem(i);
                Bean bean = calbean.getBean();
                // The long press is consumed in every case by returning true, so the item click
                // does not also fire; the edit dialog appears only inside a live
                // CalendarIndexActivity.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return true;
                } else if (getActivity() instanceof CalendarIndexActivity) {
                    CalendarIndexActivity activity = (CalendarIndexActivity) getActivity();
                    activity.createCalDialog(bean,
                            activity.new DefaultCalDialogInter());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    };

    /**
     * The adapter parameter shadows the field of the same name.
     */
    private void refresh(List<Bean> localRows, List<RHCalendar> list_copy, BaseAdapter calendarAdpter2) {
        // list_copy is filled fresh from the local rows, and the shared list stays untouched until
        // the UI-thread step below.
        list_copy.clear();
        CalendarManager.assembleDate(localRows, list_copy);
        for (final RHCalendar rhCalendar : list_copy) {
            String currentTime;
            // Each item's displayed time comes from copy when it is set, and from header
            // otherwise.
            if (StringUtils.isEmpty(rhCalendar.copy)) {
                currentTime = rhCalendar.header;
            } else {
                currentTime = rhCalendar.copy;
            }

            CalendarManager.setShowTime(rhCalendar, currentTime);
        }

        CalendarManager.sort(list_copy);

        // check dafault position:
        Date date = new Date();
        // yyyy-MM-dd is zero-padded, so plain string comparison with header orders dates the same
        // way as the calendar does, provided header uses the same layout.
        SimpleDateFormat y_s_d_format = new SimpleDateFormat("yyyy-MM-dd");
        String format = y_s_d_format.format(date);
        // After sorting, the first item whose header is today or later becomes the scroll target;
        // for example, headers past, past, today, future give index 2.
        for (int i = 0; i < list_copy.size(); i++) {
            String header = list_copy.get(i).header;
            if (header.compareTo(format) >= 0) {
                currentPosition = i;
                break;
            }
        }
        // An index of 0 is replaced with the last index, so 5 items give 4; this also happens when
        // the match really is the first item. When no header reaches today and the earlier value
        // was nonzero, that earlier value is kept.
        if (currentPosition == 0) {
            currentPosition = list_copy.size() - 1;
        }

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // This is the adapter parameter captured from refresh, not the field.
                if (calendarAdpter2 != null) {
                    list.clear();
                    list.addAll(list_copy);
                    calendarAdpter2.notifyDataSetChanged();
                    listView.setSelection(currentPosition);
                }
                // The lock is released even when the adapter is null, so retries waiting in
                // getData can proceed.
                isLock = false;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onActivityCreated.
        EventBus.getDefault().unregister(this);
    }
}

/*
 * Shows the events of one team calendar tag, which arrives as JSON in the BEAN extra, and loads
 * them one week at a time. Each request is first moved back to a Monday by findData and then sent
 * through CalenderGroupManager.findGroupDetail. Each response is merged into two caches: a per-day
 * map with its sorted keys, and a per-week map keyed "start ~ end". calMapList and calKeys are
 * shared with the adapter. They are refilled from one cache, chosen by the static
 * UiTag.WEEKORMOUTHBOOLEAN, by switchModeHandler, which flips the mode, or by refreshDataHandler,
 * which keeps it. Pulling from the top loads the week before the first group, reaching the last
 * item loads the week after the last group, and isLock allows only one request at a time.
 */
package com.melmeza.cochat.calendar.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.library.PullToRefreshBase;
import com.library.PullToRefreshExpandableListView;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.CalendarUtil;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.calendar.adpter.CalGroupDetailAdpter;
import com.melmeza.cochat.editor.OpenCalHelper;
import com.melmeza.cochat.tag.activity.CalEditTagActivity;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.calendar.CalDataUtil;
import com.melmeza.function.calendar.RHCalendar;
import com.melmeza.function.calendar.manager.CalendarManager;
import com.melmeza.function.calendar.manager.CalenderGroupManager;
import com.melmeza.function.calendar.manager.UiTag;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**日历 参与（团队日历）详细
 *
 */
public class CalGroupDetailActivity extends BaseActivity {

	/**
	 * Intent extra key for the tag bean; its TAG_NAME becomes the title and its TAG_ID is sent
	 * with every query.
	 */
	public static final String BEAN = "BEAN";


	private PullToRefreshExpandableListView listOther;
	private ExpandableListView listView;
	private List<Bean> list = new ArrayList<Bean>();
	private TextView tv_hint;
	private TextView button1, button2;
	private CalGroupDetailAdpter adpter;

    /**
     * The adapter was built with these exact instances, so they are always cleared and refilled in
     * place, never reassigned.
     */
    private HashMap<String,List<Bean>> calMapList = new HashMap<>();
    /**
     * Day cache that grows across loads; putAll overwrites any day key that arrives again.
     */
    private HashMap<String,List<Bean>> dayCalMapList = new HashMap<>();
    /**
     * Week cache, one entry per loaded week, keyed by start date, " ~ ", and the date six days
     * later.
     */
    private HashMap<String,List<Bean>> weekCalMapList = new HashMap<>();
    /**
     * Key lists in the order CalDataUtil.sort produces; they are copied into calKeys when the view
     * refreshes.
     */
    private List<String> calKeys = new ArrayList<>();
    private List<String> weekcalKeys = new ArrayList<>();
    private List<String> daycalKeys = new ArrayList<>();

    private View footview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cal_group_detail);

        //初始化头部按钮
        initHeader();

		listOther = (PullToRefreshExpandableListView) findViewById(R.id.list);
		listOther.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		listView = listOther.getRefreshableView();
		listView.setGroupIndicator(null);
		tv_hint = (TextView) findViewById(R.id.tv_hint);
		// Final because the refresh listeners, the menu button and findData all reuse this bean.
		final Bean bean = JsonUtils.toBean(getIntent().getStringExtra(BEAN));
		setBarTitle(bean.getStr("TAG_NAME"));
		list.add(0, new Bean().set("WEEKORMOUTH", "WEEKORMOUTH"));
		footview=View.inflate(this,R.layout.jiazhai,null);
        footview.setVisibility(View.GONE);
        footview.findViewById(R.id.pb_load_more).setVisibility(View.GONE);
        footview.findViewById(com.melmeza.R.id.text).setVisibility(View.GONE);
        // The footer is added before setAdapter because older platform versions reject
        // addFooterView after an adapter is set.
        listView.addFooterView(footview);
		// The adapter gets switchModeHandler so it can request a mode switch, and mHandler so it
		// can show or hide the empty hint.
		adpter=new CalGroupDetailAdpter(this, R.layout.row_calendar, calMapList, calKeys, switchModeHandler,mHandler);
		listView.setAdapter(adpter);
        // The dialog is closed in the findData callbacks, on success and on error.
        showLoadingDlg("");
		String date = DateUtils.longToStr(System.currentTimeMillis(), "yyyy-MM-dd");
		// The first load starts from today and passes first_load as true; later loads pass false.
		findData(bean, date, true);
        listOther.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {

                String date = null;
                // Takes the last group title and reads its first ten characters as a yyyy-MM-dd
                // date; for a week key this is the week's start date.
                if (adpter.getGroupCount() > 0) {
                    String dateStr = (String) adpter.getGroup(adpter.getGroupCount() - 1);
                    String substring = dateStr.substring(0, 10);
                    Date date2 = DateUtils.stringToDate(substring);
                    long time = date2.getTime();
                    date = DateUtils.longToStr(time, "yyyy-MM-dd");
                } else {
                    date = DateUtils.longToStr(System.currentTimeMillis(), "yyyy-MM-dd");
                    EMLog.i("onRefresh", "暂无数据");
                }
                // Adds 7 days; findData moves back to a Monday, so the following week is
                // requested.
                final String newDate = CalendarUtil.addDays(7, date);
                findData(bean, newDate, false);
            }
        });
        listOther.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
                String date;
                if (adpter.getGroupCount() > 0) {
                    String dateStr = (String) adpter.getGroup(0);
                    String substring = dateStr.substring(0, 10);
                    Date date2 = DateUtils.stringToDate(substring);
                    long time = date2.getTime();
                    date = DateUtils.longToStr(time, "yyyy-MM-dd");
                } else {
                    date = DateUtils.longToStr(System.currentTimeMillis(), "yyyy-MM-dd");
                    EMLog.i("onRefresh", "暂无数据");
                }
                // Goes 7 days before the first group's date, so after the Monday adjustment the
                // previous week is requested.
                String newDate = CalendarUtil.addDays(-7, date);
                findData(bean, newDate, false);
            }
        });

        // Resets the static mode flag so this screen opens in day mode, whatever another screen
        // left in it.
        UiTag.WEEKORMOUTHBOOLEAN =false;

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {
                Bean item = (Bean) adpter.getChild(groupPosition, childPosition);
                OpenCalHelper.startCalShowActivity(CalGroupDetailActivity.this, item, false);
                // Opens the event but returns false, so the click is not marked as consumed.
                return false;
            }
        });

        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long l) {
                // Consumes group clicks so a tap cannot collapse a group; notifyDataSetChanged
                // keeps every group expanded.
                return true;
            }
        });
		setBarRightDrawable(getResources().getDrawable(R.drawable.barbuttonicon_mo),
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(CalGroupDetailActivity.this, CalEditTagActivity.class);
						intent.putExtra("GROUP_BEAN",bean);
						intent.putExtra("from", "");
						startActivity(intent);
					}
				});
	}
    /**
     * A message with what equal to 1 shows the empty hint; any other value hides it.
     */
    private Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==1){
                tv_hint.setVisibility(View.VISIBLE);
            }else {
                tv_hint.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Flips between day and week mode and rebuilds the shared lists from the matching cache. A
     * message with what equal to 1, which both header buttons send, also scrolls back to the first
     * row.
     */
    Handler switchModeHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            UiTag.WEEKORMOUTHBOOLEAN =!UiTag.WEEKORMOUTHBOOLEAN;
            calMapList.clear();
            calKeys.clear();
            if (UiTag.WEEKORMOUTHBOOLEAN){
                calMapList.putAll(weekCalMapList);
                calKeys.addAll(weekcalKeys);
            }else {
                calMapList.putAll(dayCalMapList);
                calKeys.addAll(daycalKeys);
            }
            notifyDataSetChanged();
            if (msg.what == 1) {
                listView.setSelection(0);
            }
        }
    };
    /**
     * Sent after each successful load; it stops the pull indicator and rebuilds the shared lists
     * from the cache for the current mode, without flipping the mode.
     */
    Handler refreshDataHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            listOther.onRefreshComplete();
            calMapList.clear();
            calKeys.clear();
            if (UiTag.WEEKORMOUTHBOOLEAN){
                calMapList.putAll(weekCalMapList);
                calKeys.addAll(weekcalKeys);
            }else {
                calMapList.putAll(dayCalMapList);
                calKeys.addAll(daycalKeys);
            }
            notifyDataSetChanged();
        }
    };
	private void initHeader() {
		button1 = (TextView) findViewById(R.id.btn_friend);
		button2 = (TextView) findViewById(R.id.btn_org);
		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both buttons send the same toggle, so tapping the button that is already
				// selected still switches the mode.
				switchModeHandler.sendEmptyMessage(1);
			}
		});
		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchModeHandler.sendEmptyMessage(1);
			}
		});
		button1.setText(getString(com.melmeza.base.R.string.Day_view));
		button2.setText(getString(com.melmeza.base.R.string.Week_view));
		refreshHeader();
	}
	/**
	 * In week mode button2 shows as selected, and in day mode button1 does.
	 */
	private void refreshHeader() {
		if (UiTag.WEEKORMOUTHBOOLEAN) {
			button1.setSelected(false);
			button2.setSelected(true);
		} else {
			button1.setSelected(true);
			button2.setSelected(false);
		}
	}

	/**
	 * Re-expands every group after each refresh, because users cannot expand groups themselves.
	 */
	private void notifyDataSetChanged() {
		adpter.notifyDataSetChanged();
        refreshHeader();
		int groupCount = adpter.getGroupCount();
		for (int i = 0; i < groupCount; i++) {
			listView.expandGroup(i);
		}
	}
    /**
     * Set before each request and cleared on every callback path, so a load started while another
     * is pending is silently dropped.
     */
    private boolean isLock = false;
    private void findData(Bean bean, String startData, final boolean first_load) {
        if (isLock){
            return;
        }
        isLock = true;

        // Example of the adjustment below: a value of 5 gives an offset of -3, 2 gives 0, and 1
        // gives +1.
        final int dayOfWeek = CalendarUtil.getDayOfWeek(startData);
        // move back to the Monday of that week
        final String date = CalendarUtil.addDays(-dayOfWeek+2, startData);
        String tagId = bean.getStr("TAG_ID");

        // Requests the range that begins at the adjusted date, with 7 passed as the day count.
        CalenderGroupManager.findGroupDetail(date, tagId, "gt", 7,first_load, new ShortConnHandler() {
            @Override
            public void onSuccess(final OutBean outBean) {
                cancelLoadingDlg();
                // An empty response releases the lock and leaves both caches unchanged.
                if (outBean == null || outBean.size() == 0) {
                    isLock = false;
                    return;
                }
                String start_date = outBean.getStr("START_DATE");
                List<Bean> outList = outBean.getDataList();
                // A response with no START_DATE and no rows means there is no more data; a toast
                // is shown and the pull indicator is stopped.
                if (StringUtils.isEmpty(start_date) && (outList == null || outList.size() == 0)){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.shortMsg("没有更多数据");
                            listOther.onRefreshComplete();
                        }
                    });
                    isLock = false;
                    return;
                }

                for (Bean bean : outList) {
                    // Every row is tagged with CAL_CATEGORY "2" before it enters either cache.
                    bean.set(RHCalendar.CAL_CATEGORY, "2");
                }
                // Splits the rows into a map covering the 7 days from start_date, then merges that
                // map into the day cache and rebuilds the sorted day keys.
                HashMap<String, List<Bean>> sort = CalendarManager.assembleDate(outList, start_date, 7);
                dayCalMapList.putAll(sort);
                CalDataUtil.sort(dayCalMapList, daycalKeys);

                // Six days added to the start date gives an inclusive seven-day span for the week
                // key.
                String key = start_date + " ~ " + CalendarUtil.addDays(6, start_date);
                weekCalMapList.put(key, outList);
                CalDataUtil.sort(weekCalMapList, weekcalKeys);
                isLock = false;
                // The handler was created on the UI thread, so the shared lists are refilled
                // there, not on the network callback's thread.
                refreshDataHandler.sendEmptyMessage(2);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        footview.setVisibility(View.GONE);
                        footview.findViewById(R.id.pb_load_more).setVisibility(View.GONE);
                        footview.findViewById(com.melmeza.R.id.text).setVisibility(View.GONE);
                        footview.findViewById(R.id.iv_up).setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onError(OutBean outBean) {
                // On error the lock is released and the pull indicator is stopped; the caches are
                // untouched.
                isLock = false;
                cancelLoadingDlg();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listOther.onRefreshComplete();
                    }
                });
            }
        });
    }
}

/*
 * Shows a scrollable, month-by-month calendar between a start date and an end date, and reports a
 * tapped day by broadcast. onCreate reads the range and a semicolon-separated list of dates that
 * have records. setRecyclerView then asks MyCalender for the months in range and flattens them
 * with setDays into one list of cells: a full-width header per month, blank cells and day cells.
 * These are laid out in a seven-column grid. Tapping a day builds a zero-padded year-month-day
 * string and broadcasts it under resultActivon, while a receiver registered for messageAction
 * shows a toast.
 */
package com.melmeza.cochat.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.adapter.CalenderRecyclerAdapter;
import com.melmeza.echat.R;
import com.melmeza.function.common.CalenderList;
import com.melmeza.function.common.DayList;
import com.melmeza.function.common.JapaneseHolidayUtils;
import com.melmeza.function.common.MyCalender;
import com.melmeza.function.common.RecyclerItemClickListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 日期选择
 */
public class ChooseDateActivity extends BaseActivity {
    /**
     * Keys for the intent extras read in onCreate and for the broadcasts: data carries the chosen
     * date, and flag is checked by the receiver.
     */
    public static final String data = "data";
    public static final String flag = "FLAG";
    public static final String timeMS = "timeMS";
    public static final String startTime = "startTime";
    public static final String endTime = "endTime";
    public static final String title = "title";

    /**
     * 通知Activity的Action
     */
    public static final String messageAction = "ChooseDateActivityMESSAGE";
    /**
     * 结果Activity的Action
     */
    public static final String resultActivon = "ResultActivon";
    /**
     * 总共的日期
     */
    private static ArrayList<CalenderList> allList;
    /**
     * 所有Itme
     */
    private ArrayList<DayList> allDays;
    /**
     * 所有日历类
     */
    private static MyCalender myCalender = new MyCalender();
    private static RecyclerView.Adapter recyclerViewAdapter;
    private Calendar startCal;
    private String startTimedate;
    private Calendar endCal;
    private String endTimeDate;
    /**
     * Span sizes in the seven-column grid: a day cell takes one column, and a month header takes
     * all seven, so it fills its own row.
     */
    private static final int ITEM_COUNT = 1;
    private static final int HEADER_COUNT = 7;
    /**
     * 记录标题所在的位置
     */
    public ArrayList<Integer> headerCountList = new ArrayList<>();
    /**
     * 历史时间
     */
    private String[] historyTime;
    /**
     * Last tapped date in zero-padded form; month 3 and day 7 become 03 and 07.
     */
    private String day;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_find_chat_by_date);
        findViewById(R.id.week_title).setBackgroundResource(R.drawable.week_title_bg);
        startTimedate = getIntent().getStringExtra(startTime);
        endTimeDate = getIntent().getStringExtra(endTime);
        // timeMS must be present, because getStringExtra returns null when it is missing and split
        // would then throw; entries are later compared by exact string equality with the keys
        // built in setDays.
        historyTime = getIntent().getStringExtra(timeMS).split(";");
        // startCal and endCal give the day-of-month bounds that setDays uses for the first and
        // last month.
        startCal = DateUtils.getTagTimeCal(startTimedate);
        endCal = DateUtils.getTagTimeCal(endTimeDate);
        registerReceiver(messageAction, receiver);
        // Must follow the parsing above, because setDays reads startCal, endCal, endTimeDate and
        // historyTime.
        setRecyclerView();
        // 设置标题
        String mTitle = getIntent().getStringExtra(title);
        // Without a title extra a default title is shown.
        if (StringUtils.isEmpty(mTitle)) {
            setBarTitle("按日期查找");
        } else {
            setBarTitle(mTitle);
        }
    }

    /**
     * Builds the cell list first because setDays fills headerCountList, which both the span lookup
     * and the adapter read; then configures the grid, the click handling and the adapter.
     */
    private void setRecyclerView() {
        allList = myCalender.getAllList2(DateUtils.stringToDate(startTimedate),
                DateUtils.stringToDate(endTimeDate));
        allDays = setDays(allList);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // 显示的列数和显示的格式
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this.getApplicationContext(),
                HEADER_COUNT);
        // Scrolls to the position getCurrentPosition computes for the current month's header
        // (indexOrType 0), where every earlier month is counted as a full month with header,
        // leading blanks and trailing blanks.
        gridLayoutManager.scrollToPosition(
                getCurrentPosition(allList, myCalender.getCurrentDate(), 0, 0));

        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                // Positions recorded as headers span the whole row, and every other position takes
                // one column; indexOf scans the header list, which has one entry per month.
                if (headerCountList.indexOf(position) != -1) {
                    return HEADER_COUNT;
                }
                return ITEM_COUNT;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        // The adapter gets the same allDays and headerCountList objects, so flag changes made in
        // the click handler show up after notifyDataSetChanged.
        recyclerViewAdapter = new CalenderRecyclerAdapter(this.getApplicationContext(), allDays,
                headerCountList);
        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(this.getApplicationContext(),
                        new RecyclerItemClickListener.OnItemClickListener() {
                            @Override
                            public void onItemClick(View view, int position) {
                                // position indexes allDays directly, since the adapter shows that
                                // list in order.
                                DayList data = allDays.get(position);
                                int date = 0;
                                String days = "";
                                String month = "";
                                // Header and blank cells carry an empty day, so tapping them does
                                // nothing.
                                if (data.day != null && data.day != "") {
                                    date = Integer.parseInt(data.day);
                                } else {
                                    return;
                                }
                                // Pads day and month to two digits (day 7 becomes 07, month 11
                                // stays 11) to match the keys built in setDays.
                                if (date < 10) {
                                    days = "0" + String.valueOf(date);
                                } else {
                                    days = data.day;
                                }
                                int month2 = data.month;
                                if (month2 < 10) {
                                    month = "0" + String.valueOf(month2);
                                } else {
                                    month = String.valueOf(month2);
                                }
                                day = data.year + "-" + month + "-" + days;
                                // 发送广播通知返回
                                Intent intent = new Intent();
                                intent.putExtra(ChooseDateActivity.data, day);
                                intent.setAction(resultActivon);
                                // The date is broadcast for every day cell, even one without
                                // records; only days with records get highlighted below.
                                sendBroadcast(intent);
                                if (data.isHaveData) {
                                    // 变色
                                    for (int i = 0; i < allDays.size(); i++) {
                                        if (i == position) {
                                            allDays.get(i).isChooseItem = true;
                                        } else {
                                            allDays.get(i).isChooseItem = false;
                                        }
                                    }
                                    recyclerViewAdapter.notifyDataSetChanged();
                                }
                            }
                        }));
        recyclerView.setAdapter(recyclerViewAdapter);
    }

    /**
     * 获取Recyclerview 的position
     * 
     * @param allList
     *            相差日历的集合
     * @param ClendarCurrent
     *            当前的日历类
     * @param indexOrType
     *            0表示有标题的Position 1表示没有
     */
    private static int getCurrentPosition(ArrayList<CalenderList> allList,
            CalenderList ClendarCurrent, int indexOrType, int postion) {
        // Walks the months in order and adds each earlier month's cell count until the target year
        // and month match. With indexOrType 0 the result is that month's header position. Example:
        // an earlier month with startDay 3 and 31 days adds 1 + 31 + 3 - 1 + 2 = 36 cells. If no
        // month matches, the total of all months is returned.
        int cuPosition = 0;
        for (int i = 0; i < allList.size(); i++) {
            CalenderList calenderList = allList.get(i);
            if (calenderList.year == ClendarCurrent.year
                    && calenderList.month == ClendarCurrent.month) {
                // indexOrType 1 moves on into the month, past its startDay - 1 leading blanks and
                // then postion more cells.
                if (indexOrType == 1) {
                    cuPosition = cuPosition + ClendarCurrent.startDay - 1 + postion;
                }
                break;
            } else {
                int spaceCount = getSpaceCount(calenderList);
                cuPosition = cuPosition + 1 + calenderList.days + calenderList.startDay - 1
                        + spaceCount;
            }
        }
        return cuPosition;
    }

    /**
     * Counts the blanks that complete a month's last row. ii is the column reached by the last
     * day, because % binds before +. With startDay 3 and 31 days, ii = 3 + 3 - 1 = 5, so 2 blanks.
     * With startDay 6 and 31 days, ii = 8, so 7 - 8 % 7 = 6 blanks. An ii of 0 or 7 means the last
     * day already sits in column seven.
     */
    private static int getSpaceCount(CalenderList calenderList) {
        int spaceCount = 0;
        int ii = (calenderList.startDay + calenderList.days % 7 - 1);
        if (ii > 7) {
            for (int j = 0; j < 7 - ii % 7; j++) {
                spaceCount++;
            }
        } else if (ii > 0 && ii < 7) {
            for (int j = 0; j < 7 - ii; j++) {
                spaceCount++;
            }
        }
        return spaceCount;
    }

    /**
     * 讲所有日历类添加到每天里面
     * 
     * @param allLists
     *            所有日历类的集合
     */
    private ArrayList<DayList> setDays(ArrayList<CalenderList> allLists) {
        // Flattens the months into grid cells in display order and appends each header's index to
        // the headerCountList field. count holds the index of the last added cell; it starts at -1
        // so the first header gets 0.
        MyCalender myCalender = new MyCalender();
        int count = -1;
        ArrayList<DayList> allDays = new ArrayList<>();
        for (int i = 0; i < allLists.size(); i++) {
            CalenderList calenderList = allLists.get(i);
            // Day numbers of the month's Sundays and Saturdays, used below to flag day cells.
            ArrayList<Integer> sundayList = myCalender.getSundayList(calenderList);
            ArrayList<Integer> saturdayList = myCalender.getSaturDayList(calenderList);
            // 获取某年的某天是否为节假日
            List<Calendar> holidayList = JapaneseHolidayUtils.getHolidaysOf(calenderList.year,
                    calenderList.month);
            // 标记头部
            DayList dayList3 = new DayList();
            // Header cell: an empty day with the month's year and month; it is drawn full width
            // because its index goes into headerCountList.
            dayList3.day = "";
            dayList3.year = calenderList.year;
            dayList3.month = calenderList.month;
            allDays.add(dayList3);
            count = count + 1;
            headerCountList.add(count);
            // startDay is the 1-based column of day 1, so startDay - 1 empty cells push day 1 into
            // its weekday column. In the first month the days before the start day are empty too.
            int leadEnd = calenderList.startDay
                    + (i == 0 ? startCal.get(Calendar.DAY_OF_MONTH) - 1 : 0);
            // Example: a first month with startDay 3 and a start on the 10th gives leadEnd 12, so
            // 11 blanks are added and day 10 lands in column 5, the same column it has in the full
            // month.
            for (int j = 1; j < leadEnd; j++) {
                // 补充第一行空格
                DayList dayList = new DayList();
                dayList.day = "";
                dayList.year = calenderList.year;
                dayList.month = calenderList.month;
                allDays.add(dayList);
                count = count + 1;
            }
            // 这里要注意如果一天日历都在某月的话
            if (allLists.size() > 1) {
                if (i == 0) {
                    for (int j = startCal.get(Calendar.DAY_OF_MONTH); j <= calenderList.days; j++) {
                        DayList dayList = new DayList();
                        dayList.day = "" + j;
                        dayList.year = calenderList.year;
                        dayList.month = calenderList.month;
                        // Weekend flags win: a holiday that falls on a Saturday or Sunday is
                        // marked only as a weekend day.
                        if (sundayList.indexOf(j) != -1) {
                            dayList.isSunday = true;
                        } else if (saturdayList.indexOf(j) != -1) {
                            dayList.isSaturday = true;
                        } else {
                            for (int k = 0; k < holidayList.size(); k++) {
                                if (holidayList.get(k).get(Calendar.DATE) == j) {
                                    // 判断是否为节假日
                                    dayList.isHoliday = true;
                                    break;
                                }
                            }
                        }
                        // Builds the zero-padded key (month 4, day 9 give year-04-09) and flags
                        // the day when historyTime contains it.
                        String times = dayList.year + "-";
                        String month = dayList.month >= 10 ? "" + dayList.month
                                : "0" + dayList.month;
                        String day = Integer.parseInt(dayList.day) >= 10 ? dayList.day
                                : "0" + dayList.day;
                        times = times + month + "-" + day;
                        for (String tem : historyTime) {
                            if (tem.equals(times)) {
                                dayList.isHaveData = true;
                            }
                        }
                        allDays.add(dayList);
                        count = count + 1;
                    }
                } else if (i == allLists.size() - 1) {
                    for (int j = 1; j <= endCal.get(Calendar.DAY_OF_MONTH); j++) {
                        DayList dayList = new DayList();
                        dayList.day = "" + j;
                        dayList.year = calenderList.year;
                        dayList.month = calenderList.month;
                        if (sundayList.indexOf(j) != -1) {
                            dayList.isSunday = true;
                        } else if (saturdayList.indexOf(j) != -1) {
                            dayList.isSaturday = true;
                        } else {
                            for (int k = 0; k < holidayList.size(); k++) {
                                if (holidayList.get(k).get(Calendar.DATE) == j) {
                                    // 判断是否为节假日
                                    dayList.isHoliday = true;
                                    break;
                                }
                            }
                        }
                        String times = dayList.year + "-";
                        String month = dayList.month >= 10 ? "" + dayList.month
                                : "0" + dayList.month;
                        String day = Integer.parseInt(dayList.day) >= 10 ? dayList.day
                                : "0" + dayList.day;
                        times = times + month + "-" + day;
                        // The end date is preselected, but only when endTimeDate is written in
                        // exactly this zero-padded form.
                        if (times.equals(endTimeDate)) {
                            dayList.isChooseItem = true;
                        }
                        for (String tem : historyTime) {
                            if (tem.equals(times)) {
                                dayList.isHaveData = true;
                            }
                        }
                        allDays.add(dayList);
                        count = count + 1;
                    }
                    // 补充空的格子
                    int ii = (calenderList.startDay + endCal.get(Calendar.DAY_OF_MONTH) % 7 - 1);
                    if (ii > 7) {
                        for (int j = 0; j < 7 - ii % 7; j++) {
                            DayList dayList = new DayList();
                            dayList.day = "";
                            dayList.year = calenderList.year;
                            dayList.month = calenderList.month;
                            allDays.add(dayList);
                            count = count + 1;
                        }
                    } else if (ii > 0 && ii < 7) {
                        for (int j = 0; j < 7 - ii; j++) {
                            DayList dayList = new DayList();
                            dayList.day = "";
                            dayList.year = calenderList.year;
                            dayList.month = calenderList.month;
                            allDays.add(dayList);
                            count = count + 1;
                        }
                    }
                } else {
                    // Months between the first and the last list every day from 1 to the month's
                    // length.
                    for (int j = 1; j <= calenderList.days; j++) {
                        DayList dayList = new DayList();
                        dayList.day = "" + j;
                        dayList.year = calenderList.year;
                        dayList.month = calenderList.month;
                        if (sundayList.indexOf(j) != -1) {
                            dayList.isSunday = true;
                        } else if (saturdayList.indexOf(j) != -1) {
                            dayList.isSaturday = true;
                        } else {
                            for (int k = 0; k < holidayList.size(); k++) {
                                if (holidayList.get(k).get(Calendar.DATE) == j) {
                                    // 判断是否为节假日
                                    dayList.isHoliday = true;
                                    break;
                                }
                            }
                        }
                        String times = dayList.year + "-";
                        String month = dayList.month >= 10 ? "" + dayList.month
                                : "0" + dayList.month;
                        String day = Integer.parseInt(dayList.day) >= 10 ? dayList.day
                                : "0" + dayList.day;
                        times = times + month + "-" + day;
                        for (String tem : historyTime) {
                            if (tem.equals(times)) {
                                dayList.isHaveData = true;
                            }
                        }
                        allDays.add(dayList);
                        count = count + 1;
                    }
                }
                // 补充空的格子
                int ii = (calenderList.startDay + calenderList.days % 7 - 1);
                if (ii > 7) {
                    for (int j = 0; j < 7 - ii % 7; j++) {
                        DayList dayList = new DayList();
                        dayList.day = "";
                        dayList.year = calenderList.year;
                        dayList.month = calenderList.month;
                        allDays.add(dayList);
                        count = count + 1;
                    }
                } else if (ii > 0 && ii < 7) {
                    for (int j = 0; j < 7 - ii; j++) {
                        DayList dayList = new DayList();
                        dayList.day = "";
                        dayList.year = calenderList.year;
                        dayList.month = calenderList.month;
                        allDays.add(dayList);
                        count = count + 1;
                    }
                }
            } else if (allLists.size() == 1) {
                // Single month: only the days from the start day to the end day are listed, still
                // placed after the leading blanks added above.
                for (int j = startCal.get(Calendar.DAY_OF_MONTH); j <= endCal
                        .get(Calendar.DAY_OF_MONTH); j++) {
                    DayList dayList = new DayList();
                    dayList.day = "" + j;
                    dayList.year = calenderList.year;
                    dayList.month = calenderList.month;
                    if (sundayList.indexOf(j) != -1) {
                        dayList.isSunday = true;
                    } else if (saturdayList.indexOf(j) != -1) {
                        dayList.isSaturday = true;
                    } else {
                        for (int k = 0; k < holidayList.size(); k++) {
                            if (holidayList.get(k).get(Calendar.DATE) == j) {
                                // 判断是否为节假日
                                dayList.isHoliday = true;
                                break;
                            }
                        }
                    }
                    String times = dayList.year + "-";
                    String month = dayList.month >= 10 ? "" + dayList.month : "0" + dayList.month;
                    String day = Integer.parseInt(dayList.day) >= 10 ? dayList.day
                            : "0" + dayList.day;
                    times = times + month + "-" + day;
                    if (times.equals(endTimeDate)) {
                        dayList.isChooseItem = true;
                    }
                    for (String tem : historyTime) {
                        if (tem.equals(times)) {
                            dayList.isHaveData = true;
                        }
                    }
                    allDays.add(dayList);
                    count = count + 1;
                }
                // Trailing blanks for the single month, computed from the end day rather than the
                // month's length.
                int ii = (calenderList.startDay + endCal.get(Calendar.DAY_OF_MONTH) % 7 - 1);
                if (ii > 7) {
                    for (int j = 0; j < 7 - ii % 7; j++) {
                        DayList dayList = new DayList();
                        dayList.day = "";
                        dayList.year = calenderList.year;
                        dayList.month = calenderList.month;
                        allDays.add(dayList);
                        count = count + 1;
                    }
                } else if (ii > 0 && ii < 7) {
                    for (int j = 0; j < 7 - ii; j++) {
                        DayList dayList = new DayList();
                        dayList.day = "";
                        dayList.year = calenderList.year;
                        dayList.month = calenderList.month;
                        allDays.add(dayList);
                        count = count + 1;
                    }
                }
            }

        }
        return allDays;
    }

    /**
     * Shows the no-chat-records toast unless the flag extra equals the value FLAG; the extra must
     * be present, since equals is called on it.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!intent.getStringExtra(flag).equals(flag)) {
                ToastUtils.shortMsg("无聊天记录");
            }
        }
    };
}

/*
 * Shows one tracked flow's summary: title, year number and urgency tags, a completion ring, a
 * top-users pie, and line and bar charts, all drawn from a JSON bean that toActivity stores under
 * the key ft_bean and initData reads back. onCreate binds the views, sets up three tab fragments,
 * fills the charts and then attaches click listeners. Taps on the now, average and quickest rows
 * toggle on/off flags and redraw the line chart through LineShapeDetialActivity.resetType, while
 * taps on the chart views open detail screens. A bottom menu picks which single chart panel is
 * visible, using beanStr and peopleNum kept from initData.
 */
package com.melmeza.cochat.flowtrack.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.db.KeyValueDao;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.dialog.CommonBottomMenuDialog;
import com.melmeza.cochat.flowtrack.fragment.FlowChartFragment;
import com.melmeza.cochat.flowtrack.fragment.FlowPicFragment;
import com.melmeza.cochat.flowtrack.fragment.FlowTableFragment;
import com.melmeza.cochat.webview.activity.MelmezaWebViewActivity;
import com.melmeza.cochat.widget.BarChartView;
import com.melmeza.cochat.widget.BrokenLineView;
import com.melmeza.cochat.widget.FlowPieCakeView;
import com.melmeza.cochat.widget.FlowPieCakeView.PieDataHolder;
import com.melmeza.cochat.widget.PieRingView;
import com.melmeza.echat.R;
import com.melmeza.function.flowcentre.service.FlowCentreMgr;
import com.melmeza.function.flowtrack.service.FlowTrackMgr;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.List;

public class FlowTrackMainActivity extends FlowTrackBaseActivity implements View.OnClickListener {
    // 总开关

    private int nowInt = 1;// 1开 2 关
    /**
     * Same 1-on, 2-off flag as nowInt, for the average series. onClick flips each of the three
     * flags and always passes all three to resetType together.
     */
    private int avgInt = 1;
    private int quickInt = 1;


    private TextView tv_title;
    private TextView tv_yearnum;
    private TextView tv_secret;

    private TextView tv_finish_node_one;
    private TextView tv_finish_node_two;
    private TextView tv_use_time_one;
    private TextView tv_use_time_two;

    private TextView tv_use_time_danwei_one;
    private TextView tv_use_time_danwei_two;

    private LinearLayout ll_whole;
    private LinearLayout ll_avg;
    private LinearLayout ll_quick;
    private LinearLayout ll_now;
    private LinearLayout ll_fininsh;
    private LinearLayout ll_pie_ring;
    private LinearLayout ll_pie_cake;
    private LinearLayout ll_bar_chart;

    private BrokenLineView broken_line_view;
    private PieRingView pie_ring_view;
    private FlowPieCakeView pie_cake_view;
    private BarChartView bar_chart_view;

    private TextView tv_use_time_cake_one;
    private TextView tv_use_time_cake_two;
    private TextView tv_line_hour;
    private TextView tv_other;

    /**
     * Raw chartData JSON from the stored bean. When it is empty, initData hides every chart panel
     * and dispalyChart never shows one.
     */
    private String beanStr;
    private Bean pieBean;
    /**
     * Parsed chartThree section, fed to both the line chart and the bar chart.
     */
    private Bean blBean;


    private FlowChartFragment flowChartFrag;
    private FlowPicFragment flowPicFrag;
    private FlowTableFragment flowTableFrag;

    private LinearLayout ll_container;


    /**
     * Tab view ids in the order picture, table, chart. Each id's string form is also the tag of
     * its fragment, and index 0 is the tab selected at start.
     */
    private int[] tvRes = {R.id.btn_type_pic, R.id.btn_type_table, R.id.btn_type_chart};
    private TextView[] tvArr = new TextView[tvRes.length];
    /**
     * Stays null until the first onTabClicked, which makes that first call skip the fragment
     * transaction.
     */
    private String currentTag = null;//当前显示的fragment的标记

    /**
     * Person count from the pie data. A value of 0 keeps the pie panel hidden, both in initData
     * and in the PRO_TOP_FIVE menu choice.
     */
    private int peopleNum = 0;


    // 详情页传参公式
    public static void toActivity(MelmezaWebViewActivity activity, Bean bean) {
        // The bean is passed through KeyValueDao storage, not through intent extras. It is saved
        // under ft_bean before the activity starts, and initData reads the same key back.
        KeyValueDao dao = new KeyValueDao(activity);
        dao.save("ft_bean", bean.toString());
        Intent intent = new Intent(activity, FlowTrackMainActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Order matters: initView binds every field the later steps use, so it runs first. initEvent
     * runs last, after the chart views have their data.
     */
    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_ft_main);
        setBarTitle(com.melmeza.base.R.string.flow_track);
        initView();
        initFragment();
        initData();
        initEvent();
    }

    private void initView() {
        ll_whole = (LinearLayout) findViewById(R.id.ll_whole);
        // Gives the root layout the initial focus instead of one of its child views.
        ll_whole.setFocusable(true);
        ll_whole.setFocusableInTouchMode(true);
        ll_whole.requestFocus();

        ll_container = (LinearLayout) findViewById(R.id.ll_container);

        ll_pie_ring = (LinearLayout) findViewById(R.id.ll_pie_ring);
        ll_pie_cake = (LinearLayout) findViewById(R.id.ll_pie_cake);
        ll_bar_chart = (LinearLayout) findViewById(R.id.ll_bar_chart);

        ll_now = (LinearLayout) findViewById(R.id.ll_now);
        ll_avg = (LinearLayout) findViewById(R.id.ll_avg);
        ll_quick = (LinearLayout) findViewById(R.id.ll_quick);

        tv_yearnum = (TextView) findViewById(R.id.tv_yearnum);
        tv_secret = (TextView) findViewById(R.id.tv_secret);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_finish_node_one = (TextView) findViewById(R.id.tv_finish_node_one);
        tv_finish_node_two = (TextView) findViewById(R.id.tv_finish_node_two);
        tv_use_time_one = (TextView) findViewById(R.id.tv_use_time_one);
        tv_use_time_two = (TextView) findViewById(R.id.tv_use_time_two);
        tv_use_time_danwei_one = (TextView) findViewById(R.id.tv_use_time_danwei_one);
        tv_use_time_danwei_two = (TextView) findViewById(R.id.tv_use_time_danwei_two);

        tv_other = (TextView) findViewById(R.id.tv_other);
        tv_use_time_cake_one = (TextView) findViewById(R.id.tv_use_time_cake_one);
        tv_use_time_cake_two = (TextView) findViewById(R.id.tv_use_time_cake_two);
        tv_line_hour = (TextView) findViewById(R.id.tv_line_hour);

        ll_fininsh = (LinearLayout) findViewById(R.id.ll_fininsh);
        pie_ring_view = (PieRingView) findViewById(R.id.pie_ring_view);
        pie_cake_view = (FlowPieCakeView) findViewById(R.id.pie_cake_view);
        broken_line_view = (BrokenLineView) findViewById(R.id.broken_line_view);
        bar_chart_view = (BarChartView) findViewById(R.id.bar_chart_view);

    }

    /**
     * Reads the stored bean back and fills the header. Then it either fills every chart panel from
     * chartData or, when chartData is empty, hides all three panels.
     */
    @SuppressWarnings("deprecation")
    private void initData() {

        // 获取数据
        KeyValueDao dao = new KeyValueDao(this);
        String ftStr = dao.getValue("ft_bean");
        Bean ftBean = JsonUtils.toBean(ftStr);
        tv_title.setText(ftBean.getStr("title"));
        dismissVisible(ftBean.getStr("yearNumber"), tv_yearnum);
        dismissVisible(ftBean.getStr("emergency"), tv_secret);

        beanStr = ftBean.getStr("chartData");
        if (StringUtils.isNotEmpty(beanStr)) {
            Bean bean = JsonUtils.toBean(beanStr);
            // 饼状图1
            ll_pie_ring.setVisibility(View.VISIBLE);
            pie_ring_view.setRingBlockNum(FlowCentreMgr.getRatio(bean.getStr("wfePercent")));
            tv_finish_node_one.setText(bean.getStr("nodeTotal"));
            tv_finish_node_two.setText(bean.getStr("nodeComplete"));

            // 饼状图2
            ll_pie_cake.setVisibility(View.VISIBLE);
            // The pie section is its own JSON string inside chartData and is parsed separately.
            pieBean = JsonUtils.toBean(bean.getStr("pie"));
            List<Bean> scaleList = new ArrayList<Bean>();
            for (int i = 1; i < 50; i++) {
                if (StringUtils.isNotEmpty(pieBean.getStr("" + i))) {
                    scaleList.add(JsonUtils.toBean(pieBean.getStr("" + i)));
                } else {
                    break;
                }
            }

            List<PieDataHolder> pieHolderDatas = getPieData(pieBean);
            pie_cake_view.setPieData(pieHolderDatas);
            // peopleCount is parsed as an int. A value of 0 hides the pie panel that was just made
            // visible; any other count keeps it shown and feeds the label below.
            peopleNum = Integer.parseInt(pieBean.getStr("peopleCount"));
            if (peopleNum == 0) {
                ll_pie_cake.setVisibility(View.GONE);
            }
            // topUseTimeStr is a static field of FlowTrackBaseActivity, so this label replaces the
            // default for every later reader, including the menu built in dispalyChart.
            topUseTimeStr = "用时前" + FlowTrackMgr.peopleNumText(peopleNum) + "名";

            tv_use_time_cake_one.setText(topUseTimeStr);
            tv_use_time_cake_two.setText(peopleNum + "");

            tvUseTimeText(pieBean);

            // 折线图
            blBean = JsonUtils.toBean(bean.getStr("chartThree"));
            // The hashMap_NOW_TOTAL value from chartThree becomes the line chart's hour label.
            tv_line_hour.setText(blBean.getStr("hashMap_NOW_TOTAL"));
            broken_line_view.setBrokenLineData(blBean);
            // 条形图
            ll_bar_chart.setVisibility(View.VISIBLE);
            bar_chart_view.setBarChartData(blBean);
        } else {
            // Without chartData all three panels stay hidden, and dispalyChart keeps them hidden
            // because it checks beanStr.
            ll_pie_ring.setVisibility(View.GONE);
            ll_pie_cake.setVisibility(View.GONE);
            ll_bar_chart.setVisibility(View.GONE);

        }

    }

    /**
     * Every listener is this activity, so all of these taps arrive in onClick, which dispatches by
     * view id.
     */
    private void initEvent() {

        ll_fininsh.setOnClickListener(this);
        ll_now.setOnClickListener(this);
        ll_avg.setOnClickListener(this);
        ll_quick.setOnClickListener(this);

        pie_ring_view.setOnClickListener(this);
        pie_cake_view.setOnClickListener(this);
        bar_chart_view.setOnClickListener(this);
    }

    private void tvUseTimeText(Bean pieBean) {// pieBean用时时间文本
        // The first figure is totalFive. FlowTrackMgr.showUnit picks a unit tag for it and
        // timeFormatStr formats the number for that tag; tag 1 shows minutes, tag 2 hours, and any
        // other tag days.
        Double topfiveTime = Double.parseDouble(pieBean.getStr("totalFive"));
        int unitTagOne = FlowTrackMgr.showUnit(topfiveTime);
        tv_use_time_one.setText(FlowTrackMgr.timeFormatStr(unitTagOne, topfiveTime));
        // 自定义单位
        if (unitTagOne == 1) {
            tv_use_time_danwei_one.setText(getString(R.string.minute));
        } else if (unitTagOne == 2) {
            tv_use_time_danwei_one.setText(getString(R.string.hour));
        } else {
            tv_use_time_danwei_one.setText(getString(R.string.day));
        }

        // 用时 后面的文本
        Double otherTime = Double.parseDouble(pieBean.getStr("total")) - Double.parseDouble(pieBean.getStr("totalFive"));
        // The second figure is total minus totalFive. Example: total 300 and totalFive 240 give
        // 60, so the "other" row and its unit are shown with the same unit rule. If total equals
        // totalFive, the difference is 0 and all three views are hidden.
        if (otherTime > 0) {
            tv_other.setVisibility(View.VISIBLE);
            tv_use_time_two.setVisibility(View.VISIBLE);
            tv_use_time_danwei_two.setVisibility(View.VISIBLE);

            int unitTagTwo = FlowTrackMgr.showUnit(otherTime);
            tv_use_time_two.setText(FlowTrackMgr.timeFormatStr(unitTagTwo, otherTime));
            if (unitTagTwo == 1) {
                tv_use_time_danwei_two.setText(getString(R.string.minute));
            } else if (unitTagTwo == 2) {
                tv_use_time_danwei_two.setText(getString(R.string.hour));
            } else {
                tv_use_time_danwei_two.setText(getString(R.string.day));
            }
        } else {
            tv_other.setVisibility(View.GONE);
            tv_use_time_two.setVisibility(View.GONE);
            tv_use_time_danwei_two.setVisibility(View.GONE);

        }
    }

    // 饼状图2数据
    private List<PieDataHolder> getPieData(Bean pieBean) {

        // Reads entries stored under the keys "1", "2" and so on, in order, and stops at the first
        // empty key. A gap therefore ends the list, and at most 49 entries are read.
        List<Bean> scaleList = new ArrayList<Bean>();
        for (int i = 1; i < 50; i++) {
            if (StringUtils.isNotEmpty(pieBean.getStr("" + i))) {
                scaleList.add(JsonUtils.toBean(pieBean.getStr("" + i)));
            } else {
                break;
            }
        }
        // total is the denominator for every slice ratio below.
        float totailf = Float.parseFloat(pieBean.getStr("total"));
        for (Bean be : scaleList) {
            float spendf = Float.parseFloat(be.getStr("spendMin"));
            // A slice at or under 5% of total is raised to 5.6% of total so it stays visible.
            // Example: with total 1000, spendMin 30 gives 0.03 and becomes 56, while 200 gives 0.2
            // and is kept. With total 0, a positive value gives an infinite ratio and is kept, and
            // 0 gives NaN and becomes 0.
            spendf = spendf / totailf > 0.05 ? spendf : 0.056F * totailf;
            // The float is truncated to an int before it is written back, so the parse below reads
            // a whole number.
            be.set("spendMin", (int) spendf);
        }

        List<PieDataHolder> pieceDataHolders = new ArrayList<PieDataHolder>();
        // Only the first five entries, in key order, become slices; fewer entries give fewer
        // slices.
        int num = scaleList.size() < 5 ? scaleList.size() : 5;
        for (int j = 0; j < num; j++) {
            int spendMin = Integer.parseInt(scaleList.get(j).getStr("spendMin"));
            String userName = scaleList.get(j).getStr("userName");

            // 比较美观的前五
            switch (j) {
                // Ranks 0 to 4 each get a fixed colour, from flow_first through flow_five.
                case 0:
                    pieceDataHolders
                            .add(new PieDataHolder(spendMin, getResources().getColor(R.color.flow_first), userName));
                    break;
                case 1:
                    pieceDataHolders
                            .add(new PieDataHolder(spendMin, getResources().getColor(R.color.flow_second), userName));
                    break;
                case 2:
                    pieceDataHolders
                            .add(new PieDataHolder(spendMin, getResources().getColor(R.color.flow_third), userName));
                    break;
                case 3:
                    pieceDataHolders
                            .add(new PieDataHolder(spendMin, getResources().getColor(R.color.flow_fourth), userName));
                    break;
                case 4:
                    pieceDataHolders
                            .add(new PieDataHolder(spendMin, getResources().getColor(R.color.flow_five), userName));
                    break;
                default:
                    // 中间分层的颜色
                    pieceDataHolders.add(
                            new PieDataHolder(spendMin, getResources().getColor(R.color.flow_ring_second), userName));
                    break;
            }
        }

        return pieceDataHolders;
    }


    /**
     * The chart views open their detail screens, and ll_fininsh opens the chart chooser. The three
     * rows each toggle their own flag between 1 and 2 and then redraw the line chart with all
     * three flags, so each series can be switched on or off independently.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bar_chart_view:
                startActivity(new Intent(FlowTrackMainActivity.this, LineShapeDetialActivity.class));
                break;

            case R.id.ll_avg:// 平均耗时
                // Example: avgInt 1 becomes 2, and resetType receives nowInt, 2 and quickInt; a
                // second tap sets it back to 1.
                if (avgInt == 1) {
                    avgInt = 2;
                } else {
                    avgInt = 1;
                }
                LineShapeDetialActivity.resetType(broken_line_view, nowInt, avgInt, quickInt);
                break;
            case R.id.ll_fininsh:
                dispalyChart();
                break;
            case R.id.ll_now:// 当前耗时
                if (nowInt == 1) {
                    nowInt = 2;
                } else {
                    nowInt = 1;
                }
                LineShapeDetialActivity.resetType(broken_line_view, nowInt, avgInt, quickInt);
                break;
            case R.id.ll_quick:// 最快耗时
                if (quickInt == 1) {
                    quickInt = 2;
                } else {
                    quickInt = 1;
                }
                LineShapeDetialActivity.resetType(broken_line_view, nowInt, avgInt, quickInt);
                break;

            case R.id.pie_cake_view:// 用时排名下的所有人员
                startActivity(new Intent(FlowTrackMainActivity.this, PieCakeDetialActivity.class));
                break;
            case R.id.pie_ring_view:
                startActivity(new Intent(FlowTrackMainActivity.this, PieRingDetialActivity.class));
                break;

        }

    }

    // 切换显示的图表
    private void dispalyChart() {
        // Builds a three-item bottom menu whose codes choose the visible chart panel. The middle
        // label is topUseTimeStr, so it reflects the person count set in initData.
        List<CommonMenuItem> menuList = new ArrayList<CommonMenuItem>();
        menuList.add(CommonMenuItem.create("PRO_FINISH_RATE", getString(com.melmeza.base.R.string.process_finish_rate)));
        // 用时xx名
        menuList.add(CommonMenuItem.create("PRO_TOP_FIVE", topUseTimeStr));
        menuList.add(CommonMenuItem.create("PRO_TIME", getString(com.melmeza.base.R.string.process_time)));

        final CommonBottomMenuDialog popup = new CommonBottomMenuDialog(this, menuList, null);
        popup.itemClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu closes first. The cast then expects the tapped view's tag to hold the
                // CommonMenuItem.
                popup.dismiss();
                CommonMenuItem menuItem = (CommonMenuItem) v.getTag();
                // 完成率图
                switch (menuItem.getCode()) {
                    // Each choice hides the other two panels. Its own panel is shown only when
                    // chartData existed, and the pie panel also needs a non-zero peopleNum. A code
                    // outside these three changes nothing.
                    case "PRO_FINISH_RATE"://'流程完成率'
                        // 内部判断
                        if (StringUtils.isNotEmpty(beanStr)) {
                            ll_pie_ring.setVisibility(View.VISIBLE);
                        }
                        ll_pie_cake.setVisibility(View.GONE);
                        ll_bar_chart.setVisibility(View.GONE);
                        break;
                    case "PRO_TOP_FIVE"://'流程用时前五'
                        ll_pie_ring.setVisibility(View.GONE);
                        if (StringUtils.isNotEmpty(beanStr)) {
                            if (peopleNum != 0) {
                                ll_pie_cake.setVisibility(View.VISIBLE);
                            } else {
                                ll_pie_cake.setVisibility(View.GONE);
                            }
                        }
                        ll_bar_chart.setVisibility(View.GONE);
                        break;
                    case "PRO_TIME"://'流程耗时'
                        ll_pie_ring.setVisibility(View.GONE);
                        ll_pie_cake.setVisibility(View.GONE);
                        if (StringUtils.isNotEmpty(beanStr)) {
                            ll_bar_chart.setVisibility(View.VISIBLE);
                        }
                        break;
                }


            }
        });


    }

    /**
     * Collects the tab views and selects the first one. Then it either reuses the three fragments
     * found by tag after a restore or creates and adds new ones.
     */
    private void initFragment() {
        for (int i = 0; i < tvRes.length; i++) {
            TextView tv = (TextView) findViewById(tvRes[i]);
            tvArr[i] = tv;
        }
        // performClick runs the first tab's click handler, before any of the fragment lookups
        // below.
        tvArr[0].performClick();

        FragmentManager fm = getSupportFragmentManager();
        // The lookup by tag finds fragments the FragmentManager kept across recreation. Only when
        // all three are found is the existing set reused, with the picture fragment shown and the
        // other two hidden.
        flowPicFrag = (FlowPicFragment) fm.findFragmentByTag(String.valueOf(R.id.btn_type_pic));
        flowTableFrag = (FlowTableFragment) fm.findFragmentByTag(String.valueOf(R.id.btn_type_table));
        flowChartFrag = (FlowChartFragment) fm.findFragmentByTag(String.valueOf(R.id.btn_type_chart));
        if (flowPicFrag != null && flowTableFrag != null && flowChartFrag != null) {
            fm.beginTransaction().hide(flowTableFrag).hide(flowChartFrag).show(flowPicFrag).commit();
            return;
        }

        // Reached when any of the three lookups comes back null; all three fragments are then
        // created new.
        flowPicFrag = new FlowPicFragment();
        flowTableFrag = new FlowTableFragment();
        flowChartFrag = new FlowChartFragment();

        // All three fragments are added once, or reused when restored, and tagged with their
        // tab's id string, so onTabClicked can find them. Only the picture fragment starts visible.
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.ll_container, flowPicFrag, String.valueOf(R.id.btn_type_pic))
                .add(R.id.ll_container, flowTableFrag, String.valueOf(R.id.btn_type_table))
                .add(R.id.ll_container, flowChartFrag, String.valueOf(R.id.btn_type_chart))
                .hide(flowTableFrag)
                .hide(flowChartFrag)
                .show(flowPicFrag)
                .commit();
    }

    /**
     * Shows the fragment tagged with the clicked tab's id, hides the current one and moves the
     * selected state to the clicked tab. Tapping the current tab again does nothing. On the first
     * call currentTag is null, so no transaction runs and only the selection and currentTag are
     * set.
     */
    public void onTabClicked(View view) {
        if (currentTag != null && currentTag.equals(String.valueOf(view.getId()))) {
            return;
        }
        if (currentTag != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment current = fragmentManager.findFragmentByTag(currentTag);
            // The clicked view's id string has to match a tag used when the fragments were added;
            // this holds for the three ids in tvRes.
            Fragment fragment = fragmentManager.findFragmentByTag(String.valueOf(view.getId()));
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.hide(current).show(fragment);
            transaction.commit();
        }

        // Every tab is cleared before the clicked one is selected, so at most one tab shows as
        // selected.
        for (TextView textView : tvArr) {
            textView.setSelected(false);
        }
        if (view instanceof TextView) {
            ((TextView) view).setSelected(true);
        }

        // Recorded last, so the next call can find this fragment and hide it.
        currentTag = String.valueOf(view.getId());
    }

}

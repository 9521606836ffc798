/*
 * Shows the process completion-rate screen from a JSON record stored under the key "ft_bean" in
 * KeyValueDao. It fills the title, year-number and emergency labels, drives the ring chart and
 * node totals from the nested "chartData" JSON, and turns each entry of "wfeData" into a numbered
 * FlowTrackBean row for PieRingAdapter. onCreate runs initView, initData and initEvent in that
 * order, because initData writes into the views that initView looks up. Tapping the ll_fininsh row
 * opens a bottom menu that can replace this screen with one of the other two chart screens.
 */
package com.melmeza.cochat.flowtrack.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.db.KeyValueDao;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.cochat.dialog.CommonBottomMenuDialog;
import com.melmeza.cochat.flowcentre.widget.NoScrollView;
import com.melmeza.cochat.flowtrack.adapter.PieRingAdapter;
import com.melmeza.cochat.widget.PieRingView;
import com.melmeza.echat.R;
import com.melmeza.function.flowcentre.service.FlowCentreMgr;
import com.melmeza.function.flowtrack.bean.FlowTrackBean;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 饼环详情页面
 */
public class PieRingDetialActivity extends FlowTrackBaseActivity {

    private PieRingView pie_ring_view;
    private NoScrollView list;
    private LinearLayout ll_fininsh;
    private PieRingAdapter adapter;
    private TextView tv_finish_node_one;
    private TextView tv_finish_node_two;
    private TextView tv_title;
    private TextView tv_yearnum;
    private TextView tv_secret;
    /**
     * Rows built by initData. The same list instance is handed to PieRingAdapter, so the adapter
     * reads these beans directly.
     */
    private List<FlowTrackBean> dataList = new ArrayList<>();
    /**
     * Countdown counter used only while initData numbers the rows; it starts at the node count and
     * drops by one per row.
     */
    private int codeNum = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initView, or every findViewById lookup there returns null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ring_detail);
        setBarTitle(getString(com.melmeza.base.R.string.process_finish_rate));

        initView();
        initData();
        initEvent();
    }

    private void initView() {
        // Gives the outer container focus at start, including in touch mode, so that no child view
        // holds the initial focus.
        LinearLayout ll_whole = (LinearLayout) findViewById(R.id.ll_whole);
        ll_whole.setFocusable(true);
        ll_whole.setFocusableInTouchMode(true);
        ll_whole.requestFocus();

        list = (NoScrollView) findViewById(R.id.list);
        tv_title = (TextView) findViewById(R.id.tv_title);
        pie_ring_view = (PieRingView) findViewById(R.id.pie_ring_view);
        tv_finish_node_one = (TextView) findViewById(R.id.tv_finish_node_one);
        tv_finish_node_two = (TextView) findViewById(R.id.tv_finish_node_two);
        ll_fininsh = (LinearLayout) findViewById(R.id.ll_fininsh);
        tv_yearnum = (TextView) findViewById(R.id.tv_yearnum);
        tv_secret = (TextView) findViewById(R.id.tv_secret);

    }

    private void initData() {
        // The whole page is built from this one stored JSON string; its "chartData" and "wfeData"
        // fields are themselves JSON strings that are parsed again below.
        KeyValueDao keyValueDao = new KeyValueDao(this);
        String ftStr = keyValueDao.getValue("ft_bean");
        Bean ftBean = JsonUtils.toBean(ftStr);
        tv_title.setText(ftBean.getStr("title"));
        dismissVisible(ftBean.getStr("yearNumber"), tv_yearnum);
        dismissVisible(ftBean.getStr("emergency"), tv_secret);
        Bean bean = JsonUtils.toBean(ftBean.getStr("chartData"));
        // The percentage string is converted by FlowCentreMgr.getRatio before it is handed to the
        // ring view as its block count.
        pie_ring_view.setRingBlockNum(FlowCentreMgr.getRatio(bean.getStr("wfePercent")));
        tv_finish_node_one.setText(bean.getStr("nodeTotal"));
        tv_finish_node_two.setText(bean.getStr("nodeComplete"));

        List<Bean> listBean = JsonUtils.toBeanList(ftBean.getStr("wfeData"));
        // Both branches leave codeNum equal to the list size; with an empty list it stays 0 and
        // the loop below never runs.
        if (listBean.size() == 0) {
            codeNum = 0;
        } else {
            codeNum = listBean.size();
        }
        // Numbers the rows downward from the node count: with 3 nodes, the first row gets CODE_NUM
        // "3", the second "2" and the last "1".
        for (Bean bean1 : listBean) {
            bean1.set("CODE_NUM", "" + codeNum);
            String tag;
            // YES_NO is "0" only when doneType is exactly "0" and "1" for any other value;
            // PieRingAdapter groups its rows by this flag. A missing doneType makes equals throw
            // here.
            if (bean1.getStr("doneType").equals("0")) {
                tag = "0";
            } else {
                tag = "1";
            }
            bean1.set("YES_NO", tag);
            codeNum--;
            FlowTrackBean flowTrackBean = new FlowTrackBean(bean1);
            dataList.add(flowTrackBean);
        }
        // The adapter is created only after dataList is completely filled.
        adapter = new PieRingAdapter(this, dataList);
        list.setAdapter(adapter);
    }

    private void initEvent() {
        // Tapping the finish-rate row opens the chart-type menu.
        ll_fininsh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 下拉选项
                dispalyChart();
            }
        });
    }

    private void dispalyChart() {
        List<CommonMenuItem> menuList = new ArrayList<CommonMenuItem>();
        // The menu codes added here are the strings the switch below matches; a new entry needs a
        // matching case there.
        menuList.add(CommonMenuItem.create("PRO_FINISH_RATE", getString(com.melmeza.base.R.string.process_finish_rate)));
        // The label topUseTimeStr is not declared in this class, so it comes from the base
        // activity.
        menuList.add(CommonMenuItem.create("PRO_TOP_FIVE", topUseTimeStr));
        menuList.add(CommonMenuItem.create("PRO_TIME", getString(com.melmeza.base.R.string.process_time)));
        final CommonBottomMenuDialog popup = new CommonBottomMenuDialog(this, menuList, null);
        popup.itemClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the chosen item is read, so every choice closes
                // it.
                popup.dismiss();
                CommonMenuItem menuItem = (CommonMenuItem) v.getTag();
                switch (menuItem.getCode()) {
                    case "PRO_FINISH_RATE":
                        // Choosing the screen that is already shown does nothing apart from
                        // closing the menu.
                        break;
                    case "PRO_TOP_FIVE":
                        Intent intent = new Intent(PieRingDetialActivity.this, PieCakeDetialActivity.class);
                        startActivity(intent);
                        // finish() closes this screen after starting the next one, so Back does
                        // not return to it.
                        finish();
                        break;
                    case "PRO_TIME":
                        Intent intent2 = new Intent(PieRingDetialActivity.this, LineShapeDetialActivity.class);
                        startActivity(intent2);
                        finish();
                        break;
                }
            }
        });
    }
}

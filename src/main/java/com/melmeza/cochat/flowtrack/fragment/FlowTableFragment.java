/*
 * Shows the flow-tracking entries from the "wfeData" field of the saved "ft_bean" record as a
 * numbered, non-clickable table. initData tags each entry with a descending sequence number in
 * "CODE_NUM" and wraps it as a FlowTrackBean. Only then does it build the FlowTableAdapter, so the
 * adapter sees the full list from the start and needs no change notification.
 */
package com.melmeza.cochat.flowtrack.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.db.KeyValueDao;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.cochat.flowcentre.widget.NoScrollView;
import com.melmeza.cochat.flowtrack.activity.FlowTrackMainActivity;
import com.melmeza.cochat.flowtrack.adapter.FlowTableAdapter;
import com.melmeza.cochat.ui.fragment.BaseFragment;
import com.melmeza.echat.R;
import com.melmeza.function.flowtrack.bean.FlowTrackBean;

import java.util.ArrayList;
import java.util.List;

public class FlowTableFragment extends BaseFragment {

    private List<FlowTrackBean> dataList = new ArrayList<>();
    /**
     * Next number to assign; it starts at the entry count and drops by one per entry.
     */
    private int codeNum = 0 ;
    private FlowTableAdapter tableAdapter;
    private NoScrollView listView ;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return View.inflate(getActivity(), R.layout.fragment_flow_table, null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        initData();

    }

    private void initView() {
        listView = (NoScrollView) getView().findViewById(R.id.list);
        TextView tv_empty = (TextView) getView().findViewById(R.id.tv_empty);
        listView.setEmptyView(tv_empty);
        // Rows are display-only, so the list itself is made non-clickable.
        listView.setClickable(false);
    }

    private void initData() {
        String ftStr = new KeyValueDao(getActivity()).getValue("ft_bean");
        List<Bean> listBean = JsonUtils.toBeanList(JsonUtils.toBean(ftStr).getStr("wfeData"));

        //处理排序的序号，从集合长度开始，每一项依次递减
        if ( listBean.size() == 0 ){
            // With no entries the loop below never runs, so this value is not used.
            codeNum = 0 ;
        }else {
            // For three entries the loop writes "3", "2", "1" in list order, so the first entry
            // gets the highest number and the last gets 1.
            codeNum = listBean.size();
        }
        for (Bean bean : listBean){
            // Stored as a string on the raw Bean before wrapping, so FlowTrackBean is built with
            // the number already present.
            bean.set("CODE_NUM",""+codeNum);
            FlowTrackBean flowTrackBean = new FlowTrackBean(bean);
            dataList.add(flowTrackBean);
            codeNum--;
        }
        tableAdapter = new FlowTableAdapter((FlowTrackMainActivity)getActivity(),1,dataList);
        listView.setAdapter(tableAdapter);
    }
}

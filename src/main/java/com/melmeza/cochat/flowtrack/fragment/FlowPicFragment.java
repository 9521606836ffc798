/*
 * Lists the flow-tracking entries stored in the "wfeData" field of the saved "ft_bean" JSON
 * record. initView binds a FlowPicAdapter to the still-empty dataList and sets an empty-state
 * text. initData then fills that same list with one FlowTrackBean per entry and tells the adapter
 * to redraw, so initView has to run first.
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
import com.melmeza.cochat.flowtrack.adapter.FlowPicAdapter;
import com.melmeza.cochat.ui.fragment.BaseFragment;
import com.melmeza.echat.R;
import com.melmeza.function.flowtrack.bean.FlowTrackBean;

import java.util.ArrayList;
import java.util.List;

public class FlowPicFragment extends BaseFragment {

    private NoScrollView listView ;
    /**
     * The adapter holds this same list object, so it is filled in place rather than replaced.
     */
    private List<FlowTrackBean> dataList = new ArrayList<>();
    private FlowPicAdapter flowPicAdapter;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return View.inflate(getActivity(), R.layout.fragment_flow_pic, null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        initData();

    }

    private void initView() {
        TextView tv_empty = (TextView) getView().findViewById(R.id.tv_empty);
        listView = (NoScrollView) getView().findViewById(R.id.list);
        // With no entries the list hides itself and tv_empty is shown instead.
        listView.setEmptyView(tv_empty);
        // The cast requires the host activity to be a FlowTrackMainActivity.
        flowPicAdapter = new FlowPicAdapter((FlowTrackMainActivity)getActivity(),1,dataList);
        listView.setAdapter(flowPicAdapter);
    }

    private void initData() {

        String ftStr = new KeyValueDao(getActivity()).getValue("ft_bean");
        List<Bean> listBean = JsonUtils.toBeanList(JsonUtils.toBean(ftStr).getStr("wfeData"));
        for (Bean bean :
                listBean) {
            FlowTrackBean flowTrackBean = new FlowTrackBean(bean);
            dataList.add(flowTrackBean);
        }
        // Needed because the adapter was attached before the list was filled.
        flowPicAdapter.notifyDataSetChanged();
    }
}

/*
 * Shows the users from the host activity's read list, with an empty-state view when the list is
 * empty. The host must be MsgPeopleDetailActvity, whose getReadList supplies the adapter's data.
 * Tapping a row opens that user's detail screen. refreshRead lets the host redraw after the list
 * changes.
 */
package com.melmeza.cochat.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.melmeza.base.bean.Bean;
import com.melmeza.cochat.adapter.MsgPeopleAdapter;
import com.melmeza.cochat.ui.activity.MsgPeopleDetailActvity;
import com.melmeza.cochat.ui.activity.UserDetailActivity;
import com.melmeza.echat.R;

import java.util.ArrayList;
import java.util.List;

//已读未读
public class ReadMsgFragment extends BaseFragment {
    private ListView listView;
    private MsgPeopleAdapter adapter;
    private List<String> dataList = new ArrayList<>();

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_read_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The order matters: initView finds the list, initData attaches the adapter to it, and
        // initEvent's click handler reads items from that adapter.
        super.onActivityCreated(savedInstanceState);
        initView();
        initData();
        initEvent();
    }

    private void initEvent() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's bean is looked up by position in the adapter, and its USER_CODE is
                // passed to UserDetailActivity.
                Bean bean = adapter.getItem(position);
                getActivity().startActivity(new Intent(getActivity(), UserDetailActivity.class).putExtra("USER_CODE", bean.getStr("USER_CODE")));
            }
        });
    }

    private void initData() {
        // Casting requires this fragment to be hosted by MsgPeopleDetailActvity.
        adapter = new MsgPeopleAdapter(getActivity(), R.layout.layout_msg_people, ((MsgPeopleDetailActvity) getActivity()).getReadList());
        listView.setAdapter(adapter);
    }

    private void initView() {
        listView = (ListView) getView().findViewById(R.id.list);
        RelativeLayout ll_no_data = (RelativeLayout) getView().findViewById(R.id.ll_no_data);
        // The list shows ll_no_data in place of rows whenever the adapter reports no items.
        listView.setEmptyView(ll_no_data);
    }

    public void refreshRead() {
        // Only redraws from the adapter's current data and fetches nothing. It fails if called
        // before onActivityCreated has created the adapter.
        adapter.notifyDataSetChanged();
    }
}

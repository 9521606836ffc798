package com.melmeza.cochat.newflow.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.cochat.newflow.activity.TodoSettingActivity;
import com.melmeza.cochat.newflow.adapter.TodoNoticeAdapter;
import com.melmeza.cochat.ui.fragment.BaseFragment;
import com.melmeza.echat.R;
import com.melmeza.function.dis.EMRedFlagEvent;
import com.melmeza.function.dis.RedFlagEventMgr;
import com.melmeza.function.newflow.TodoNoticeMgr;

import java.util.List;

/**
 * 待办通知
 */
public class TodoTixingFragment extends BaseFragment {


    private RecyclerView rv_content;
    private TextView tv_hint;
    private TodoNoticeAdapter adapter;


    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_todo_tixing, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        setBarTitle(getString(com.melmeza.base.R.string.remind_flow));
        setBarRightDrawable(getResources().getDrawable(R.drawable.alone), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TodoSettingActivity.class);
                intent.putExtra("@APP_ID@",getActivity().getIntent().getStringExtra("@APP_ID@"));
                startActivity(intent);
            }
        });


        // Runs before the list is built; it only changes the saved badge count.
        updataNoticeRed();


        // 读取本地通知栏数据
        List<Bean> data = TodoNoticeMgr.getInstance().getData();




        tv_hint = (TextView) getView().findViewById(R.id.tv_hint);
        rv_content = (RecyclerView) getView().findViewById(R.id.rv_content);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(),LinearLayoutManager.VERTICAL,false);

        rv_content.setLayoutManager(linearLayoutManager);

        // The adapter gets this fragment together with the same list that the size checks below
        // test.
        adapter = new TodoNoticeAdapter(this,data);

        rv_content.setAdapter(adapter);
        // With data, the list scrolls to its last item, for example position 4 of 5 entries;
        // otherwise only the hint is shown.
        if (data.size() > 0){
            rv_content.scrollToPosition(data.size() - 1);
            tv_hint.setVisibility(View.GONE);
            rv_content.setVisibility(View.VISIBLE);
        }else{
            //无数据显示
            rv_content.setVisibility(View.GONE);
            tv_hint.setVisibility(View.VISIBLE);

        }




    }

    /**
     * Saves the OA_TODO total minus the unread notices: a stored 9 with 2 unread notices becomes
     * 7. When nothing is stored yet, 0 is saved.
     */
    private void updataNoticeRed() {
        int noticeCount = TodoNoticeMgr.getInstance().getUnReadNoticeCount();
        EMRedFlagEvent emRedFlagEvent = RedFlagEventMgr.instance().find("OA_TODO");

        int emRedPointNotice = emRedFlagEvent != null ? emRedFlagEvent.getUnread() - noticeCount : 0;
        EMRedFlagEvent emRedFlagEvent1 = new EMRedFlagEvent();
        emRedFlagEvent1.setAppCode("OA_TODO");
        emRedFlagEvent1.setUnread(emRedPointNotice);

        RedFlagEventMgr.instance().save(emRedFlagEvent1, "discovery");

    }



}

/*
 * Shows a title and a list of opinions that can be grouped three ways, chosen with three buttons.
 * onCreate parses the "data" extra, sets the title, wires the buttons and then loads the three
 * lists from the payload's mindData. Each button click marks only itself selected and calls
 * refresh. refresh hands the matching list and its key to the same MindListAdapter. The time
 * grouping is selected and shown first.
 */
package com.melmeza.cochat.newflow.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.cochat.newflow.adapter.MindListAdapter;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;

import java.util.List;

public class MindListActivity extends BaseActivity {
    RecyclerView rv_content;
    private MindListAdapter mindListAdapter;

    /**
     * The three groupings from mindData, kept so a button click can switch between them without
     * parsing again.
     */
    private List<Bean> deptType;
    private List<Bean> mindType;
    private List<Bean> timeType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mind_list);

        String data = getIntent().getStringExtra("data");

        Bean bean = JsonUtils.toBean(data);

        setBarTitle("意见列表");

        String title = bean.getStr("title");
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(title);

        // initButton only wires listeners here. refresh first runs on a click, after initData has
        // created the adapter and set rv_content, and refresh relies on both.
        initButton();
        initData(bean);
    }

    private void initData(Bean bean) {
        // Expects mindData to exist in the payload. The list under each key goes to the adapter as
        // returned.
        Bean mindData = bean.getBean("mindData");
        deptType = mindData.getList("deptType");
        mindType = mindData.getList("mindType");
        timeType = mindData.getList("timeType");
        rv_content = (RecyclerView) findViewById(R.id.rv_content);
        rv_content.setLayoutManager(new LinearLayoutManager(this));

        mindListAdapter = new MindListAdapter(MindListActivity.this);
        mindListAdapter.setData(timeType, "timeType");
        rv_content.setAdapter(mindListAdapter);
    }

    private void initButton() {
        View index = findViewById(R.id.index);
        TextView btn_left = (TextView) index.findViewById(R.id.btn_left);
        TextView btn_center = (TextView) index.findViewById(R.id.btn_center);
        TextView btn_right = (TextView) index.findViewById(R.id.btn_right);

        btn_left.setText("时间");
        btn_center.setText("类型");
        btn_right.setText("部门");

        // Matches the adapter's initial timeType data, so the highlighted button agrees with the
        // shown list.
        btn_left.setSelected(true);
        btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setSelected(true);
                btn_center.setSelected(false);
                btn_right.setSelected(false);
                refresh(view);
            }
        });
        btn_center.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setSelected(true);
                btn_left.setSelected(false);
                btn_right.setSelected(false);
                refresh(view);
            }
        });
        btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setSelected(true);
                btn_center.setSelected(false);
                btn_left.setSelected(false);
                refresh(view);
            }
        });
    }

    /**
     * Picks the list by the id of the clicked button. An id outside the three leaves the data
     * unchanged but still sets the adapter again.
     */
    private void refresh(View view) {
        int id = view.getId();
        if (id == R.id.btn_center) {
            mindListAdapter.setData(mindType, "mindType");
        } else if (id == R.id.btn_left) {
            mindListAdapter.setData(timeType, "timeType");
        } else if (id == R.id.btn_right) {
            mindListAdapter.setData(deptType, "deptType");
        }

        rv_content.setAdapter(mindListAdapter);
    }
}

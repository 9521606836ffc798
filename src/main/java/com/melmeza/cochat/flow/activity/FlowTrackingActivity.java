/*
 * Shows a flow's task history. startActivity serializes a Bean to JSON under INTENT_DATA, and
 * render parses it back, using "title" for the bar and the "tasks" list for FlowTrackingAdapter.
 * Once the list has been laid out, a posted task sizes the xian_shu TextView to the list's height.
 */
package com.melmeza.cochat.flow.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.cochat.flow.adapter.FlowTrackingAdapter;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.widget.HaveHeightListView;
import com.melmeza.echat.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 已办信息和流程跟踪
 */
public class FlowTrackingActivity extends BaseActivity{

    private HaveHeightListView flow_track;
    private TextView textView;
    public static final String INTENT_DATA = "INTENT_DATA";

    /**
     * 启动此Activity
     */
    public static void startActivity(Context context, Bean data){
        Intent intent = new Intent(context, FlowTrackingActivity.class).putExtra(INTENT_DATA,JsonUtils.toJson(data));
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flow_tracking);

        flow_track = findViewById(R.id.flow_list);
        textView = findViewById(R.id.xian_shu);

        render();
        // Posted to the list's queue so it runs after layout, when getListViewHeight can report a
        // measured height; a list measured at 900px, for example, gives the TextView a height of
        // 900px.
        flow_track.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams params = textView.getLayoutParams();
                params.height = flow_track.getListViewHeight();
                textView.setLayoutParams(params);
            }
        });
    }

    /**
     * 渲染UI
     */
    private void render(){
        Bean bean = JsonUtils.toBean(getIntent().getStringExtra(INTENT_DATA));
        List<Bean> list = bean.getList("tasks");
        this.setBarTitle(bean.getStr("title"));
        // A payload without "tasks" gives an empty adapter rather than passing null to it.
        if(list == null){
            list = new ArrayList<>();
        }
        FlowTrackingAdapter adapter = new FlowTrackingAdapter(this, 1, list);
        flow_track.setAdapter(adapter);
    }
}

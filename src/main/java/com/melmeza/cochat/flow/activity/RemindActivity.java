package com.melmeza.cochat.flow.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.flow.service.TodoMgr;

/**
 * 消息提醒界面
 */
public class RemindActivity extends BaseActivity{

    private ImageView iv_flow_remind;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remind2);

        setBarTitle(getString(com.melmeza.base.R.string.remind_flow));

        iv_flow_remind = findViewById(R.id.iv_flow_remind);
        // The icon shows the stored FLOW_REMIND_SIGN value, and an unset value counts as 1 in the
        // toggle below.
        TodoMgr.renderView("FLOW_REMIND_SIGN",iv_flow_remind);

        iv_flow_remind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 在 1 和 2 之间切换
                if(KeyValueMgr.getValue("FLOW_REMIND_SIGN", 1L)==1L){
                    KeyValueMgr.saveValue("FLOW_REMIND_SIGN",2L);
                }else{
                    KeyValueMgr.saveValue("FLOW_REMIND_SIGN",1L);
                }
                // Redraw after saving so the icon matches the value just stored.
                TodoMgr.renderView("FLOW_REMIND_SIGN",iv_flow_remind);
            }
        });


    }
}

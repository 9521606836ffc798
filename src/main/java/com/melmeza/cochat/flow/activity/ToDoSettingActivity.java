package com.melmeza.cochat.flow.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.flow.service.TodoMgr;

public class ToDoSettingActivity extends BaseActivity implements View.OnClickListener{

    private TextView enter_todo,show_order,list_filter;
    private ImageView iv_accept_new_message,iv_cuiban1,iv_guoqi1,iv_jijain1,iv_cuiban2,iv_guoqi2,iv_jijain2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_to_do_setting);
        initView();
    }
    /**
     * A static launcher that needs only a Context; no extras are passed, because the page reads
     * its state from KeyValueMgr.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, ToDoSettingActivity.class);
        context.startActivity(intent);
    }
    private void initView(){
        // The header is set up directly: a fixed title, a back row that finishes, and the right
        // text hidden and made unclickable.
        View top = findViewById(com.melmeza.R.id.top);
        LinearLayout back_ll = top.findViewById(R.id.back_ll);
        TextView tv_title = top.findViewById(com.melmeza.R.id.title);
        tv_title.setText("待办信息");
        back_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToDoSettingActivity.this.finish();
            }
        });
        TextView right_text = top.findViewById(R.id.right_text);
        right_text.setVisibility(View.INVISIBLE);
        right_text.setClickable(false);

        enter_todo = findViewById(R.id.enter_todo);
        show_order = findViewById(R.id.show_order);
        list_filter = findViewById(R.id.list_filter);
        list_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToDoSettingActivity.this.startActivity(new Intent(ToDoSettingActivity.this,ToDoListFiltActivity.class));
            }
        });
        iv_accept_new_message = findViewById(R.id.iv_accept_new_message);
        iv_cuiban1 = findViewById(R.id.iv_cuiban1);
        iv_guoqi1 = findViewById(R.id.iv_guoqi1);
        iv_jijain1 = findViewById(R.id.iv_jijain1);
        iv_cuiban2 = findViewById(R.id.iv_cuiban2);
        iv_guoqi2 = findViewById(R.id.iv_guoqi2);
        iv_jijain2 = findViewById(R.id.iv_jijain2);
        // Tapping enter_todo just finishes this activity, the same as the back row.
        enter_todo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToDoSettingActivity.this.finish();
            }
        });
        show_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToDoSettingActivity.this.startActivity(new Intent(ToDoSettingActivity.this,ShowOrderActivity.class));

            }
        });


        // Each image is drawn from its stored value before any listener is set, so the page opens
        // showing the current settings.
        TodoMgr.renderView("TODO_NEW_MESSAGE_SIGN",iv_accept_new_message);
        TodoMgr.renderView("SETTING_CUI_BAN_SIGN_1",iv_cuiban1);
        TodoMgr.renderView("SETTING_GUO_QI_SIGN_1",iv_guoqi1);
        TodoMgr.renderView("SETTING_JI_JIAN_SIGN_1",iv_jijain1);
        TodoMgr.renderView("SETTING_CUI_BAN_SIGN_2",iv_cuiban2);
        TodoMgr.renderView("SETTING_GUO_QI_SIGN_2",iv_guoqi2);
        TodoMgr.renderView("SETTING_JI_JIAN_SIGN_2",iv_jijain2);

        // The keys for these six images live in the onClick switch, so adding an image means a
        // listener here and a case there.
        iv_cuiban1.setOnClickListener(this);
        iv_guoqi1.setOnClickListener(this);
        iv_jijain1.setOnClickListener(this);
        iv_cuiban2.setOnClickListener(this);
        iv_guoqi2.setOnClickListener(this);
        iv_jijain2.setOnClickListener(this);
        iv_accept_new_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 待办消息提示
                if(KeyValueMgr.getValue("TODO_NEW_MESSAGE_SIGN", 1L)==1L){
                    KeyValueMgr.saveValue("TODO_NEW_MESSAGE_SIGN",2L);
                }else{
                    KeyValueMgr.saveValue("TODO_NEW_MESSAGE_SIGN",1L);
                }
                TodoMgr.renderView("TODO_NEW_MESSAGE_SIGN", iv_accept_new_message);

            }
        });
    }

    @Override
    public void onClick(View view) {

        String key= "";
        switch (view.getId()){
            case R.id.iv_cuiban1:
                key="SETTING_CUI_BAN_SIGN_1";
                break;
            case R.id.iv_guoqi1:
                key="SETTING_GUO_QI_SIGN_1";
                break;
            case R.id.iv_jijain1:
                key="SETTING_JI_JIAN_SIGN_1";
                break;
            case R.id.iv_cuiban2:
                key="SETTING_CUI_BAN_SIGN_2";
                break;
            case R.id.iv_guoqi2:
                key="SETTING_GUO_QI_SIGN_2";
                break;
            case R.id.iv_jijain2:
                key="SETTING_JI_JIAN_SIGN_2";
                break;
        }
        // An unset key reads as 1 and is saved as 2, and any other stored value is reset to 1.
        if(KeyValueMgr.getValue(key,1L)== 1L){
            KeyValueMgr.saveValue(key,2L);
        }else{
            KeyValueMgr.saveValue(key,1L);
        }
        // Redraws the tapped image itself, because each image is registered as its own click
        // target.
        TodoMgr.renderView(key,view);

    }
}

package com.melmeza.cochat.flow.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.flow.service.TodoMgr;

/**
 * 显示排序界面
 */
public class ShowOrderActivity extends BaseActivity implements View.OnClickListener{

    private TextView tv_order;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_order);
        setBarTitle(com.melmeza.base.R.string.show_order);
        initView();
    }

    /**
     * 初始化布局
     */
    private void initView(){
        tv_order = findViewById(R.id.tv_order);

        ImageView iv_degree = findViewById(R.id.iv_degree);
        ImageView iv_cuiban = findViewById(R.id.iv_cuiban);
        ImageView iv_todo_from = findViewById(R.id.iv_todo_from);
        ImageView iv_start_dept = findViewById(R.id.iv_start_dept);
        ImageView iv_start_people = findViewById(R.id.iv_start_people);

        // These keys must match the ones in the onClick switch, or a tap would write a different
        // key from the one drawn here.
        TodoMgr.renderView("S_EMERGENCY",iv_degree);
        TodoMgr.renderView("IS_REMIND",iv_cuiban);
        TodoMgr.renderView("TODO_FROM_SORT",iv_todo_from);
        TodoMgr.renderView("CREATE_DEPT_NAME",iv_start_dept);
        TodoMgr.renderView("CREATE_USER_NAME",iv_start_people);

        iv_degree.setOnClickListener(this);
        iv_cuiban.setOnClickListener(this);
        iv_todo_from.setOnClickListener(this);
        iv_start_dept.setOnClickListener(this);
        iv_start_people.setOnClickListener(this);

    }


    @Override
    public void onClick(View view) {

        String key= "";
        switch (view.getId()){
            case R.id.iv_degree:
                key="S_EMERGENCY";
                break;
            case R.id.iv_cuiban:
                key="IS_REMIND";
                break;
            case R.id.iv_todo_from:
                key="TODO_FROM_SORT";
                break;
            case R.id.iv_start_dept:
                key="CREATE_DEPT_NAME";
                break;
            case R.id.iv_start_people:
                key="CREATE_USER_NAME";
                break;
        }
        // With a default of 1, an unset key counts as 1, so the first tap stores 2 and the next
        // one stores 1 again.
        if(KeyValueMgr.getValue(key,1L)== 1L){
            KeyValueMgr.saveValue(key,2L);
        }else{
            KeyValueMgr.saveValue(key,1L);
        }
        // The clicked view itself is redrawn, because each listener is registered on the image it
        // toggles.
        TodoMgr.renderView(key,view);
    }
}

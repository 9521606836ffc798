package com.melmeza.cochat.newflow.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melmeza.cochat.newflow.fragment.TodoFragment;
import com.melmeza.cochat.newflow.fragment.TodoTixingFragment;
import com.melmeza.cochat.newflow.fragment.YibanFragment;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.calendar.ViewUtils;

/**
 * @description: 待办主页
 */
public class TodoMainActivity extends BaseActivity {
    //标签选中标记
    private String currentTag = null;
    //定义Tab对应的资源label
    private int[] tvRes = {R.id.btn_conversation, R.id.btn_discovery, R.id.btn_cal_mess};
    /**
     * Filled in onCreate in the same order as tvRes, so index 0 is the first tab and index 2 the
     * last. onTabClicked compares the clicked view against these entries by identity.
     */
    private Button[] tvArr = new Button[tvRes.length];
    private TodoFragment todoFragment;
    private YibanFragment yibanFragment;
    private TodoTixingFragment todoTixingFragment;


    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_to_do_main);
        //初始化底部Tab
        Button[] mTabs = new Button[3];
        Button btnConversation = (Button) findViewById(R.id.btn_conversation);
        Button btnDiscovery = (Button) findViewById(R.id.btn_discovery);
        Button btnMessage = (Button) findViewById(R.id.btn_cal_mess);
        mTabs[0] = btnConversation;
        mTabs[1] = btnDiscovery;
        mTabs[2] = btnMessage;
        //设置Tab的图标
        ViewUtils.changeDrawable(mTabs);
        //初始化底部Tab的文字
        for (int i = 0; i < tvRes.length; i++) {
            tvArr[i] = (Button) findViewById(tvRes[i]);
        }
        tvArr[0].performClick();
        //初始化Fragment
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new TodoFragment(), String.valueOf(R.id.btn_conversation))
                .commit();


    }

    /**
     * 初始化底部Tab
     */
    private void initFragment() {
        //初始化底部Tab的文字
        for (int i = 0; i < tvRes.length; i++) {
            tvArr[i] = (Button) findViewById(tvRes[i]);
        }
        tvArr[0].performClick();
        todoFragment = new TodoFragment();
        yibanFragment = new YibanFragment();
        todoTixingFragment = new TodoTixingFragment();
        //初始化Fragment
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, todoFragment, String.valueOf(R.id.btn_conversation))
                .commit();
    }

    /**
     * Expects one of the three tab buttons. A view that matches none of them still gets selected
     * and becomes the current tag, with no fragment change.
     */
    public void onTabClicked(View view) {
        //同一个标签只加载一次
        if (currentTag != null && currentTag.equals(String.valueOf(view.getId())))
            return;
        //切换底部Tab
        if (currentTag != null) {
            if (view == tvArr[0]) {
                //待办按钮
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new TodoFragment(), String.valueOf(R.id.btn_conversation)).commit();
            } else if (view == tvArr[1]) {
                //已办按钮
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new YibanFragment(), String.valueOf(R.id.btn_conversation)).commit();
            } else if (view == tvArr[2]) {
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new TodoTixingFragment(), String.valueOf(R.id.btn_conversation)).commit();
            }
        }
        //选中该Tab标签
        for (Button textView : tvArr) {
            // Clears every tab first, so after a click only the clicked view stays selected.
            textView.setSelected(false);
        }
        if (view instanceof TextView) {
            TextView tvView = (TextView) view;
            tvView.setSelected(true);
        }
        currentTag = String.valueOf(view.getId());
    }

}

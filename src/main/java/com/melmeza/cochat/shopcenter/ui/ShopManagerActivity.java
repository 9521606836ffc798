/*
 * Hosts a two-tab screen that swaps SelectedFragment and ApplyListFragment in one container. Each
 * tab click recolors the tab labels and underlines and replaces the container with a fresh
 * fragment instance in a new transaction. The activity listens on EventBus: a ParseMessage with an
 * empty app list shows a button that jumps to the all-apps tab, a non-empty list hides it, and any
 * AplicationMessage hides it.
 */
package com.melmeza.cochat.shopcenter.ui;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melmeza.cochat.evenbusmsg.AplicationMessage;
import com.melmeza.cochat.evenbusmsg.ParseMessage;
import com.melmeza.cochat.shopcenter.entity.ShopInfoEntity;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 应用中心
 */
@SuppressLint("NewApi")
public class ShopManagerActivity extends BaseActivity implements View.OnClickListener {
    private Button bt_jump_all;//跳转到应用列表
    private FragmentManager fm;
    /**
     * Reassigned with a new transaction for every switch, because a FragmentTransaction can be
     * committed only once.
     */
    private FragmentTransaction ft;
    private Button selectedBtn, allBtn;//已选，全部
    private TextView lineSelect, lineAll;
    /**
     * Filled in findById with the two tab buttons; setBackgroundColorById loops over it.
     */
    private List<Button> btnList = new ArrayList<Button>();
    private SelectedFragment mSelectedFragment;//精选模块
    private ApplyListFragment mApplyListFragment;//全部模块
    private String code;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);
        //EventBus 注册
        EventBus.getDefault().register(this);
        setBarTitle(R.string.apply_center);
        //初始化控件
        findById();
        //已选
        selectedBtn.setTextColor(Color.RED);
        allBtn.setTextColor(Color.BLACK);
        lineAll.setBackgroundResource(R.color.colorgray);
        lineSelect.setBackgroundResource(com.melmeza.R.color.colorAccent);
        fm = getSupportFragmentManager();
        ft = fm.beginTransaction();
        //第一次进入应用，直接默认选择精选
        ft.replace(R.id.fragment_content, new SelectedFragment());
        ft.commit();
    }


    private void iniFragment() {
        mSelectedFragment = new SelectedFragment();
        mApplyListFragment = new ApplyListFragment();
    }

    private void findById() {
        bt_jump_all = (Button) findViewById(R.id.bt_jump_all);
        selectedBtn = (Button) findViewById(R.id.selected_btn);
        allBtn = (Button) findViewById(R.id.all_btn);
        lineSelect = (TextView) findViewById(R.id.line_select);
        lineAll = (TextView) findViewById(R.id.line_all);
        selectedBtn.setOnClickListener(this);
        allBtn.setOnClickListener(this);
        //选中/全部
        btnList.add(selectedBtn);
        btnList.add(allBtn);
    }

    /**
     * Colors the button whose id matches btnId red and every other button in btnList black.
     */
    private void setBackgroundColorById(int btnId) {
        for (Button btn : btnList) {
            if (btn.getId() == btnId) {
                btn.setTextColor(Color.RED);
            } else {
                btn.setTextColor(Color.BLACK);
            }
        }
    }

    //点击事件
    @Override
    public void onClick(View v) {
        // A fresh transaction is fetched on each click. For a view other than the two tab buttons,
        // an empty transaction is committed.
        fm = getSupportFragmentManager();
        ft = fm.beginTransaction();
        switch (v.getId()) {
            case R.id.selected_btn://精选
                selectedBtn.setTextColor(Color.RED);
                allBtn.setTextColor(Color.BLACK);
                lineAll.setBackgroundResource(R.color.colorgray);
                lineSelect.setBackgroundResource(com.melmeza.R.color.colorAccent);
                // A new SelectedFragment starts again at page 1 and reloads its list each time
                // this tab is chosen.
                ft.replace(R.id.fragment_content, new SelectedFragment());
                break;
            case R.id.all_btn://全部
                selectedBtn.setTextColor(Color.BLACK);
                allBtn.setTextColor(Color.RED);
                lineAll.setBackgroundResource(com.melmeza.R.color.colorAccent);
                lineSelect.setBackgroundResource(R.color.colorgray);
                ft.replace(R.id.fragment_content, new ApplyListFragment());
                break;
        }
        ft.commit();
    }


    @Override
    protected void onDestroy() {
        // Unregistering stops EventBus from delivering events to the destroyed activity.
        super.onDestroy();
        // EventBus解注册
        EventBus.getDefault().unregister(this);
    }

    /**
     * 精选列表为空时显示跳转到全部应用的按钮，否则隐藏
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ParseMessage event) {
        // Runs on the main thread for each ParseMessage, including the one SelectedFragment posts
        // after every page it loads.
        ArrayList<ShopInfoEntity> shopInfoList = event.getShopInfoList();
        if (shopInfoList.size() <= 0) {
            //暂无精选，跳转到全部应用页面
            bt_jump_all.setVisibility(View.VISIBLE);
            // The listener is set again on each empty result; it applies the same styling and
            // replacement as the all_btn case in onClick.
            bt_jump_all.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedBtn.setTextColor(Color.BLACK);
                    allBtn.setTextColor(Color.RED);
                    lineAll.setBackgroundResource(com.melmeza.R.color.colorAccent);
                    lineSelect.setBackgroundResource(R.color.colorgray);
                    fm = getSupportFragmentManager();
                    ft = fm.beginTransaction();
                    ft.replace(R.id.fragment_content, new ApplyListFragment());
                    ft.commit();
                }
            });
        } else {
            bt_jump_all.setVisibility(View.GONE);
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AplicationMessage event) {
        // Both branches hide the jump button, so any AplicationMessage hides it whatever the list
        // size.
        ArrayList<ShopInfoEntity> shopInfoListAll = event.getShopInfoListAll();
        if (shopInfoListAll.size() <= 0) {
            //如果没有全部应用，不显示跳转到全部应用的按钮
            bt_jump_all.setVisibility(View.GONE);
        } else if (shopInfoListAll.size() > 0) {
            bt_jump_all.setVisibility(View.GONE);
        }
    }
}

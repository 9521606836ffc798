package com.melmeza.cochat.newflow.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.ui.activity.BaseActivity2;
import com.melmeza.echat.R;
import com.melmeza.function.app.service.AppDefMgr;
import com.melmeza.function.app.service.EMAppDef;
import com.melmeza.function.newflow.service.TodoManager;

/**
 * @description: 提醒设置
 */
public class DisplayFlowSettingActivity extends BaseActivity2 {

    private Bean dataBean;
    private EMAppDef appDef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_display_flow);

        setBarTitle(getString(com.melmeza.base.R.string.remind_flow));
        String data = getIntent().getStringExtra("data");
        dataBean = JsonUtils.toBean(data);
        appDef = AppDefMgr.instance().getApp(IDUtils.getId(dataBean.getStr("APP_ID")));

        RelativeLayout rl_flow_notice = findViewById(R.id.rl_flow_notice);
        initView(rl_flow_notice, dataBean.getInt("todoPass"), "todoPass");
        RelativeLayout rl_faqi_flow = findViewById(R.id.rl_faqi_flow);
        initView(rl_faqi_flow, dataBean.getInt("todoStart"), "todoStart");
    }

    /**
     * Uses child 1 of the row as the open view and child 2 as the close view. A value of 2 shows
     * close, and any other value shows open. The tag records the value and the key it is saved
     * under, and onClick reads both back.
     */
    private void initView(RelativeLayout l, int lock, String s) {
        View open = l.getChildAt(1);
        View close = l.getChildAt(2);

        open.setVisibility(lock == 2 ? View.GONE : View.VISIBLE);
        close.setVisibility(lock == 2 ? View.VISIBLE : View.GONE);

        Bean b = new Bean();
        b.set("isopen", lock);  //1开 2关
        b.set("switch", s);

        l.setTag(b);
    }

    public void onClick(View v) {
        if (dataBean == null) {
            return;
        }
        View l = (View) v.getParent();
        Bean b = (Bean) l.getTag();

        Bean saveBean = new Bean();

        int lock = b.getInt("isopen");
        saveBean.set(b.getStr("switch"), lock == 2 ? 1 : 2);
        saveBean.set("todoGroup", dataBean.getStr("todoGroup"));

        showLoadingDlg(getString(com.melmeza.base.R.string.loading1));


        TodoManager.saveRemind(appDef, saveBean, new CmdCallback() {
            @Override
            public void onSuccess(OutBean result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelLoadingDlg();
                        int lock = b.getInt("isopen");
                        initView((RelativeLayout) v.getParent(), lock == 2 ? 1 : 2, b.getStr("switch"));
                    }
                });
            }

            @Override
            public void onError(OutBean result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelLoadingDlg();
                        ToastUtils.shortMsg("请求失败");
                    }
                });
            }
        });
    }
}

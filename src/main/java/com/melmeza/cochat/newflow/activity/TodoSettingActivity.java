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
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.app.service.AppDefMgr;
import com.melmeza.function.app.service.EMAppDef;
import com.melmeza.function.newflow.service.TodoManager;

/**
 * @description: 提醒设置
 */
public class TodoSettingActivity extends BaseActivity {

    /**
     * Stays null until getRemind succeeds and the list parses. Clicks before then, or after a
     * failed load, are ignored.
     */
    private Bean listBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_todo_setting);
        findViewById(R.id.right_image).setVisibility(View.GONE);

        setBarTitle(com.melmeza.base.R.string.Backlog_information);

        initData();
    }

    private void initData() {
        String id = getIntent().getStringExtra("@APP_ID@");
        EMAppDef appDef = AppDefMgr.instance().getApp(IDUtils.getId(id));

        // Both callbacks close the dialog inside runOnUiThread, where they also touch views.
        showLoadingDlg(getString(com.melmeza.base.R.string.loading1));
        TodoManager.getRemind(appDef, new CmdCallback() {
            @Override
            public void onSuccess(OutBean result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelLoadingDlg();

                        // A failure while parsing or drawing is printed and otherwise ignored.
                        // Rows drawn before the failure keep their state.
                        try {
                            // The payload is two levels deep: the result's data string holds a
                            // list string, which holds the switch values under the keys used
                            // below.
                            Bean bean = JsonUtils.toBean(result.getStr("data"));
                            String list = bean.getStr("list");
                            listBean = JsonUtils.toBean(list);

                            RelativeLayout rl_xin = findViewById(R.id.rl_newnotify);
                            initView(rl_xin, listBean.getInt("todoNewMsg"), "todoNewMsg");
                            RelativeLayout rl_reminder_to_do = findViewById(R.id.rl_reminder_to_do);
                            initView(rl_reminder_to_do, listBean.getInt("todoExpedite"), "todoExpedite");
                            RelativeLayout rl_overdue = findViewById(R.id.rl_overdue);
                            initView(rl_overdue, listBean.getInt("todoDue"), "todoDue");
                            RelativeLayout rl_dispatch = findViewById(R.id.rl_dispatch);
                            initView(rl_dispatch, listBean.getInt("todoUrgency"), "todoUrgency");
                            RelativeLayout rl_I_launch_process = findViewById(R.id.rl_I_launch_process);
                            initView(rl_I_launch_process, listBean.getInt("todoStart"), "todoStart");
                            RelativeLayout rl_I_through_the_approval_process = findViewById(R.id.rl_I_through_the_approval_process);
                            initView(rl_I_through_the_approval_process, listBean.getInt("todoPass"), "todoPass");
                            RelativeLayout rl_By_others_CuiBan_process = findViewById(R.id.rl_By_others_CuiBan_process);
                            initView(rl_By_others_CuiBan_process, listBean.getInt("todoByExpedite"), "todoByExpedite");

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            }

            @Override
            public void onError(OutBean result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelLoadingDlg();
                    }
                });
            }
        });
    }

    /**
     * Child 1 is shown for any value other than 2, and child 2 only for 2. The tag keeps the value
     * and its save key for onClick.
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
        if (listBean == null) {
            return;
        }
        View l = (View) v.getParent();
        Bean b = (Bean) l.getTag();

        int lock = b.getInt("isopen");
        b.set(b.getStr("switch"), lock == 2 ? 1 : 2);

        // The app is resolved again from the intent extra instead of being kept from initData.
        String id = getIntent().getStringExtra("@APP_ID@");
        EMAppDef appDef = AppDefMgr.instance().getApp(IDUtils.getId(id));

        showLoadingDlg(getString(com.melmeza.base.R.string.loading1));
        TodoManager.saveRemind(appDef, b, new CmdCallback() {
            @Override
            public void onSuccess(OutBean result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelLoadingDlg();
                        int lock = b.getInt("isopen");
                        // initView replaces the tag with a new bean holding the flipped value, so
                        // the next click starts from the saved state.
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

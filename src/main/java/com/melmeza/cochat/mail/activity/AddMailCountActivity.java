/*
 * Lists the mail server settings returned by MailSettingMgr.checkServerMail. Tapping a row opens
 * MailsDetailActivity with that row's bean. The right bar button opens the same screen with
 * nextBean, which is filled from the entry whose SMTP host matches a fixed address. A receiver for
 * "SEND_FINISH_INFORM" shows a toast and closes the screen; it is unregistered in onDestroy.
 */
package com.melmeza.cochat.mail.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.mail.adpter.AddMailAdapter;
import com.melmeza.cochat.ui.activity.BaseActivity2;
import com.melmeza.echat.R;
import com.melmeza.function.mail.service.MailSettingMgr;

import java.util.ArrayList;
import java.util.List;

public class AddMailCountActivity extends BaseActivity2 {
    private ListView listView;
    private AddMailAdapter adapter;
    /**
     * Extra key under which both click paths pass the bean to MailsDetailActivity.
     */
    private String MAIL_TAG="MAIL_TAG";
    /**
     * Backing list handed to the adapter; checkMail clears it and refills it.
     */
    private List<Bean> mailList = new ArrayList<>();

    private AdapterView.OnItemClickListener itemListener =new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          Bean bean=  adapter.getItem(position);
            Intent intent=new Intent(AddMailCountActivity.this,MailsDetailActivity.class);
            intent.putExtra(MAIL_TAG,bean);
            startActivity(intent);
        }
    };
    /**
     * Starts empty. If no entry matches the host, the right button passes an empty bean; if
     * several match, the last match copied wins.
     */
    private Bean nextBean = new Bean();
    private View.OnClickListener rightListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent=new Intent(AddMailCountActivity.this,MailsDetailActivity.class);
            intent.putExtra(MAIL_TAG,nextBean);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_count);
        setBarTitle(getString(com.melmeza.base.R.string.add_count));
        initView();
    }

    private void initView() {
        listView = (ListView)findViewById(R.id.list);
        adapter = new AddMailAdapter(this, R.layout.list_mail_item,mailList);
        listView.setAdapter(adapter);
        setBarRightText(getString(com.melmeza.base.R.string.btn_device_register), rightListener);
        checkMail();
        // Registered here and unregistered in onDestroy; the broadcast shows the success toast and
        // finishes this screen.
        registerReceiver("SEND_FINISH_INFORM", receiver);
        listView.setOnItemClickListener(itemListener);
    }

    /**
     * 检测邮箱
     */
    private void checkMail(){
        showLoadingDlg("");
        MailSettingMgr.checkServerMail(new CmdCallback() {
            @Override
            public void onSuccess(OutBean outBean) {
                // The response data is cast to a list of beans.
                List<Bean> dataBean =(List<Bean>) outBean.getData();

                // Clearing before adding means a repeated check replaces the rows instead of
                // duplicating them.
                mailList.clear();
                mailList.addAll(dataBean);

                for (Bean bean:mailList) {
                    if (bean.getStr("SMTP_HOST").equals("smtp.exmail.qq.com")) {
                        nextBean.copyFrom(bean);
                    }
                }
                // Adapter updates are posted to the UI thread because the callback thread is not
                // known to be it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setMailList(mailList);
                        adapter.notifyDataSetChanged();
                    }
                });
                cancelLoadingDlg();
            }

            @Override
            public void onError(OutBean outBean) {
                cancelLoadingDlg();
                EMLog.e("ERROR,",outBean.getRealErrorMsg());
            }
        });
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ToastUtils.shortMsg("绑定成功");
            finish();
        }

    };

    @Override
    protected void onDestroy() {
        try {
            // Exceptions from unregistering are ignored so that super.onDestroy still runs.
            unregisterReceiver(receiver);
            receiver = null;
        } catch (Exception e) {
        }
        super.onDestroy();

    }

}

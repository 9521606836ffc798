/*
 * Drives the mail settings screen. It has three mail toggles kept by MailSettingMgr, a mobile-data
 * toggle kept by SettingMgr, the signature text, and the list of bound mail accounts. onCreate
 * wires the views, attaches the adapter to bindMailList and calls bindAccount. bindAccount asks
 * the server for the bound accounts, syncs them into the local MailBindDao table and sends
 * mHandler a what-code: 1 shows the list, and 2 hides the account container and may offer the
 * add-account prompt. onResume reloads the list from the local table and refreshes the signature,
 * so changes made in the add-account or signature screens show on return.
 */
package com.melmeza.cochat.mail.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.NetUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.dialog.ConfirmAndCancelDialog;
import com.melmeza.cochat.mail.adpter.BindMailAdapter;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.mail.dao.MailBindDao;
import com.melmeza.function.mail.service.MailSettingMgr;
import com.melmeza.function.mail.service.MailUtils;
import com.melmeza.function.setting.service.SettingMgr;

import java.util.ArrayList;
import java.util.List;

public class MailSettingActivity extends BaseActivity implements View.OnClickListener {

    private ImageView iv_notice;//邮件提醒 的设置图片
    private ImageView iv_photo_below;//邮件中是否显示头像
    private ImageView iv_voice;//邮件 声音提示
    private TextView iv_mail_sign;//邮件签名
    private ImageView iv_use_network;//是否使用流量看邮件

    private RelativeLayout rl_add_email;//添加账号

    private ListView listView;
    private BindMailAdapter adapter;

    /**
     * Backing list shared with the adapter; it is never reassigned, only cleared and refilled, and
     * each refill is followed by notifyDataSetChanged.
     */
    private List<Bean> bindMailList = new ArrayList<>();
    private LinearLayout ll_mail_contain;

    /**
     * Gates the add-account prompt in mHandler case 2. Either dialog button sets it to false, so
     * later empty results in this activity instance do not prompt again.
     */
    private boolean DIALOG_TAG = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_setting);
        setBarTitle(getString(com.melmeza.base.R.string.MAIL_SETTING));

        ll_mail_contain = (LinearLayout) findViewById(R.id.ll_mail_contain);
        iv_notice = (ImageView) findViewById(R.id.iv_notice);
        iv_photo_below = (ImageView) findViewById(R.id.iv_photo_below);
        iv_voice = (ImageView) findViewById(R.id.iv_voice);
        RelativeLayout rl_mail_sign = (RelativeLayout) findViewById(R.id.rl_mail_sign);
        iv_mail_sign = (TextView) findViewById(R.id.iv_mail_sign);
        rl_mail_sign.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(MailSettingActivity.this, MailSignActivity.class));
            }
        });
        iv_mail_sign.setText(MailSettingMgr.getMailSettingSign());
        MailSettingMgr.renderView("MAIL_SETTING_NOTIFY", iv_notice);
        MailSettingMgr.renderView("MAIL_SETTING_HEAD_PICTURE", iv_photo_below);
        MailSettingMgr.renderView("MAIL_SETTING_VOICE", iv_voice);

        iv_notice.setOnClickListener(this);
        iv_photo_below.setOnClickListener(this);
        iv_voice.setOnClickListener(this);

        iv_use_network = (ImageView) findViewById(R.id.iv_use_network);
        // Flag 1 means data use is on; any other value shows the closed icon. The click handler
        // toggles between 1 and 2, so a stored 0 shows closed and one tap stores 1.
        if (SettingMgr.getPhoneNetUseFlag() == 1) {
            iv_use_network.setBackgroundResource(R.drawable.open_icon);
        } else {
            iv_use_network.setBackgroundResource(R.drawable.close_icon);
        }
        iv_use_network.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads the stored flag again instead of the icon, so the saved value decides
                // which way the toggle goes.
                if (SettingMgr.getPhoneNetUseFlag() == 1) {
                    iv_use_network.setBackgroundResource(R.drawable.close_icon);
                    SettingMgr.savePhoneNetUseFlag(2);
                } else {
                    iv_use_network.setBackgroundResource(R.drawable.open_icon);
                    SettingMgr.savePhoneNetUseFlag(1);
                }
            }
        });

        rl_add_email = (RelativeLayout) findViewById(R.id.rl_add_email);
        rl_add_email.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Adding an account needs a network connection; without one, only a short toast is
                // shown.
                if (NetUtils.hasNetwork(MailSettingActivity.this)) {
                    startActivity(new Intent(MailSettingActivity.this, AddMailCountActivity.class));
                } else {
                    com.melmeza.base.utils.ToastUtils.shortMsg(getString(R.string.network_exception));
                }
            }
        });

        listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener(itemListen);
        // The adapter must exist before bindAccount and onResume use it, so setDataToList runs
        // first.
        setDataToList();
        DIALOG_TAG = true;
        bindAccount();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refills from the local table; a later server result in bindAccount case 1 replaces the
        // list again.
        List<Bean> bindList = MailBindDao.newInstance().finds(new SqlBean());
        bindMailList.clear();
        bindMailList.addAll(bindList);
        adapter.notifyDataSetChanged();
        iv_mail_sign.setText(MailSettingMgr.getMailSettingSign());
    }


    private void setDataToList() {
        adapter = new BindMailAdapter(MailSettingActivity.this, R.layout.bind_mail_item, bindMailList);
        listView.setAdapter(adapter);
    }

    private AdapterView.OnItemClickListener itemListen = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            // The row is marked checked before the server answers, and MailNumberActivity opens at
            // once without waiting. On success the bound-mail change event is fired for that row;
            // an error leaves the checked mark as set.
            adapter.setChecked(position);
            final Bean paramBean = adapter.getItem(position);
            //设置默认邮箱
            MailSettingMgr.setDelaultMail(paramBean, new CmdCallback() {

                @Override
                public void onSuccess(OutBean outBean) {
                    MailUtils.changeBindMailEvent(paramBean);
                }

                @Override
                public void onError(OutBean outBean) {

                }
            });
            Intent intent = new Intent(MailSettingActivity.this, MailNumberActivity.class);
            intent.putExtra("mail_num", paramBean);
            startActivity(intent);
        }
    };

    /**
     * Message codes come from bindAccount: 1 means the server returned at least one account, and 2
     * means it returned none.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    ll_mail_contain.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                    break;

                case 2:
                    ll_mail_contain.setVisibility(View.GONE);
                    if(DIALOG_TAG) {
                        showAddMailDia();
                    }
                    break;
            }
        }
    };

    private void bindAccount() {
        final Message msg = Message.obtain();
        MailSettingMgr.isBindAccount(new CmdCallback() {

            @Override
            public void onSuccess(OutBean outBean) {
                // The server's account list sits under DATA_BEAN as BIND_MAILS.
                final List<Bean> bindList = outBean.getBean("DATA_BEAN").getList("BIND_MAILS");
                MailBindDao dao = new MailBindDao();
                //只有当服务器返回了绑定邮箱,才去显示到列表上
                if (bindList.size() > 0) {
                    //保存到本地
                    ArrayList<String> loginNames = new ArrayList<String>();
                    // Saves each server account locally and collects its LOGIN_NAME. An entry with
                    // DEFAULT_FLAG "1" becomes the user's current email; if several carry the
                    // flag, the last one wins.
                    for (int i = 0; i < bindList.size(); i++) {
                        Bean mailBean = bindList.get(i);
                        dao.save(mailBean);
                        String login_name = mailBean.getStr("LOGIN_NAME");
                        if (mailBean.equals("DEFAULT_FLAG", "1")) {
                            //保存默认邮箱
                            EMSessionManager.getLoginInfo().saveUserCurrentEmail(login_name);
                        }
                        loginNames.add(login_name);
                    }
                    //删除掉无效的邮箱
                    ArrayList<Bean> deleteMail = new ArrayList<>();
                    // Any local row whose LOGIN_NAME the server did not return is deleted. For
                    // example, with server accounts a and b and local rows a, b and c, only c is
                    // passed to deleteBindMail.
                    List<Bean> localAllMail = dao.finds(new SqlBean());
                    for (Bean mailBean : localAllMail) {
                        if (!loginNames.contains(mailBean.getStr("LOGIN_NAME"))) {
                            deleteMail.add(mailBean);
                        }
                    }
                    MailUtils.deleteBindMail(deleteMail);
                    msg.what = 1;
                    // The list the adapter reads is changed on the UI thread, and then message 1
                    // is sent.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bindMailList.clear();
                            bindMailList.addAll(bindList);
                            mHandler.sendMessage(msg);
                        }
                    });
                }
                // No bound accounts: every local row is removed and code 2 is sent.
                if (bindList.size() == 0) {
                    //绑定邮箱为0的时候,删除本地数据
                    List<Bean> localAllMail = dao.finds(new SqlBean());
                    MailUtils.deleteBindMail(localAllMail);
                    msg.what = 2;
                    mHandler.sendMessage(msg);
                }

            }

            @Override
            public void onError(final OutBean outBean) {
                // On failure the local list is left as it is, the account container is hidden and
                // the error is logged.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EMLog.e("ERROR,", outBean.getRealErrorMsg());
                        ll_mail_contain.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    private void showAddMailDia() {
        // Does nothing once the activity is finishing.
        if (isFinishing()) return;
        final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(this);
        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons clear DIALOG_TAG before dismissing; confirm also opens the
                // add-account screen.
                DIALOG_TAG = false;
                dialog.dismiss();
                startActivity(new Intent(MailSettingActivity.this, AddMailCountActivity.class));
            }
        })
                .setContentText(getString(com.melmeza.base.R.string.bind_mail))
                .setCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DIALOG_TAG = false;
                        dialog.dismiss();
                    }
                });
    }

    @Override
    public void onClick(View view) {
        // Each toggle view maps to its setting key; changeMailSetting receives the view as well as
        // the key.
        switch (view.getId()) {
            case R.id.iv_notice:
                MailSettingMgr.changeMailSetting("MAIL_SETTING_NOTIFY", iv_notice);
                break;
            case R.id.iv_photo_below:
                MailSettingMgr.changeMailSetting("MAIL_SETTING_HEAD_PICTURE", iv_photo_below);
                break;
            case R.id.iv_voice:
                MailSettingMgr.changeMailSetting("MAIL_SETTING_VOICE", iv_voice);
                break;
        }
    }
}

/*
 * Shows one app's detail page and lets the user change its settings. onCreate reads the APP_ID
 * extra and, only when it is non-empty, renders from the cached definition in AppDefMgr and then
 * asks for a remote reload. Every change (enable state, pinned chat, notifications) is sent
 * through AppDefMgr, and each success callback re-runs render through renderOnUiThread. That
 * render re-reads the definition by id rather than using the callback's data. The data field holds
 * the last rendered definition, and both the click handler and the render helpers read it.
 */
package com.melmeza.cochat.app.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.ImageLoaderUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.cochat.dialog.ConfirmAndCancelDialog;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.app.service.AppDefMgr;
import com.melmeza.function.app.service.EMAppDef;
import com.melmeza.function.em.EMConversationManager;

public class AppForServDetailActivity extends BaseActivity implements View.OnClickListener {
    private ImageView iv_photo;
    private TextView tv_name;
    private TextView tv_desc;
    private TextView tv_goto;
    private ImageView iv_au_flag;
    private TextView tv_au_flag;
    private ImageView iv_notice;
    private ImageView iv_chat_top;
    private Button bt_click;
    private RelativeLayout rlNotice;
    private RelativeLayout rlTop;
    /**
     * Set once from the intent in onCreate; every AppDefMgr call and chat id on this screen is
     * keyed by it.
     */
    private String appId;
    /**
     * Null until render finds the app. onClick does nothing while it is null, and the toggles
     * write their new flag values into it.
     */
    private EMAppDef data;

    private View ll_show_hide;
    private View ll_calendar_showorhide;
    private View ll_function_showorhide;
    public static void startActivity(Context context, String appId){
        Intent intent=new Intent(context,AppForServDetailActivity.class);
        intent.putExtra("APP_ID",appId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_serv_detail);
        setBarTitle(com.melmeza.base.R.string.title_function_text);

        iv_photo = (ImageView) findViewById(R.id.iv_photo);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_desc = (TextView) findViewById(R.id.tv_desc);
        tv_goto = (TextView) findViewById(R.id.tv_goto);
        iv_au_flag = (ImageView) findViewById(R.id.iv_au_flag);
        tv_au_flag = (TextView) findViewById(R.id.tv_au_flag);
        rlTop = (RelativeLayout) findViewById(R.id.rl_top);
        rlNotice = (RelativeLayout) findViewById(R.id.rl_notice);
        iv_notice = (ImageView) findViewById(R.id.iv_notice);
        iv_chat_top = (ImageView) findViewById(R.id.iv_chat_top);
        TextView tv_clear =  (TextView) findViewById(R.id.tv_clear);
        bt_click = (Button) findViewById(R.id.bt_click);
        iv_notice.setOnClickListener(this);
        iv_chat_top.setOnClickListener(this);
        tv_clear.setOnClickListener(this);
        bt_click.setOnClickListener(this);
        tv_goto.setOnClickListener(this);

        ll_show_hide = findViewById(R.id.ll_show_hide);
        ll_calendar_showorhide = findViewById(R.id.ll_calendar_showorhide);
        ll_function_showorhide = findViewById(R.id.ll_function_showorhide);
        appId = getIntent().getStringExtra("APP_ID");
        // Without an id nothing is rendered or loaded, data stays null, and every click is
        // ignored.
        if(!TextUtils.isEmpty(appId)){
            render();
            updateDataFromRemote();
        }
    }

    /**
     * If AppDefMgr has no entry for appId, nothing changes and the views keep their previous
     * contents.
     */
    private void render(){
        data = AppDefMgr.instance().getApp(appId);
        if (data!=null){
            //显示图像
            String uri = ImagebaseUtils.getImageUrl(data.getImg());
            ImageLoaderUtils.displayImage(uri,iv_photo,ImagebaseUtils.getAppImageOptions(),
                    ImageLoaderParam.getIconImageParam());

            tv_name.setText(data.getName());
            tv_desc.setText(data.getStr("APP_DESC"));
            String name = data.getName();
            tv_goto.setText(getString(com.melmeza.base.R.string.function_tv_goto,name));
            renderNotice();
            renderTopChat();
            // renderAU sets ll_show_hide from AU_FLAG, but for link apps the branch below runs
            // later and overrides it: the row is visible for the app named "日程" and hidden for any
            // other link app.
            renderAU();
            // A getDisableStrategy value of 2 hides the toggle button; any other value shows it.
            if (data.getDisableStrategy()==2){
                bt_click.setVisibility(View.GONE);
            }else{
                bt_click.setVisibility(View.VISIBLE);
            }
            // For link apps, DEFAULT_ENABLED 1 hides the toggle and the rl_au row. This runs after
            // the getDisableStrategy check, so it overrides it.
            if (data.isLink()){
                if (data.getInt("DEFAULT_ENABLED")==1){
                    bt_click.setVisibility(View.GONE);
                    findViewById(R.id.rl_au).setVisibility(View.GONE);

                }

                // The app named "日程" shows only ll_show_hide and hides the clear, calendar,
                // function and top-chat rows plus linearLayout2; any other link app gets the
                // reverse. Non-link apps skip both branches and keep whatever visibility the
                // layout or earlier renders set.
                if (data.getStr("NAME").equals("日程")) {
                    ll_show_hide.setVisibility(View.VISIBLE);
                    findViewById(R.id.linearLayout2).setVisibility(View.GONE);
                    findViewById(R.id.ll_clear).setVisibility(View.GONE);
                    ll_calendar_showorhide.setVisibility(View.GONE);
                    ll_function_showorhide.setVisibility(View.GONE);
                    rlTop.setVisibility(View.GONE);
                }else {
                    findViewById(R.id.linearLayout2).setVisibility(View.VISIBLE);
                    findViewById(R.id.ll_clear).setVisibility(View.VISIBLE);
                    ll_show_hide.setVisibility(View.GONE);
                    ll_calendar_showorhide.setVisibility(View.VISIBLE);
                    ll_function_showorhide.setVisibility(View.VISIBLE);
                    rlTop.setVisibility(View.VISIBLE);
                }
            }


        }
    }

    private void updateDataFromRemote() {
        // On success the returned Bean is only checked for null. render reads from AppDefMgr, not
        // from newData, so the redraw shows whatever AppDefMgr holds after the load. On error the
        // failure is logged and the current display stays.
        AppDefMgr.instance().loadFromRemote(appId,new CmdCallback() {
            @Override
            public void onSuccess(OutBean outBean) {
                Bean newData = (Bean)outBean.getData();
                if(newData != null ){
                    renderOnUiThread();
                }
            }

            @Override
            public void onError(OutBean outBean) {
                EMLog.e("ERROR,",outBean.getRealErrorMsg());
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (data == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.bt_click:  //状态切换

                // AU_FLAG "1" means the app is on, so turning it off goes through the dialog's
                // confirm button first. Turning it on needs no confirmation.
                if (data.equals("AU_FLAG","1")){
                    final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(this);
                    dialog.setContentText(getString(com.melmeza.base.R.string.function_dialog_click1)).setConfirmListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            setAppEnabled();
                            dialog.dismiss();
                        }
                    });
                }else {
                    setAppEnabled();
                }

                break;
            case R.id.iv_chat_top:
                // TOP_CHAT is kept as an int, 1 for pinned and 2 for not pinned, unlike
                // NEW_MSG_NOTIFY, which is kept as a string. The icon is flipped before the
                // request is sent and is not reset if the request fails; a success redraws from
                // AppDefMgr.
                if (data.equals("TOP_CHAT",1)) {
                    data.set("TOP_CHAT",2);
                } else {
                    data.set("TOP_CHAT",1);
                }
                renderTopChat();
                AppDefMgr.instance().setTopChat(appId, data.getInt("TOP_CHAT"), new CmdCallback() {
                    @Override
                    public void onSuccess(OutBean outBean) {
                        renderOnUiThread();
                    }

                    @Override
                    public void onError(OutBean outBean) {
                        EMLog.e("ERROR,",outBean.getRealErrorMsg());
                    }
                });
                //设置聊天置顶
                break;
            case R.id.iv_notice:
                // NEW_MSG_NOTIFY is compared and stored as the strings "1" and "2" but sent with
                // getInt, so the request carries 1 or 2. As with the pin toggle, the icon changes
                // before the server answers, and a failure only produces an error log.
                if (data.equals("NEW_MSG_NOTIFY","1")) {
                    data.set("NEW_MSG_NOTIFY","2");
                } else {
                    data.set("NEW_MSG_NOTIFY","1");
                }
                renderNotice();
                AppDefMgr.instance().setAppNotify(appId, data.getInt("NEW_MSG_NOTIFY"), new CmdCallback() {
                    @Override
                    public void onSuccess(OutBean outBean) {
                        renderOnUiThread();
                    }

                    @Override
                    public void onError(OutBean outBean) {
                        EMLog.e("ERROR,",outBean.getRealErrorMsg());
                    }
                });
                //设置通知
                break;
            case R.id.tv_goto:
                // Opens the chat with this app, using the app id with the TYPE_APP id type.
                startChat(appId,data.getName(), IDUtils.IDType.TYPE_APP);
                break;
            case R.id.tv_clear:
                final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(this);
                dialog.setConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The conversation id is the app id expanded with TYPE_APP, the same type
                        // used when tv_goto opens the chat.
                        String chatId = IDUtils.getFullId(appId, IDUtils.IDType.TYPE_APP);
                        EMConversationManager.getInstance().clearConversation(chatId);
                        showShortMsg(getString(com.melmeza.base.R.string.function_dialog_clear_success));
                    }
                }).setContentText(getResources().getString(com.melmeza.base.R.string.function_dialog_clear, data.getStr("NAME")));
                break;
        }
    }

    /**
     * Chooses the direction from the current AU_FLAG: "1" turns the app off with the progress1
     * text, and any other value turns it on with the progress2 text. The loading dialog closes on
     * both success and error.
     */
    private void setAppEnabled() {
        final boolean enabled;
        String message;
        if (data.equals("AU_FLAG","1")){  //关闭app(取消关注)
            message = getResources().getString(com.melmeza.base.R.string.function_progress1);
            enabled = false;
        }else {                     //启用app(关注)
            message = getResources().getString(com.melmeza.base.R.string.function_progress2);
            enabled = true;
        }
        showLoadingDlg(message);
        AppDefMgr.instance().setAppEnabled(appId,enabled,new CmdCallback() {
            @Override
            public void onSuccess(OutBean outBean) {
                renderOnUiThread();

                cancelLoadingDlg();
                if (!enabled){
                    // Result code 299 is set only after a successful switch-off, so a caller that
                    // started this screen for a result can tell the app was turned off.
                    setResult(299);
                }
            }

            @Override
            public void onError(OutBean outBean) {
                EMLog.e("ERROR,", outBean.getRealErrorMsg());
                cancelLoadingDlg();
            }
        });
    }

    /**
     * AU_FLAG "1" gives the red danger button, the au_flag_1 icon, green status text and a visible
     * ll_show_hide; any other value gives the gray style and hides ll_show_hide.
     */
    private void renderAU() {
        if (data.equals("AU_FLAG","1")){
            bt_click.setBackgroundResource(R.drawable.btn_danger);
            bt_click.setTextColor(Color.WHITE);
            bt_click.setText(com.melmeza.base.R.string.function_bt_click_text1);
            iv_au_flag.setImageResource(R.drawable.au_flag_1);
            tv_au_flag.setTextColor(getResources().getColor(R.color.green));
            tv_au_flag.setText(com.melmeza.base.R.string.function_tv_au_flag1);
            ll_show_hide.setVisibility(View.VISIBLE);
        }else {
            bt_click.setBackgroundResource(R.drawable.btn_a);
            bt_click.setTextColor(getResources().getColor(R.color.new_gray));
            bt_click.setText(com.melmeza.base.R.string.function_bt_click_text2);
            iv_au_flag.setImageResource(R.drawable.au_flag_2);
            tv_au_flag.setTextColor(Color.GRAY);
            tv_au_flag.setText(com.melmeza.base.R.string.function_tv_au_flag2);
            ll_show_hide.setVisibility(View.GONE);
        }
    }

    private void renderNotice() {
        // Only the string "1" shows the open icon; any other value shows the closed one.
        if (data.equals("NEW_MSG_NOTIFY","1")) {

            iv_notice.setImageResource(R.drawable.open_icon);
        } else {

            iv_notice.setImageResource(R.drawable.close_icon);
        }
    }

    private void renderTopChat(){
        // Compared as the int 1, matching how the click handler stores TOP_CHAT.
        if (data.equals("TOP_CHAT",1)) {
            iv_chat_top.setImageResource(R.drawable.open_icon);
        } else {
            iv_chat_top.setImageResource(R.drawable.close_icon);
        }
    }
    /**
     * The AppDefMgr callbacks go through this method so that render, which touches views, runs on
     * the UI thread.
     */
    private void renderOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                render();
            }
        });
    }
}

/*
 * Shows one mail at a time out of a list of mail ids, with previous and next arrows, the HTML body
 * in a WebView, a header list of sender, recipients, time and attachments, and a bottom action
 * menu whose entries depend on the mail's folder. onCreate builds idList and index from the
 * intent, and refresh() clamps index, loads the mail bean from the mail manager and renders it.
 * When a non-draft, non-outbox mail has a blank body, getMailFromRemote is also called, and its
 * result goes through renderFailView to either renderView or an error panel. The fields bean,
 * mailId, idList and index are shared by every path, and one main-thread Handler carries all
 * delayed UI work. Removing actions drop mailId from idList and then call refresh(true), which
 * finishes the activity once the list is empty.
 */
package com.melmeza.cochat.mail.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.CommTypeUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.NetUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.bodyui.MailFileHelper;
import com.melmeza.cochat.dialog.CommonBottomMenuComplex;
import com.melmeza.cochat.dialog.CommonBottomMenuComplex.FirstItemClickListener;
import com.melmeza.cochat.dialog.CommonMenuDialog;
import com.melmeza.cochat.dialog.ConfirmAndCancelDialog;
import com.melmeza.cochat.mail.activity.AbstractSendActivity.SEND_TYPE;
import com.melmeza.cochat.mail.adpter.MailDetailItemAdapter;
import com.melmeza.cochat.mail.adpter.MailFileAdapter;
import com.melmeza.cochat.note.activity.NoteMainActivity;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.activity.ImageViewActivity;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.cochat.widget.IWebView;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.mail.service.MailFactory;
import com.melmeza.function.mail.service.MailUtils;
import com.melmeza.function.note.manager.ServerNoteMgr;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Mail detail screen. A broadcast registered in onCreate re-renders it when another component
 * refreshes the mail currently shown.
 */
public class MailDetailActivity extends BaseActivity {

    private static final String       MENU_COLOR_RED  = "FLAG_UNREAD";

    /**
     * Codes of the reply submenu, dispatched by forItemClick to reply(): CONTENT sends the body
     * only, CONTENT_ATTACH sends the body plus attachments, and ATTACH sends attachments without
     * the body.
     */
    private static final String       REPLY            = "REPLY";
    private static final String       REPLY_CONTENT    = "REPLY_CONTENT";
    private static final String       REPLY_CONTENT_ATTACH    = "REPLY_CONTENT_ATTACH";
    private static final String       REPLY_ATTACH    = "REPLY_ATTACH";

    /**
     * Reply-all counterparts of the reply codes above, with the same content and attachment flags
     * but SEND_TYPE.REPLY_ALL.
     */
    private static final String       REPLY_ALL        = "REPLY_ALL";
    private static final String       REPLY_ALL_CONTENT = "REPLY_ALL_CONTENT";
    private static final String       REPLY_ALL_CONTENT_ATTACH = "REPLY_ALL_CONTENT_ATTACH";
    private static final String       REPLY_ALL_ATTACH = "REPLY_ALL_ATTACH";


    /**
     * FORWARD is a parent item with ATTACH and NO_ATTACH children; FORWARD_DIRECT replaces it when
     * the mail has no attachments (see addForwardMenu).
     */
    private static final String       FORWARD = "FORWARD";
    private static final String       FORWARD_DIRECT = "FORWARD_DIRECT";
    private static final String       FORWARD_ATTACH = "FORWARD_ATTACH";
    private static final String       FORWARD_NO_ATTACH = "FORWARD_NO_ATTACH";

    /**
     * OTHER is the "more" parent item; initBottom rewrites its read/unread child each time it is
     * opened.
     */
    private static final String       OTHER            = "OTHER";
    private static final String       MORE_MOVE        = "MORE_MOVE";
    private static final String       FLAG_UNREAD       = "FLAG_UNREAD";
    /**
     * Used both as the bean field holding the folder and as the intent extra key passed on by
     * startToSendMail.
     */
    public static final String       FOLDER           = "FOLDER";
    private static final String       FLAG_READ       = "FLAG_READ";
    private static final String       MORE_REVERT      = "MORE_REVERT";
    private static final String       EDIT             = "EDIT";
    private static final String       DELETE           = "DELETE";
    private static final String       SAVE_NOTE        = "SAVE_NOTE";

    private static final String       MORE_DESTROY     = "MORE_DESTROY";

    /**
     * Request code for the note folder picker; onActivityResult acts only on this code together
     * with result code 1000.
     */
    private static final int          MAIL_REQUEST_CODE = 101;

    //定义进页面方式的key
    public static final String        action           = "action";
    /**
     * Re-inflated on every renderView, so it always belongs to the mail currently rendered.
     */
    private IWebView                  mail_content_webview;
    private TextView                  from_person;

    private TextView                  mail_title;

    //附件按钮
    private ImageView                 attchbtn;
    //附件个数
    private TextView                  accessory_count;
    /**
     * Current mail data. It is reloaded from the mail manager in refresh, renderReadFlag,
     * onResume, the OTHER menu tap and the remote callbacks. The menu builders and renderView read
     * it, so it must be set before initBottom runs.
     */
    private Bean                      bean;

    //定位滚动条
    private ScrollView                jump_bottom_scroll;

    //当前信件id
    private String                    mailId;

    //列表的id集合
    private List<String>              idList;

    //当前的下标
    private int                       index;

    //邮件ID key
    public static final String        Id               = "mailId";
    /**
     * Intent keys for the starting position and the id list; when the list is absent, a single
     * "MAIL_ID" extra is used instead.
     */
    public static final String        ID_INDEX_MAIL    = "ID_INDEX_MAIL";
    public static final String        ID_LIST_MAIL     = "ID_LIST_MAIL";
    //邮件内容容器
    private ViewGroup                    web_view_container;

    //邮件附件分隔线
    private View                      attach_line;

    /**
     * Created with the activity on the main thread. Mail manager callbacks post through it, and
     * onDestroy and the refresh broadcast clear its queue.
     */
    private Handler                   handler          = new Handler();

    // 上一封、下一封箭头
    private ImageView                 up;
    private ImageView                 down;
    /**
     * Unread marker: visible unless the mail's OPEN_FLAG equals 1.
     */
    private ImageView                 readflag;
    //加星标记
    private ImageView                 star_mark;

    private int                 resizeNum = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_detail);

        jump_bottom_scroll = (ScrollView) findViewById(R.id.jump_bottom_scroll);

        // If no extra is given, index starts at -1; refresh clamps it to 0.
        idList = getIntent().getStringArrayListExtra(ID_LIST_MAIL);
        index = getIntent().getIntExtra(ID_INDEX_MAIL, -1);
        // Without a list, a lone "MAIL_ID" becomes a one-item list at index 0. If that id is also
        // empty, idList stays empty and the refresh below finishes the activity.
        if (idList == null || idList.isEmpty()) {
            idList = new ArrayList<String>();
            mailId = getIntent().getStringExtra("MAIL_ID");
            if(!TextUtils.isEmpty(mailId)){
                idList.add(mailId);
                index = 0;
            }
        }

        up = (ImageView) findViewById(R.id.icon_title_bar_up);
        down = (ImageView) findViewById(R.id.icon_title_bar_down);
        readflag = (ImageView) findViewById(R.id.readflag);
        star_mark = (ImageView) findViewById(R.id.star_mark);
        up.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                up();
            }
        });
        down.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                down();
            }
        });
        from_person = (TextView) findViewById(R.id.from_person);
        web_view_container = (ViewGroup) findViewById(R.id.web_view_container);
        attach_line = findViewById(R.id.attach_line);
        mail_title = (TextView) findViewById(R.id.mail_title);

        // Must come after the findViewById calls above, because refresh touches the arrows,
        // star_mark, mail_title, from_person and web_view_container.
        refresh(false);

        //注册详情刷新的广播
        BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Acts only when the broadcast names the mail on screen. It closes the loading
                // dialog and drops pending delayed posts, such as renderFailView's timers, so that
                // a stale error panel or render cannot land after this fresh refresh.
                String id = intent.getStringExtra("MAIL_ID");
                if(null != id && id.equals(mailId)){
                    cancelLoadingDlg();
                    handler.removeCallbacksAndMessages(null);
                    refresh(false);
                }
            }
        };

        // Registered under the action "BROADCAST_MAIL_DETAIL_REFRESH" through the base activity's
        // helper.
        registerReceiver("BROADCAST_MAIL_DETAIL_REFRESH",receiver);
    }

    //根据所在文件夹获取菜单的集合
    private List<CommonMenuItem> getMenuList() {

        // Returns an empty menu when no mail is loaded.
        List<CommonMenuItem> menuList = new ArrayList<CommonMenuItem>();

        if (bean == null) {
            return menuList;
        }

        // Picks the builder by folder: drafts, deleted mail, sent mail and INBOX. Any other
        // folder, such as OUTBOX, falls back to the inbox menu.
        String folder = bean.getStr(FOLDER);

        switch (folder){
            case "草稿":
                draftBoxMenuList(menuList);
                break;
            case "已删除邮件":
                deleteBoxMenuList(menuList);
                break;
            case "已发送邮件":
                sendBoxMenuList(menuList);
                break;
            case "INBOX":
                inBoxMenuList(menuList);
                break;
            default:
                inBoxMenuList(menuList);
        }

        return menuList;
    }

    /**
     * Deleted-folder menu: reply, an optional reply-all, forward, a delete that maps to permanent
     * destruction (MORE_DESTROY), and a "more" item holding only revert.
     */
    private void deleteBoxMenuList(List<CommonMenuItem> menuList) {

        List<CommonMenuItem> moreList = new ArrayList<CommonMenuItem>();
        //更多里面的恢复
        moreList.add(CommonMenuItem.create(MORE_REVERT, getString(com.melmeza.base.R.string.mail_revert)));

        //回复
        menuList.add(CommonMenuItem.create(REPLY, getString(com.melmeza.base.R.string.task_replay), R.drawable.op_reply_forward, new Bean().set("children", getReplyMenuList())));

        String mailTo = bean.getStr("MAIL_TO");
        String mailCc = bean.getStr("CC");
        // Reply-all appears when either address field holds a comma or both fields are non-empty.
        // Example: To "a@x", Cc "" hides it; To "a@x,b@x" shows it. Unlike the sent and inbox
        // builders, To equal to Cc is not excluded here.
        if(mailTo.contains(",") || mailCc.contains(",") || (!TextUtils.isEmpty(mailTo) && !TextUtils.isEmpty(mailCc))){
            //表示是多个人
            menuList.add(CommonMenuItem.create(REPLY_ALL, getString(com.melmeza.base.R.string.reply_to_all), R.drawable.op_reply_all, new Bean().set("children", getReplyAllMenuList())));
        }

        //转发
        addForwardMenu(menuList);

        //删除，默认的是彻底删除不给恢复
        menuList.add(CommonMenuItem.create(MORE_DESTROY, getString(com.melmeza.base.R.string.delete), R.drawable.op_delete));

        //更多菜单
        menuList.add(CommonMenuItem.create(OTHER, getString(com.melmeza.base.R.string.other), R.drawable.op_more, new Bean().set("children", moreList)));

    }

    /**
     * getForwardMenuList returns an empty list exactly when the mail has no attachments, so a
     * single direct-forward item replaces the submenu.
     */
    private void addForwardMenu(List<CommonMenuItem> menuList) {

        List<CommonMenuItem> list = getForwardMenuList();
        //转发,如果邮件没有附件，则直接转发
        if(list.isEmpty()){
            menuList.add(CommonMenuItem.create(FORWARD_DIRECT, getString(com.melmeza.base.R.string.forwards), R.drawable.op_forward));
        }else{
            menuList.add(CommonMenuItem.create(FORWARD, getString(com.melmeza.base.R.string.forwards), R.drawable.op_forward, new Bean().set("children", list)));
        }
    }

    /**
     * Drafts offer only re-edit and delete. In forItemClick, DELETE for a draft goes to a confirm
     * dialog and permanent destruction instead of the deleted folder.
     */
    private void draftBoxMenuList(List<CommonMenuItem> menuList) {

        //编辑
        menuList.add(CommonMenuItem.create(EDIT, getString(com.melmeza.base.R.string.edit_again), R.drawable.op_edit));
        //删除
        menuList.add(CommonMenuItem.create(DELETE, getString(com.melmeza.base.R.string.delete), R.drawable.op_delete));
    }

    /**
     * Sent-folder menu: re-edit, reply, an optional reply-all, forward and delete.
     */
    private void sendBoxMenuList(List<CommonMenuItem> menuList) {

        //编辑
        menuList.add(CommonMenuItem.create(EDIT, getString(com.melmeza.base.R.string.edit_again), R.drawable.op_edit));

        //回复
        menuList.add(CommonMenuItem.create(REPLY, getString(com.melmeza.base.R.string.task_replay), R.drawable.op_reply_forward, new Bean().set("children", getReplyMenuList())));

        String mailTo = bean.getStr("MAIL_TO");
        String mailCc = bean.getStr("CC");
        //发给自己
        if((mailTo.contains(",") || mailCc.contains(",") || (!TextUtils.isEmpty(mailTo) && !TextUtils.isEmpty(mailCc)))
                && !mailTo.equals(mailCc)){
            //表示是多个人
            menuList.add(CommonMenuItem.create(REPLY_ALL, getString(com.melmeza.base.R.string.reply_to_all), R.drawable.op_reply_all, new Bean().set("children", getReplyAllMenuList())));
        }

        //转发
        addForwardMenu(menuList);

        //删除
        menuList.add(CommonMenuItem.create(DELETE, getString(com.melmeza.base.R.string.delete), R.drawable.op_delete));
    }

    /**
     * Inbox menu, also used for unknown folders. The "more" children are mark unread (swapped for
     * mark read at open time by initBottom), save to note and permanent delete.
     */
    private void inBoxMenuList(List<CommonMenuItem> menuList) {

        List<CommonMenuItem> moreList = new ArrayList<CommonMenuItem>();
        moreList.add(CommonMenuItem.create(FLAG_UNREAD, getString(com.melmeza.base.R.string.marked_as_unread)));
        moreList.add(CommonMenuItem.create(SAVE_NOTE, getString(com.melmeza.base.R.string.save_note)));
        //彻底删除
        moreList.add(CommonMenuItem.create(MORE_DESTROY, getString(com.melmeza.base.R.string.completely_delete), 0, FLAG_UNREAD));

        //回复
        menuList.add(CommonMenuItem.create(REPLY, getString(com.melmeza.base.R.string.task_replay), R.drawable.op_reply_forward, new Bean().set("children", getReplyMenuList())));

        String mailTo = bean.getStr("MAIL_TO");
        String mailCc = bean.getStr("CC");
        //发给自己
        if((mailTo.contains(",") || mailCc.contains(",") || (!TextUtils.isEmpty(mailTo) && !TextUtils.isEmpty(mailCc)))
                && !mailTo.equals(mailCc)){
            //表示是多个人
            menuList.add(CommonMenuItem.create(REPLY_ALL, getString(com.melmeza.base.R.string.reply_to_all), R.drawable.op_reply_all, new Bean().set("children", getReplyAllMenuList())));
        }

        //转发
        addForwardMenu(menuList);

        //删除
        menuList.add(CommonMenuItem.create(DELETE, getString(com.melmeza.base.R.string.delete), R.drawable.op_delete));

        //更多菜单
        menuList.add(CommonMenuItem.create(OTHER, getString(com.melmeza.base.R.string.other), R.drawable.op_more, new Bean().set("children", moreList)));

    }

    /**
     * Content-only and attachments-only entries are always added; content plus attachments is
     * added only when FILE_LIST is non-empty.
     */
    private List<CommonMenuItem> getReplyMenuList() {
        List<CommonMenuItem> list = new ArrayList<CommonMenuItem>();
        list.add(CommonMenuItem.create(REPLY_CONTENT, getString(com.melmeza.base.R.string.content_only)));
        if(null != bean && !bean.getList("FILE_LIST").isEmpty()){
            //有附件
            list.add(CommonMenuItem.create(REPLY_CONTENT_ATTACH, getString(com.melmeza.base.R.string.content_and_attach)));
        }
        list.add(CommonMenuItem.create(REPLY_ATTACH, getString(com.melmeza.base.R.string.without_content)));
        return list;
    }

    private List<CommonMenuItem> getReplyAllMenuList() {
        List<CommonMenuItem> list = new ArrayList<CommonMenuItem>();
        list.add(CommonMenuItem.create(REPLY_ALL_CONTENT, getString(com.melmeza.base.R.string.content_only)));
        if(null != bean && !bean.getList("FILE_LIST").isEmpty()){
            //有附件
            list.add(CommonMenuItem.create(REPLY_ALL_CONTENT_ATTACH, getString(com.melmeza.base.R.string.content_and_attach)));
        }
        list.add(CommonMenuItem.create(REPLY_ALL_ATTACH, getString(com.melmeza.base.R.string.without_content)));
        return list;
    }

    /**
     * Returns an empty list when no mail is loaded or it has no attachments; otherwise it returns
     * the with-attachment and without-attachment entries.
     */
    private List<CommonMenuItem> getForwardMenuList() {
        List<CommonMenuItem> list = new ArrayList<CommonMenuItem>();
        if(null != bean && !bean.getList("FILE_LIST").isEmpty()){
            //有附件
            list.add(CommonMenuItem.create(FORWARD_ATTACH, getString(com.melmeza.base.R.string.contain_attachment)));
            list.add(CommonMenuItem.create(FORWARD_NO_ATTACH, getString(com.melmeza.base.R.string.without_attachment)));
        }
        return list;
    }

    private void renderReadFlag() {
        // Reloads the mail so the marker reflects the markOpen call just made. If the manager has
        // no such mail, bean becomes null and the unread marker shows.
        bean = MailFactory.getMaiMgr().getMail(mailId);

        if (bean != null && bean.equals("OPEN_FLAG", 1)) {
            readflag.setVisibility(View.GONE);
        } else {
            readflag.setVisibility(View.VISIBLE);
        }
        //改变未读标记时，刷新列表
        MailUtils.sendDataRefreshBroadcast();
    }

    //各种菜单的处理
    private void forItemClick(String itemCode) {
        // Dispatches a menu code from the bottom menu. Unknown codes fall to default and do
        // nothing.
        switch (itemCode) {
            case SAVE_NOTE:
                // Needs network. It opens the note folder picker for a result and passes the mail
                // serialized with toString; the chosen folder comes back in onActivityResult.
                if (NetUtils.hasNetwork(MailDetailActivity.this)) {
                    Intent intent = new Intent(MailDetailActivity.this, NoteMainActivity.class);
                    intent.putExtra("title", com.melmeza.base.R.string.save_to);
                    intent.putExtra(NoteMainActivity.FUNCTION_key, NoteMainActivity.Function.SELECT_FOLDER);

                    //保存到云笔记
                    intent.putExtra("sign", 2);
                    intent.putExtra("mailBean", bean.toString());
                    startActivityForResult(intent, MAIL_REQUEST_CODE);
                } else {
                    ToastUtils.shortMsg("保存失败，请检查网络状态");
                }
                break;
            case FLAG_UNREAD:
                //标记为未读
                MailFactory.getMaiMgr().markOpen(mailId, false);
                showShortMsg(getString(com.melmeza.base.R.string.mark_success));

                //重新渲染状态
                renderReadFlag();

                break;
            case FLAG_READ:
                // Counterpart of FLAG_UNREAD: marks the mail opened, confirms with a toast and
                // refreshes the marker and list.
                MailFactory.getMaiMgr().markOpen(mailId, true);
                showShortMsg(getString(com.melmeza.base.R.string.mark_success));

                //重新渲染状态
                renderReadFlag();

                break;
            case REPLY_CONTENT:
                //回复内容
                reply(SEND_TYPE.REPLY, true, false);
                break;

            case REPLY_CONTENT_ATTACH:
                //回复内容和附件
                reply(SEND_TYPE.REPLY, true, true);
                break;
            case REPLY_ATTACH:
                //只回复附件
                reply(SEND_TYPE.REPLY, false, true);
                break;

            case REPLY_ALL_CONTENT:
                //回复全部内容
                reply(SEND_TYPE.REPLY_ALL, true, false);
                break;

            case REPLY_ALL_CONTENT_ATTACH:
                //回复全部内容和附件
                reply(SEND_TYPE.REPLY_ALL, true, true);
                break;
            case REPLY_ALL_ATTACH:
                //只回复全部附件
                reply(SEND_TYPE.REPLY_ALL, false, true);
                break;

            case EDIT:
                //再次编辑
                startToSendMail(SEND_TYPE.REPLY,true);
                break;
            case DELETE:
                // Drafts get a confirm dialog and permanent destruction; every other folder is
                // soft-deleted through the mail manager.
                if(null != bean){
                    String folder = bean.getStr("FOLDER");
                    switch (folder){
                        case "草稿":
                            showConfirmDialog(getString(com.melmeza.base.R.string.not_restored_after_deleted));
                            break;
                        default:
                            //移到已删除邮件
                            idList.remove(mailId);
                            MailFactory.getMaiMgr().delete(new CmdCallback() {
                                @Override
                                public void onSuccess(OutBean bean) {
                                    // Posted to the main-thread handler because refresh changes
                                    // views.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            refresh(true);
                                            showLongMsg(getString(com.melmeza.base.R.string.view_in_folder));
                                        }
                                    });
                                }

                                @Override
                                public void onError(OutBean ex) {
                                    EMLog.e("ERROR,", ex.getRealErrorMsg());
                                }
                            },mailId);
                    }
                }

                break;
            case MORE_DESTROY:
                // Nothing is removed until the user confirms in showConfirmDialog.
                showConfirmDialog(getString(com.melmeza.base.R.string.complete_delete_not_restore));
                break;
            case FORWARD_DIRECT:
                //直接转发
                reply(SEND_TYPE.FORWARD,true,false);
                break;
            case FORWARD_NO_ATTACH:
                //无附件转发
                reply(SEND_TYPE.FORWARD,true,false);
                break;
            case FORWARD_ATTACH:
                //带附件转发
                reply(SEND_TYPE.FORWARD,true,true);
                break;

            // Offers INBOX and sent mail as targets. The choice is saved through saveMail as a
            // bean with only MAIL_ID and FOLDER, and refresh runs right away without waiting for
            // any callback.
            case MORE_MOVE:
                //移动到其他文件夹
                List<CommonMenuItem> menuList = new ArrayList<CommonMenuItem>();
                menuList.add(CommonMenuItem.create("INBOX",MailUtils.getFolderName("INBOX")));
                menuList.add(CommonMenuItem.create("已发送邮件", MailUtils.getFolderName("已发送邮件")));

                final CommonMenuDialog dialog = new CommonMenuDialog(this, menuList);
                dialog.itemClick(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        CommonMenuItem item = (CommonMenuItem) v.getTag();

                        idList.remove(mailId);
                        // This local bean shadows the field; the field still holds the mail being
                        // moved.
                        Bean bean = new Bean().set("MAIL_ID", mailId).set("FOLDER", item.getCode());
                        MailFactory.getMaiMgr().saveMail(bean);

                        refresh(true);
                        showLongMsg(getString(com.melmeza.base.R.string.file_move_to) + "<" + item.getName() + ">");
                    }
                });
                break;
            case MORE_REVERT:
                //恢复默认的folder
                idList.remove(mailId);
                // The restore target is sent mail when the mail's USER_CODE matches the signed-in
                // user, and INBOX otherwise. The value is copied into a final local so the
                // anonymous callback can read it.
                String folder = "INBOX";
                if(bean.getStr("USER_CODE").equals(EMSessionManager.getUserCode())){
                    folder = "已发送邮件";
                }

                final String finalFolder = folder;
                MailFactory.getMaiMgr().revert(new CmdCallback() {
                    @Override
                    public void onSuccess(OutBean bean) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                refresh(true);
                                showLongMsg(getString(com.melmeza.base.R.string.mail_revert_to) + "<" + MailUtils.getFolderName(finalFolder) + ">");
                            }
                        });
                    }

                    @Override
                    public void onError(OutBean ex) {
                        EMLog.e("ERROR,", ex.getRealErrorMsg());
                    }
                },mailId, folder);

                break;
            default:
                break;
        }
    }

    /**
     * Opens the compose screen with the mail id, the SEND_TYPE under the "action" key, and whether
     * to carry the body and the attachments.
     */
    private void reply(final AbstractSendActivity.SEND_TYPE type, final boolean hasContent, final boolean hasAttach){
        Intent intent = new Intent(MailDetailActivity.this, SendReplyForwardActivity.class);
        intent.putExtra(Id, mailId);
        intent.putExtra(action, type);
        intent.putExtra("HAS_CONTENT", hasContent);
        intent.putExtra("HAS_ATTACH", hasAttach);
        startActivity(intent);
    }

    /**
     * Unlike reply(), this always carries the body and attachments and also passes the source
     * folder and the "algin" flag. It reads bean, so a mail must be loaded.
     */
    private void startToSendMail(SEND_TYPE type,boolean is){
        Intent intent = new Intent(MailDetailActivity.this, SendReplyForwardActivity.class);
        intent.putExtra(Id, mailId);
        intent.putExtra(action, type);
        intent.putExtra(FOLDER, bean.getStr(FOLDER));
        intent.putExtra("HAS_CONTENT", true);
        intent.putExtra("HAS_ATTACH", true);
        intent.putExtra("algin",is);
        startActivity(intent);
    }

    //初始化底部菜单
    private void initBottom() {
        LinearLayout todo = (LinearLayout) findViewById(R.id.todo);
        
        // Rebuilt on every renderView, so the menu matches the folder and attachments of the mail
        // now shown. Leaf item taps go to forItemClick.
        final CommonBottomMenuComplex complex = new CommonBottomMenuComplex(this,getMenuList(), todo);
        complex.itemClick(new OnClickListener() {

            @Override
            public void onClick(View v) {
                CommonMenuItem item = (CommonMenuItem) v.getTag();
                forItemClick(item.getCode());
            }
        });

        // Handles taps on first-level items. For OTHER, the mail is reloaded and any read or
        // unread child is replaced by the one matching OPEN_FLAG. Example: an opened mail (1)
        // offers "mark unread"; after that is tapped, markOpen(false) makes the next opening offer
        // "mark read". Other children keep their order.
        complex.setFirstItemClickListener(new FirstItemClickListener() {

            @Override
            public void OnClickListener(View v, List<CommonMenuItem> menuList, OnClickListener listen) {

                CommonMenuItem item = (CommonMenuItem) v.getTag();
                if (item != null && item.getCode().equals(OTHER)) {
                    //每次打开更多菜单时按当前已读状态切换标记项
                    bean = MailFactory.getMaiMgr().getMail(mailId);
                    List<CommonMenuItem> list = new ArrayList<CommonMenuItem>();
                    for (CommonMenuItem commonMenuItem : menuList) {
                        if (commonMenuItem.getCode().equals(FLAG_READ) || commonMenuItem.getCode().equals(FLAG_UNREAD)) {
                            if (bean != null && bean.getInt("OPEN_FLAG")== 1) {
                                //已读时可标为未读
                                list.add(CommonMenuItem.create(FLAG_UNREAD, getString(com.melmeza.base.R.string.marked_as_unread)));
                            } else {
                                list.add(CommonMenuItem.create(FLAG_READ, getString(com.melmeza.base.R.string.marked_as_read)));
                            }
                            continue;
                        }
                        list.add(commonMenuItem);
                    }
                    // The list is cleared and refilled in place, so the same list object passed in
                    // by the menu holds the new items when defaultFirstItemClick shows them.
                    menuList.clear();
                    menuList.addAll(list);
                }
                complex.defaultFirstItemClick(menuList, listen);

            }
        });

    }

    //确认对话框
    private void showConfirmDialog(String content) {
        // Shared by draft delete and MORE_DESTROY. On confirm, the id leaves idList, the mail is
        // destroyed through the mail manager, and the success callback refreshes on the main
        // thread; errors are only logged.
        final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(this);
        dialog.setConfirmText(getString(com.melmeza.base.R.string.comfirm)).setContentText(content).setConfirmListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

                //直接删除，再刷新对应的列表
                idList.remove(mailId);
                MailFactory.getMaiMgr().destroy(new CmdCallback() {
                    @Override
                    public void onSuccess(OutBean bean) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                refresh(true);
                            }
                        });
                    }

                    @Override
                    public void onError(OutBean ex) {
                        EMLog.e("ERROR,", ex.getRealErrorMsg());
                    }
                }, mailId);
            }
        }).setConfirmTextColor("red");
    }

    private void refresh(boolean dataRefresh) {

        // dataRefresh is true after a mail was changed or removed, so the list screen reloads too.
        if(dataRefresh){
            //发广播刷新列表
            MailUtils.sendDataRefreshBroadcast();
        }
        // Hidden until onPageFinished shows it 200 ms after the page loads, or until
        // renderFailView makes it visible.
        web_view_container.setVisibility(View.INVISIBLE);
        // An empty list means nothing is left to show, so the screen closes.
        if (idList.size() == 0) {
            finish();
        } else {
            // Clamps index into range. Example: with 3 ids, index 5 becomes 2 and index -1 becomes
            // 0.
            if (index < 0) {
                index = 0;
            } else if (index >= idList.size()) {
                index = idList.size() - 1;
            }
            //重新设置下标
            refreshTitleBar();
            mailId = idList.get(index);

            //重新获取下来
            bean = MailFactory.getMaiMgr().getMail(mailId);
            // A missing mail is replaced by an empty Bean so the getStr calls below have something
            // to read.
            if(null == bean){
                bean = new Bean();
            }

            //标记星标
            if (bean.equals("IMPORTANCE",1)) {
                star_mark.setVisibility(View.VISIBLE);
            } else {
                star_mark.setVisibility(View.GONE);
            }
            if (bean.isNotEmpty("SUBJECT")) {
                mail_title.setText(bean.getStr("SUBJECT"));
            } else {
                mail_title.setText(com.melmeza.base.R.string.no_subject);
            }

            // Sender name and address are joined as "name<address>" and parsed, and the parsed
            // display name is shown.
            Bean fromBean = MailUtils.parseMail(String.format("%s<%s>", bean.getStr("USER_NAME"), bean.getStr("MAIL_FROM")), "");
            from_person.setText(fromBean.getStr("BEAN_NAME"));
            from_person.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the bean field at tap time. The else branch uses fromBean, built from
                    // the mail rendered by this refresh.
                    if(bean != null){
                        Bean contact = new Bean().set("BEAN_NAME",bean.getStr("USER_NAME")).set("BEAN_MAIL",bean.getStr("MAIL_FROM")).set("BEAN_FROM","发件人 :  ");
                        MailFileHelper.openMailUserContact(MailDetailActivity.this,contact,bean,false);
                    }else{
                        MailFileHelper.openMailUser(MailDetailActivity.this,fromBean.getStr("BEAN_MAIL"),fromBean.getStr("BEAN_NAME"),false);
                    }
                }
            });

            String foldCode = "草稿";
            String foldOut = "OUTBOX";
            //草稿和发件箱走本地数据，直接渲染
            if(bean.getStr(FOLDER).equals(foldCode) || (bean.getStr(FOLDER).equals(foldOut))){
                renderView(false);
            }else{
                renderView(false);

                //正文为空时获取服务端的信件
                if (bean == null || StringUtils.isEmpty(bean.getStr("CONTENT").trim())) {
                    getMailFromRemote(mailId);
                }
            }
        }
    }

    //刷新上一封、下一封箭头
    private void refreshTitleBar() {
        // The up arrow is disabled at the first index and the down arrow at the last, so a
        // one-mail list disables both. An index out of range leaves the arrows untouched.
        if (index >= 0 && index < idList.size()) {
            if (index == 0) {
                up.setImageResource(R.drawable.icon_title_bar_up_disable);
                up.setClickable(false);

            }
            if (index == idList.size() - 1) {
                down.setImageResource(R.drawable.icon_title_bar_down_disable);
                down.setClickable(false);
            }
            if (index > 0) {
                up.setImageResource(R.drawable.icon_title_bar_up_enable);
                up.setClickable(true);
            }
            if (index < idList.size() - 1) {
                down.setImageResource(R.drawable.icon_title_bar_down_enable);
                down.setClickable(true);
            }
        }
    }

    //上一篇
    private void up() {
        // Bounds-checked step back; refresh reloads the mail at the new index and redraws the
        // arrows.
        int preIndex = index - 1;
        if (preIndex >= 0) {
            index--;
            refresh(false);
        }
    }

    //下一篇
    private void down() {
        // Bounds-checked step forward, mirroring up().
        int nextIndex = index + 1;
        if (nextIndex < idList.size()) {
            index++;
            refresh(false);
        }
    }

    //从远程获取mail
    private void getMailFromRemote(final String mailId) {

        // Start time lets getDelay keep the loading dialog up for a minimum time before the
        // outcome is shown.
        final long startTime = System.currentTimeMillis();
        //弹出菊花等待
        showLoadingDlg(null);

        // Both outcomes are posted to the main thread and passed to renderFailView, which decides
        // between rendering and an error panel.
        MailFactory.getMaiMgr().getMailFromRemote(mailId, new ShortConnHandler() {
            @Override
            public void onSuccess(final OutBean outBean) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        bean = MailFactory.getMaiMgr().getMail(mailId);
                        // The reloaded mail's empty body is filled from the server response's
                        // CONTENT before the outcome is judged.
                        if (bean != null && bean.isEmpty("CONTENT")) {
                            bean.set("CONTENT", outBean.getStr("CONTENT"));
                        }
                        renderFailView(outBean, startTime);
                    }
                });
            }

            @Override
            public void onError(final OutBean outBean) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        renderFailView(outBean, startTime);
                    }
                });

            }
        });
    }

    @SuppressWarnings("deprecation")
    private void renderFailView(final OutBean outBean, final long startTime) {
        //插入一个错误提示的View
        web_view_container.removeAllViews();
        web_view_container.setVisibility(View.VISIBLE);
        //错误提示默认隐藏
        final View failView = View.inflate(MailDetailActivity.this, R.layout.loading_failed_view, null);
        failView.setVisibility(View.GONE);
        web_view_container.addView(failView);

        final ImageView imageView = (ImageView) failView.findViewById(R.id.fail_img);
        final TextView textView = (TextView) failView.findViewById(R.id.fail_text);

        // A one-element array so the branches can set the flag. It is read synchronously right
        // after the branches, not inside the delayed runnables, so finalIsDeleted reflects the
        // branch chosen here.
        final boolean[] isDeleted = {false};

        String msg = outBean.getRealErrorMsg();
        //信件已经不在服务器上
        if (outBean.equals("S_FLAG", 2)) {
            isDeleted[0] = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cancelLoadingDlg();
                    failView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.information);
                    textView.setText("抱歉，该邮件已不在服务器上，可能已被下载到您的电脑上或已被删除。点击屏幕返回邮件列表");
                }
            }, getDelay(startTime, 6 * 1000));
        } else if (msg.contains("正在收取邮件正文")) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cancelLoadingDlg();

                    failView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.webview_load);
                    textView.setText("网络不太给力，点击屏幕重新加载");
                }
            }, getDelay(startTime, 6 * 1000));

        } else if (outBean.isOkOrWarn()) {

            bean = MailFactory.getMaiMgr().getMail(mailId);
            // Re-reads the stored mail; it must exist, hold fields and not carry S_FLAG 2 to be
            // rendered.
            if (bean != null && !bean.isEmpty() && !bean.equals("S_FLAG",2)) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (bean.isEmpty("CONTENT")) {
                            bean.set("CONTENT", outBean.getStr("CONTENT"));
                        }

                        cancelLoadingDlg();
                        // renderView clears the container, so this replaces the hidden fail view
                        // with the WebView.
                        renderView(false);
                    }
                }, getDelay(startTime, 1 * 1000));
            } else {
                isDeleted[0] = true;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cancelLoadingDlg();
                        failView.setVisibility(View.VISIBLE);
                        imageView.setImageResource(R.drawable.information);
                        textView.setText("抱歉，该邮件已不在服务器上，可能已被下载到您的电脑上或已被删除。点击屏幕返回邮件列表");
                    }
                }, getDelay(startTime, 6 * 1000));
            }

        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cancelLoadingDlg();

                    failView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.webview_load);
                    textView.setText("网络不太给力，点击屏幕重新加载");
                }
            }, getDelay(startTime, 6 * 1000));
        }

        //监听点击，重新获取服务器数据
        //点击屏幕返回
        final boolean finalIsDeleted = isDeleted[0];
        // When the mail is treated as gone, the static needRefreshRemoteData flag on
        // AbstractMailActivity is set.
        if(finalIsDeleted) {
            AbstractMailActivity.needRefreshRemoteData = true;
        }

        // A tap closes the screen if the mail is gone, or retries the server fetch otherwise.
        failView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                failClick(finalIsDeleted);
            }
        });
    }

    //距离总时长还剩余的等待时间
    private long getDelay(long startTime, long alltime) {

        // Returns how much longer to wait so the total time since startTime reaches alltime.
        // Example: 2500 ms elapsed with alltime 6000 gives 3500; 7000 ms elapsed gives 0. Absolute
        // elapsed time is used, so a clock moved backwards also counts as time passed.
        long endTime = System.currentTimeMillis();
        if (Math.abs(endTime - startTime) < alltime) {
            endTime = alltime - Math.abs(endTime - startTime);
        } else {
            endTime = 0;
        }

        return endTime;
    }

    /**
     * Handler for the fail panel tap: true finishes the activity, false shows the loading dialog
     * and fetches again.
     */
    public void failClick(boolean isDeleted) {
        if(isDeleted){
            //退出页面
            finish();
        }else{
            getMailFromRemote(mailId);
        }
    }

    //渲染邮件详情
    private void renderView(boolean zoom) {

        // Guards the reads below. The steps are the bottom menu, a fresh WebView with the body,
        // the header list, the attachment summary and list, and finally marking the mail read.
        if(null == bean){
            bean = new Bean();
        }
        //由于详情有回复的需求，加载底部操作菜单
        initBottom();

        //邮件内容
        mail_content_webview = (IWebView) View.inflate(this, R.layout.layout_webview, null);
        mail_content_webview.setITouch(new IWebView.ITouch() {
            @Override
            public void onTouchPointerSingle() {
                jump_bottom_scroll.requestDisallowInterceptTouchEvent(false);
            }

            @Override
            public void onTouchPointerMult() {
                jump_bottom_scroll.requestDisallowInterceptTouchEvent(true);
            }
        });

        web_view_container.removeAllViews();
        web_view_container.addView(mail_content_webview);
        String content = bean.getStr("CONTENT");
        WebSettings webSettings = mail_content_webview.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        //for android 3.x not display zoom_control
        webSettings.setDisplayZoomControls(false);

        mail_content_webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        //可以始终显示scroll_bar
        mail_content_webview.setScrollbarFadingEnabled(false);
        // The body is loaded as UTF-8 HTML with no base URL; links are routed by MyWebViewClient.
        mail_content_webview.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
        mail_content_webview.setWebViewClient(new MyWebViewClient());

        // Header rows, in order: sender, one row per To address, one per Cc address, the receive
        // time, then an attachment summary if any.
        final ListView listView = (ListView) findViewById(R.id.list);
        final List<Bean> list = new ArrayList<Bean>();

        //发信人
        final Bean sendUserBean = MailUtils.getFormBean(getString(com.melmeza.base.R.string.sender), from_person.getText().toString(), bean.getStr("MAIL_FROM"));
        list.add(sendUserBean);

        //收件人
        List<Bean> mailToList = MailUtils.parseMailList(bean.getStr("MAIL_TO"), getString(com.melmeza.base.R.string.receiver));
        list.addAll(mailToList);

        //抄送
        list.addAll(MailUtils.parseMailList(bean.getStr("CC"), getString(com.melmeza.base.R.string.cc)));

        //接收时间
        Bean timeBean = MailUtils.getFormBean(getString(com.melmeza.base.R.string.send_time), "", bean.getStr("RECEIVE_TIME"));
        list.add(timeBean);

        //附件，先渲染一个list，然后再渲染真实附件列表
        final Bean attachBean = MailUtils.getFormBean(getString(com.melmeza.base.R.string.attachment), "", "");
        final List<Bean> beanList = bean.getList("FILE_LIST");
        // One file shows its FILE_NAME; several show the count followed by the unit string, e.g. 3
        // files gives "3" plus that string.
        if(!beanList.isEmpty() && beanList.size() > 0){
            if(beanList.size() == 1){
                attachBean.set("BEAN_NAME",beanList.get(0).getStr("FILE_NAME"));
            }else{
                attachBean.set("BEAN_NAME",beanList.size()+ getString(com.melmeza.base.R.string.number));
            }
            list.add(attachBean);
        }
        attchbtn = (ImageView) findViewById(R.id.attchbtn);
        accessory_count = (TextView) findViewById(R.id.accessory_count);
        // Count shown with a leading space, e.g. " 2".
        accessory_count.setText(String.format(" %d", beanList.size()));
        attchbtn.setVisibility(View.VISIBLE);

        // The attachment icon and count are shown only when the mail has files.
        if (beanList.size() > 0) {
            attchbtn.setVisibility(View.VISIBLE);
            accessory_count.setVisibility(View.VISIBLE);
        } else {
            attchbtn.setVisibility(View.GONE);
            accessory_count.setVisibility(View.GONE);
        }

        // Tapping the count scrolls to the bottom, where file_container lists the attachments.
        accessory_count.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                scrollDown();
            }
        });

        //附件列表
        renderAttachList(beanList);

        //渲染listView
        MailDetailItemAdapter adapter = new MailDetailItemAdapter(MailDetailActivity.this, list, bean);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Shadows the field. Only the row whose BEAN_FROM equals the attachment label
                // reacts, by scrolling to the attachment list.
                Bean bean = list.get(position);
                if (bean.getStr("BEAN_FROM").equals(getString(com.melmeza.base.R.string.attachment))) {
                    scrollDown();
                }
            }
        });

        final TextView show_detil = (TextView) findViewById(R.id.show_detil);
        final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.container_green);
        show_detil.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles between the compact block (container_green) and the full header list.
                // The attachment icon and count return only if files exist.
                if (linearLayout.getVisibility() == View.VISIBLE) {
                    linearLayout.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    attchbtn.setVisibility(View.GONE);
                    accessory_count.setVisibility(View.GONE);
                    show_detil.setText(getString(com.melmeza.base.R.string.conceal));
                } else {
                    linearLayout.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    if (beanList.size() > 0) {
                        attchbtn.setVisibility(View.VISIBLE);
                        accessory_count.setVisibility(View.VISIBLE);
                    }
                    show_detil.setText(getString(com.melmeza.base.R.string.detail));
                }
            }
        });

        //mark as read while detail appear
        MailFactory.getMaiMgr().markOpen(mailId, true);

        //重新渲染状态
        renderReadFlag();

    }

    private void scrollDown() {
        //滚动到底部
        if (jump_bottom_scroll != null) {
            // Scrolling to the bottom brings the attachment list, rendered below the body, into
            // view.
            jump_bottom_scroll.fullScroll(ScrollView.FOCUS_DOWN);
        }
    }

    /**
     * 延时多次尝试滚动到顶部
     * @param scrollTopNum 一般给个0
     */
    private void scrollTop(final int scrollTopNum){
        //滚动到顶部
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Scrolls up twice at 300 ms intervals: call 0 scrolls and schedules 1, call 1
                // scrolls and schedules 2, and call 2 stops.
                if(scrollTopNum < 2 && jump_bottom_scroll != null){
                    jump_bottom_scroll.fullScroll(ScrollView.FOCUS_UP);
                    scrollTop(scrollTopNum+1);
                }
            }
        }, 300);
    }
    
    private void renderAttachList(List<Bean> beanList) {
        // The divider above the attachment list is shown only when the list is non-empty; the
        // adapter renders the files into file_container either way.
        if (beanList == null || beanList.size() == 0) {
            //没有附件时隐藏分隔线
            attach_line.setVisibility(View.GONE);
        } else {
            attach_line.setVisibility(View.VISIBLE);
        }
        LinearLayout file_container = (LinearLayout) findViewById(R.id.file_container);
        MailFileAdapter adapter = new MailFileAdapter(MailDetailActivity.this, beanList, file_container);
        adapter.render();
    }

    @Override
    protected void onResume() {
        // Re-reads the mail on each resume and redraws its attachment list, for example after
        // returning from another screen.
        bean = MailFactory.getMaiMgr().getMail(mailId);
        if(bean != null){
            renderAttachList(bean.getList("FILE_LIST"));
        }

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Drops pending delayed posts so none of them touch views after the activity is gone.
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Routes link taps and gathers image ids from the body. A new instance is created on each
     * renderView.
     */
    private class MyWebViewClient extends WebViewClient {

        /**
         * Image ids found in the body, in order of first appearance; this shadows the activity's
         * idList.
         */
        private List<String> idList = new ArrayList<String>();

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Image-browser links, matched in the written or lower-case form, open the image
            // viewer at the tapped image's position among all body images. An id not yet collected
            // does nothing. Other URLs open through OpenUrlUtils.
            if(url.startsWith("cochatImgBrowser:") || url.startsWith("cochatImgBrowser:".toLowerCase())){

                String fileId = MailUtils.getRealMailImageId(url);

                if(idList != null && idList.contains(fileId)){
                    int index = idList.indexOf(fileId);

                    List<String> urlList = MailUtils.getRealMailImageUrl(idList);

                    Intent intent = new Intent(MailDetailActivity.this, ImageViewActivity.class);
                    intent.putExtra("FILE_URL", urlList.toArray(new String[urlList.size()]));
                    intent.putExtra("INDEX", index);
                    startActivity(intent);
                }
            }else{
                OpenUrlUtils.open(MailDetailActivity.this, WebviewParam.toParam(url, "", url, CommTypeUtils.NULL));
            }
            // Returning true keeps the WebView itself from navigating away from the mail body.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if(bean != null){
                // Image ids from the current body are appended on each page finish, skipping
                // duplicates.
                List<String> list = MailUtils.parseMailImageId(bean.getStr("CONTENT"));
                for(String id :list){
                    if(!idList.contains(id)){
                        idList.add(id);
                    }
                }
            }

            // Reveals the container that refresh hid, 200 ms after the page finishes loading.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    web_view_container.setVisibility(View.VISIBLE);
                }
            }, 200);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            //证书无效时不继续加载
            handler.cancel();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The note picker returns result 1000 with the note as JSON under "bean", which is saved
        // to the server. Success shows a toast on the UI thread; the error callback does nothing.
        if(requestCode == MAIL_REQUEST_CODE && resultCode == 1000) {
            Bean noteBean = JsonUtils.toBean(data.getStringExtra("bean"));
            ServerNoteMgr.saveNote(noteBean, new ShortConnHandler() {
                @Override
                public void onSuccess(OutBean outBean) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.shortMsg("已保存到云笔记");
                        }
                    });
                }

                @Override
                public void onError(OutBean outBean) {

                }
            });
        }
    }
}

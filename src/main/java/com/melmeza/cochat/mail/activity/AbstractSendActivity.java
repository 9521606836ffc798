/*
 * Runs the mail compose screen and sends the result. Recipients typed, picked from suggestions or
 * returned by the contact selector become tag views in three flow layouts. The string of each tag
 * is kept in mailToList, ccList or bccList, and req, req_chao and req_mi pick which trio of field,
 * list and layout an action touches. Attachments pass through addAttach and addAttachView into the
 * files list and running size totals. On send, checkMail validates addresses, a size menu may pick
 * an image scale, and getMailBean builds the Bean handed to the mail manager. onCreate calls
 * initView before it hands the intent's mail id to the subclass's initReply, so every view field
 * is set by then.
 */
package com.melmeza.cochat.mail.activity;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.DensityUtil;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.album.activity.MultiImageSelectorActivity;
import com.melmeza.cochat.bodyui.MailFileHelper;
import com.melmeza.cochat.dialog.CommonBottomMenuDialog;
import com.melmeza.cochat.mail.adpter.SendMailAdapter;
import com.melmeza.cochat.moments.MomentsUtils;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.cochat.ui.activity.BaseActivity2;
import com.melmeza.cochat.ui.activity.GroupListActivity;
import com.melmeza.cochat.ui.activity.UserSelectorActivity;
import com.melmeza.cochat.utils.CameraHelper;
import com.melmeza.cochat.widget.FlowLayout;
import com.melmeza.cochat.widget.IWebView;
import com.melmeza.cochat.widget.ScrollViewSupportListview;
import com.melmeza.echat.R;
import com.melmeza.function.dao.OrgAddrDao;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.jobTask.TaskUtils;
import com.melmeza.function.mail.dao.MailBindDao;
import com.melmeza.function.mail.service.MailFactory;
import com.melmeza.function.mail.service.MailFileMgr;
import com.melmeza.function.mail.service.MailUtils;
import com.melmeza.function.user.manager.OrgAddressMgr;
import com.melmeza.function.utils.FileUtils;
import com.melmeza.function.widget.CommonMenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Subclasses supply absBack, initReply, getTag and getUrls. Most state is shared across listeners,
 * above all del_selected (the highlighted recipient tag) and edittext (the field whose cursor was
 * hidden), which mark, recover and goToEdit keep in step.
 */
public abstract class AbstractSendActivity extends BaseActivity2 {


    /**
     * Arrives in onCreate as the Serializable "action" extra and is cast back to this type, so a
     * caller must put one of these constants or nothing under that key.
     */
    public enum SEND_TYPE {
        REPLY, FORWARD, FORWARD_NOTE, REPLY_ALL,EDIT,MESSAGE
    }

    private static final String MAIL_REG = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}";

    /**
     * Reached through back(), which onKeyDown also calls for the BACK key, so subclasses decide
     * how leaving the screen works.
     */
    protected abstract void absBack();

    /**
     * 初始化回复邮件
     *
     * @param mailId
     */
    public abstract void initReply(final String mailId);

    /**
     * Chosen from the size menu in the send handler (0.3, 0.5, 0.8 or 1.0) and passed to sendMail;
     * the path without local images always sends with 1.0.
     */
    protected float scale = 1f;//添加下看图片的原图大小，缩略图大小

    protected SendMailAdapter adapter;

    protected TextView send_person_name;//发送邮箱地址
    protected LinearLayout bottom_scoll;//容纳接收邮件的横向布局
    protected LinearLayout choose_photo,take_photos;//附件图片选择
    public static final String SEPARATOR_CONTENT = "<!-- SEPARATOR_CONTENT -->";

    protected EditText query, chao_song_query, misong_query;
    protected ListView receList, recelist2, recelist3;
    protected IWebView iWebView;
    /**
     * fileOrignLength sums FILE_SIZE of local attachments; fileSmallLength, fileMidLength and
     * fileBigLength hold the scaled estimates built in addAttachView; fileOtherLength sums the
     * rest; fileLocalLength is the estimate picked at send time and used only for the 20 MiB
     * check.
     */
    protected long fileOtherLength = 0, fileLocalLength = 0, fileOrignLength = 0,
            fileBigLength = 0, fileSmallLength = 0, fileMidLength = 0;//文件大小
    /**
     * Passed unchanged to every sendMail call; it stays 0 unless a subclass sets it.
     */
    protected int OPERATION_FLAG = 0;
    private LinearLayout attach_parent;
    private ImageView attach_img;
    private Drawable on;
    private Drawable off;
    private TextView attach_text;
    protected EditText zhuti, neirong;
    protected TextView sendMailTo;

    protected LinearLayout ll_important, ll_callback;
    protected ImageView iv_callback, iv_important;
    /**
     * One list shared by all three suggestion ListViews through the single adapter, so
     * refreshRecelist and search replace its content for whichever field is active.
     */
    protected List<Bean> contactList = new ArrayList<Bean>();
    protected LinearLayout fujian_container;//附件栏
    protected ScrollView receiver_scroll;
    private View foot;

    /**
     * req, req_chao and req_mi also select To, CC and BCC in addChildView and the key handlers.
     * delete is the request code and result_delete the result code for removing a tag.
     */
    protected int req = 123;
    protected int req_chao = 124;
    protected int req_mi = 125;
    protected int atta = 456;
    protected int delete = 999;
    protected int result_delete = 789;
    protected LinearLayout chaosong_container, show_make_copy;
    protected EditText edittext;
    /**
     * Each entry is the exact string a tag was built from, usually "name<mail>" but also raw typed
     * text; the tag view carries the same string so del can remove it by equality.
     */
    protected List<String> mailToList = new ArrayList<String>(),
            ccList = new ArrayList<String>(),
            bccList = new ArrayList<String>();
    /**
     * files holds every attachment shown; localfiles holds those added through addAttach;
     * otherfiles holds beans passed straight to addAttachView while absent from localfiles.
     */
    protected List<Bean> files = new ArrayList<Bean>(),
            smallFiles = new ArrayList<Bean>(),
            midFiles = new ArrayList<Bean>(),
            bigFiles = new ArrayList<Bean>(),
            localfiles = new ArrayList<Bean>(),
            otherfiles = new ArrayList<Bean>();

    protected HorizontalScrollView file_container;
    protected FlowLayout flowlayout, flowlayout2, flowlayout3, flowlayout4, flowlayout5, flowlayout6, flowlayout_below;
    protected ImageView img_add, img_add2, img_add3;
    /**
     * The recipient tag view currently highlighted; a second click on it opens its details, and
     * the DEL key removes it.
     */
    protected View del_selected;
    private View searchView;
    private View noDataFoot;
    protected ScrollViewSupportListview scrollView;
    /**
     * Appended after the typed body in getMailBean without conversion, so a subclass can put
     * quoted HTML such as getForwardHeader output here.
     */
    protected String oldMailContent = "";

    /**
     * Read back from the stored mail in the resend path of onCreate, and written into
     * REPLY_MAIL_ID and FORWARD_MAIL_ID by getMailBean.
     */
    protected String forwardMailId, replyMailId;
    protected SEND_TYPE action;

    /**
     * Used as MAIL_ID in getMailBean and as the owner id in addAttach, so it must be settled in
     * onCreate before any attachment is added.
     */
    protected String newMailId = "";

    /**
     * Set only when the activity is opened with a mailId extra and without the "algin" flag; it is
     * the id passed as the third argument of sendMail.
     */
    private String mailId = "";

    /**
     * Given to flowlayout4, flowlayout5 and flowlayout6 in onCreate; only message 1 acts, hiding
     * all three suggestion lists the same way a tap on the background does.
     */
    @SuppressLint("HandlerLeak")
    Handler hideListHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:

                    break;
                case 1://顶部选框被点击的
                    receList.setVisibility(View.GONE);
                    recelist2.setVisibility(View.GONE);
                    recelist3.setVisibility(View.GONE);
                    // Clears the views refreshRecelist registered with addUnTouchableView, so the
                    // scroll view handles touches over that area again once the lists are gone.
                    scrollView.delAllUnTouchableView();
                    break;
                case 2:

                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_mail);
        //重要、回执
        ll_important = (LinearLayout) findViewById(R.id.ll_important);
        ll_callback = (LinearLayout) findViewById(R.id.ll_callback);
        // Both flags start off; getMailBean turns the selected state into 1 and the unselected
        // state into 2.
        ll_important.setSelected(false);
        ll_callback.setSelected(false);
        iv_important = (ImageView) findViewById(R.id.iv_important);
        iv_callback = (ImageView) findViewById(R.id.iv_callback);
        on = getResources().getDrawable(R.drawable.dx_checkbox_on);
        off = getResources().getDrawable(R.drawable.dx_checkbox_off);
        // Reads the state before flipping it, so the icon set here matches the new state: off to
        // on shows the on drawable.
        ll_callback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean is = ll_callback.isSelected();
                if (is) {
                    iv_callback.setImageDrawable(off);
                } else {
                    iv_callback.setImageDrawable(on);
                }
                ll_callback.setSelected(!is);
            }
        });
        ll_important.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean is = ll_important.isSelected();
                if (is) {
                    iv_important.setImageDrawable(off);
                } else {
                    iv_important.setImageDrawable(on);
                }
                ll_important.setSelected(!is);
            }
        });

        //iwebview事件穿透
        scrollView = (ScrollViewSupportListview) findViewById(R.id.scroll);
        iWebView = (IWebView) findViewById(R.id.content_webView);
        // One finger lets the outer scroll view intercept and scroll the page; several fingers
        // stop that, so the web view gets the gesture itself.
        iWebView.setITouch(new IWebView.ITouch() {
            public void onTouchPointerSingle() {
                scrollView.requestDisallowInterceptTouchEvent(false);
            }

            public void onTouchPointerMult() {
                scrollView.requestDisallowInterceptTouchEvent(true);
            }
        });
        //软件盘隐藏功能
        findViewById(R.id.container).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                receList.setVisibility(View.GONE);
                recelist2.setVisibility(View.GONE);
                recelist3.setVisibility(View.GONE);
                scrollView.delAllUnTouchableView();
            }
        });

        // Must come before the setHandler calls below, because initView assigns flowlayout4
        // through flowlayout6.
        initView();

        flowlayout4.setHandler(hideListHandler);
        flowlayout5.setHandler(hideListHandler);
        flowlayout6.setHandler(hideListHandler);
        // Three launch cases. With a mailId and "algin" true, the passed id stays as newMailId
        // unless FOLDER equals the literal compared below, which swaps in a fresh UUID; reply and
        // forward links come from the stored mail. With a mailId and no flag, the id becomes
        // mailId for sendMail and a fresh UUID is made. With no mailId, only the UUID is made.
        if (StringUtils.isNotEmpty(getIntent().getStringExtra("mailId"))) {
            if (getIntent().getBooleanExtra("algin", false)) {

                newMailId = getIntent().getStringExtra("mailId");
                action = (SEND_TYPE) getIntent().getSerializableExtra("action");
                // initReply receives the passed id before the folder check may replace newMailId,
                // so the subclass loads the stored mail by its own id.
                initReply(newMailId);
                final String folder = getIntent().getStringExtra("FOLDER");
                if ("已发送邮件".equals(folder)) {
                    newMailId = Lang.getUUID();
                } else {
                    // A null bean leaves replyMailId and forwardMailId null, and getMailBean
                    // writes them as they are.
                    Bean bean = MailFactory.getMaiMgr().getMail(newMailId);
                    if (bean != null) {
                        if (bean.isNotEmpty("REPLY_MAIL_ID")) {
                            replyMailId = bean.getStr("REPLY_MAIL_ID");
                        }
                        if (bean.isNotEmpty("FORWARD_MAIL_ID")) {
                            forwardMailId = bean.getStr("FORWARD_MAIL_ID");
                        }
                    }
                }
            } else {
                mailId = getIntent().getStringExtra("mailId");
                action = (SEND_TYPE) getIntent().getSerializableExtra("action");
                initReply(mailId);
                newMailId = Lang.getUUID();
            }
        } else {
            newMailId = Lang.getUUID();
        }
        // Run once after initReply so the send button reflects any recipients the subclass already
        // added.
        setSendTextState();
    }

    /**
     * 相册
     */
    protected void addAttaPhoto(){
        // Counts the free slots under the 20 local file limit: with 5 local files the selector
        // allows up to 15 more.
        int failCount = 20 - localfiles.size();
        Intent intent = new Intent(this, MultiImageSelectorActivity.class);
        // 是否显示拍摄图片
        intent.putExtra("show_camera", false);
        // 最大可选择图片数量
        intent.putExtra("max_select_count", failCount);
        // 选择模式
        intent.putExtra("select_count_mode", MultiImageSelectorActivity.MODE_MULTI);
        // The chosen paths come back to onActivityResult under REQUEST_IMAGE in the
        // "select_result" list.
        startActivityForResult(intent, REQUEST_IMAGE);
    }

    /**
     *拍照
     */
    protected void addAttaTackPhoto() {
        // The captured photo is picked up in onActivityResult under
        // CameraHelper.RESULT_CODE_FROM_CAMERA, where its path is read off the UI thread.
        CameraHelper.openCamera(AbstractSendActivity.this);
    }

    /**
     * Returns true when some address is invalid, which tells the send handler to stop. Each list
     * is joined with Lang.arrayJoin and parsed again with a label string for that field.
     */
    private boolean checkMail() {

        List<Bean> tos = MailUtils.parseMailList(Lang.arrayJoin(mailToList), getString(com.melmeza.base.R.string.receiver));
        List<Bean> c = MailUtils.parseMailList(Lang.arrayJoin(ccList), getString(com.melmeza.base.R.string.cc));
        List<Bean> bc = MailUtils.parseMailList(Lang.arrayJoin(bccList), getString(com.melmeza.base.R.string.mi_song));

        // Short-circuits, so the To list is checked first and only the first invalid address found
        // shows a toast.
        return check(tos) || check(c) || check(bc);
    }

    /**
     * A null list counts as valid. Each BEAN_MAIL must match MAIL_REG or contain "/"; the first
     * one that does neither is named in a toast and ends the check with true.
     */
    private boolean check(List<Bean> list) {
        if (list == null) {
            return false;
        }
        for (Bean bean : list) {
            String mail = bean.getStr("BEAN_MAIL");
            if (mail.matches(MAIL_REG) || mail.contains("/")) {
                continue;
            }
            ToastUtils.shortMsg(getString(com.melmeza.base.R.string.invalid_mail) + mail);
            return true;
        }
        return false;
    }

    /**
     * 删除目录下的所有文件（目录本身保留）
     * @param path
     * @return 遇到子目录时返回 true，否则返回 false。
     */
    public static boolean delAllFile(String path) {
        boolean flag = false;
        File file = new File(path);
        if (!file.exists()) {
            return flag;
        }
        if (!file.isDirectory()) {
            return flag;
        }
        // Entries are names only, so each is joined back onto path to get a full File.
        String[] tempList = file.list();
        File temp = null;
        for (int i = 0; i < tempList.length; i++) {
            // Avoids a doubled separator when path already ends with one: "dir/" plus "a.jpg"
            // gives "dir/a.jpg".
            if (path.endsWith(File.separator)) {
                temp = new File(path + tempList[i]);
            } else {
                temp = new File(path + File.separator + tempList[i]);
            }
            if (temp.isFile()) {
                temp.delete();
            }
            if (temp.isDirectory()) {
                // Empties the subfolder but leaves it in place, so the folder tree stays and only
                // files are removed.
                delAllFile(path + "/" + tempList[i]);//先删除文件夹里面的文件
                flag = true;
            }
        }
        return flag;
    }

    protected void initView() {

        setBarTitle(getString(com.melmeza.base.R.string.write_mail));
        setBarRightText(com.melmeza.base.R.string.hybirdtext_send, new View.OnClickListener() {
            public void onClick(View v) {

                // Hides the keyboard before validation so a toast or the size dialog is not
                // covered.
                InputTools.hideInput(AbstractSendActivity.this);

                if (checkMail()) {
                    return;
                }

                // The size menu shows only when there are attachments and at least one local file;
                // any other case sends at scale 1.0 through the else branch.
                if (files.size() != 0 && localfiles.size() != 0) {
                    List<CommonMenuItem> menuList = new ArrayList<>();
                    // Labels show the estimates built in addAttachView. For 2,000,000 bytes of
                    // local images: small about 324,000, middle 400,000, big 1,100,000 and
                    // original 2,000,000 bytes.
                    menuList.add(CommonMenuItem.create("small", String.format(getString(com.melmeza.base.R.string.small_pic), StorageHelper.getInstance().getFormatSize(fileSmallLength))));
                    menuList.add(CommonMenuItem.create("middle", String.format(getString(com.melmeza.base.R.string.middle_pic), StorageHelper.getInstance().getFormatSize(fileMidLength))));
                    menuList.add(CommonMenuItem.create("big", String.format(getString(com.melmeza.base.R.string.big_pic), StorageHelper.getInstance().getFormatSize(fileBigLength))));
                    menuList.add(CommonMenuItem.create("orign", String.format(getString(com.melmeza.base.R.string.origin_pic), StorageHelper.getInstance().getFormatSize(fileOrignLength))));
                    String dialogTip = null;
                    // With non-local attachments present the tip names both counts and sizes,
                    // otherwise only the local count and original size.
                    if (otherfiles.size() > 0) {
                        dialogTip = String.format(getString(com.melmeza.base.R.string.attach_num),
                                otherfiles.size(),
                                StorageHelper.getInstance().getFormatSize(fileOtherLength),
                                localfiles.size(),
                                StorageHelper.getInstance().getFormatSize(fileOrignLength));
                    } else {
                        dialogTip = String.format(getString(com.melmeza.base.R.string.sendmail_tip),
                                localfiles.size(),
                                StorageHelper.getInstance().getFormatSize(fileOrignLength));

                    }
                    final CommonBottomMenuDialog dialog = new CommonBottomMenuDialog(AbstractSendActivity.this, menuList, dialogTip);
                    dialog.itemClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            CommonMenuItem menuItem = (CommonMenuItem) v.getTag();
                            // Each choice rebuilds files as non-local beans followed by local
                            // ones, then sets the scale and the matching size estimate.
                            switch (menuItem.getCode()) {
                                case "small":
                                    //小图
                                    files = getFinalBeans(otherfiles, localfiles);
                                    scale = 0.3f;
                                    fileLocalLength = fileSmallLength;
                                    break;
                                case "middle":
                                    //中图
                                    files = getFinalBeans(otherfiles, localfiles);
                                    scale = 0.5f;
                                    fileLocalLength = fileMidLength;
                                    break;
                                case "big":
                                    //大图
                                    files = getFinalBeans(otherfiles, localfiles);
                                    scale = 0.8f;
                                    fileLocalLength = fileBigLength;
                                    break;
                                case "orign":
                                    //原图
                                    files = getFinalBeans(otherfiles, localfiles);
                                    scale = 1.0f;
                                    fileLocalLength = fileOrignLength;
                                    break;
                            }

                            // Only the chosen estimate counts for local images. Example:
                            // 15,000,000 non-local bytes plus the big estimate of 1,100,000 gives
                            // 16,100,000, under 20,971,520 (20 × 1024 × 1024), so it sends; with
                            // the 8,000,000 original it is 23,000,000 and only the toast shows.
                            long TotalFileLength = fileOtherLength + fileLocalLength;
                            if (TotalFileLength <= 20971520L) {//20M
                                // The screen is finished first; the send itself runs in the
                                // Runnable posted next, and its callbacks still use this activity
                                // for strings and system services.
                                finish();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //================发送确定===========
                                        MailFactory.getMaiMgr().sendMail(getMailBean(), AbstractSendActivity.this, mailId, scale, OPERATION_FLAG, new CmdCallback() {
                                            @Override
                                            public void onSuccess(OutBean outBean) {
                                                // Both outcomes clear the files under
                                                // cc_open_mail/review, with the folder kept as
                                                // delAllFile does.
                                                delAllFile(StorageHelper.getInstance().getFilePath().getAbsolutePath() + "/cc_open_mail/review");
                                                showShortMsg(getString(com.melmeza.base.R.string.mail_send_success));
                                            }

                                            @Override
                                            public void onError(OutBean outBean) {
                                                delAllFile(StorageHelper.getInstance().getFilePath().getAbsolutePath() + "/cc_open_mail/review");
                                                // On failure a notification leads to
                                                // OutBoxMailActivity; it uses id 1, so a later
                                                // failure replaces the earlier one instead of
                                                // stacking.
                                                Intent intent = new Intent(EChatApp.applicationContext, OutBoxMailActivity.class);
                                                PendingIntent pendingIntent2 = PendingIntent.getActivity(EChatApp.applicationContext, 0, intent, 0);
                                                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                                Notification notify2 = new Notification.Builder(AbstractSendActivity.this)
                                                        .setSmallIcon(R.drawable.app_icon)
                                                        .setTicker(getString(com.melmeza.base.R.string.send_failed))
                                                        .setContentIntent(pendingIntent2)
                                                        .setContentTitle(getString(com.melmeza.base.R.string.send_failed))
                                                        .setContentText(getString(com.melmeza.base.R.string.send_failed_message)).getNotification();
                                                notify2.flags = Notification.FLAG_ONLY_ALERT_ONCE;
                                                notify2.flags = Notification.FLAG_AUTO_CANCEL;
                                                notify2.defaults = Notification.DEFAULT_VIBRATE;
                                                manager.notify(1, notify2);
                                                EMLog.e("ERROR,", outBean.getRealErrorMsg());
                                                // The toast is two strings with the OUTBOX folder
                                                // name between them, joined by a "%s%s%s" format.
                                                showShortMsg(String.format("%s%s%s", getString(com.melmeza.base.R.string.left_tip), MailUtils.getFolderName("OUTBOX"), getString(com.melmeza.base.R.string.right_tip)));
                                            }
                                        });
                                    }
                                });
                            } else {
                                ToastUtils.shortMsg(getString(com.melmeza.base.R.string.atta_out));
                            }

                        }
                    });
                } else {
                    // With no local images in play only the non-local total is compared with the
                    // 20,971,520 byte limit.
                    if (fileOtherLength <= 20971520L) {
                        finish();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // files is sent as collected here, without the reordering that
                                // getFinalBeans does in the menu path.
                                MailFactory.getMaiMgr().sendMail(getMailBean(), AbstractSendActivity.this, mailId, 1.0f, OPERATION_FLAG, new CmdCallback() {
                                    @Override
                                    public void onSuccess(OutBean outBean) {
                                        delAllFile(StorageHelper.getInstance().getFilePath().getAbsolutePath() + "/cc_open_mail/review");
                                    }

                                    @Override
                                    public void onError(OutBean outBean) {
                                        Intent intent = new Intent(EChatApp.applicationContext, OutBoxMailActivity.class);
                                        PendingIntent pendingIntent2 = PendingIntent.getActivity(EChatApp.applicationContext, 0, intent, 0);
                                        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                        Notification notify2 = new Notification.Builder(AbstractSendActivity.this)
                                                .setSmallIcon(R.drawable.app_icon)
                                                .setTicker(getString(com.melmeza.base.R.string.send_failed))
                                                .setContentIntent(pendingIntent2)
                                                .setContentTitle(getString(com.melmeza.base.R.string.send_failed))
                                                .setContentText(getString(com.melmeza.base.R.string.send_failed_message)).getNotification();
                                        notify2.flags = Notification.FLAG_ONLY_ALERT_ONCE;
                                        notify2.flags = Notification.FLAG_AUTO_CANCEL;
                                        notify2.defaults = Notification.DEFAULT_VIBRATE;
                                        manager.notify(1, notify2);
                                        showShortMsg(String.format("%s%s%s", getString(com.melmeza.base.R.string.left_tip), MailUtils.getFolderName("OUTBOX"), getString(com.melmeza.base.R.string.right_tip)));
                                        delAllFile(StorageHelper.getInstance().getFilePath().getAbsolutePath() + "/cc_open_mail/review");
                                    }
                                });
                            }
                        });
                    } else {
                        ToastUtils.shortMsg(getString(com.melmeza.base.R.string.atta_out));
                    }
                }
            }
        });


        fujian_container = (LinearLayout) findViewById(R.id.con);
        choose_photo = (LinearLayout) findViewById(R.id.choose_photo);
        take_photos = (LinearLayout) findViewById(R.id.take_photos);
        choose_photo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same limit of 20 local files that addAttach enforces, checked here so the picker
                // or camera is not opened when full.
                if (localfiles.size() < 20) {
                    addAttaPhoto();
                } else {
                    ToastUtils.shortMsg(getString(com.melmeza.base.R.string.file_out));
                }
            }
        });
        take_photos.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (localfiles.size() < 20) {
                    addAttaTackPhoto();
                } else {
                    ToastUtils.shortMsg(getString(com.melmeza.base.R.string.file_out));
                }
            }
        });

        flowlayout = (FlowLayout) findViewById(R.id.flowlayout);
        flowlayout2 = (FlowLayout) findViewById(R.id.flowlayout2);
        flowlayout3 = (FlowLayout) findViewById(R.id.flowlayout3);
        flowlayout4 = (FlowLayout) findViewById(R.id.flowlayout4);
        flowlayout5 = (FlowLayout) findViewById(R.id.flowlayout5);
        flowlayout6 = (FlowLayout) findViewById(R.id.flowlayout6);
        flowlayout_below = (FlowLayout) findViewById(R.id.bottom_taglist);
        img_add = (ImageView) findViewById(R.id.img_add);
        img_add2 = (ImageView) findViewById(R.id.img_add2);
        img_add3 = (ImageView) findViewById(R.id.img_add3);

        receList = (ListView) findViewById(R.id.receiverList);
        recelist2 = (ListView) findViewById(R.id.receiverList2);
        recelist3 = (ListView) findViewById(R.id.receiverList3);

        query = (EditText) findViewById(R.id.receiver_edittext);
        chao_song_query = (EditText) findViewById(R.id.receiver_edittext2);
        misong_query = (EditText) findViewById(R.id.receiver_edittext3);
        zhuti = (EditText) findViewById(R.id.theme_edittext);
        neirong = (EditText) findViewById(com.melmeza.base.R.id.content);

        send_person_name = (TextView) findViewById(R.id.send_person_name);
        sendMailTo = (TextView) findViewById(R.id.sendMailTo);

        attach_parent = (LinearLayout) findViewById(R.id.attach_parent);
        attach_img = (ImageView) findViewById(R.id.attach_img);
        attach_text = (TextView) findViewById(R.id.attach_text);

        chaosong_container = (LinearLayout) findViewById(R.id.chaosong_container);
        bottom_scoll = (LinearLayout) findViewById(R.id.bottom_scoll);
        file_container = (HorizontalScrollView) findViewById(R.id.file_container);
        receiver_scroll = (ScrollView) findViewById(R.id.receiver_scroll);
        show_make_copy = (LinearLayout) findViewById(R.id.show_make_copy);
        // Shows the CC and BCC area and focuses the CC field; the focus listener shows this button
        // again and hides the area once both are left empty.
        show_make_copy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                show_make_copy.setVisibility(View.GONE);
                chao_song_query.requestFocus();
                chaosong_container.setVisibility(View.VISIBLE);
            }
        });

        // Reads the bind table each time; getMailBean calls getCurertMail again at send time for
        // MAIL_FROM.
        send_person_name.setText(getCurertMail());//设置默认邮箱帐号
        sendMailTo.setText(com.melmeza.base.R.string.send_mail_content);

        // One adapter and one footer view serve all three lists; the adapter gets handler so it
        // can post uphold and toFirst messages back here.
        adapter = new SendMailAdapter(this, 0, contactList, handler);
        foot = View.inflate(this, R.layout.footview, null);
        searchView = foot.findViewById(R.id.row_search);
        // The footer's search row starts a remote search using the text of whichever list is
        // visible, checked in To, CC, BCC order.
        searchView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (receList.getVisibility() == View.VISIBLE) {
                    search(query.getText().toString());
                } else if (recelist2.getVisibility() == View.VISIBLE) {
                    search(chao_song_query.getText().toString());
                } else if (recelist3.getVisibility() == View.VISIBLE) {
                    search(misong_query.getText().toString());
                }
            }
        });
        noDataFoot = foot.findViewById(R.id.no_data);
        noDataFoot.setVisibility(View.GONE);
        receList.addFooterView(foot);
        recelist2.addFooterView(foot);
        recelist3.addFooterView(foot);
        receList.setAdapter(adapter);
        recelist2.setAdapter(adapter);
        recelist3.setAdapter(adapter);

        // A tap anywhere else on the footer closes whichever lists are open.
        foot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (receList.getVisibility() == View.VISIBLE) {
                    receList.setVisibility(View.GONE);
                }
                if (recelist2.getVisibility() == View.VISIBLE) {
                    recelist2.setVisibility(View.GONE);
                }
                if (recelist3.getVisibility() == View.VISIBLE) {
                    recelist3.setVisibility(View.GONE);
                }
            }
        });
        query.addTextChangedListener(queryTextWatcher);
        chao_song_query.addTextChangedListener(queryTextWatcher);
        misong_query.addTextChangedListener(queryTextWatcher);
        query.setOnKeyListener(enterKeyListener);
        chao_song_query.setOnKeyListener(enterKeyListener);
        misong_query.setOnKeyListener(enterKeyListener);
        query.setOnFocusChangeListener(listener);
        chao_song_query.setOnFocusChangeListener(listener);
        misong_query.setOnFocusChangeListener(listener);
        // A position equal to the adapter count is the footer row after the data rows, so it is
        // ignored. For To an empty NAME falls back to EMAIL as the name; the contains test uses
        // the bare name, and addChildView repeats the check on the full string.
        receList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == adapter.getCount()) {
                    return;
                }
                Bean par = contactList.get(position);
                String s = par.getStr("NAME");
                if (!mailToList.contains(s)) {
                    if (StringUtils.isEmpty(s)) {
                        s = par.getStr("EMAIL");
                    }
                    String mail = ping(s, par.getStr("EMAIL"));
                    addChildView(mail, req);
                }
            }
        });

        recelist2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == adapter.getCount()) {
                    return;
                }
                Bean par = contactList.get(position);
                String s = par.getStr("NAME");
                if (!ccList.contains(s)) {
                    String mail = ping(s, par.getStr("EMAIL"));
                    addChildView(mail, req_chao);
                }
            }
        });
        recelist3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == adapter.getCount()) {
                    return;
                }
                Bean par = contactList.get(position);
                String s = par.getStr("NAME");
                if (!bccList.contains(s)) {
                    String mail = ping(s, par.getStr("EMAIL"));
                    addChildView(mail, req_mi);
                }
            }
        });
        // Each add icon opens the contact selector with the request code of its field; the picks
        // come back through onActivityResult.
        img_add.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                InputTools.hideInput(AbstractSendActivity.this);
                goTo(req);
            }
        });
        img_add2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                InputTools.hideInput(AbstractSendActivity.this);
                goTo(req_chao);
            }
        });
        img_add3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                InputTools.hideInput(AbstractSendActivity.this);
                goTo(req_mi);
            }
        });
        // The selected state of attach_parent is what the layout listener uses to restore the
        // panel after the keyboard hides.
        attach_parent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                InputTools.hideInput(AbstractSendActivity.this);
                if (fujian_container.getVisibility() == View.VISIBLE) {
                    fujian_container.setVisibility(View.GONE);
                    attach_parent.setSelected(false);
                    attach_img.setImageResource(R.drawable.icon_attachbtn_paperclip_active);
                    attach_text.setTextColor(getResources().getColor(R.color.app_color_red));
                } else {
                    fujian_container.setVisibility(View.VISIBLE);
                    attach_parent.setSelected(true);
                    attach_img.setImageResource(R.drawable.icon_attachbtn_paperclip_white);
                    attach_text.setTextColor(getResources().getColor(R.color.white));
                }

            }
        });
        final LinearLayout container = (LinearLayout) findViewById(R.id.container);
        // Treats a gap of more than 120 dp between root and container height as an open keyboard:
        // at 3× density, 360 px, so a 2000 px root over a 1200 px container hides the attachment
        // panel.
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int heightDiff = container.getRootView().getHeight() - container.getHeight();
                EMLog.i("sendMailActivity", "" + heightDiff);
                if (heightDiff > DensityUtil.dip2px(AbstractSendActivity.this, 120.0f)) { // if more than 120 dp, its probably a keyboard...
                    fujian_container.setVisibility(View.GONE);
                    keyboardIsDisplayed = true;
                } else {
                    fujian_container.setVisibility(attach_parent.isSelected() ? View.VISIBLE : View.GONE);
                    keyboardIsDisplayed = false;
                }

                Rect r = new Rect();
                container.getWindowVisibleDisplayFrame(r);
                int screenHeight = container.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                keyboardHeight = screenHeight - (r.bottom - r.top);
                // Runs on every layout pass, so the send button also follows recipient changes
                // made without text input.
                setSendTextState();

            }
        });
    }


    /**
     * Queries the server with the given keyword and, on success, replaces contactList on the UI
     * thread through handler; errors only close the dialog and log.
     */
    public void search(String kw) {
        showLoadingDlg(null);
        OrgAddressMgr.searchMail(kw, new CmdCallback() {
            public void onSuccess(final OutBean outBean) {
                cancelLoadingDlg();
                try {
                    handler.post(new Runnable() {
                        public void run() {
                            contactList.clear();
                            contactList.addAll(outBean.getDataList());
                            adapter.notifyDataSetChanged();
                            // getCount counts data rows only: with results the whole footer hides;
                            // with none the no-data view shows and the search row hides.
                            if (adapter.getCount() > 0) {
                                foot.setVisibility(View.GONE);
                            } else {
                                noDataFoot.setVisibility(View.VISIBLE);
                                searchView.setVisibility(View.GONE);
                            }
                        }
                    });
                } catch (Exception e) {
                    showShortMsg("崩了");
                }
            }

            public void onError(OutBean outBean) {
                cancelLoadingDlg();
                EMLog.e("ERROR,", outBean.getRealErrorMsg());
            }
        });
    }

    /**
     * Compares the event's x and y with the view's on-screen rectangle; the edges count as inside.
     */
    private boolean inRangeOfView(View view, MotionEvent ev) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        if (ev.getX() < x || ev.getX() > (x + view.getWidth()) || ev.getY() < y || ev.getY() > (y + view.getHeight())) {
            return false;
        }
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A press outside the three suggestion lists and outside flowlayout4 to flowlayout6 first
        // commits any text typed in the three fields as tags. Presses inside those areas and all
        // non-press events skip Activity.dispatchTouchEvent, so onUserInteraction is not called
        // for them.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (!inRangeOfView(receList, ev) && !inRangeOfView(recelist2, ev) && !inRangeOfView(recelist3, ev)) {
                if (!inRangeOfView(flowlayout4, ev) && !inRangeOfView(flowlayout5, ev) && !inRangeOfView(flowlayout6, ev)) {
                    check(query, req);
                    check(chao_song_query, req_chao);
                    check(misong_query, req_mi);
                } else {
                    return getWindow().superDispatchTouchEvent(ev) || onTouchEvent(ev);
                }
                return super.dispatchTouchEvent(ev);
            } else {
                return getWindow().superDispatchTouchEvent(ev) || onTouchEvent(ev);
            }
        }
        return getWindow().superDispatchTouchEvent(ev) || onTouchEvent(ev);
    }

    /**
     * Needs a focused view: getCurrentFocus is used without a null test. It scrolls to that view's
     * screen position, 20 dp to the left.
     */
    private void scroll() {
        View edittext = getCurrentFocus();
        int[] location = new int[2];
        edittext.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        scrollView.scrollTo(x - MomentsUtils.dip2px(this, 20), y);    //TODO  不要写20
    }

    /**
     * Stretches the list from its top to the display bottom: a 1920 px display with the list at y
     * 400 gives a height of 1520.
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        @SuppressWarnings("deprecation")
        int height = wm.getDefaultDisplay().getHeight();
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height - Math.round(listView.getY());

        listView.setLayoutParams(params);
    }

    /**
     * Builds the mail bean. Typed newlines become <br/>, and spaces and tabs become &nbsp;, so "a
     * b\nc" becomes "a&nbsp;b<br/>c". oldMailContent is appended as is. The summary is the plain
     * text with newlines turned into spaces.
     */
    protected Bean getMailBean() {
        String content = neirong.getText().toString();
        content = content.replaceAll("\n", "<br/>").replaceAll(" ", "&nbsp;").replaceAll("\t", "&nbsp;");
        content += oldMailContent;
        String summary = neirong.getText().toString().replaceAll("\n", " ");

        // IMPORTANCE and REPLY_SIGN store 1 for a selected option and 2 otherwise; the three time
        // fields each call DateUtils.getCurrentTime on their own.
        return new Bean().set("SUBJECT", zhuti.getText().toString())
                .set("CONTENT", content)
                .set("SUMMARY", summary)
                .set("MAIL_FROM", getCurertMail()).set("MAIL_TO", Lang.arrayJoin(mailToList))
                .set("CC", Lang.arrayJoin(ccList)).set("BCC", Lang.arrayJoin(bccList))
                .set("SEND_TIME", DateUtils.getCurrentTime(null))
                .set("S_ATIME", DateUtils.getCurrentTime(null))
                .set("USER_NAME", MomentsUtils.getUserName()).set("USER_CODE", MomentsUtils.getUserCode())
                .set("SSIC_ID", EMSessionManager.getLoginInfo().getLoginName())
                .set("RECEIVE_TIME", DateUtils.getCurrentTime(null))
                .set("FILE_LIST", files).set("MAIL_ID", newMailId).set("SEND_FLAG", 3).set("S_FLAG", 1)
                .set("REPLY_MAIL_ID", replyMailId).set("FORWARD_MAIL_ID", forwardMailId)
                .set("IMPORTANCE", ll_important.isSelected() ? 1 : 2).set("REPLY_SIGN", ll_callback.isSelected() ? 1 : 2);
    }

    /**
     * Starts from the login's current email and walks all bind rows; the last row with
     * DEFAULT_FLAG "1" wins. A row whose DEFAULT_FLAG reads as null would throw here.
     */
    public String getCurertMail() {
        List<Bean> bindList = MailBindDao.newInstance().finds(new SqlBean());
        String defult_mail = EMSessionManager.getLoginInfo().getUserCurrentEmail();
        for (Bean bean : bindList) {
            if (bean.getStr("DEFAULT_FLAG").equals("1")) {
                defult_mail = bean.getStr("LOGIN_NAME");
            }
        }
        return defult_mail;
    }

    /**
     * Puts the highlighted tag back to its normal blue or red background, using the Boolean that
     * addChildView stored on the button, then clears the selection.
     */
    protected void recover() {
        if (del_selected != null) {
            Button button = (Button) del_selected.findViewById(R.id.receiver_tag);
            boolean islegal = (Boolean) button.getTag();
            if (islegal) {
                button.setBackgroundResource(R.drawable.receiver_normal_blue);
            } else {
                button.setBackgroundResource(R.drawable.receiver_normal_red);
            }
            goToEdit();
        }
    }

    /**
     * Clears the selection and shows the cursor again in the field mark hid it in.
     */
    protected void goToEdit() {
        del_selected = null;
        if (edittext != null) {
            edittext.setCursorVisible(true);
        }
    }

    /**
     * The details screen gets the tag's full "name<mail>" string; a result_delete answer under the
     * delete code removes this tag.
     */
    protected void showButtonContect() {
        Intent intent = new Intent(this, PersonDetailActivity.class);
        intent.putExtra("MAIL_COMPLETE", del_selected.getTag().toString());
        startActivityForResult(intent, delete);
    }

    /**
     * A second click on the highlighted tag opens its details; a click on another tag restores the
     * old one. Either way the clicked tag is highlighted and stored, and the cursor of its field
     * is hidden.
     */
    protected void mark(FlowLayout flow, View v) {
        // CC联系人已选，再次点击弹出地址簿
        Button button = (Button) v.findViewById(R.id.receiver_tag);
        boolean islegal = (Boolean) button.getTag();
        if (del_selected != null && del_selected == v) {
            showButtonContect();
        } else {
            recover();
        }
        if (islegal) {
            button.setBackgroundResource(R.drawable.receiver_press_blue);
        } else {
            button.setBackgroundResource(R.drawable.receiver_press_red);
        }
        del_selected = v;
        // Matching the flow's id picks the field, so edittext remembers where goToEdit must show
        // the cursor again.
        if (flow.getId() == flowlayout.getId()) {
            query.setCursorVisible(false);
            edittext = query;
        } else if (flow.getId() == flowlayout2.getId()) {
            chao_song_query.setCursorVisible(false);
            edittext = chao_song_query;
        } else if (flow.getId() == flowlayout3.getId()) {
            misong_query.setCursorVisible(false);
            edittext = misong_query;
        }

    }

    /**
     * With a tag selected, DEL deletes it and returns true. Otherwise the child at count minus 2
     * is marked when the field is empty, since addChildView inserts tags before the last child. So
     * the first DEL on an empty field selects the last tag and the second deletes it.
     */
    protected boolean KeyEventDel(FlowLayout flow, boolean hasText) {
        if (del_selected != null) {
            del(flow, del_selected);
            goToEdit();
            return true;
        } else {
            View last_item = flow.getChildAt(flow.getChildCount() - 2);
            if (!hasText) {
                mark(flow, last_item);
            }
        }
        return false;
    }

    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        // In each field, when the field has text and a tag is selected, DEL only clears the
        // selection and is consumed. The code treats a layout with two or fewer children as having
        // no tags, so KeyEventDel runs only above that.
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            // 删除键的监听

            if (query.hasFocus()) {
                boolean hasText = false;
                if (StringUtils.isNotEmpty(query.getText().toString())) {
                    hasText = true;
                    if (del_selected != null) {
                        recover();
                        return true;
                    }
                }
                if (flowlayout.getChildCount() > 2) {
                    KeyEventDel(flowlayout, hasText);
                }
            } else if (chao_song_query.hasFocus()) {
                boolean hasText = false;
                if (StringUtils.isNotEmpty(chao_song_query.getText().toString())) {
                    hasText = true;
                    if (del_selected != null) {
                        recover();
                        return true;
                    }
                }
                if (flowlayout2.getChildCount() > 2) {
                    KeyEventDel(flowlayout2, hasText);
                }
            } else if (misong_query.hasFocus()) {
                boolean hasText = false;
                if (StringUtils.isNotEmpty(misong_query.getText().toString())) {
                    hasText = true;
                    if (del_selected != null) {
                        recover();
                        return true;
                    }
                }
                if (flowlayout3.getChildCount() > 2) {
                    KeyEventDel(flowlayout3, hasText);
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // BACK runs back(null), which calls absBack, and then still falls through to
            // super.onKeyDown.
            back(null);
        }

        return super.onKeyDown(keyCode, event);
    }

    protected String ping(String name, String mail) {

        return String.format("%s<%s>", name, mail);
    }

    /**
     * Accepts only flowlayout4, flowlayout5 or flowlayout6: it focuses the matching field, moves
     * the cursor after any text and opens the keyboard.
     */
    public void edit(View view) {
        recover();
        if (view.getId() == flowlayout4.getId()) {
            query.requestFocus();
            if (StringUtils.isNotEmpty(query.getText().toString())) {
                query.setSelection(query.getText().toString().length());
            }
        } else if (view.getId() == flowlayout5.getId()) {
            chao_song_query.requestFocus();
            if (StringUtils.isNotEmpty(chao_song_query.getText().toString())) {
                chao_song_query.setSelection(chao_song_query.getText().toString().length());
            }
        } else if (view.getId() == flowlayout6.getId()) {
            misong_query.requestFocus();
            if (StringUtils.isNotEmpty(misong_query.getText().toString())) {
                misong_query.setSelection(misong_query.getText().toString().length());
            }
        }

        InputTools.showInput(this);
    }


    /**
     * The same selector request serves all three fields; req is both the request code and the key
     * onActivityResult uses to choose the list.
     */
    protected void goTo(int req) {
        Intent aintent = new Intent(this, UserSelectorActivity.class);
        aintent.putExtra("DISPLAY_TYPE", 1);
        //可以选自己
        aintent.putExtra(GroupListActivity.SHOW_ME, GroupListActivity.SHOW_ME_YES);
        aintent.putExtra("title", getString(com.melmeza.base.R.string.choose_mail_persion));
        aintent.putExtra("isShowNewOrg", true);//在地址簿中可以查看组织架构
        aintent.putExtra("invite", 2);
        aintent.putExtra("email", true);
        startActivityForResult(aintent, req);
    }

    /**
     * Empty text is ignored. A string already in the chosen list shows a toast and stops, so each
     * list keeps one copy of each string.
     */
    public void addChildView(final String s, int diff) {
        if (StringUtils.isEmpty(s)) {
            return;
        }
        if (diff == req) {
            if (mailToList.contains(s)) {
                showShortMsg(getString(com.melmeza.base.R.string.person_exist));
                return;
            }
            mailToList.add(s);

        } else if (diff == req_chao) {
            if (ccList.contains(s)) {
                showShortMsg(getString(com.melmeza.base.R.string.person_exist));
                return;
            }
            ccList.add(s);

        } else if (diff == req_mi) {
            if (bccList.contains(s)) {
                showShortMsg(getString(com.melmeza.base.R.string.person_exist));
                return;
            }
            bccList.add(s);
        }

        // 视图生成
        boolean b2 = s.matches(MAIL_REG);
        HashMap<String, String> hashMap = new HashMap<String, String>();
        if (b2) {
            hashMap.put("name", s);
            hashMap.put("mail", s);
        } else if (StringUtils.isNotEmpty(s)) {
            int index = s.indexOf("<");
            if (index == -1) {
                hashMap.put("name", s);
                hashMap.put("mail", s);
            } else {
                String st = s.substring(0, index);
                String en = s.substring(index + 1, s.length() - 1);
                hashMap.put("name", st);
                hashMap.put("mail", en);
            }
        }

        View item = View.inflate(this, R.layout.receivertag, null);
        Button button = (Button) item.findViewById(R.id.receiver_tag);
        button.setText(hashMap.get("name"));

        // 检查地址的合法性
        String mail = hashMap.get("mail");
        // Invalid addresses get a red tag and false, valid ones blue and true; recover and mark
        // read that Boolean, and del reads the full string set as the item's tag.
        boolean b = mail.matches(MAIL_REG) || mail.contains("/");
        if (b) {
            button.setBackgroundResource(R.drawable.receiver_normal_blue);
            button.setTag(true);
            item.setTag(s);
        } else {
            button.setBackgroundResource(R.drawable.receiver_normal_red);
            button.setTag(false);
            item.setTag(s);
        }

        if (diff == req) {
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    query.requestFocus();
                    mark(flowlayout, v);
                }
            });
            // Inserting before the last child keeps the input field at the end of the layout,
            // which KeyEventDel relies on.
            flowlayout.addView(item, flowlayout.getChildCount() - 1);
            receList.setVisibility(View.GONE);
            scrollView.delAllUnTouchableView();
            try {
                query.setText("");
            } catch (Exception e) {
            }
        }
        if (diff == req_chao) {
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    chao_song_query.requestFocus();
                    mark(flowlayout2, v);
                }
            });
            flowlayout2.addView(item, flowlayout2.getChildCount() - 1);
            recelist2.setVisibility(View.GONE);
            scrollView.delAllUnTouchableView();
            try {
                chao_song_query.setText("");
                chao_song_query.hasFocus();
            } catch (Exception e) {
            }
        }
        if (diff == req_mi) {
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    misong_query.requestFocus();
                    mark(flowlayout3, v);
                }
            });
            flowlayout3.addView(item, flowlayout3.getChildCount() - 1);
            recelist3.setVisibility(View.GONE);
            scrollView.delAllUnTouchableView();
            try {
                misong_query.setText("");
                misong_query.hasFocus();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Adds each entry of urls through addAttach, so the 20 file limit applies; subclasses fill
     * urls.
     */
    public void addPic() {
        if (urls != null) {
            for (int i = 0; i < urls.size(); i++) {
                addAttach(urls.get(i));
            }
        }
    }

    /**
     * Removes the tag's string from the list that matches the layout, then the view; List.remove
     * drops only the first equal entry.
     */
    protected void del(FlowLayout flow, View v) {
        if (v.getTag() != null) {
            if (flow.getId() == flowlayout.getId()) {
                mailToList.remove(v.getTag().toString());
            } else if (flow.getId() == flowlayout2.getId()) {
                ccList.remove(v.getTag().toString());
            } else if (flow.getId() == flowlayout3.getId()) {
                bccList.remove(v.getTag().toString());
            }
        }
        flow.removeView(v);
    }

    /**
     * 选取图片 相关 start===============================================================
     */

    private static final int REQUEST_IMAGE = 28888;
    private ArrayList<String> mSelectPath;//选中图片路径

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //图片
        if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK) {
            // Each path goes through addAttach, so a pick that passes 20 local files adds up to
            // the limit and shows a toast for each extra path.
            mSelectPath = data.getStringArrayListExtra("select_result");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mSelectPath.size(); i++) {
                addAttach(mSelectPath.get(i));
            }
        }
        //拍照
        if (requestCode == CameraHelper.RESULT_CODE_FROM_CAMERA && resultCode == RESULT_OK) {
            // The camera file path is read on a worker thread, and the attachment is added back on
            // the UI thread because addAttach touches views.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final String path = CameraHelper.getCameraFilePath();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addAttach(path);
                        }
                    });
                }
            }).start();

        }
        // The selector returns parallel lists by index; ids sets the count, so names and
        // USER_EMAIL need at least as many entries.
        if (requestCode == req && resultCode == RESULT_OK) {
            final List<String> ids = data.getStringArrayListExtra("ids");
            List<String> emails = data.getStringArrayListExtra("USER_EMAIL");
            final List<String> names = data.getStringArrayListExtra("names");
            if (ids.size() > 0) {
                for (int i = 0; i < ids.size(); i++) {
                    String name = names.get(i);
                    if (!mailToList.contains(name)) {
                        String mail = ping(name, emails.get(i));
                        addChildView(mail, req);
                    }
                }
            }
        }
        if (requestCode == req_chao && resultCode == RESULT_OK) {
            final List<String> ids = data.getStringArrayListExtra("ids");
            List<String> emails = data.getStringArrayListExtra("USER_EMAIL");
            final List<String> names = data.getStringArrayListExtra("names");
            if (ids.size() > 0) {
                for (int i = 0; i < ids.size(); i++) {
                    String name = names.get(i);
                    if (!ccList.contains(name)) {
                        String mail = ping(name, emails.get(i));
                        addChildView(mail, req_chao);
                    }
                }
            }
        }
        // PersonDetailActivity answers with result_delete to remove the tag it was opened for.
        if (requestCode == delete && resultCode == result_delete) {
            // The highlighted view's parent must be one of the FlowLayouts, since del is given
            // that parent.
            if (del_selected != null) {
                del((FlowLayout) del_selected.getParent(), del_selected);
            }
        }
        if (requestCode == req_mi && resultCode == RESULT_OK) {
            final List<String> ids = data.getStringArrayListExtra("ids");
            List<String> emails = data.getStringArrayListExtra("USER_EMAIL");
            final List<String> names = data.getStringArrayListExtra("names");
            if (ids.size() > 0) {
                for (int i = 0; i < ids.size(); i++) {
                    String name = names.get(i);
                    if (!bccList.contains(name)) {
                        String mail = ping(name, emails.get(i));
                        addChildView(mail, req_mi);
                    }
                }
            }
        }
        // The chosen content URI is passed on as a string path, so MailFileMgr must accept URI
        // strings as well as file paths.
        if (requestCode == atta && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            addAttach(uri.toString());
        }
    }

    /**
     * 添加本地附件
     */
    protected void addAttach(final String filePath) {
        // The bean's sequence number is files.size() + 1. The bean goes into localfiles before
        // addAttachView, which counts it as local by that membership.
        if (localfiles.size() < 20) {

            Bean fileBean = MailFileMgr.getMailFileFromPath(filePath, newMailId, files.size() + 1);
            localfiles.add(fileBean);
            addAttachView(fileBean);
        } else {
            ToastUtils.shortMsg(getString(com.melmeza.base.R.string.file_out));
        }
    }

    /**
     * 显示view
     *
     * @param fileBean
     */
    protected void addAttachView(final Bean fileBean) {
        // Each shown bean gets a new FILE_ID. Beans not in localfiles count as non-local. A local
        // 1,000,000 byte file adds 1,000,000 to the original total, 162,000 to small, 200,000 to
        // middle and 550,000 to big; compound assignment cuts the fraction, so 1001 × 0.162 adds
        // 162.
        fileBean.set("FILE_ID", Lang.getUUID());
        long orignSize = fileBean.getLong("FILE_SIZE");
        if (!localfiles.contains(fileBean)) {
            otherfiles.add(fileBean);
            fileOtherLength += orignSize;
        } else {
            fileOrignLength += orignSize;
            fileSmallLength += orignSize * 0.162;
            fileMidLength += orignSize * 0.2;
            fileBigLength += orignSize * 0.55;
        }
        files.add(fileBean);

        final View item = View.inflate(this, R.layout.activity_sendmail_gallery_item, null);

        final ImageView imageView = (ImageView) item.findViewById(R.id.file_img);
        TextView filename = (TextView) item.findViewById(R.id.file_name);
        filename.setText(fileBean.getStr("FILE_NAME"));
        TextView filesize = (TextView) item.findViewById(R.id.file_size);
        filesize.setText(StorageHelper.getInstance().getFormatSize(orignSize));
        item.setTag(R.id.orign, fileBean);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View vv) {
                //点击是删除还是预览
                List<CommonMenuItem> menuList = new ArrayList<>();
                menuList.add(CommonMenuItem.create("del", getString(com.melmeza.base.R.string.delete)));
                String suffix = FileUtils.getFileSuffix(fileBean.getStr("FILE_NAME"));
                if (FileUtils.isImage(suffix)) {
                    menuList.add(CommonMenuItem.create("preview", getString(com.melmeza.base.R.string.preview)));
                }
                final CommonBottomMenuDialog dialog = new CommonBottomMenuDialog(AbstractSendActivity.this, menuList, null);
                dialog.itemClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        CommonMenuItem menuItem = (CommonMenuItem) v.getTag();
                        switch (menuItem.getCode()) {
                            case "del":
                                // Deletion reverses what addAttachView added: the view, the files
                                // entry, and for local beans the same four size shares.
                                bottom_scoll.removeView(vv);
                                Bean origin = (Bean) item.getTag(R.id.orign);
                                files.remove(origin);
                                long size = origin.getLong("FILE_SIZE");
                                // Membership is checked before removal so the estimates are
                                // lowered only for local files.
                                if (localfiles.contains(origin)) {
                                    fileOrignLength -= size;
                                    fileSmallLength -= size * 0.162;
                                    fileMidLength -= size * 0.2;
                                    fileBigLength -= size * 0.55;
                                }
                                if (localfiles.contains(origin)) {
                                    localfiles.remove(origin);
                                } else if (otherfiles.contains(origin)) {
                                    otherfiles.remove(origin);
                                    fileOtherLength -= size;
                                }

                                gaugeLength();
                                break;
                            case "preview":
                                // A local image is first scaled to at most 800 px into
                                // cc_open_mail/PreviewImage under its own file name; an existing
                                // copy there is reused as is.
                                String url = MailFileMgr.getUrlFormBean(fileBean, "800");
                                if (MailFileMgr.isLocal(fileBean)) {
                                    if (url.startsWith("file:")) {
                                        String path = StorageHelper.getInstance().getFilePath().getAbsolutePath() + "/cc_open_mail/PreviewImage";
                                        if (!new File(path).exists()) {
                                            new File(path).mkdirs();
                                        }
                                        final String ss = path + "/" + (new File(Uri.parse(url).getPath()).getName());
                                        File file = new File(ss);
                                        if (!file.exists()) {
                                            try {
                                                file.createNewFile();
                                                ImagebaseUtils.getScaledImage(Uri.parse(url).getPath(), ss, 800, 800, true);
                                            } catch (Exception e) {

                                            }
                                        }
                                        // The worker thread only builds the file URL and posts the
                                        // viewer launch back to the UI thread.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                final String finalUrl = "file://" + ss;
                                                AbstractSendActivity.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        MailFileHelper.openImage(AbstractSendActivity.this, finalUrl);
                                                    }
                                                });
                                            }
                                        }).start();

                                    } else {
                                        MailFileHelper.openImage(AbstractSendActivity.this, url);
                                    }
                                } else {
                                    //打开
                                    MailFileHelper.openFileStandard(AbstractSendActivity.this, fileBean);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        });
        // The badge count is refreshed before the item is added, and the post waits for layout so
        // the scroll reaches the new right edge.
        gaugeLength();
        bottom_scoll.addView(item);
        file_container.post(new Runnable() {
            @Override
            public void run() {
                file_container.fullScroll(ScrollView.FOCUS_RIGHT);
            }
        });
        // Image thumbnails from local files are scaled to at most 200 px into
        // cc_open_mail/ScaleImage, keyed by file name and reused if present; other URLs load
        // directly.
        String suffix = FileUtils.getFileSuffix(fileBean.getStr("FILE_NAME"));
        if (FileUtils.isImage(suffix)) {
            String url = MailFileMgr.getUrlFormBean(fileBean, "200");
            if (url.startsWith("file:")) {
                String path = StorageHelper.getInstance().getFilePath().getAbsolutePath() + "/cc_open_mail/ScaleImage";
                if (!new File(path).exists()) {
                    new File(path).mkdirs();
                }
                final String ss = path + "/" + (new File(Uri.parse(url).getPath()).getName());
                File file = new File(ss);
                if (!file.exists()) {
                    try {
                        file.createNewFile();
                        ImagebaseUtils.getScaledImage(Uri.parse(url).getPath(), ss, 200, 200, true);
                    } catch (Exception e) {

                    }
                }
                url = Uri.fromFile(new File(ss)).toString();
                ImageLoaderService.getInstance().displayImage(url, imageView, ImagebaseUtils.getDefaultOptions(), ImageLoaderParam.getDefaultImageParam());
            } else {
                ImageLoaderService.getInstance().displayImage(url, imageView, ImagebaseUtils.getDefaultOptions(), ImageLoaderParam.getDefaultImageParam());
            }
        } else {
            // Non-images get an icon looked up by suffix, with the unknown icon when the lookup
            // gives 0.
            int res = TaskUtils.fileType.getInt(suffix);
            if (res == 0) {
                res = R.drawable.app_attach_file_icon_unknow;
            }
            imageView.setImageResource(res);
        }
    }

    /**
     * 选取文件 相关 start===============================================================
     */
    protected void showFileChooser() {
        // Any MIME type in openable form; the result comes back under the atta code, and a toast
        // shows if no picker app exists.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(Intent.createChooser(intent, getString(com.melmeza.base.R.string.choose_attachment)), atta);
        } catch (ActivityNotFoundException e) {
            ToastUtils.shortMsg(com.melmeza.base.R.string.install_filemanager);
        }
    }

    /**
     * 选取文件 相关 end===============================================================
     */
    @Override
    public void back(View view) {
        absBack();
    }

    /**
     * 更新附件数量的显示
     */
    protected void gaugeLength() {
        // Shows the attachment count; at zero the text is cleared but the view is not hidden.
        int size = files.size();
        if (size >= 1) {
            attach_text.setText(String.format("%d", size));
            attach_text.setVisibility(View.VISIBLE);
        } else {
            attach_text.setText("");
        }
    }


    /**
     * Commits whatever text is left in a field as a tag of the given kind, as the touch handler
     * needs when the user taps away.
     */
    private void check(EditText query, int req) {
        if (StringUtils.isNotEmpty(query.getText().toString())) {
            addChildView(query.getText().toString(), req);
        }
    }

    /**
     * Searches local contacts with the lowercased text and shows the list when the text is not
     * empty. Results with an EMAIL already listed are dropped, so the first contact for each
     * address is kept. The list is then registered as untouchable in the scroll view.
     */
    public void refreshRecelist(final CharSequence s, View v) {
        if (foot != null) {
            TextView textView = (TextView) foot.findViewById(R.id.dept_item_person);
            textView.setText(s.toString());
        }

        OrgAddrDao orgAddDao = new OrgAddrDao();
        List<Bean> localList = orgAddDao.search(s.toString().toLowerCase());

        if (StringUtils.isNotEmpty(s.toString())) {
            v.setVisibility(View.VISIBLE);
            // Asks handler to resize all three lists to reach the bottom of the display.
            handler.sendEmptyMessage(SendMailAdapter.uphold);
        } else {
            receList.setVisibility(View.GONE);
            recelist2.setVisibility(View.GONE);
            recelist3.setVisibility(View.GONE);
            scrollView.delAllUnTouchableView();
        }
        contactList.clear();
        ArrayList<String> mail = new ArrayList<>();
        for (int i = 0; i < localList.size(); i++) {
            if (!mail.contains(localList.get(i).getStr("EMAIL"))) {
                contactList.add(localList.get(i));
                mail.add(localList.get(i).getStr("EMAIL"));
            }
        }
        adapter.notifyDataSetChanged();

        noDataFoot.setVisibility(View.GONE);
        searchView.setVisibility(View.VISIBLE);
        foot.setVisibility(View.VISIBLE);
        scrollView.delAllUnTouchableView();
        scrollView.addUnTouchableView(v);
    }

    /**
     * Remembers the list of the last focused recipient field; with no field focused it keeps the
     * previous value.
     */
    private ListView currentRecelist;

    //==============查询的监听===============
    TextWatcher queryTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            // Typing into a field that already holds text clears a selected tag, so DEL then acts
            // on text instead of the tag.
            if (StringUtils.isNotEmpty(s.toString())) {
                recover();
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {


            if (query.hasFocus()) {
                currentRecelist = receList;
            } else if (chao_song_query.hasFocus()) {
                currentRecelist = recelist2;
            } else if (misong_query.hasFocus()) {
                currentRecelist = recelist3;
            }

            // Empty text hides the active list; any other text runs a local search for that list.
            if (StringUtils.isEmpty(s.toString()) && currentRecelist != null) {
                currentRecelist.setVisibility(View.GONE);
            } else {
                refreshRecelist(s, currentRecelist);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            setSendTextState();

        }
    };

    /**
     * 回车
     */
    View.OnKeyListener enterKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // ENTER on key down commits the field's text as a tag and is consumed, so no line
            // break is typed; empty text is dropped by addChildView.
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                String s = "";
                boolean contain_or_not = false;
                // Stays 0 for a view outside the three fields, and addChildView then adds the
                // string to no list.
                int sign = 0;//如果是收件人，sign等于req(=123);如果是抄送人，为req_chao;如果是密送人，为req_mi
                switch (v.getId()) {
                    case R.id.receiver_edittext:
                        s = query.getText().toString();
                        contain_or_not = mailToList.contains(s);
                        sign = req;
                        break;
                    case R.id.receiver_edittext2:
                        s = chao_song_query.getText().toString();
                        contain_or_not = ccList.contains(s);
                        sign = req_chao;
                        break;
                    case R.id.receiver_edittext3:
                        s = misong_query.getText().toString();
                        contain_or_not = bccList.contains(s);
                        sign = req_mi;
                        break;
                }
                if (!contain_or_not) {
                    addChildView(s, sign);
                }
                return true;
            }
            return false;
        }
    };
    /**
     * On any focus change pending text in all three fields becomes tags, only the focused field's
     * add icon shows, and the CC and BCC area folds back when neither is focused and both layouts
     * have fewer than 3 children.
     */
    View.OnFocusChangeListener listener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            //==========================处理下所有控件再添加
            if (del_selected != null) {
                recover();
            }
            if (StringUtils.isNotEmpty(query.getText().toString())) {
                addChildView(query.getText().toString(), req);
            }
            if (StringUtils.isNotEmpty(chao_song_query.getText().toString())) {
                addChildView(chao_song_query.getText().toString(), req_chao);
            }
            if (StringUtils.isNotEmpty(misong_query.getText().toString())) {
                addChildView(misong_query.getText().toString(), req_mi);
            }
            //==========================处理下所有控件再添加
            if (v.getId() == query.getId()) {
                img_add.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
            } else if (v.getId() == chao_song_query.getId()) {
                img_add2.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
            } else if (v.getId() == misong_query.getId()) {
                img_add3.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
            }
            if (!chao_song_query.hasFocus() && !misong_query.hasFocus()) {
                show_make_copy.setVisibility(View.VISIBLE);
                if (flowlayout2.getChildCount() < 3 && flowlayout3.getChildCount() < 3) {
                    sendMailTo.setText(com.melmeza.base.R.string.send_mail_content);
                    chaosong_container.setVisibility(View.GONE);
                }
            }
        }
    };
    /**
     * Set by the layout listener in initView when the height gap exceeds 120 dp.
     */
    private boolean keyboardIsDisplayed = false;

    /**
     * Set by the layout listener in initView from the visible window frame.
     */
    private int keyboardHeight = 0;
    /**
     * Message uphold resizes the three suggestion lists and toFirst scrolls them to the top. This
     * handler is also given to SendMailAdapter.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SendMailAdapter.uphold:
                    setListViewHeightBasedOnChildren(receList);
                    setListViewHeightBasedOnChildren(recelist2);
                    setListViewHeightBasedOnChildren(recelist3);
                    break;
                case SendMailAdapter.toFirst:
                    receList.setSelection(0);
                    recelist2.setSelection(0);
                    recelist3.setSelection(0);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Loads each image synchronously from the loader, sized to its intrinsic bounds; a null source
     * or a load exception gives the transparent drawable.
     */
    Html.ImageGetter imgGetter = new Html.ImageGetter() {
        public Drawable getDrawable(String source) {
            if (source == null) {
                return getResources().getDrawable(R.drawable.trans);
            }
            Drawable drawable = null;
            Bitmap bitmap;
            try {
                bitmap = ImageLoaderService.getInstance().loadImageSync(source, ImageLoaderParam.getDefaultImageParam());
                drawable = new BitmapDrawable(getResources(), bitmap);
            } catch (Exception e) {
                drawable = getResources().getDrawable(R.drawable.trans);
                return drawable;
            }

            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            return drawable;
        }
    };

    public ArrayList<String> urls = new ArrayList<String>();

    public abstract String getTag();

    /**
     * Subclasses supply this list; addPic reads the urls field instead.
     */
    public abstract ArrayList<String> getUrls();

    /**
     * Send is enabled when any of the three lists has an entry; padding of 15 px is set only in
     * the enabled branch.
     */
    public void setSendTextState() {
        TextView right_text = (TextView) findViewById(R.id.right_text);
        if (mailToList.size() > 0 || ccList.size() > 0 || bccList.size() > 0  ) {
            right_text.setAlpha(1f);
            right_text.setClickable(true);
            right_text.setPadding(15, 0, 15, 0);
            right_text.setBackgroundResource(R.drawable.common_tab_bg);
        } else {
            right_text.setAlpha(.5f);
            right_text.setClickable(false);
            right_text.setBackgroundResource(R.color.white);
        }

    }

    /**
     * Builds a grey box with sender, date, receiver, an optional CC line and subject. Address
     * fields go through MailUtils.parseMailId and then getSafeHtml, the subject only through
     * getSafeHtml, and SEND_TIME is inserted as it is.
     */
    protected String getForwardHeader(Bean data) {
        String st1 = "<br/><span style='font-size:14px;'>------------&nbsp;" + getString(com.melmeza.base.R.string.origin_mail) + "&nbsp;------------</span><br/>";

        StringBuilder stringBuilder = new StringBuilder(st1);
        stringBuilder.append("<p style='font-size:14px;background:#efefef;padding:8px;line-height:1.5;margin:4px 0 10px 0;"
                + "word-break:break-all;'>");

        String s1 = "<b>" + getString(com.melmeza.base.R.string.sender) + "</b>";
        String s2 = "<b>" + getString(com.melmeza.base.R.string.send_date) + "</b>";
        String s3 = "<b>" + getString(com.melmeza.base.R.string.receiver) + "</b>";

        stringBuilder.append(s1).append(getSafeHtml(MailUtils.parseMailId(data.getStr("MAIL_FROM")))).append("<br/>");
        stringBuilder.append(s2).append(data.getStr("SEND_TIME")).append("<br/>");
        stringBuilder.append(s3).append(getSafeHtml(MailUtils.parseMailId(data.getStr("MAIL_TO")))).append("<br/>");

        if (data.isNotEmpty("CC")) {
            String s4 = "<b>" + getString(com.melmeza.base.R.string.copy_to) + "</b>";
            stringBuilder.append(s4).append(getSafeHtml(MailUtils.parseMailId(data.getStr("CC")))).append("<br/>");
        }

        String s5 = "<b>" + getString(com.melmeza.base.R.string.theme) + "</b>";
        stringBuilder.append(s5).append(getSafeHtml(data.getStr("SUBJECT"))).append("<br/>");

        stringBuilder.append("</p>");
        return stringBuilder.toString();
    }

    /**
     * Ignores data and returns only the fixed separator line for notes.
     */
    protected String getForwardNoteHeader(Bean data) {
        return "<br/><span style='font-size:14px;'>------------&nbsp;来自笔记&nbsp;------------</span><br/>";
    }

    /**
     * Only < and > are escaped, so "a<b>" becomes "a&lt;b&gt;". html must not be null.
     */
    public String getSafeHtml(String html) {
        html = html.replaceAll("<", "&lt;");
        html = html.replaceAll(">", "&gt;");
        return html;
    }

    /**
     * Drops pending messages on both handlers so none arrive after the views are gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (hideListHandler != null) {
            hideListHandler.removeCallbacksAndMessages(null);
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
    /**
     * Returns a new list with non-local beans first: other [A] and local [B, C] give [A, B, C].
     */
    public List<Bean> getFinalBeans(List<Bean> otherFiles, List<Bean> localFiles) {
        List<Bean> finalBean = new ArrayList<Bean>();
        if (otherFiles.size() != 0) {
            finalBean.addAll(otherFiles);
        }
        if (localFiles.size() != 0) {
            finalBean.addAll(localFiles);
        }
        return finalBean;
    }
}

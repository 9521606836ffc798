/*
 * Shows one contact's profile and the actions available on it. initData finds the contact from
 * intent extras or the local address book and starts loading the album feed; onCreate then asks
 * OrgAddressMgr to refresh the contact and calls renderView only if a contact was already found.
 * Each onResume clears stale avatar images and calls OrgAddressMgr.findUser with the handler; a
 * message with what 12 reloads the record from OrgAddrDao and renders again. Clicks on rows and
 * buttons open chat, phone, mail, moments, calendar, history or call screens, each gated by the
 * contact's permission code. finish returns the contact to the caller.
 */
package com.melmeza.cochat.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.melmeza.base.BuildConfig;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.log.WriteErrorLogUtil;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.ImageLoaderUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.NetUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.SystemUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.bodyui.MailFileHelper;
import com.melmeza.cochat.calendar.activity.ShareCalDetailActivity;
import com.melmeza.cochat.dialog.CommonBottomMenuDialog;
import com.melmeza.cochat.dialog.ConfirmAndCancelDialog;
import com.melmeza.cochat.mail.activity.MailSettingActivity;
import com.melmeza.cochat.moments.MomentsUtils;
import com.melmeza.cochat.webrtc.helper.MeetingHelper;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.echat.R;
import com.melmeza.function.dao.OrgAddrDao;
import com.melmeza.function.em.EMOrgAddress;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.eventlistener.VideoConferenceListener;
import com.melmeza.function.services.UserLoginInfo;
import com.melmeza.function.services.UserManager;
import com.melmeza.function.user.manager.OrgAddressMgr;
import com.melmeza.function.user.manager.UserMgr;
import com.melmeza.function.webrtc.manager.MeetingManager;
import com.melmeza.function.widget.CommonMenuItem;

import hei.permission.PermissionActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 显示个人详细信息
 */
public class UserDetailActivity extends BaseActivity implements View.OnClickListener {

    private static final String ERROR_USER_NAME = "loading……";
    public static final String ERROR_USER = "ERROR_USER";
    /**
     * Intent extra key for a serializable HashMap of contact fields; when present it takes
     * precedence over the id extras in initData.
     */
    public static final String PARAM_USER_BEAN = "user";
    /**
     * Intent extra key for the contact id; if it is empty, initData falls back to the
     * PARAM_USER_CODE extra.
     */
    public static final String PARAM_USER_ID = "userId";

    private static final String TAG = "UserDetailActivity";
    /**
     * Stays null until initData or the handler resolves a contact; onClick ignores every click
     * while it is null, and renderView must only run after it is set.
     */
    protected EMOrgAddress user;
    /**
     * Starts from the id extras but is replaced by the map's org address id when a user map is
     * passed.
     */
    protected String userId;
    private TextView zhiweitextview, xiangxi_phone, emile_xiangxi, deptTextView, nametextview, phone_tele, blackTip;
    /**
     * Filled by renderView from user; contactName is reused for chat, mail and the avatar
     * placeholder.
     */
    private String contactName, contactDeptName, contactPost, contactUserIconUrl, contactOphone, contactMobile, contactEmail;
    private RelativeLayout detil, phone, emile;
    private LinearLayout loading;
    private ImageView imageView;
    /**
     * currentName is the logged-in user's name, compared with contactName to decide on the
     * settings bar button; userPerssionCode is the viewed contact's code, checked against
     * USER_PRIVATE_INFO and USER_CHAT.
     */
    private String currentName, userPerssionCode;
    private RelativeLayout personalHistory,tele_phone;
    /**
     * Sent as USER_CODE by getEMPCode; renderView sets it from the original user code when the org
     * address id contains '$'.
     */
    private String currentUserCode;
    public final static String CURRENT_USER_CODE = "CURRENT_USER_CODE";
    private Button btnSendMsg, btnVideoChat;
    private RelativeLayout rlCalendar;
    private ImageView burang;
    private ImageView bukan;
    private ImageView star;
    public static final String USER_ICON_URL = "USER_ICON_URL";
    public static final String ICON_BACKGROUND_COLOR = "ICON_BACKGROUND_COLOR";
    public static final String ISIMAGE = "ISIMAGE";
    public static final String PARAM_USER_CODE = "USER_CODE";
    /**
     * Overwritten with 3 or 4 by the call menu before userCall reads it, so the initial 1 is not
     * used for a call placed through that menu.
     */
    private int calltype =1;//通话类型 3==视频 4==语音


    private LinearLayout llAlbum;
    /**
     * Four album slots; index i of ivArrAlbum and ivArrVideos belong to the same feed item.
     * initView fills both arrays in one loop bounded by ivResAlbum.length, so the two resource
     * arrays must keep equal length.
     */
    private int[] ivResAlbum = {R.id.ivalbum1, R.id.ivalbum2, R.id.ivalbum3, R.id.ivalbum4};
    private ImageView[] ivArrAlbum = new ImageView[ivResAlbum.length];

    private int[] ivResVideo = {R.id.ivvideo1, R.id.ivvideo2, R.id.ivvideo3, R.id.ivvideo4};
    private ImageView[] ivArrVideos = new ImageView[ivResVideo.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; Android throws if content has
        // already been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_user_details);
        setBarTitle(getString(com.melmeza.base.R.string.user_xiangxiziliao));
        // The login info is read once here, so a name change during the session is not reflected
        // in currentName.
        UserLoginInfo currentUser = EMSessionManager.getLoginInfo();//获取当前登录用户信息
        currentName = currentUser.getName();
        // initView has to run before initData, because the feed callback started in initData
        // writes into the image arrays that initView fills.
        initView();
        initData();
        // Requests a refresh of the contact keyed by CT_UID; the callback is null, so nothing on
        // this screen reacts to that call's result.
        Bean bean = new Bean();
        bean.set("CT_UID", userId);
        OrgAddressMgr.addContact(bean, null);//刷新数据
        // When no contact was found locally, rendering waits for the handler's what 12 branch,
        // which reloads from OrgAddrDao.
        if (user != null) {
            renderView();//传递过来的不为空时刷新，否则等待返回刷新
        }
    }

    private void initView() {
        UserLoginInfo userLoginInfo = EMSessionManager.getLoginInfo();
        imageView = (ImageView) findViewById(R.id.avatar_xiangxi);          //头像
        nametextview = (TextView) findViewById(R.id.name_details);          //名字
        zhiweitextview = (TextView) findViewById(R.id.position_details);    //职位
        deptTextView = (TextView) findViewById(R.id.department_details);   //部门
        xiangxi_phone = (TextView) findViewById(R.id.details_phone);    //手机号
        emile_xiangxi = (TextView) findViewById(R.id.emile_details);    //邮箱
        phone_tele = (TextView) findViewById(R.id.phone_tele);
        phone = (RelativeLayout) findViewById(R.id.ph_view);            //点击手机布局
        phone.setOnClickListener(this);
        emile = (RelativeLayout) findViewById(R.id.emile);              //点击邮箱布局
        emile.setOnClickListener(this);
        tele_phone = (RelativeLayout) findViewById(R.id.teleph);        //点击电话布局
        tele_phone.setOnClickListener(this);
        btnSendMsg = (Button) findViewById(R.id.sendMsg);
        blackTip = (TextView) findViewById(R.id.user_black_tip);
        btnVideoChat = (Button) findViewById(R.id.btn_video_chat);
        rlCalendar = (RelativeLayout) findViewById(R.id.rl_calendar);
        rlCalendar.setOnClickListener(this);


        llAlbum = (LinearLayout) findViewById(R.id.ll_album);
        llAlbum.setOnClickListener(this);
        for (int i = 0; i < ivResAlbum.length; i++) {
            ivArrAlbum[i] = (ImageView) findViewById(ivResAlbum[i]);
            // Both arrays are filled in the same loop, relying on the album and video id arrays
            // having the same length.
            ivArrVideos[i] = (ImageView) findViewById(ivResVideo[i]);
        }

        loading = (LinearLayout) findViewById(R.id.loading_loading);    //正在加载
        detil = (RelativeLayout) findViewById(R.id.detil);  //整个布局

        personalHistory = (RelativeLayout) findViewById(R.id.person_ll);
        personalHistory.setOnClickListener(this);
        // A substring test: the history row is shown whenever "GRLL" appears anywhere in the
        // ROLE_CODES string.
        String roleCode = userLoginInfo.getStr("ROLE_CODES");
        if (roleCode.contains("GRLL")) {    //拥有个人履历权限
            personalHistory.setVisibility(View.VISIBLE);
        } else {
            personalHistory.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        if (user != null) {
            switch (v.getId()) {
                case R.id.avatar_xiangxi://弹窗查看图片
                    Intent imgViewIntent = new Intent(this, ImageViewActivity.class);
                    // ImageViewActivity takes arrays of URLs, so the small avatar from renderView
                    // and the large one derived from userId each go into a one-element array.
                    String[] imgs = new String[1];

                    imgs[0] = contactUserIconUrl;
                    String[] imag3 = new String[1];

                    imag3[0] = ImagebaseUtils.getUserBigIconUrl(userId);

                    imgViewIntent.putExtra(ImageViewActivity.FILE_URL, imag3);
                    imgViewIntent.putExtra(ImageViewActivity.SMALL_FILE_URL, imgs);
                    imgViewIntent.putExtra(ImageViewActivity.IMAGE_PARAM_TYPE_KEY, ImageViewActivity.IMAGE_PARAM_TYPE.ICON);
                    ArrayList<String> msgFromList = new ArrayList<String>();


                    // The viewer receives the sender as a full id typed as a user, built from the
                    // bare userId.
                    msgFromList.add(IDUtils.getFullId(userId, IDUtils.IDType.TYPE_USER));

                    imgViewIntent.putExtra(ImageViewActivity.IMAGE_FROM_USER, msgFromList.toArray(new String[msgFromList.size()]));
                    startActivity(imgViewIntent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    break;
                case R.id.sendMsg://发送消息
                    startChat(userId, contactName, IDUtils.IDType.TYPE_USER);
                    break;

                case R.id.ph_view://拨打电话
                    // The office phone shown in this field is dialed only when it is non-empty and
                    // the contact's code grants USER_PRIVATE_INFO.
                    if (!xiangxi_phone.getText().equals("")) {
                        if (UserMgr.isPerssion(userPerssionCode, "USER_PRIVATE_INFO")) {
                            // Permissions are chained: CALL_PHONE first, then read/write storage;
                            // the call is placed only in the innermost callback, after both checks
                            // have passed.
                            checkPermission(new PermissionActivity.CheckPermListener() {
                                @Override
                                public void superPermission() {
                                    checkReadandWriteSDPermiss(new PermissionActivity.CheckPermListener() {
                                        @Override
                                        public void superPermission() {
                                            SystemUtils.callPhone(xiangxi_phone.getText()+"");
                                        }
                                    });
                                }
                            }, R.string.call_phone, Manifest.permission.CALL_PHONE);
                        }
                    }
                    break;

                case R.id.teleph://拨打电话
                    // Unlike the office phone, the mobile number is dialed through a bottom menu
                    // instead of directly.
                    if (!phone_tele.getText().equals("")) {
                        if (UserMgr.isPerssion(userPerssionCode, "USER_PRIVATE_INFO")) {
                            showBottomDialog(phone_tele.getText());
                        }
                    }
                    break;
                case R.id.emile://发送邮件
                    try {
                        if (!emile_xiangxi.getText().equals("")) {
                            if (UserMgr.isPerssion(userPerssionCode, "USER_PRIVATE_INFO")) {
                                //  聚合邮箱
                                String mail = EMSessionManager.getLoginInfo().getUserCurrentEmail();
                                if (StringUtils.isNotEmpty(mail)) {
                                    MailFileHelper.openMail(UserDetailActivity.this, emile_xiangxi.getText().toString(), contactName, null);
                                } else {
                                    startActivity(new Intent(UserDetailActivity.this, MailSettingActivity.class));
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure in the mail path is written to the error log, and the click
                        // does nothing further.
                        WriteErrorLogUtil.writeErrorLog(e.toString());
                    }
                    break;

                case R.id.ll_album:
                    if (user != null) {
                        // Opens the moments page for the viewed contact, titled with the contact's
                        // name.
                        MomentsUtils.toMomentsMeActivity(UserDetailActivity.this, userId, user.getName());
                    }
                    break;
                case R.id.person_ll://个人履历
                    getEMPCode();
                    break;
                case R.id.rl_calendar://日程安排
                    Intent intent = new Intent(this, ShareCalDetailActivity.class);
                    // The calendar screen receives the contact id under the USER_CODE key.
                    intent.putExtra(PARAM_USER_CODE, userId);
                    startActivity(intent);
                    break;
            }
        }
    }


    /**
     * 电话底部弹窗
     *
     * @param phoneNunmber 要拨打的号码
     */
    private void showBottomDialog(final CharSequence phoneNunmber) {
        // The menu offers only the "phone" item, so the "message" and default cases are never
        // reached from this list.
        List<CommonMenuItem> menuList = new ArrayList<>();
        menuList.add(CommonMenuItem.create("phone", "拨打电话"));
        final CommonBottomMenuDialog popup = new CommonBottomMenuDialog(UserDetailActivity.this, menuList, null);
        popup.itemClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonMenuItem menuItem = (CommonMenuItem) v.getTag();
                switch (menuItem.getCode()) {
                    case "phone":
                        // Same CALL_PHONE-then-storage chain as the office phone row; the number
                        // is dialed only after both checks have passed.
                        checkPermission(new PermissionActivity.CheckPermListener() {
                            @Override
                            public void superPermission() {
                                checkReadandWriteSDPermiss(new PermissionActivity.CheckPermListener() {
                                    @Override
                                    public void superPermission() {
                                        SystemUtils.callPhone("" + String.valueOf(phoneNunmber));
                                    }
                                });
                            }
                        }, R.string.call_phone, Manifest.permission.CALL_PHONE);
                        break;

                    case "message":
                        break;
                    default:
                        break;
                }

                // Dismissed after any item is handled; the permission flow continues on its own.
                popup.dismiss();
            }
        });
    }

    protected void initData() {
        Bean contactInfo = null;//通讯录中的对象
        // Example: an intent with only USER_CODE="u1" ends with userId "u1"; one that also carries
        // a user map ends with the map's org address id.
        HashMap userMap = (HashMap) getIntent().getSerializableExtra(PARAM_USER_BEAN);
        userId = getIntent().getStringExtra(PARAM_USER_ID); //直接异常传入id
        String usercode = getIntent().getStringExtra(PARAM_USER_CODE);
        if (StringUtils.isEmpty(userId)) {
            userId = usercode;
        }
        if (userMap != null) {
            try {
                // If the Bean is built but EMOrgAddress throws, contactInfo is already non-null,
                // so the address-book lookup below is skipped and user stays null.
                contactInfo = new Bean(userMap);//直接map强转Bean
                user = new EMOrgAddress(contactInfo);
                userId = user.getOrgAddId();//id
            } catch (Exception e) {
                EMLog.i("error", "参数传递错误");
            }
        }
        // Falls back to the locally stored address book record when no map was passed.
        if (contactInfo == null && !TextUtils.isEmpty(userId)) {
            contactInfo = OrgAddrDao.get(userId);//获取通讯录
            if (contactInfo != null)
                user = new EMOrgAddress(contactInfo);
        }

        // The album fetch runs whether or not a contact was resolved, keyed by the current userId.
        getAlbumData();
    }

    private void getAlbumData() {
        UserMgr.getUserFeeds(userId, new ShortConnHandler() {
            @Override
            public void onSuccess(final OutBean outBean) {
                // The view updates in refreshAlbum are posted to the UI thread, because this
                // callback may run on another thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshAlbum(outBean);
                    }
                });

            }

            @Override
            public void onError(OutBean outBean) {
                // Feed errors are only logged; the album slots keep their layout state.
                EMLog.e("ERROR,", outBean.getRealErrorMsg());
            }
        });
    }

    private void refreshAlbum(OutBean outBean) {
        List<Bean> list = outBean.getDataList();
        // Example: a feed of three items shows slots 0 to 2 and hides slot 3 with its video
        // marker; items past the fourth are ignored.
        for (int i = 0; i < 4; i++) {
            if (i < list.size()) {
                Bean bean = list.get(i);

                // The marker is shown for "video" and hidden for "image"; any other TYPE leaves it
                // as it was.
                if (bean.getStr("TYPE").equals("video")) {
                    ivArrVideos[i].setVisibility(View.VISIBLE);
                } else if (bean.getStr("TYPE").equals("image")) {
                    ivArrVideos[i].setVisibility(View.GONE);
                }


                ivArrAlbum[i].setVisibility(View.VISIBLE);
                // The IMG field holds an image reference that ImagebaseUtils turns into a loadable
                // URL.
                String uri = ImagebaseUtils.getImageUrl(bean.getStr("IMG"));

                ImageLoaderUtils.displayImage(uri, ivArrAlbum[i],    //显示图片
                        getImageShowParam(),
                        ImageLoaderParam.getDefaultImageParam());
            } else {
                ivArrAlbum[i].setVisibility(View.GONE);
                ivArrVideos[i].setVisibility(View.GONE);
            }
        }
    }


    /**
     * Requires user to be non-null; both onCreate and the handler check this before calling.
     */
    protected void renderView() {//显示数据
        contactName = user.getName();//显示用户名
        contactPost = user.getPost();//当前职位
        contactDeptName = user.getDeptName();//获取所在部门
        userPerssionCode = user.getPermissionCode();//获取权限
        contactUserIconUrl = ImagebaseUtils.getUserIconUrl(user.getIconId());//获取用户头像
        // Example: an org address id containing '$' uses the original user code; a plain id such
        // as "u1" is used as is.
        if (user.getOrgAddId().contains("$")) {
            currentUserCode = user.getOrgiUserCode();
        } else {
            currentUserCode = user.getOrgAddId();
        }
        contactOphone = user.getOfficePhone();
        contactMobile = user.getMobile();
        contactEmail = user.getEmail().trim();

        // The settings button appears only when the contact's name differs from the logged-in
        // user's name, so the test is by name, not by id.
        if (!currentName.equals(contactName)) {
            setBarRightDrawable(getResources().getDrawable(R.drawable.barbuttonicon_mo), barRightCilck);
        }

        ImageLoaderService.getInstance().displayImage(contactUserIconUrl, imageView,
                ImagebaseUtils.getUserImageOptions(contactName, imageView, BuildConfig.userImageOptionsShowtextNum.intValue()), ImageLoaderParam.getIconImageParam());
        imageView.setOnClickListener(this);
        // With an empty name the name view keeps its previous text.
        if (StringUtils.isNotEmpty(contactName)) {
            nametextview.setText(contactName);
        }//显示用户名

        zhiweitextview.setText(contactPost);//设置职位

        deptTextView.setText(contactDeptName);//部门
        xiangxi_phone.setText(contactOphone);//设置手机号
        emile_xiangxi.setText(contactEmail);//设置邮箱
        phone_tele.setText(contactMobile);//设置电话
        // Without USER_PRIVATE_INFO only the mobile view is hidden; the office phone and email
        // rows check the permission again on click.
        if (UserMgr.isPerssion(userPerssionCode, "USER_PRIVATE_INFO")) {
            xiangxi_phone.setVisibility(View.VISIBLE);
            phone_tele.setVisibility(View.VISIBLE);
            emile_xiangxi.setVisibility(View.VISIBLE);
        } else {
            phone_tele.setVisibility(View.GONE);
        }


        // The chat button is shown only with USER_CHAT, BLACKLIST not "1", and a contact other
        // than the logged-in user; the video button is hidden in every branch.
        if (UserMgr.isPerssion(userPerssionCode, "USER_CHAT")) {
            if (user.getBLACKLIST().equals("1")) {
                btnSendMsg.setVisibility(View.GONE);
                btnVideoChat.setVisibility(View.GONE);
            } else {
                if (userId.equals(EMSessionManager.getUserCode()))//自己时不显示聊天按钮和视频聊天按钮
                {
                    btnSendMsg.setVisibility(View.GONE);
                    btnVideoChat.setVisibility(View.GONE);
                } else {
                    btnSendMsg.setVisibility(View.VISIBLE);
                    btnVideoChat.setVisibility(View.GONE);
                }
            }
        } else {
            btnSendMsg.setVisibility(View.GONE);
            btnVideoChat.setVisibility(View.GONE);
        }

        // Set again on each render, which replaces the previous listener.
        btnSendMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startChat(userId, contactName, IDUtils.IDType.TYPE_USER);
            }
        });

        btnVideoChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoChat();
            }
        });

        // The blacklist tip follows the same BLACKLIST "1" flag that hides the buttons.
        if (user.getBLACKLIST().equals("1")) {
            blackTip.setVisibility(View.VISIBLE);
        } else {
            blackTip.setVisibility(View.GONE);
        }
    }

    /**
     * 查询用户是组织人员还是外部人员 外部的则显示删除
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bean outBean = (Bean) msg.obj;
            // A Bean in msg.obj is checked for external-contact status regardless of the message
            // code.
            if (outBean != null) {
                isComClerk(outBean);
            }
            // Any code other than 12 only swaps the loading view for the detail layout and hides
            // the department arrow when no department is set.
            if (msg.what != 12) {
                loading.setVisibility(View.INVISIBLE);
                detil.setVisibility(View.VISIBLE);
                //设置了  部门 才显示 跳转图标
                if (TextUtils.isEmpty(contactDeptName)) {
                    findViewById(R.id.right_image).setVisibility(View.GONE);
                }
            } else {
                cancelLoadingDlg();
                Log.d("成功", "获取远程数据成功");
                //找到联系人更新界面
                Bean newContactInfo = OrgAddrDao.get(userId);//刷新通讯录中的对象
                if (newContactInfo != null) {
                    user = new EMOrgAddress(newContactInfo);
                    // The handler already runs on the Looper thread it was created on, so this
                    // Runnable executes straight away when that is the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            renderView();//刷新界面
                            loading.setVisibility(View.INVISIBLE);
                            detil.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }
    };

    private void isComClerk(Bean newContactInfo) {//是否是企业员工
        // S_FLAG "2" marks a contact that can be deleted; confirming deletes it, broadcasts
        // "delete_info" with the id so the address book list can refresh, and closes the screen.
        if (newContactInfo.getStr("S_FLAG").equals("2")) {
            final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(this);
            dialog.setContentText(getString(com.melmeza.base.R.string.user_detai_info))
                    .setCancelListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    }).setConfirmText(getString(com.melmeza.base.R.string.delete))
                    .setConfirmTextColor("red")
                    .setConfirmListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UserManager.deleteUser(userId);
                            Intent intent = new Intent();
                            intent.setAction("delete_info");
                            intent.putExtra("userCode", userId);
                            sendBroadcast(intent);//删除人员后 通知显示通讯录界面刷新数据
                            dialog.dismiss();
                            // finish also returns result code 12 with user to the caller.
                            finish();
                        }
                    });

        }
    }

    View.OnClickListener barRightCilck = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(UserDetailActivity.this, UserDetailSettingActivity.class);
            intent.putExtra(UserDetailActivity.PARAM_USER_ID, userId);
            startActivity(intent);
        }
    };

    private void videoChat() {
        // Refuses to start while VideoConferenceListener reports a call in progress.
        if (VideoConferenceListener.isCalling) {
            ToastUtils.shortMsg("正在通话中");
            return;
        }

        // Permissions are chained CAMERA, then RECORD_AUDIO, then storage; the network check and
        // call menu run only after all three checks pass.
        checkPermission(new PermissionActivity.CheckPermListener() {
            @Override
            public void superPermission() {
                checkPermission(new PermissionActivity.CheckPermListener() {
                    @Override
                    public void superPermission() {
                        checkReadandWriteSDPermiss(new PermissionActivity.CheckPermListener() {
                            @Override
                            public void superPermission() {
                                if (NetUtils.hasDataConnection(UserDetailActivity.this)) {
                                    List<CommonMenuItem> menuList = new ArrayList<>();
                                    menuList.add(CommonMenuItem.create("userone","视频通话"));
                                    menuList.add(CommonMenuItem.create("usertwo","语音通话"));
                                    final CommonBottomMenuDialog popup = new CommonBottomMenuDialog(UserDetailActivity.this, menuList, null);
                                    popup.itemClick(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Dismissed before the choice is acted on.
                                            popup.dismiss();
                                            CommonMenuItem menuItem = (CommonMenuItem) v.getTag();
                                            switch (menuItem.getCode()) {
                                                case "userone":
                                                    // 3 selects a video call and 4 a voice call, as
                                                    // documented on calltype.
                                                    calltype = 3;
                                                    userCall();
                                                    break;

                                                case "usertwo":
                                                    calltype = 4;
                                                    userCall();
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    });
                                } else {
                                    ToastUtils.shortMsg("请先连接网络！");
                                }
                            }
                        });
                    }
                }, R.string.RECORD_AUDIO, Manifest.permission.RECORD_AUDIO);

            }
        }, R.string.camera, Manifest.permission.CAMERA);
    }

    private void userCall() {
        // The loading dialog stays up until the P2P server request calls back on either path.
        showLoadingDlg("");
        MeetingManager.getP2PServer(new CmdCallback() {
            @Override
            public void onSuccess(OutBean outBean) {
                cancelLoadingDlg();
                Bean bean = (Bean) outBean.getData();
                String server_url = bean.getStr("server_url");
                // The call goes to the server_url returned by the server, with the bare id from
                // IDUtils.getId and the calltype chosen in the menu.
                MeetingHelper.startUserCall(UserDetailActivity.this, server_url, IDUtils.getId(userId), true, calltype, null);
            }

            @Override
            public void onError(OutBean outBean) {
                cancelLoadingDlg();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The error toast is posted to the UI thread.
                        ToastUtils.shortMsg(" 网络请求失败");
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stale avatars are evicted before findUser, so a later render loads fresh images.
        checkChange();
        OrgAddressMgr.findUser(userId, handler);
    }

    private void checkChange() {
        Bean localBean = OrgAddrDao.get(userId);
        // IS_NEED_SYNC "1" clears both the large and small cached avatar; setting it to 2 and
        // saving means this runs once per flag.
        if (localBean != null && localBean.getStr("IS_NEED_SYNC").equals("1")) {
            ImageLoaderService.getInstance().removeImage(ImagebaseUtils.getUserBigIconUrl(userId),
                    ImageLoaderParam.getIconImageParam());
            ImageLoaderService.getInstance().removeImage(ImagebaseUtils.getUserIconUrl(userId),
                    ImageLoaderParam.getIconImageParam());
            localBean.put("IS_NEED_SYNC", 2);
            new OrgAddrDao().save(localBean);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings menu item is consumed without any action.
        if (item.getItemId() == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        // With a contact loaded, the caller receives it under "map" with result code 12; otherwise
        // the default result is left unchanged.
        if (user != null) {//更新联系人
            Intent intent = new Intent();
            intent.putExtra("map", user);
            setResult(12, intent);
        }
        super.finish();
    }

    private DisplayImageOptions getImageShowParam() {
        // Album thumbnails are cached in memory and on disk and share one placeholder for empty,
        // failed and loading states; RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4, so a
        // 200×200 thumbnail takes 80,000 bytes instead of 160,000.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageForEmptyUri(R.drawable.moment_image_shaow)
                .showImageOnFail(R.drawable.moment_image_shaow)
                .showImageOnLoading(R.drawable.moment_image_shaow)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        return defaultOptions;
    }
    private void getEMPCode() {
        // Asks the SY_ORG_USER service for the contact's employee code, using currentUserCode from
        // renderView.
        ShortConnection.doAct("SY_ORG_USER","getEmpCode",new Bean().set("USER_CODE",currentUserCode),new ShortConnHandler() {
            @Override
            public void onSuccess(final OutBean outBean) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty EMP_CODE shows a no-permission message; otherwise the history
                        // page opens in a web view without a header, with EMP_CODE appended as a
                        // query parameter.
                        if(TextUtils.isEmpty(outBean.getStr("EMP_CODE"))){
                            showShortMsg("该用户没有权限!");
                        }else {
                            WebviewParam webviewParam = new WebviewParam();
                            webviewParam.hideHeader = true;
                            webviewParam.url = ServiceContext.getHttpServer()+"mobileEmployee/index.html#/userlvli?EMP_CODE="+outBean.getStr("EMP_CODE");
                            OpenUrlUtils.open(UserDetailActivity.this, webviewParam);
                        }
                    }
                });

            }

            @Override
            public void onError(OutBean outBean) {

            }
        });
    }
}

/*
 * Shows the feed page of a single task: a header of task name, description, cover, logo, members
 * and unread banners, above a list of feed posts that members can like, comment on and delete.
 * onCreate binds the views, then initData fetches all tasks from the server and calls sync, which
 * pulls new feeds before render builds the list and renderHead fills the header. renderHead runs
 * again on every onResume, and render runs again whenever the task-detail broadcast arrives. Feed
 * actions call TaskMomentsServices and then post REFRESH_ONE or DELETE to handler, which edits
 * feedsList in place. The shared POSITION field says which feed those actions apply to; it is set
 * by showMyComment, replySomeBody and deleteComment, and reset by clear(). Results from the
 * camera, album, crop, cover and share screens all come back through onActivityResult.
 */
package com.melmeza.cochat.jobtask.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.HttpPostProgressHandler;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.SharedKeyValueMgr;
import com.melmeza.base.utils.DensityUtil;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.ImageLoaderUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.SmileUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.dialog.CommonMenuDialog;
import com.melmeza.cochat.dialog.ConfirmAndCancelDialog;
import com.melmeza.cochat.jobtask.adapter.TaskMomentsAdapter;
import com.melmeza.cochat.jobtask.widget.TaskMomentsListView;
import com.melmeza.cochat.moments.MomentsUtils;
import com.melmeza.cochat.moments.activity.MomentsActivity;
import com.melmeza.cochat.moments.activity.MomentsBaseActivity;
import com.melmeza.cochat.moments.activity.MomentsShareActivity;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.utils.CameraHelper;
import com.melmeza.cochat.utils.ViewUtils;
import com.melmeza.cochat.widget.EditFrameView;
import com.melmeza.echat.R;
import com.melmeza.function.dao.TaskDao;
import com.melmeza.function.dao.TaskFeedDao;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.jobTask.TaskUtils;
import com.melmeza.function.jobTask.bean.TaskBean;
import com.melmeza.function.jobTask.services.TaskMomentsServices;
import com.melmeza.function.jobTask.services.TaskMsgServices;
import com.melmeza.function.jobTask.services.TaskNetService;
import com.melmeza.function.jobTask.services.TaskService;
import com.melmeza.function.services.UserLoginInfo;
import com.melmeza.function.widget.CommonMenuItem;
import com.soundcloud.android.crop.Crop;

import hei.permission.PermissionActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Passes itself to lvFriend.setAdapter as the callback target, and overrides several
 * MomentsBaseActivity hooks (replySomeBody, showMyComment, feedDel, deleteComment, sendFeed) so
 * that feed rows can act on this screen's state.
 */
public class TaskMomentsActivity extends MomentsBaseActivity implements OnClickListener {
    /**
     * Upper limit handed to CameraHelper.openAlbumMulti when the user picks photos from the album
     * to share.
     */
    public static final int PHOTO_MAX_NUM = 9;
    private Button btnSend;
    private RelativeLayout inputLevel;
    private EditFrameView getMyCommentInputLayout;
    private EditText et_feedComment;
    private LinearLayout myCommentLayout;
    private InputMethodManager inputMethodManager;
    private LinearLayout ll_msg, ll_user;
    private ImageView toChat;
    private ImageView moments_cover, moment_header_userImg;
    /**
     * Null until the first reply and an empty string after clear(); feedComment sends whatever is
     * held here as TO_CODE, so a plain comment goes out with an empty target.
     */
    private String TO_USER_CODE;//被回复人的id
    private String TO_USER_NAME;//被回复人的姓名
    private TaskMomentsListView lvFriend;//好友动态列表
    /**
     * Starts as def, which the switch in toMomentsShareActivity(Intent) passes through without
     * adding path extras; the album and camera branches set it to photo or video.
     */
    private MomentsUtils.ShareType TYPE_2 = MomentsUtils.ShareType.def;
    /**
     * The same list object is handed to myAdapter in render, so addNewOne, refreshOne, delete and
     * sendFeed change it in place and then only need notifyDataSetChanged; render replaces both
     * the list and the adapter together.
     */
    private List<Bean> feedsList;//动态数据集合
    private TaskMomentsAdapter myAdapter;
    /**
     * -1 means that no feed is selected; the send listener in initEvent ignores sends while it is
     * -1, and the like and comment callbacks read the adapter item at this index when their
     * requests return.
     */
    private int POSITION = -1;//动态列表当前位置
    /**
     * Unread-message banner that renderHead inflates into ll_msg; doMomentsMessage reads its child
     * views, so it must be assigned before that call.
     */
    private View msgHeadView;
    private String taskId;
    private Bean taskBean;
    /**
     * Refreshed from TaskService.ifSystem in renderHead; onClick checks it only when the task name
     * is tapped.
     */
    private boolean isSystem = false;
    private TextView task_name, task_desc, hint_work;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initView, because initView looks up every view with
        // findViewById; initData then starts the network load that later calls render.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_moments);
        initView();
        initData();
        initEvent();
    }


    /**
     * 初始化View
     */
    private void initView() {
        // Both the comment input frame and the like/comment popup live inside inputLevel, which is
        // why they are looked up through it and shown or hidden together.
        inputLevel = (RelativeLayout) findViewById(R.id.inputLevel);
        getMyCommentInputLayout = inputLevel.findViewById(R.id.myCommentInputLayout);
        getMyCommentInputLayout.setMode("EDIT_WITH_EMOJI");
        // This edit text is what feedComment reads the comment from and what doComment clears and
        // focuses.
        et_feedComment = getMyCommentInputLayout.getEditText();

        myCommentLayout = (LinearLayout) inputLevel.findViewById(R.id.myCommentLayout);

        moments_cover = (ImageView) findViewById(R.id.moments_cover);
        moment_header_userImg = (ImageView) findViewById(R.id.moment_header_userImg);

        lvFriend = (TaskMomentsListView) findViewById(R.id.moments_feeds);

        ll_user = (LinearLayout) findViewById(R.id.ll_user);
        task_name = findViewById(R.id.task_name);
        task_desc = findViewById(R.id.task_desc);
        hint_work = findViewById(R.id.hint_work);
        toChat = findViewById(R.id.toChat);
        ll_msg = findViewById(R.id.ll_msg);
        btnSend = (Button) findViewById(R.id.btnSend);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Every DAO and service call on this screen is keyed by this task ID.
        taskId = getIntent().getStringExtra("taskId");
        // Any ACTION_NAME_TASK_DETAIL_MESSAGE broadcast rebuilds the feed list from local data
        // through render.
        registerReceiver("ACTION_NAME_TASK_DETAIL_MESSAGE", new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                render();
            }
        });
        // Clears the task's new-feed unread count before anything loads, so opening the page
        // counts as reading the feeds.
        TaskService.instance().clearNewFeedUnread(taskId);
        TaskService service = TaskService.instance();
        long maxModified = System.currentTimeMillis();
        service.saveToOutRedFlag(maxModified, null);
        // The dialog is shown here, closed and shown again on success, and finally closed in
        // sync's callback; on error it is closed and sync never runs, so the list stays empty
        // until a broadcast triggers render.
        showLoadingDlg("请稍等...");
        TaskNetService.getMyAllTasks(this, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                cancelLoadingDlg();
                showLoadingDlg("请稍等...");
                // sync is started on the UI thread, and it runs only after the task list request
                // has succeeded.
                TaskMomentsActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        sync();
                    }
                });
            }

            @Override
            public void onError(OutBean outBean) {
                cancelLoadingDlg();
                EMLog.e("ERROR,", outBean.getRealErrorMsg());
            }
        });
    }

    /**
     * 初始化事件
     */
    private void initEvent() {
        // The text passed to the listener is not used; feedComment reads the content from
        // et_feedComment itself.
        getMyCommentInputLayout.setOnSendListener(new EditFrameView.OnSendListener() {
            @Override
            public void onSend(String text) {
                // A send only counts when a feed is selected, for example after showMyComment or
                // replySomeBody has set POSITION to 3.
                if (POSITION > -1) {
                    Bean bean = myAdapter.getItem(POSITION);
                    String feedId = bean.getStr("ID");
                    feedComment(feedId);
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        renderHead();
    }

    public void sync() {
        // The newest feed modification time stored locally for this task is sent as the lower
        // bound, so the server returns at most 10 feeds changed after it.
        TaskDao dao = new TaskDao();
        String lastModify = dao.getLastFeedModified(taskId);

        int count = 10;
        // On success outBean is not read; render then reloads the feeds through
        // TaskMomentsServices.getFeeds, and renderHead rereads the task from TaskDao.
        new TaskMomentsServices(taskId).getIncrements(lastModify, count, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                TaskMomentsActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        cancelLoadingDlg();
                        render();
                        renderHead();
                    }
                });
            }

            @Override
            public void onError(OutBean outBean) {
                // On failure only the loading dialog is closed; the list and header are left as
                // they were.
                cancelLoadingDlg();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // type stays null for any view other than the three that render registers with this
        // listener.
        CreateDetailActivity.TYPE type = null;
        switch (v.getId()) {
            case R.id.task_name:
                type = CreateDetailActivity.TYPE.NAME;
                break;
            case R.id.task_desc:
                type = CreateDetailActivity.TYPE.DESC;
                break;
            case R.id.ll_user:
                type = CreateDetailActivity.TYPE.MEMBER;
                break;
        }
        // Only renaming is limited to users for whom isSystem is true; the description and member
        // list open CreateDetailActivity for everyone, and a non-admin who taps the name only gets
        // a message.
        if (type == CreateDetailActivity.TYPE.NAME) {
            if (isSystem) {
                toModify(type);
            } else {
                showLongMsg("您不是管理员，不能修改工作内容。");
            }
        } else {
            toModify(type);
        }

    }

    /**
     * Opens CreateDetailActivity for one field; the loaded task is passed as its toString() text
     * under EXCHANGE_DATA, including the ADD_MEMBERS list that renderHead attached, and
     * IS_AUTO_SAVE is always true.
     */
    private void toModify(CreateDetailActivity.TYPE type) {
        Intent intent = new Intent(TaskMomentsActivity.this, CreateDetailActivity.class);
        intent.putExtra("taskId", taskId);
        if (null != taskBean) {
            intent.putExtra("EXCHANGE_DATA", taskBean.toString());
        }
        intent.putExtra("type", type);
        intent.putExtra("IS_AUTO_SAVE", true);
        startActivity(intent);
    }

    public void renderHead() {
        // Reads the task from the local TaskDao; if it is missing the method returns early and
        // leaves the header as it was.
        taskBean = new TaskDao().find(taskId);
        if (taskBean == null)
            return;
        isSystem = TaskService.instance().ifSystem(taskId);

        setBarTitle(taskBean.getStr("NAME"));

        // ll_msg is emptied first because renderHead runs on every onResume and after each sync,
        // and without this the banners would pile up.
        ll_msg.removeAllViews();
        int unreadCount = taskBean.getInt("UNREAD");

        // The unread banner is added only when UNREAD is positive; a click on it opens the message
        // screen with request RESULT_CODE_FROM_MESSAGE.
        if (unreadCount > 0) {
            msgHeadView = View.inflate(this, R.layout.row_moments_list_header_message, null);
            ll_msg.addView(msgHeadView);
            doMomentsMessage(unreadCount);
            msgHeadView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toMomentsMessageActivity();
                }
            });
        }

        // A second banner, for task-detail updates, is added when RED_DETAIL_FLAG equals 1.
        int redDetailFlag = taskBean.getInt(TaskBean.RED_DETAIL_FLAG);
        if (redDetailFlag == 1) {
            doTaskDetailMessage();
        }

        loadCover();
        loadLogo();
        task_name.setVisibility(View.VISIBLE);
        task_name.setText(SmileUtils.getSmiledText(this, taskBean.getStr("NAME")));
        task_desc.setVisibility(View.VISIBLE);
        task_desc.setText(SmileUtils.getSmiledText(this, taskBean.getStr("CONTENT")));
        ll_user.removeAllViews();

        List<Bean> members = TaskService.instance().getMembers(taskId);
        List<Bean> list = new ArrayList<>();
        // Only members whose MEMBER_CODE is longer than two characters are shown; a code such as
        // "ab" is skipped. Each shown member is also copied into list under the USER_CODE and
        // USER_NAME keys.
        for (Bean bean : members) {
            if (bean.getStr("MEMBER_CODE").length() > 2) {
                String code = bean.getStr("MEMBER_CODE");
                String name = bean.getStr("MEMBER_NAME");
                ll_user.addView(ViewUtils.getUserView(code, name, this));
                list.add(new Bean().set("USER_CODE", code).set("USER_NAME", name));
            }
        }
        // The member list is stored on taskBean so that toModify passes it to CreateDetailActivity
        // as part of EXCHANGE_DATA.
        taskBean.set(TaskBean.ADD_MEMBERS, list);
        // The listener is set again on each renderHead and reads taskBean when it is clicked, so
        // it always uses the task loaded last.
        toChat.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(taskId)) {
                    // The group chat is opened with the task ID as the group ID and the task name
                    // as its title.
                    startChat(taskId, taskBean.getStr(TaskBean.NAME), IDUtils.IDType.TYPE_GROUP);
                } else {
                    showLongMsg("主键不存在");
                }
            }
        });


    }

    /**
     * Rebuilds the list from the first 10 locally stored feeds and replaces the adapter; it runs
     * after each successful sync and on every detail broadcast, so the list always reflects local
     * data rather than the network response.
     */
    private void render() {
        TaskMomentsServices momService = new TaskMomentsServices(taskId);
        feedsList = momService.getFeeds("", 10);
        myAdapter = new TaskMomentsAdapter(this, R.layout.row_moments_list, feedsList);
        lvFriend.setAdapter(myAdapter, taskId, this);

        inputMethodManager = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Closes any open keyboard whenever the list is rebuilt.
        inputMethodManager.hideSoftInputFromWindow(findViewById(R.id.main).getWindowToken(), 0);

        handleTopMenu();

        et_feedComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        findViewById(R.id.ll_task).setVisibility(View.VISIBLE);

        moments_cover.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                coverClick(moments_cover, TaskMomentsActivity.this);
            }
        });
        // The logo menu has a single item; storage permission is requested before the album opens,
        // and the picked image returns under RESULT_CODE_FROM_ALBUM_TWO, which then crops it.
        moment_header_userImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                List<CommonMenuItem> list = new ArrayList<>();
                list.add(CommonMenuItem.create("logo", "更换LOGO"));
                CommonMenuDialog dialog = new CommonMenuDialog(TaskMomentsActivity.this, list);
                dialog.itemClick(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkPermission(new PermissionActivity.CheckPermListener() {
                            @Override
                            public void superPermission() {
                                dialog.dismiss();
                                CommonMenuItem cmi = (CommonMenuItem) v.getTag();
                                if (cmi.getCode().equals("logo")) {
                                    CameraHelper.openAlbum(TaskMomentsActivity.this, CameraHelper.RESULT_CODE_FROM_ALBUM_TWO);
                                }
                            }
                        }, R.string.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                });
            }
        });

        // The keyboard height saved under KEYBOARD_HEIGHT defaults to 0; with 0, doComment does
        // not offset the list and simply scrolls the item to the top.
        keybordHeight = SharedKeyValueMgr.getValue("KEYBOARD_HEIGHT", 0);
        TextView task_desc_btn = findViewById(R.id.task_desc_btn);
        // Posted so that getLineCount is read after the description has been laid out; before
        // layout it would not reflect the text that was set.
        task_desc.post(new Runnable() {
            @Override
            public void run() {
                // The expand button appears only for descriptions longer than two lines; a
                // five-line description starts with the button showing the expand label.
                if (task_desc.getLineCount() > 2) {
                    task_desc_btn.setVisibility(View.VISIBLE);
                    task_desc_btn.setText(getString(com.melmeza.base.R.string.task_zhankai));
                    OnClickListener listener = new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The current state is taken from the button's text: the expand label
                            // means the description is collapsed, so all lines are shown and the
                            // label switches to collapse; otherwise it goes back to two lines.
                            if (getString(com.melmeza.base.R.string.task_zhankai)
                                    .equals(task_desc_btn.getText().toString().trim())) {
                                task_desc.setMaxLines(task_desc.getLineCount());
                                task_desc_btn.setText(getString(com.melmeza.base.R.string.task_shouqi));
                            } else {
                                task_desc.setMaxLines(2);
                                task_desc_btn.setText(getString(com.melmeza.base.R.string.task_zhankai));
                            }
                        }
                    };
                    task_desc_btn.setOnClickListener(listener);
                }
            }
        });

        // These three views use the activity's onClick, which picks the CreateDetailActivity field
        // to edit by view ID.
        task_name.setOnClickListener(this);
        task_desc.setOnClickListener(this);
        ll_user.setOnClickListener(this);
    }

    private void coverClick(View view, Activity activity) {
        // Replaces the view's click listener with one that offers a cover change; the new cover
        // comes back under request code TaskUtils.RESULT_CODE_FROM_CHANGECOVER.
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                List<CommonMenuItem> list = new ArrayList<>();
                list.add(CommonMenuItem.create("up", "更换封面"));
                CommonMenuDialog dialog = new CommonMenuDialog(activity, list);
                dialog.itemClick(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        CommonMenuItem cmi = (CommonMenuItem) v.getTag();
                        if (cmi.getCode().equals("up")) {
                            Intent intent = new Intent(activity, ChangeCoverActivity2.class);
                            activity.startActivityForResult(intent, TaskUtils.RESULT_CODE_FROM_CHANGECOVER);
                        }
                    }
                });
            }
        });
    }

    /**
     * Adds a banner for task-detail changes only when TaskService knows who sent the last notice;
     * it shows that user's icon and opens TaskDetailMsgActivity for this task.
     */
    private void doTaskDetailMessage() {
        String fromCode = TaskService.instance().getLastNoticeFrom(taskId);
        if (!TextUtils.isEmpty(fromCode)) {
            View headView = View.inflate(this, R.layout.row_moments_list_header_message, null);
            ll_msg.addView(headView);
            ImageView msgUserImgView = (ImageView) headView.findViewById(R.id.msgUserImg);
            TextView msgTextView = (TextView) headView.findViewById(R.id.msgText);
            ImageLoaderService.getInstance().displayImage(ImagebaseUtils.getUserIconUrl(fromCode),
                    msgUserImgView, ImageLoaderParam.getTaskImageParam());
            msgTextView.setText("更新了工作详情");
            headView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(TaskMomentsActivity.this, TaskDetailMsgActivity.class);
                    intent.putExtra("taskId", taskId);
                    startActivity(intent);
                }
            });
        }
    }

    private void handleTopMenu() {
        // The compose icon in the title bar opens the menu for posting a new feed.
        setBarRightDrawable(R.drawable.popup_write, new OnClickListener() {
            @Override
            public void onClick(View view) {
                toMomentShare();
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are dropped for every request except RESULT_CODE_FROM_MESSAGE, because
        // returning from the message screen must clear the unread header however that screen was
        // closed.
        if (resultCode == RESULT_CANCELED && requestCode != MomentsUtils.RESULT_CODE_FROM_MESSAGE) {
            return;
        }
        switch (requestCode) {
            case MomentsUtils.RESULT_CODE_FROM_SHARE:
                // Parsing the share result runs off the main thread; sending it and inserting the
                // local copy run on the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The share screen returns the new feed as JSON under feedBean, and it is
                        // turned into a Bean on this worker thread.
                        final Bean feedBean = JsonUtils.toBean(data.getExtras().getString("feedBean"));
                        TaskMomentsActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                // sendFeed only starts the request; addNewOne then puts the local
                                // copy at index 0, so the success callback can later find it by ID
                                // and replace it with the server's version.
                                sendFeed(feedBean);
                                addNewOne(feedBean);
                            }
                        });
                    }
                }).start();
                break;

            // Camera and album results both carry the chosen media on to the share screen.
            case CameraHelper.RESULT_CODE_FROM_CAMERA://拍照
            case CameraHelper.RESULT_CODE_FROM_ALBUM://从相册中选取
                // 启动分享消息页面
                toMomentsShareActivity(data);
                break;
            // The picked logo image is cropped square at most 100 by 100 pixels into
            // CameraHelper's crop file, and the crop result returns as Crop.REQUEST_CROP.
            case CameraHelper.RESULT_CODE_FROM_ALBUM_TWO:
                if (data != null) {
                    Uri source = Uri.fromFile(new File(CameraHelper.getAlbumFilePath(this, data)));
                    Uri destination = Uri.fromFile(CameraHelper.getCropPhoto());
                    Crop.of(source, destination).asSquare().withMaxSize(100, 100).start(this);
                }
                break;
            // ChangeCoverActivity2 returns both a local path and an uploaded FILE_ID; only the ID
            // is saved on the task, and the local file is shown once the save succeeds.
            case TaskUtils.RESULT_CODE_FROM_CHANGECOVER:
                String localFilePath = data.getStringExtra("file");
                final String fileId = data.getStringExtra("FILE_ID");
                Bean saveBean = new Bean();
                saveBean.set(TaskBean.KEY, taskId).set(TaskBean.COVER_IMAGE, fileId);
                TaskService.instance().save(saveBean, new ShortConnHandler() {
                    @Override
                    public void onSuccess(OutBean outBean) {
                        TaskMomentsActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                moments_cover.setImageURI(ImagebaseUtils.getLocalUri(localFilePath));
                            }
                        });
                    }

                    @Override
                    public void onError(OutBean outBean) {
                        EMLog.e("ERROR,", outBean.getRealErrorMsg());
                    }
                });
                break;
            case Crop.REQUEST_CROP:
                // The cropped file's path is uploaded as the new task logo.
                Uri uri = Crop.getOutput(data);
                if (uri != null) {
                    String filePath = uri.getPath();
                    uploadLogo(filePath);
                }
                break;
            case MomentsUtils.RESULT_CODE_FROM_MESSAGE:
                removeUnreadheaderView();
                break;
            default:
                break;
        }
    }

    /**
     * Uploads the file, takes the FILE_ID of the first returned entry and saves it as the task's
     * ICON_ID; if the response has no entries, nothing is saved but the dialog still closes. After
     * a successful save the local file is shown, so the new logo does not need to be downloaded
     * again.
     */
    private void uploadLogo(final String filePath) {
        showLoadingDlg("正在上传图片...");
        ShortConnection.uploadFile(filePath, new Bean(), new HttpPostProgressHandler() {

            @Override
            public void onProgress(long progress) {

            }

            @Override
            public void onSuccess(OutBean outBean) {
                List<Bean> beanList = outBean.getDataList();
                if (beanList != null && !beanList.isEmpty()) {
                    String fileId = beanList.get(0).getStr("FILE_ID");
                    Bean saveBean = new Bean();
                    saveBean.set(TaskBean.KEY, taskId).set(TaskBean.ICON_ID, fileId);
                    TaskService.instance().save(saveBean, new ShortConnHandler() {
                        @Override
                        public void onSuccess(OutBean outBean) {
                            TaskMomentsActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    moment_header_userImg.setImageURI(ImagebaseUtils.getLocalUri(filePath));
                                }
                            });
                        }

                        @Override
                        public void onError(OutBean outBean) {
                            EMLog.e("ERROR,", outBean.getRealErrorMsg());
                        }
                    });
                }
                // The dialog closes as soon as the save request has been started, not when the
                // save finishes.
                cancelLoadingDlg();
            }

            @Override
            public void onError(OutBean outBean) {
                EMLog.e("ERROR,", outBean.getRealErrorMsg());
                cancelLoadingDlg();
            }
        });
    }


    private void addNewOne(Bean newFeedBean) {
        // The new feed is reshaped by TaskFeedDao.reformatBean and marked SEND_STATE 2 while its
        // upload is pending.
        Bean formatBean = TaskFeedDao.reformatBean(newFeedBean);
        formatBean.set("SEND_STATE", 2);
        feedsList.add(0, formatBean);

        TaskMomentsActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                myAdapter.notifyDataSetChanged();
                // Scrolls to the top, where the new feed was inserted.
                lvFriend.setSelection(0);
            }
        });
    }

    @Override
    public void sendFeed(Bean bean) {
        showLoadingDlg("发送中...");
        final String id = bean.getStr("ID");
        new TaskMomentsServices(taskId).sendFeed(bean, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                cancelLoadingDlg();
                Bean feedData = outBean.getBean("_DATA_");
                if (feedData != null && feedData.getBoolean("DELETE")) {
                    showDeleteInfo(TaskMomentsActivity.this, taskId);
                } else {
                    showShortMsg(getString(com.melmeza.base.R.string.task_share_success));
                    TaskMomentsActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            // The row is found again by ID because other feeds may have been
                            // inserted or removed since the request started.
                            int position = findBeanPositionById(id);
                            feedsList.set(position, feedData);
                            myAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }

            @Override
            public void onError(OutBean outBean) {
                cancelLoadingDlg();
                // On failure the local copy stays in the list and the adapter is only redrawn.
                showShortMsg(getString(com.melmeza.base.R.string.task_share_fail));
                TaskMomentsActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        myAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Linear search of feedsList by ID; when no feed matches it returns 0, so the caller then
     * overwrites the first row.
     */
    private int findBeanPositionById(String id) {
        for (int i = 0; i < feedsList.size(); i++) {
            if (id.equals(feedsList.get(i).getStr("ID"))) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The dialog has only a confirm button and cannot be dismissed by touching outside it;
     * confirming deletes the task from the local TaskDao when an ID is present, finishes this
     * screen and opens TaskActivity.
     */
    private void showDeleteInfo(final BaseActivity activity, final String taskId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(activity);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setContentText(activity.getString(com.melmeza.base.R.string.task_system_delete3))
                        .hideCancelBtn().setConfirmListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        if (!TextUtils.isEmpty(taskId)) {
                            new TaskDao().delete(taskId);
                        }
                        activity.finish();
                        Intent intent = new Intent(activity, TaskActivity.class);
                        activity.startActivity(intent);
                    }
                });
            }
        });
    }

    /**
     * The handler is created while the activity is being built on the main thread, so messages
     * REFRESH_ONE and DELETE apply list changes and adapter refreshes there even when they are sent
     * from network callbacks.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MomentsUtils.REFRESH_ONE:
                    // REFRESH_ONE replaces the feed at the current POSITION and then closes the
                    // comment input. Closing also resets POSITION to -1.
                    refreshOne((Bean) msg.obj, POSITION);
                    break;
                case MomentsUtils.DELETE:
                    // For DELETE, msg.obj holds the position as a boxed Integer.
                    delete((int) msg.obj);
                    break;
            }
        }
    };

    /**
     * A negative position skips the replacement, but the adapter is still redrawn and the comment
     * input is still closed, which also resets POSITION.
     */
    private void refreshOne(Bean newFeed, int position) {
        if (position >= 0) {
            feedsList.set(position, newFeed);
        }
        if (myAdapter != null) {
            myAdapter.notifyDataSetChanged();
        }
        onClickCloseMyComment(inputLevel);
    }

    /**
     * Removes the row by index; feedDel passes the position it captured when its dialog was
     * created.
     */
    private void delete(int position) {
        feedsList.remove(position);
        if (myAdapter != null) {
            myAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Works as a toggle for the feed at POSITION: if any LIKE_USERS entry has the current user's
     * code the feed is unliked, otherwise it is liked.
     */
    public void onClickFeedLike() {
        Bean bean = myAdapter.getItem(POSITION);
        String id = bean.getStr("ID");
        List<Bean> likeBeanList = bean.getList("LIKE_USERS");
        for (Bean likeBean : likeBeanList) {
            if (likeBean.getStr("USER_CODE").equals(MomentsUtils.getUserCode())) {
                feedUnLike(id);
                return;
            }
        }
        feedLike(id);
    }

    /**
     * Loaded in render from SharedKeyValueMgr; doComment uses it to lift the tapped item above the
     * keyboard.
     */
    private int keybordHeight;//软件盘高度

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void doComment(View clickView, View convertView) {
        View itemView;
        int itemHeightTem = 0;
        if (clickView.getId() == R.id.feedComments_comment) {// 点击行
            itemView = convertView;
            int[] itemLocation = new int[2];
            int[] commentLocation = new int[2];
            itemView.getLocationInWindow(itemLocation);// item location
            clickView.getLocationInWindow(commentLocation);// comment location
            itemHeightTem = commentLocation[1] - itemLocation[1] + clickView.getHeight();
        } else {
            itemView = convertView;
            if (itemView == null) {
                // When no row view is passed, the enclosing item_view is found by walking up from
                // the tapped view.
                itemView = MomentsUtils.getParent(R.id.item_view, clickView);
            }
            if (itemView != null) {
                itemHeightTem = itemView.getHeight();
            }
        }
        final int itemHeight = itemHeightTem;
        myCommentLayout.setVisibility(View.INVISIBLE);
        getMyCommentInputLayout.setVisibility(View.VISIBLE);
        String UNAME;
        // Without a reply target, the feed owner's name is used in the hint.
        if (TO_USER_NAME == null || TextUtils.isEmpty(TO_USER_NAME)) {
            UNAME = feedsList.get(POSITION).getStr("OWNER_NAME");
        } else {
            UNAME = TO_USER_NAME;
        }
        String s;
        // Tapping the comment button gives a plain comment hint; any other tap gives a reply hint
        // that contains the target's name.
        if (clickView.getId() == R.id.showMyCommentLayout) {
            s = "评论";
        } else {
            s = "回复" + UNAME + ":";
        }
        et_feedComment.setHint(s);
        et_feedComment.setText("");
        et_feedComment.setFocusable(true);
        et_feedComment.requestFocus();
        inputMethodManager.showSoftInput(et_feedComment, 0);

        final ViewGroup group = (ViewGroup) MomentsUtils.getParent(R.id.myCommentInputLayout, et_feedComment);

        if (itemHeightTem != 0 && keybordHeight != 0) {
            // A top of 0 means the input has not been laid out yet, so the calculation is posted
            // until after layout.
            if (group.getTop() == 0) {
                group.post(new Runnable() {
                    public void run() {
                        int y = group.getTop() - keybordHeight - itemHeight;
                        Log.i("moments", "doComment: " + y + "posttion" + POSITION + "keybordHeight"
                                + keybordHeight + "group.getTop()" + group.getTop() + "itemHeight" + itemHeight);

                        lvFriend.setSelectionFromTop(POSITION + 1, y);

                    }
                });
            } else {
                int y = group.getTop() - keybordHeight - itemHeight;
                Log.i("moments", "doComment: " + y + "posttion" + POSITION + "keybordHeight"
                        + keybordHeight + "group.getTop()" + group.getTop() + "itemHeight" + itemHeight);
                lvFriend.setSelectionFromTop(POSITION + 1, y);
            }
        } else {
            lvFriend.setSelectionFromTop(POSITION + 1, 0);
        }
    }

    @Override
    public void replySomeBody(String userCode, String userName, int position, int index, String id,
                              View clickView, View convertView) {
        // Tapping your own comment asks to delete it (index is its place in COMMENTS); tapping
        // anyone else's comment opens a reply addressed to that user.
        POSITION = position;
        if (userCode.equals(MomentsUtils.getUserCode())) {
            feedCommentDel(id, index, position);
        } else {
            TO_USER_CODE = userCode;
            TO_USER_NAME = userName;
            inputLevel.setVisibility(View.VISIBLE);
            doComment(clickView, convertView);
        }
    }

    private float wide = 0.0F;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void showMyComment(final View v, int position, final View convertView,
                              boolean meLikeIt) {
        inputLevel.setVisibility(View.VISIBLE);
        myCommentLayout.setVisibility(View.VISIBLE);
        // Both arrays are overwritten by getLocationOnScreen; the starting values are never read.
        int[] viewLocation = {1, 2};
        int[] layoutLocation = {1, 2};
        v.getLocationOnScreen(viewLocation);
        inputLevel.getLocationOnScreen(layoutLocation);
        float x = viewLocation[0];
        float y = viewLocation[1];

        int h = myCommentLayout.getHeight();
        int w = myCommentLayout.getWidth();

        x = x - w;
        y = y - ((h - v.getHeight()) / 2 + layoutLocation[1]);

        myCommentLayout.setX(x - DensityUtil.dip2px(this, 10));
        myCommentLayout.setY(y);
        POSITION = position;
        LinearLayout ll_like = (LinearLayout) findViewById(R.id.ll_like);
        ll_like.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickFeedLike();
            }
        });
        LinearLayout ll_comment = (LinearLayout) findViewById(R.id.ll_comment);
        ll_comment.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                doComment(v, convertView);
            }
        });
        TextView tv_like = (TextView) findViewById(R.id.tv_like);
        // The label reflects whether the current user already likes this feed, matching the toggle
        // in onClickFeedLike.
        if (meLikeIt) {
            tv_like.setText(getString(com.melmeza.base.R.string.task_cancel));
        } else {
            tv_like.setText(getString(com.melmeza.base.R.string.task_like));
        }
        // The popup height selects the horizontal pivot fraction that onClickCloseMyComment uses
        // for its shrink animation; heights not listed fall back to 0.839.
        if (h == 124) {
            wide = 0.806f;
        } else if (h == 116) {
            wide = 0.817f;
        } else if (h == 108) {
            wide = 0.828f;
        } else if (h == 92) {
            wide = 0.850f;
        } else {
            wide = 0.839f;
        }
    }

    /**
     * Hides the keyboard and shrinks inputLevel horizontally to zero over 150 ms around the pivot
     * in wide; the popup and the input are hidden only when the animation ends. If inputLevel is
     * not visible, no animation starts and the end callback never runs. The input frame is reset
     * and hidden at once, and clear() drops the selection.
     */
    public void onClickCloseMyComment(View v) {
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

        ScaleAnimation animOut = new ScaleAnimation(1.0F, 0, 1.0F, 1.0F, Animation.RELATIVE_TO_PARENT,
                wide, Animation.RELATIVE_TO_PARENT, 1.0F);
        animOut.setInterpolator(new LinearInterpolator());
        animOut.setDuration(150);
        if (inputLevel.getVisibility() == View.VISIBLE) {
            inputLevel.startAnimation(animOut);
        }
        animOut.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                inputLevel.setVisibility(View.INVISIBLE);
                myCommentLayout.setVisibility(View.INVISIBLE);

            }
        });
        getMyCommentInputLayout.resetState();
        getMyCommentInputLayout.setVisibility(View.INVISIBLE);
        clear();
    }

    /**
     * Offers four ways to post: take a photo or video, pick from the album, write text, or share a
     * link. The first two return through onActivityResult and the last two open the share screen
     * directly.
     */
    public void toMomentShare() {
        List<CommonMenuItem> menuItems = new ArrayList<>();
        menuItems.add(CommonMenuItem.create(
                "MOMENTS_PHOTO_TAKE", getString(com.melmeza.base.R.string.attach_take_pic)));
        menuItems.add(CommonMenuItem.create(
                "MOMENTS_PHOTO_ALBUM", getString(com.melmeza.base.R.string.task_select_from_album)));
        menuItems.add(CommonMenuItem.create(
                "MOMENTS_PUBLISH_TEXT", getString(com.melmeza.base.R.string.task_publish_text)));
        menuItems.add(CommonMenuItem.create(
                "MOMENTS_SHARE_URL", getString(com.melmeza.base.R.string.task_publish_link)));

        final CommonMenuDialog dialog = new CommonMenuDialog(TaskMomentsActivity.this, menuItems);
        dialog.itemClick(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                CommonMenuItem menuItem = (CommonMenuItem) v.getTag();
                switch (menuItem.getCode()) {
                    case "MOMENTS_PHOTO_TAKE"://拍照
                        CameraHelper.openCameraWithVideo(TaskMomentsActivity.this);
                        break;
                    case "MOMENTS_PHOTO_ALBUM"://从相册中选取
                        CameraHelper.openAlbumMulti(TaskMomentsActivity.this, PHOTO_MAX_NUM, true, false);
                        break;
                    case "MOMENTS_PUBLISH_TEXT"://发表文字
                        toMomentsShareActivity(MomentsUtils.ShareType.word);
                        break;
                    case "MOMENTS_SHARE_URL"://分享链接
                        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        Object clipboard = cmb.getText();
                        if (!TextUtils.isEmpty(((CharSequence) clipboard))) {
                            String url = clipboard.toString();
                            if (url.contains("http://") || url.contains("https://")) {
                                String sub = MomentsActivity.URLMatcher(url).group(0);
                                if (sub.startsWith("http://") || sub.startsWith("https://")) {
                                    toMomentsShareActivity(MomentsUtils.ShareType.link);
                                } else {
                                    showShortMsg(getString(com.melmeza.base.R.string.Please_copy_link_address));
                                }
                            } else {
                                showShortMsg(getString(com.melmeza.base.R.string.Please_copy_link_address));
                            }
                        } else {
                            showShortMsg(getString(com.melmeza.base.R.string.Please_copy_link_address));
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Turns a camera or album result into the extras for the share screen. A FILETYPE extra marks
     * a camera result: IMAGE gives a single photo path, and VIDEO gives the video and thumbnail
     * paths. For album results, if the first picked item is a video only that video is shared,
     * with a thumbnail from MomentsUtils; otherwise all picked paths are shared as photos.
     */
    private void toMomentsShareActivity(Intent data) {
        String videoPath = "";
        String thumpath = "";
        Intent intent = new Intent(TaskMomentsActivity.this, MomentsShareActivity.class);

        ArrayList<String> paths = new ArrayList<String>();
        String filetype = data.getStringExtra("FILETYPE");
        if (StringUtils.isNotEmpty(filetype)) {
            // 相机返回的结果
            if (filetype.equals("IMAGE")) {
                // 拍照
                String photoPaths = data.getStringExtra("IMAGE_PATH");
                paths.add(photoPaths);
                TYPE_2 = MomentsUtils.ShareType.photo;
            } else if (filetype.equals("VIDEO")) {
                // 分享视频
                videoPath = data.getStringExtra("VIDEO_PATH");
                thumpath = data.getStringExtra("THUMPATH");
                TYPE_2 = MomentsUtils.ShareType.video;
            }
        } else {
            // 获取图片路径
            ArrayList<String> paths1 = CameraHelper.getMultiAlbumFilePath(TaskMomentsActivity.this, data);
            // An empty album result leaves TYPE_2 as it was before this call.
            if (paths1.size() != 0) {
                String path = paths1.get(0);
                if (ImagebaseUtils.isVideo(path)) {
                    String thumFilePath = MomentsUtils.getThumFilePath(path);
                    videoPath = path;
                    thumpath = thumFilePath;
                    TYPE_2 = MomentsUtils.ShareType.video;
                } else {
                    ArrayList<String> paths2 = CameraHelper.getMultiAlbumFilePath(TaskMomentsActivity.this, data);
                    paths.addAll(paths2);
                    TYPE_2 = MomentsUtils.ShareType.photo;
                }
            }
        }

        switch (TYPE_2) {
            case photo:
                intent.putStringArrayListExtra("PATH", paths);
                intent.putExtra("TYPE", MomentsUtils.ShareType.photo);
                break;
            case video:
                intent.putExtra("VIDEO_PATH", videoPath);
                intent.putExtra("THUMPATH", thumpath);
                intent.putExtra("TYPE", MomentsUtils.ShareType.video);
                break;
            default:
                break;
        }
        startActivityForResult(intent, MomentsUtils.RESULT_CODE_FROM_SHARE);
    }

    /**
     * Used for text and link posts: only the share type and IS_TASK are passed, and the result
     * returns as RESULT_CODE_FROM_SHARE.
     */
    public void toMomentsShareActivity(MomentsUtils.ShareType type) {
        Intent intent = new Intent(TaskMomentsActivity.this, MomentsShareActivity.class);
        intent.putExtra("TYPE", type);
        intent.putExtra("IS_TASK", true);
        startActivityForResult(intent, MomentsUtils.RESULT_CODE_FROM_SHARE);
    }

    public void toMomentsMessageActivity() {
        Intent intent = new Intent(TaskMomentsActivity.this, TaskMomentsMsgActivity.class);
        intent.putExtra("taskId", taskId);
        // Started with request RESULT_CODE_FROM_MESSAGE so that returning always clears the unread
        // header.
        startActivityForResult(intent, MomentsUtils.RESULT_CODE_FROM_MESSAGE);
    }

    /**
     * Sets POSITION back to -1 and the reply target to empty strings, so the next comment does not
     * reuse the previous target.
     */
    private void clear() {
        POSITION = -1;
        TO_USER_NAME = "";
        TO_USER_CODE = "";
    }

    @Override
    public void feedDel(final int position) {
        final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(this);
        dialog.setContentText(getString(com.melmeza.base.R.string.task_delete_confirm))
                .setConfirmListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        Bean feedBean = myAdapter.getItem(position);

                        final String id = feedBean.getStr("ID");
                        if (feedBean.getInt("SEND_STATE") == 3) {
                            new TaskFeedDao(taskId).delete(id);
                            // Both paths go through handler, so the row is removed on the main
                            // thread even when the server callback arrives on another thread.
                            handler.sendMessage(handler.obtainMessage(MomentsUtils.DELETE, position));
                        } else {
                            new TaskMomentsServices(taskId).feedDelete(id, new ShortConnHandler() {
                                @Override
                                public void onSuccess(OutBean outBean) {
                                    handler.sendMessage(handler.obtainMessage(MomentsUtils.DELETE, position));
                                }

                                @Override
                                public void onError(OutBean outBean) {
                                }
                            });
                        }
                    }
                });
    }

    private void feedCommentDel(final String id, final int index, final int position) {
        final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(this);
        dialog.setContentText(getString(com.melmeza.base.R.string.task_delete_confirm)).setConfirmListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                deleteComment(id, index, position);
            }
        });
    }

    @Override
    public void deleteComment(String id, final int index, final int position) {
        POSITION = position;
        new TaskMomentsServices(taskId).feedCommentDelete(id, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                Bean bean = myAdapter.getItem(position);
                List<Bean> commentBeanList = bean.getList("COMMENTS");
                commentBeanList.remove(index);
                handler.sendMessage(handler.obtainMessage(MomentsUtils.REFRESH_ONE, bean));
            }

            @Override
            public void onError(OutBean outBean) {
            }
        });
    }

    /**
     * On success, an entry for the current user is added to LIKE_USERS in memory; the list is
     * stored back on the bean when that key was absent, so the new entry is kept.
     */
    private void feedLike(final String feedId) {
        TaskMomentsServices momentsServices = new TaskMomentsServices(taskId);
        momentsServices.like(feedId, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                Bean bean = myAdapter.getItem(POSITION);
                List<Bean> likeBeanList = bean.getList("LIKE_USERS");
                if (!bean.contains("LIKE_USERS")) {
                    bean.set("LIKE_USERS", likeBeanList);
                }
                Bean likeBean = new Bean();
                likeBean.set("USER_NAME", MomentsUtils.getUserName());
                likeBean.set("USER_CODE", MomentsUtils.getUserCode());
                likeBeanList.add(likeBean);
                handler.sendMessage(handler.obtainMessage(MomentsUtils.REFRESH_ONE, bean));
            }

            @Override
            public void onError(OutBean outBean) {
            }
        });
    }

    /**
     * On success, removes the first LIKE_USERS entry with the current user's code; the break
     * leaves the for-each loop straight after the removal, so iteration does not continue over the
     * changed list.
     */
    private void feedUnLike(String feedId) {
        new TaskMomentsServices(taskId);
        TaskMomentsServices.unlike(feedId, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                Bean bean = myAdapter.getItem(POSITION);
                List<Bean> likeBeanList = bean.getList("LIKE_USERS");
                for (Bean likeBean : likeBeanList) {
                    if (likeBean.getStr("USER_CODE").equals(MomentsUtils.getUserCode())) {
                        likeBeanList.remove(likeBean);
                        break;
                    }
                }
                handler.sendMessage(handler.obtainMessage(MomentsUtils.REFRESH_ONE, bean));
            }

            @Override
            public void onError(OutBean outBean) {
            }
        });
    }

    /**
     * Builds the comment with a fresh random ID, the selected feed, the current user and the reply
     * target, then appends the server's returned comment to the feed's COMMENTS and refreshes that
     * row.
     */
    private void feedComment(String feedId) {
        TaskMomentsServices momentsServices = new TaskMomentsServices(taskId);
        String content = et_feedComment.getText().toString();
        Bean bean = new Bean();
        bean.set("ID", Lang.getUUID());
        bean.set("FEED_ID", feedId);
        bean.set("USER_NAME", MomentsUtils.getUserName());
        bean.set("USER_CODE", MomentsUtils.getUserCode());
        bean.set("TO_NAME", TO_USER_NAME);
        bean.set("TO_CODE", TO_USER_CODE);
        bean.set("CONTENT", content);
        momentsServices.addComment(bean, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                Bean bean = myAdapter.getItem(POSITION);
                List<Bean> commentBeanList = bean.getList("COMMENTS");
                commentBeanList.add((Bean) outBean.getData());
                bean.set("COMMENTS", commentBeanList);
                handler.sendMessage(handler.obtainMessage(MomentsUtils.REFRESH_ONE, bean));
            }

            @Override
            public void onError(OutBean outBean) {
                // On failure the input stays open and the text is kept, since no REFRESH_ONE is
                // posted.
                showShortMsg(getString(com.melmeza.base.R.string.task_feed_fail));
            }
        });
    }

    /**
     * Fills the unread banner with the sender icon of the top message from TaskMsgServices, using
     * that sender's name for the placeholder image, plus the unread count.
     */
    private void doMomentsMessage(int unreadCount) {
        ImageView msgUserImgView = (ImageView) msgHeadView.findViewById(R.id.msgUserImg);
        TextView msgTextView = (TextView) msgHeadView.findViewById(R.id.msgText);
        String topOneCouser = new TaskMsgServices(taskId).getTopOneMessage().getStr("FROM_CODE");
        String url = ImagebaseUtils.getUserIconUrl(topOneCouser);
        ImageLoaderUtils.displayImage(url, msgUserImgView, ImagebaseUtils
                        .getUserImageOptions(new TaskMsgServices(taskId).getTopOneMessage().getStr
                                        ("FROM_NAME"),
                                msgUserImgView, BuildConfig.userImageOptionsShowtextNum),
                ImageLoaderParam.getIconImageParam());
        msgTextView.setText(unreadCount + "条未读消息");
    }

    private void removeUnreadheaderView() {
        TaskMomentsActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                lvFriend.removeHeaderView(msgHeadView);
            }
        });
    }

    /**
     * The cover is loaded only when the task has a COVER_IMAGE, and the hint view is hidden only
     * in that case.
     */
    private void loadCover() {
        if (null != taskBean) {
            if (taskBean.isNotEmpty(TaskBean.COVER_IMAGE)) {
                hint_work.setVisibility(View.GONE);
                String cover_image = taskBean.getStr(TaskBean.COVER_IMAGE);
                String url = ImagebaseUtils.getImageUrl(cover_image);
                ImageLoaderUtils.displayImage(url, moments_cover,
                        ImagebaseUtils.getMomentDefaultOptions(), ImageLoaderParam.getTaskImageParam());
            }
        }
    }

    /**
     * Picks the logo in this order: the task's ICON_ID image, then the owner's user icon with a
     * name placeholder when OWNER_NAME is set, and otherwise the logged-in user's icon.
     */
    private void loadLogo() {
        if (taskBean != null) {
            if (taskBean.isNotEmpty(TaskBean.ICON_ID)) {
                String url = ImagebaseUtils.getImageUrl(taskBean.getStr(TaskBean.ICON_ID));
                ImageLoaderUtils.displayImage(url, moment_header_userImg,
                        ImagebaseUtils.getDefaultOptions(), ImageLoaderParam.getIconImageParam());
            } else if (!taskBean.getStr("OWNER_NAME").equals("") && taskBean.getStr("OWNER_NAME") != null) {
                String url = ImagebaseUtils.getUserIconUrl(taskBean.getStr("OWNER"));

                ImageLoaderService.getInstance().displayImage(url, moment_header_userImg,
                        ImagebaseUtils.getUserImageOptions(taskBean.getStr("OWNER_NAME"),
                                moment_header_userImg, BuildConfig.userImageOptionsShowtextNum),
                        ImageLoaderParam.getIconImageParam());
            } else {
                UserLoginInfo currUser = EMSessionManager.getLoginInfo();
                String url = ImagebaseUtils.getUserIconUrl(currUser.getCode());
                ImageLoaderService.getInstance().displayImage(url, moment_header_userImg,
                        ImagebaseUtils.getUserImageOptions(currUser.getName(),
                                moment_header_userImg, BuildConfig.userImageOptionsShowtextNum),
                        ImageLoaderParam.getIconImageParam());
            }

        }
    }
}

/*
 * Shows the moments feed list and handles posting, liking, commenting and deleting in it. onCreate
 * runs initView, initData and initEvent in that order, and initData loads locally stored feeds
 * into feedsList, which MomentsAdapter renders. List changes edit feedsList in place and then
 * notify the adapter; most network callbacks reach the main thread through handler, handler.post
 * or runOnUiThread. POSITION, TO_USER_CODE and TO_USER_NAME hold the feed and reply target chosen
 * by showMyComment or replySomeBody, and clear() resets them when the input panel closes. Share
 * flows go out through a menu to camera, album or share screens and return through
 * onActivityResult.
 */
package com.melmeza.cochat.moments.activity;

import android.annotation.TargetApi;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.SharedKeyValueMgr;
import com.melmeza.base.utils.DensityUtil;
import com.melmeza.base.utils.ImageLoaderUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.dialog.CommonMenuDialog;
import com.melmeza.cochat.dialog.ConfirmAndCancelDialog;
import com.melmeza.cochat.moments.MomentsUtils;
import com.melmeza.cochat.moments.MomentsUtils.ShareType;
import com.melmeza.cochat.moments.adapter.MomentsAdapter;
import com.melmeza.cochat.moments.widget.MomentsListView;
import com.melmeza.cochat.utils.CameraHelper;
import com.melmeza.cochat.widget.EditFrameView;
import com.melmeza.echat.R;
import com.melmeza.function.dao.FeedDao;
import com.melmeza.function.dao.TaskFeedDao;
import com.melmeza.function.dis.EMRedFlagEvent;
import com.melmeza.function.dis.RedFlagEventMgr;
import com.melmeza.function.jobTask.FriendC.MomentsServices;
import com.melmeza.function.moments.FeedMessageServices;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 工作圈
 */
public class MomentsActivity extends MomentsBaseActivity {

    /**
     * Pattern used by URLMatcher, with two alternatives. The first is an http, https or ftp scheme
     * followed by a host, a 2 to 4 letter suffix, an optional port and an optional path. The
     * second is a host beginning with www, with the same suffix, port and path parts. The split
     * string literal joins into a plain {0,1} quantifier on the s.
     */
    public static String str = "((http[s]{0," + "1}|ftp)://[a-zA-Z0-9\\.\\-]+\\.([a-zA-Z]{2,4})(:\\d+)?(/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?)|(www.[a-zA-Z0-9\\.\\-]+\\.([a-zA-Z]{2,4})(:\\d+)?(/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?)";

    /**
     * Largest number of items the album picker may return when it is opened from toMomentShare.
     */
    public static final int PHOTO_MAX_NUM = 9;
    private MomentsListView lvFriend;
    private RelativeLayout inputLevel;
    private LinearLayout myCommentLayout;

    private EditFrameView getMyCommentInputLayout;
    private EditText et_feedComment;
    private InputMethodManager inputMethodManager;
    private MomentsAdapter myAdapter;
    /**
     * Stored keyboard height in pixels, read in initData with a default of 0. A value of 0 makes
     * doComment skip the alignment of the feed above the keyboard.
     */
    private int keybordHeight;

    private List<Bean> feedsList;
    private MomentsServices momentsServices;


    /**
     * Adapter index of the feed the comment menu or input panel is acting on. -1 means none;
     * clear() sets it back to -1 when the panel closes.
     */
    private int POSITION = -1;
    /**
     * Horizontal pivot, as a fraction of the panel width, for the shrink animation in
     * onClickCloseMyComment. showMyComment sets it from the menu height.
     */
    private float wide = 0;
    private View msgHeadView;

    private String TO_USER_CODE;// 被回复评论人id
    private String TO_USER_NAME;// 被回复评论人名字

    /**
     * Share type picked by toMomentsShareActivity(Intent). Because it is a field, it keeps its
     * last value between calls.
     */
    private ShareType TYPE = ShareType.def;

    private ImageView coverView;
    private ImageView userHeadView;
    private TextView hint_work;

    public MomentsActivity(){
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, because initView looks up its views by id.
        setContentView(R.layout.activity_moments_list);
        setBarTitle(com.melmeza.base.R.string.moments);
        // initData relies on lvFriend, coverView and hint_work from initView, and initEvent
        // attaches listeners to views from both. Changing this order would dereference null
        // fields.
        initView();
        initData();
        initEvent();
    }

    public void addemoji(View view){

    }

    private void initView() {
        // The shared layout also carries a chat button and a task logo. This screen hides both.
        findViewById(R.id.toChat).setVisibility(View.GONE);
        lvFriend = (MomentsListView) findViewById(R.id.moments_feeds);
        inputLevel = (RelativeLayout) findViewById(R.id.inputLevel);
        myCommentLayout = (LinearLayout) inputLevel.findViewById(R.id.myCommentLayout);
        getMyCommentInputLayout = (EditFrameView) inputLevel.findViewById(R.id.myCommentInputLayout);
        // Switches the shared edit frame into its emoji-enabled editing mode. The text field is
        // then taken from the frame, so sends and hints go through the same EditText.
        getMyCommentInputLayout.setMode("EDIT_WITH_EMOJI");
        et_feedComment = getMyCommentInputLayout.getEditText();
        inputMethodManager = (InputMethodManager) getBaseContext().getSystemService(getBaseContext().INPUT_METHOD_SERVICE);
        // Closes any keyboard left open when the screen starts, using the window token of the root
        // view.
        inputMethodManager.hideSoftInputFromWindow(findViewById(R.id.main).getWindowToken(), 0);
        // 设置任务logo
        findViewById(R.id.ll_task).setVisibility(View.GONE);

        coverView = findViewById(R.id.moments_cover);
        userHeadView = findViewById(R.id.moment_header_userImg);
        hint_work = findViewById(R.id.hint_work);
    }

    private void initData() {
        momentsServices = new MomentsServices();
        // Loads the first batch of at most 10 feeds from the service before any server refresh.
        // The adapter is built over this same list object, so later edits to feedsList show up
        // after notifyDataSetChanged.
        feedsList = momentsServices.getFeeds("", 10);
        myAdapter = new MomentsAdapter(this, R.layout.row_moments_list, feedsList);
        lvFriend.setAdapter(myAdapter);
        loadCover();
        int unRead = 0;
        // The unread count is read before clearLedFlag-style clearing further down. Reversing the
        // two steps would always find 0 unread and never add the header.
        EMRedFlagEvent mRFE = RedFlagEventMgr.instance().find(RedFlagEventMgr.MOMENTS_CODE);
        if (mRFE != null){
            unRead = mRFE.getUnread();
        }
        // The header row is added only when there is at least one unread message. Tapping it opens
        // the message list, and the RESULT_CODE_FROM_MESSAGE result removes it again.
        if (unRead > 0) {
            msgHeadView = getLayoutInflater().inflate(R.layout.row_moments_list_header_message, null);
            lvFriend.addHeaderView(msgHeadView);
            doMomentsMessage(unRead);
            msgHeadView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toMomentsMessageActivity();
                }
            });
        }
        keybordHeight = SharedKeyValueMgr.getValue("KEYBOARD_HEIGHT", 0);
        // After the count has been captured, the moments red flag is cleared so the badge
        // disappears once the screen is open.
        RedFlagEventMgr.instance().clearRedFlagAndUserCode(RedFlagEventMgr.MOMENTS_CODE);
        MomentsServices.syncLocalTaskData();
    }

    private void initEvent() {
        setBarRightDrawable(R.drawable.popup_write, new OnClickListener() {
            @Override
            public void onClick(View v) {
                toMomentShare();
            }
        });

        // The text argument is not used. feedComment reads the EditText itself, and nothing is
        // sent while POSITION is -1, that is, while no feed is selected.
        getMyCommentInputLayout.setOnSendListener(new EditFrameView.OnSendListener() {
            @Override
            public void onSend(String txt) {
                if (POSITION > -1) {
                    String feedId = myAdapter.getItem(POSITION).getStr("ID");
                    feedComment(feedId);
                }
            }
        });

        coverView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toChangeCover(v);
            }
        });
        // Tapping the own avatar in the header opens the current user's own moments page.
        userHeadView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String userCode = MomentsUtils.getUserCode();
                String userName = MomentsUtils.getUserName();
                MomentsUtils.toMomentsMeActivity(MomentsActivity.this, userCode, userName);
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Chooses the context menu resource by the id of the long-pressed view. Views other than
        // the share button and the cover get no extra items.
        switch (v.getId()) {
            case R.id.right_image:
                getMenuInflater().inflate(R.menu.moments_list_share, menu);
                break;
            case R.id.moments_cover:
                getMenuInflater().inflate(R.menu.moments_list_cover, menu);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are dropped except for RESULT_CODE_FROM_MESSAGE. Coming back from the
        // message list removes the unread header whatever the result code.
        if (resultCode != RESULT_CANCELED
                || requestCode == MomentsUtils.RESULT_CODE_FROM_MESSAGE) {
            switch (requestCode) {
                case CameraHelper.RESULT_CODE_FROM_CAMERA:
                case CameraHelper.RESULT_CODE_FROM_ALBUM:
                    toMomentsShareActivity(data);
                    break;
                case MomentsUtils.RESULT_CODE_FROM_SHARE:
                    // The returned JSON is parsed off the main thread. sendFeed starts the upload
                    // before addNewOne posts the local copy to index 0, and sendFeed's success
                    // path later finds that copy by its ID.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            Bean feedBean = JsonUtils.toBean(data.getExtras().getString("feedBean"));
                            sendFeed(feedBean);
                            addNewOne(feedBean);
                        }
                    }).start();
                    break;
                case MomentsUtils.RESULT_CODE_FROM_MESSAGE:
                    removeUnreadheaderView();
                    break;
                case MomentsUtils.RESULT_CODE_FROM_CHANGECOVER:
                    // The cover screen returns the chosen file path as a serializable extra. It is
                    // shown at once from the local file, and the empty-cover hint is hidden.
                    String filePath = (String) data.getExtras().getSerializable("file");
                    coverView.setImageURI(ImagebaseUtils.getLocalUri(filePath));
                    findViewById(R.id.hint_work).setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Inserts the new feed at the top of the list with SEND_STATE 2 and scrolls to it. The list
     * edit is posted with runOnUiThread because this is called from the background thread in
     * onActivityResult.
     */
    private void addNewOne(Bean newFeedBean) {
        final Bean paramBean = FeedDao.reformatBean(newFeedBean);
        paramBean.set("SEND_STATE", 2);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                feedsList.add(0, paramBean);
                myAdapter.notifyDataSetChanged();
                lvFriend.setSelection(0);
            }
        });
    }

    @Override
    public void sendFeed(Bean saveBean) {
        showLoadingDlg("发送中...");
        final String id = saveBean.getStr("ID");
        momentsServices.sendFeed(saveBean, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                final Bean sentBean = outBean.getBean("_DATA_");
                cancelLoadingDlg();
                showShortMsg("分享成功");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // findBeanPositionById returns 0 when the ID is absent. If the local copy
                        // is not in the list yet, the top entry is the one replaced.
                        feedsList.set(findBeanPositionById(id), sentBean);
                        myAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onError(OutBean outBean) {
                cancelLoadingDlg();
                EMLog.e("ERROR,", outBean.getRealErrorMsg());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (Bean b : feedsList) {
                            if (id.equals(b.getStr("ID"))) {
                                b.set("SEND_STATE", 3);
                            }
                        }
                        myAdapter.notifyDataSetChanged();
                        showShortMsg(getString(com.melmeza.base.R.string.task_share_fail));
                    }
                });
            }
        });
    }

    /**
     * Linear search for the first feed whose ID equals id. It returns 0, not -1, when nothing
     * matches, so callers always get a usable index into a non-empty list. Example: IDs [a, b, c]
     * with id c gives 2, and with id x gives 0.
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
     * Network callbacks post here so list changes run on the main thread. REFRESH replaces the
     * whole list and NEXTPAGE appends a page. REFRESH_ONE replaces the entry at POSITION with
     * msg.obj. DELETE removes the entry at the index in msg.obj.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MomentsUtils.NEXTPAGE:
                    nextPage((List<Bean>) msg.obj);
                    break;
                case MomentsUtils.REFRESH_ONE:
                    refreshOne((Bean) msg.obj, POSITION);
                    break;
                case MomentsUtils.REFRESH:
                    refresh((List<Bean>) msg.obj);
                    break;
                case MomentsUtils.DELETE:
                    delete((Integer) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Appends a further page at the end of the list. The null check covers messages that arrive
     * before initData has created the adapter.
     */
    private void nextPage(List<Bean> feedsList_) {
        this.feedsList.addAll(feedsList_);
        if (myAdapter != null) {
            myAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The POSITION parameter shadows the field. A negative index leaves the list as it is, but the
     * adapter is still notified. The call always ends by closing the comment panel, and that close
     * resets the selection fields through clear().
     */
    private void refreshOne(Bean feed, int POSITION) {
        if (POSITION >= 0) {
            this.feedsList.set(POSITION, feed);
        }
        if (myAdapter != null) {
            myAdapter.notifyDataSetChanged();
        }
        onClickCloseMyComment(inputLevel);
    }

    /**
     * Replaces the contents of the list object rather than assigning a new list, so the adapter
     * keeps the same backing list.
     */
    private void refresh(List<Bean> feedsList_) {
        this.feedsList.clear();
        this.feedsList.addAll(feedsList_);
        if (myAdapter != null) {
            myAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes by int index. The Integer from the DELETE message is unboxed before the call, so the
     * remove(int) overload is used rather than remove(Object).
     */
    private void delete(int POSITION) {
        this.feedsList.remove(POSITION);
        if (myAdapter != null) {
            myAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Toggles the current user's like on the feed at POSITION. It scans LIKE_USERS for the user's
     * code: if found, it sends unlike, otherwise like. The action menu is hidden first, and both
     * callbacks read POSITION again when the server answers.
     */
    private void onClickFeedLike() {
        myCommentLayout.setVisibility(View.INVISIBLE);
        Bean feedBean = myAdapter.getItem(POSITION);
        String feedID = feedBean.getStr("ID");
        List<Bean> likeBeanList = feedBean.getList("LIKE_USERS");
        boolean isIncludeBean = false;
        for (Bean b : likeBeanList) {
            if (b.getStr("USER_CODE").equals(MomentsUtils.getUserCode())) {
                isIncludeBean = true;
                break;
            }
        }
        if (isIncludeBean) {
            feedUnLike(feedID);
        } else {
            feedLike(feedID);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void doComment(View v, View view) {
        int itemHeight = 0;
        // When a comment line was tapped, the height to keep visible runs from the top of the feed
        // row to the bottom of the tapped comment. Example: row at window y 300, comment at y 700
        // with height 50 gives 700 - 300 + 50 = 450.
        if (v.getId() == R.id.feedComments_comment) {
            // 如果是评论view，就获取整体item的布局
            int[] feedLocation = new int[2];
            int[] commentLocation = new int[2];
            view.getLocationInWindow(feedLocation);
            v.getLocationInWindow(commentLocation);
            itemHeight = (commentLocation[1] - feedLocation[1] + v.getHeight());
        } else {
            // Otherwise the height of the whole feed row is used, looking up the ancestor with id
            // item_view when no row was passed. If neither view is found, itemHeight stays 0 and
            // the list simply scrolls the row to the top.
            if (view == null) {
                view = MomentsUtils.getParent(R.id.item_view, v);
            }
            if (view != null) {
                itemHeight = view.getHeight();
            }
        }

        myCommentLayout.setVisibility(View.INVISIBLE);
        getMyCommentInputLayout.setVisibility(View.VISIBLE);
        String replyName = "";
        // A reply target set by replySomeBody takes priority. After clear() it is an empty string,
        // so the feed owner's name is used instead.
        if (TO_USER_NAME != null && !TextUtils.isEmpty(TO_USER_NAME)) {
            replyName = TO_USER_NAME;
        } else {
            replyName = feedsList.get(POSITION).getStr("OWNER_NAME");
        }
        String hint = "";
        // Opening from the plain comment button gives the comment hint. Any other source gives the
        // reply hint that names replyName.
        if (v.getId() == R.id.showMyCommentLayout) {
            hint = "评论";
        } else {
            hint = "回复" + replyName + ":";
        }
        et_feedComment.setHint(hint);
        et_feedComment.setText("");
        et_feedComment.setFocusable(true);
        et_feedComment.requestFocus();
        inputMethodManager.showSoftInput(et_feedComment, 0);
        final ViewGroup group = (ViewGroup) MomentsUtils.getParent(R.id.myCommentInputLayout, et_feedComment);
        Log.i("moments", "posttion" + POSITION);
        inputMethodManager.showSoftInput(et_feedComment, 0);
        // The offset is the input group's top minus the keyboard height minus the height to show.
        // Example: top 1800, keyboard 800, item 450 gives 550, so list row POSITION + 1 is placed
        // 550 px below the list top.
        if (itemHeight != 0 && keybordHeight != 0) { // 评论的时候，让这条消息位于编辑框的上面
            final int finalItemHeight = itemHeight;// 应该需要的高度
            // A top of 0 is taken to mean the input group has not been laid out yet. The same
            // calculation is then posted to run after the pending layout, when getTop returns a
            // real value.
            if (group.getTop() == 0) {
                group.post(new Runnable() {
                    @Override
                    public void run() {
                        int waiting = group.getTop() - keybordHeight - finalItemHeight;
                        Log.i("moments", "doComment: " + waiting + "posttion" + POSITION + "keybordHeight" + keybordHeight + "group.getTop()" + group.getTop() + "itemHeight" + finalItemHeight);
                        lvFriend.setSelectionFromTop(POSITION + 1, waiting);
                    }
                });
            } else {
                int waiting = group.getTop() - keybordHeight - itemHeight;
                Log.i("moments", "doComment: " + waiting + "posttion" + POSITION + "keybordHeight" + keybordHeight + "group.getTop()" + group.getTop() + "itemHeight" + itemHeight);
                lvFriend.setSelectionFromTop(POSITION + 1, waiting);
            }
        } else {
            // Without both heights, the row is scrolled flush to the top of the list.
            lvFriend.setSelectionFromTop(POSITION + 1, 0);
        }

    }

    @Override
    public void replySomeBody(String userCode, String userName, int POSITION, int index, final String commentCode, View v, View v2) {
        this.POSITION = POSITION;
        if (userCode.equals(MomentsUtils.getUserCode())) {
            feedCommentDel(commentCode, index, POSITION);
        } else {
            this.TO_USER_CODE = userCode;
            this.TO_USER_NAME = userName;
            inputLevel.setVisibility(View.VISIBLE);
            doComment(v, v2);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void showMyComment(View v, int position, View view, boolean isLike) {
        inputLevel.setVisibility(View.VISIBLE);
        myCommentLayout.setVisibility(View.VISIBLE);
        // The initial values are overwritten by getLocationOnScreen. Only the array size of 2
        // matters.
        int[] viewLocation = {1, 2};
        int[] parentLocation = {1, 2};
        v.getLocationOnScreen(viewLocation);
        inputLevel.getLocationOnScreen(parentLocation);

        float x = (float) viewLocation[0];
        float y = (float) viewLocation[1];

        // Width and height are read after the popup is made visible. Before its first layout pass
        // they can still be 0.
        int h = myCommentLayout.getHeight();
        int w = myCommentLayout.getWidth();

        x = x - w;
        // (h - v.getHeight()) / 2 is integer division, so an odd difference drops its half pixel.
        y = y - (((h - v.getHeight()) / 2) + parentLocation[1]);

        myCommentLayout.setX(x - DensityUtil.dip2px(this, 10));
        myCommentLayout.setY(y);

        POSITION = position;
        LinearLayout ll_like = (LinearLayout) findViewById(R.id.ll_like);
        // The listeners are set again on every show, so each click acts on the feed selected by
        // this call.
        ll_like.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickFeedLike();
            }
        });
        LinearLayout ll_comment = (LinearLayout) findViewById(R.id.ll_comment);
        ll_comment.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v_) {
                doComment(v, view);
            }
        });

        // 设置文案
        TextView tv_like = (TextView) findViewById(R.id.tv_like);
        // The tag on the like button must be a Boolean. true means the user already likes the
        // feed, so the label offers cancel.
        if ((Boolean) v.getTag()) {
            tv_like.setText(getString(com.melmeza.base.R.string.task_cancel));
        } else {
            tv_like.setText(getString(com.melmeza.base.R.string.task_like));
        }

        // Picks the pivot fraction used when the popup shrinks closed, chosen by the popup's
        // measured height. Any height not listed falls back to 0.839.
        if (h == 124) {
            wide = (float) 0.806;
        } else if (h == 116) {
            wide = (float) 0.817;
        } else if (h == 108) {
            wide = (float) 0.828;
        } else if (h == 92) {
            wide = (float) 0.850;
        } else {
            wide = (float) 0.839;
        }
    }

    public void onClickCloseMyComment(View view) {
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0); // 强制隐藏键盘
        // Shrinks inputLevel horizontally from full width to zero over 150 ms, around the point at
        // fraction wide across and at the bottom edge. Height stays unchanged.
        ScaleAnimation anim = new ScaleAnimation(1f, 0.0f, 1f, 1.0f, Animation.RELATIVE_TO_SELF, wide, Animation.RELATIVE_TO_SELF, 1f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(150);
        // The animation runs only if the panel is visible. The listener that hides inputLevel and
        // the popup runs only at the end of a started animation, so a hidden panel is left as it
        // is.
        if (inputLevel.getVisibility() == View.VISIBLE)
            inputLevel.startAnimation(anim);
        anim.setAnimationListener(new AnimationListener() {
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
        // The input frame is reset and hidden at once, without waiting for the animation. clear()
        // then drops the selected feed and reply target, so a later send is ignored until a feed
        // is chosen again.
        getMyCommentInputLayout.resetState();
        getMyCommentInputLayout.setVisibility(View.INVISIBLE);
        clear();
    }

    /**
     * Offers four ways to post: camera, album, link and text. Camera and album results come back
     * in onActivityResult and go through toMomentsShareActivity(Intent); text and link open the
     * share screen directly with their type.
     */
    public void toMomentShare() {
        final List<CommonMenuItem> menuItems = new ArrayList<>();
        menuItems.add(CommonMenuItem.create("MOMENTS_PHOTO_TAKE", getString(com.melmeza.base.R.string.attach_take_pic)));
        menuItems.add(CommonMenuItem.create("MOMENTS_PHOTO_ALBUM", getString(com.melmeza.base.R.string.task_select_from_album)));
        menuItems.add(CommonMenuItem.create("MOMENTS_SHARE_URL", getString(com.melmeza.base.R.string.task_publish_link)));
        menuItems.add(CommonMenuItem.create("MOMENTS_PUBLISH_TEXT", getString(com.melmeza.base.R.string.task_publish_text)));

        final CommonMenuDialog dialog = new CommonMenuDialog(this, menuItems);
        dialog.itemClick(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                CommonMenuItem menuItem = (CommonMenuItem) v.getTag();
                if (menuItem.getCode().equals("MOMENTS_PHOTO_TAKE")) {
                    CameraHelper.openCameraWithVideo(MomentsActivity.this);
                } else if ("MOMENTS_PHOTO_ALBUM".equals(menuItem.getCode())) {
                    // 相册最多只能选9张照片
                    CameraHelper.openAlbumMulti(MomentsActivity.this, PHOTO_MAX_NUM, true, false);
                } else if ("MOMENTS_PUBLISH_TEXT".equals(menuItem.getCode())) {
                    toMomentsShareActivity(ShareType.word);
                } else if ("MOMENTS_SHARE_URL".equals(menuItem.getCode())) {
                    ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    // 得到剪贴板中的文本内容
                    CharSequence sequence = cmb.getText();
                    if (!TextUtils.isEmpty(sequence)){
                        String urlLast = sequence.toString();
                        if(urlLast.contains("http://")||urlLast.contains("https://")){
                            String url = "";
                            try {
                                Matcher m = URLMatcher(urlLast);
                                if (m!=null) {
                                    url = m.group(0);
                                }
                            } catch (Exception e) {
                                EMLog.e("error", e.getStackTrace().toString());
                            }
                            if (url.startsWith("http://") || url.startsWith("https://")) {
                                toMomentsShareActivity(ShareType.link);
                            } else {
                                showShortMsg(getString(com.melmeza.base.R.string.Please_copy_link_address));
                            }
                        }else{
                            showShortMsg(getString(com.melmeza.base.R.string.Please_copy_link_address));
                        }
                    }else{
                        showShortMsg(getString(com.melmeza.base.R.string.Please_copy_link_address));
                    }
                }
            }
        });
    }

    /**
     * Compiles str and returns a matcher positioned on the first match in url, after printing that
     * match to standard output. It returns null when nothing matches. The caller reads group(0)
     * from the returned matcher.
     */
    public static Matcher URLMatcher(String url) {
        Pattern pattern;
        Matcher matcher;
        pattern = Pattern.compile(str);
        matcher = pattern.matcher(url);
        if (matcher.find()) {
            System.out.println(matcher.group(0)); // 表达式的分组
            return matcher;
        }
        matcher = pattern.matcher(url);
        if (matcher.find()) {
            System.out.println(matcher.group(0)); // 表达式的分组
            return matcher;
        }
        matcher = pattern.matcher(url);
        if (matcher.find()) {
            System.out.println(matcher.group(0)); // 表达式的分组
            return matcher;
        }
        matcher = pattern.matcher(url);
        if (matcher.find()) {
            System.out.println(matcher.group(0)); // 表达式的分组
            return matcher;
        }
        matcher = pattern.matcher(url);
        if (matcher.find()) {
            System.out.println(matcher.group(0)); // 表达式的分组
            return matcher;
        }
        System.out.println("匹配不到yyyy域名");
        matcher = pattern.matcher(url);
        if (matcher.find()) {
            System.out.println(matcher.group(0)); // 表达式的分组
            return matcher;
        }
        matcher = pattern.matcher(url);
        if (matcher.find()) {
            System.out.println(matcher.group(0)); // 表达式的分组
            return matcher;
        }
        return null;
    }

    /**
     * Shows a one-item menu over the cover. Choosing the item starts ChangeCoverActivity, whose
     * result onActivityResult handles under RESULT_CODE_FROM_CHANGECOVER.
     */
    public void toChangeCover(View v) {
        final List<CommonMenuItem> menuItems = new ArrayList<>();
        menuItems.add(CommonMenuItem.create("MOMENTS_CHANGE_COVER", "更换相册封面"));
        final CommonMenuDialog dialog = new CommonMenuDialog(this, menuItems);
        dialog.itemClick(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                CommonMenuItem clickMenuItem = (CommonMenuItem) v.getTag();
                if (clickMenuItem.getCode().equals("MOMENTS_CHANGE_COVER")) {
                    Intent intent = new Intent(MomentsActivity.this, ChangeCoverActivity.class);
                    startActivityForResult(intent, MomentsUtils.RESULT_CODE_FROM_CHANGECOVER);
                }
            }
        });
    }

    /**
     * Builds the share-screen intent from a camera or album result. A FILETYPE extra marks a
     * camera result: IMAGE gives one photo path, and VIDEO gives the video and thumbnail paths.
     * Without it, the album paths are read. If the first album path is a video, only that file is
     * sent, with a generated thumbnail; otherwise every path is sent as a photo.
     */
    private void toMomentsShareActivity(Intent data) {
        Intent intent = new Intent(this, MomentsShareActivity.class);
        ArrayList<String> path = new ArrayList<>();
        String vPath = "";
        String tPath = "";

        String type = data.getStringExtra("FILETYPE");

        if (StringUtils.isNotEmpty(type)) {// 拍照
            if (type.equals("IMAGE")) {
                String imgPath = data.getStringExtra("IMAGE_PATH");
                path.add(imgPath);
                TYPE = ShareType.photo;
            } else if (type.equals("VIDEO")) {
                vPath = data.getStringExtra("VIDEO_PATH");
                tPath = data.getStringExtra("THUMPATH");
                TYPE = ShareType.video;
            }
        } else {
            ArrayList<String> lists = CameraHelper.getMultiAlbumFilePath(this, data);
            if (lists.size() != 0) {
                String first = lists.get(0);
                boolean isVideo = ImagebaseUtils.isVideo(first);
                if (isVideo) {
                    vPath = first;
                    tPath = MomentsUtils.getThumFilePath(first);
                    TYPE = ShareType.video;
                } else {
                    path.addAll(CameraHelper.getMultiAlbumFilePath(this, data));
                    TYPE = ShareType.photo;
                }
            }
        }
        // The extras follow the TYPE field. If neither branch above set it, for example after an
        // empty album result, the type from an earlier call is used, or no extras at all while it
        // is still def.
        switch (TYPE) {
            case video:
                intent.putExtra("VIDEO_PATH", vPath);
                intent.putExtra("THUMPATH", tPath);
                intent.putExtra("TYPE", ShareType.video);
                break;
            case photo:
                intent.putStringArrayListExtra("PATH", path);
                intent.putExtra("TYPE", ShareType.photo);
                break;
            default:
                break;
        }
        startActivityForResult(intent, MomentsUtils.RESULT_CODE_FROM_SHARE);
    }

    public void toMomentsShareActivity(ShareType type) {
        Intent intent = new Intent(this, MomentsShareActivity.class);
        intent.putExtra("TYPE", type);
        startActivityForResult(intent, MomentsUtils.RESULT_CODE_FROM_SHARE);
    }

    public void toMomentsMessageActivity() {
        Intent intent = new Intent(this, MomentsMessageActivity.class);
        startActivityForResult(intent, MomentsUtils.RESULT_CODE_FROM_MESSAGE);
    }

    /**
     * Resets the selection to none and the reply target to empty strings. doComment reads an empty
     * reply name as no reply target, and feedComment stores empty reply fields.
     */
    private void clear() {
        POSITION = -1;
        TO_USER_NAME = "";
        TO_USER_CODE = "";
    }

    @Override
    public void feedDel(final int position) {
        final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(this);
        dialog.setContentText("确定要删除吗？").setConfirmListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Bean feedBean = myAdapter.getItem(position);
                String feedId = feedBean.getStr("ID");
                if (feedBean.getInt("SEND_STATE") == 3) {// 未发送成功则删除本地表数据
                    new TaskFeedDao("CC_COMM_MOMENT").delete(feedId);
                    // 刷新UI
                    handler.sendMessage(handler.obtainMessage(MomentsUtils.DELETE, position));
                } else {
                    momentsServices.feedDelete(feedId, new ShortConnHandler(){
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
        dialog.setContentText("确定要删除吗？").setConfirmListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                deleteComment(id, index, position);
            }
        });
    }

    @Override
    public void deleteComment(final String id, final int index, final int position) {
        POSITION = position;
        momentsServices.feedCommentDelete(id, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                Bean feedBean = myAdapter.getItem(position);
                List<Bean> commentBeanList = feedBean.getList("COMMENTS");
                commentBeanList.remove(index);
                handler.sendMessage(handler.obtainMessage(MomentsUtils.REFRESH_ONE, feedBean));
            }

            @Override
            public void onError(OutBean outBean) {
                
            }
        });
    }

    /**
     * After the server accepts the like, the current user is added to LIKE_USERS of the feed at
     * POSITION as it is when the response arrives. REFRESH_ONE then redraws it and closes the
     * panel.
     */
    private void feedLike(String feedID) {
        momentsServices.like(feedID, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                Bean feedBean = myAdapter.getItem(POSITION);
                List<Bean> likeBeanList = feedBean.getList("LIKE_USERS");
                // If the feed had no LIKE_USERS key, the list just read is stored under that key
                // so the added user stays on the feed.
                if (!feedBean.contains("LIKE_USERS")) {
                    feedBean.set("LIKE_USERS", likeBeanList);
                }
                Bean userBean = new Bean();
                userBean.set("USER_NAME", MomentsUtils.getUserName());
                userBean.set("USER_CODE", MomentsUtils.getUserCode());
                likeBeanList.add(userBean);
                handler.sendMessage(handler.obtainMessage(MomentsUtils.REFRESH_ONE, feedBean));
            }

            @Override
            public void onError(OutBean outBean) {
                
            }
        });
    }

    private void feedUnLike(String feedID_) {
        MomentsServices.unlike(feedID_, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                Bean feedBean = myAdapter.getItem(POSITION);
                List<Bean> likeBeanList = feedBean.getList("LIKE_USERS");
                for (Bean b : likeBeanList) {
                    if (b.getStr("USER_CODE").equals(MomentsUtils.getUserCode())) {
                        // The loop breaks right after removing the entry. Continuing a for-each
                        // over a list changed this way would throw
                        // ConcurrentModificationException, and only one entry per user is
                        // expected.
                        likeBeanList.remove(b);
                        break;
                    }
                }
                handler.sendMessage(handler.obtainMessage(MomentsUtils.REFRESH_ONE, feedBean));
            }

            @Override
            public void onError(OutBean outBean) {
                
            }
        });
    }

    /**
     * Sends the text currently in the input as a new comment with a fresh random ID on feed
     * feedID_. The comment is addressed to the stored reply target, which is an empty string after
     * clear() and null before any reply. The list changes only after the server returns the saved
     * comment.
     */
    private void feedComment(final String feedID_) {
        String content = et_feedComment.getText().toString();
        Bean commentBean = new Bean();
        commentBean.set("ID", Lang.getUUID());
        commentBean.set("FEED_ID", feedID_);
        commentBean.set("USER_NAME", MomentsUtils.getUserName());
        commentBean.set("USER_CODE", MomentsUtils.getUserCode());
        commentBean.set("TO_NAME", TO_USER_NAME);
        commentBean.set("TO_CODE", TO_USER_CODE);
        commentBean.set("CONTENT", content);
        momentsServices.addComment(commentBean, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                // The feed is looked up by its ID when the server answers, so a changed selection
                // does not matter.
                final Bean commentData = (Bean) outBean.getData();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < feedsList.size(); i++) {
                            Bean feedBean = feedsList.get(i);
                            if (feedID_.equals(feedBean.getStr("ID"))) {
                                List<Bean> commentBeanList = feedBean.getList("COMMENTS");
                                // The server's comment bean, not the locally built one, is added
                                // to the list. The list is then stored back under COMMENTS, so a
                                // feed that had no comments keeps the new one.
                                commentBeanList.add(commentData);
                                feedBean.set("COMMENTS", commentBeanList);
                                // Passing the found index lets refreshOne replace that feed even
                                // if POSITION has changed since the send.
                                refreshOne(feedBean, i);
                                return;
                            }
                        }
                    }
                });
            }

            @Override
            public void onError(OutBean outBean) {
                showShortMsg(getString(com.melmeza.base.R.string.task_feed_fail));
            }
        });
    }

    /**
     * Fills the unread header with the avatar of the sender of the newest message and the unread
     * count. The sender's name is passed to the image options, which the base image utilities use
     * as a text placeholder while or when the avatar is not shown.
     */
    private void doMomentsMessage(int count) {
        ImageView msgUserImgView = (ImageView) msgHeadView.findViewById(R.id.msgUserImg);
        TextView msgTextView = (TextView) msgHeadView.findViewById(R.id.msgText);
        FeedMessageServices messageServices = new FeedMessageServices(getBaseContext());
        String msgUcode = messageServices.getTopOneMessage().getStr("FROM_CODE");
        String userImgUrl = ImagebaseUtils.getUserIconUrl(msgUcode);
        ImageLoaderUtils.displayImage(userImgUrl, msgUserImgView,
                ImagebaseUtils.getUserImageOptions(new FeedMessageServices(getBaseContext()).getTopOneMessage().getStr("FROM_NAME"), msgUserImgView, BuildConfig.userImageOptionsShowtextNum), ImageLoaderParam.getIconImageParam());
        msgTextView.setText(count + "条未读消息");
    }

    /**
     * Removal goes through runOnUiThread so the list is changed on the main thread whichever
     * thread calls it.
     */
    private void removeUnreadheaderView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lvFriend.removeHeaderView(msgHeadView);
            }
        });
    }

    /**
     * Shows a locally stored cover file at once if one exists, and then asks the server for the
     * user's feed index. An IMAGE id in that answer replaces the cover and hides the hint. An
     * empty answer or an empty id keeps whatever is shown.
     */
    private void loadCover() {
        String image = momentsServices.getCoverFile(MomentsUtils.getUserCode());
        if (!TextUtils.isEmpty(image)) {
            hint_work.setVisibility(View.GONE);
            String imageUrl = ImagebaseUtils.getImageUrl(image);
            ImageLoaderUtils.displayImage(imageUrl, coverView, ImagebaseUtils.getMomentDefaultOptions(), ImageLoaderParam.getMomentsImageParam());
        }
        String userCode = MomentsUtils.getUserCode();
        MomentsServices.getUserFeedsIndex(userCode, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {

                final Bean data = (Bean) outBean.getData();

                if (data == null || data.isEmpty()) {
                    return;
                }

                String imgId = data.getStr("IMAGE");
                if(TextUtils.isEmpty(imgId)){
                    return;
                }
                // The image load and hint change are posted to the main thread, because this
                // callback is not assumed to run there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hint_work.setVisibility(View.GONE);
                        String imageUrl = ImagebaseUtils.getImageUrl(imgId);
                        ImageLoaderService.getInstance().displayImage(imageUrl, coverView, ImagebaseUtils.getNullOptions(), ImageLoaderParam.getMomentsImageParam());
                    }
                });

            }

            @Override
            public void onError(OutBean outBean) {
                EMLog.e("ERROR,", outBean.getRealErrorMsg());
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (getMyCommentInputLayout.getVisibility() == View.VISIBLE) {
            getMyCommentInputLayout.setVisibility(View.INVISIBLE);
            getMyCommentInputLayout.resetState();
        } else {
            super.onBackPressed();
        }
    }
}

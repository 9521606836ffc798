/*
 * Shows one moments feed entry, fetched by the id passed in the intent, with its owner header, its
 * text and images or a link card, its likes and its comments. The user can like or unlike it,
 * comment or reply, delete their own comment, and delete the feed when they own it. onCreate shows
 * a loading dialog and binds the views, then loadFeed fetches the entry; its success callback
 * fills feedBean, likeList and commentList and runs init on the UI thread. Network callbacks for
 * likes, comments and deletion post codes to the handler, which changes the shared lists and
 * redraws the like and comment views on the main thread. feedBean and both lists stay null until
 * the load succeeds.
 */
package com.melmeza.cochat.moments.activity;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.utils.CommTypeUtils;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.DensityUtil;
import com.melmeza.base.utils.ImageLoaderUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.NetUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.adapter.FeedDetailCommentAdapter;
import com.melmeza.cochat.dialog.ConfirmAndCancelDialog;
import com.melmeza.cochat.gaodemap.activity.GaoDeMapActivity;
import com.melmeza.cochat.moments.MomentsUtils;
import com.melmeza.cochat.moments.adapter.MomentsImageAdapter;
import com.melmeza.cochat.ui.activity.ImageViewActivity;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.cochat.widget.EditFrameView;
import com.melmeza.cochat.widget.ExpandListView;
import com.melmeza.cochat.widget.MomentsLikeTextview;
import com.melmeza.echat.R;
import com.melmeza.function.dao.FeedDao;
import com.melmeza.function.em.EMOrgAddress;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.jobTask.FriendC.MomentsNetServices;
import com.melmeza.function.jobTask.FriendC.MomentsServices;
import com.melmeza.function.user.manager.EMorgManager;

import java.util.ArrayList;
import java.util.List;

public class MomentsDetailActivity extends MomentsBaseActivity {
    private TextView uNameView;
    private ImageView headImgView;
    private TextView publishTimeView;
    private TextView feedDelView;
    private MomentsLikeTextview feedLikesFlowLayout;
    private ExpandListView feedCommentsGridView;
    private View feedCommentsLayout;
    private View commnetModelView;
    /**
     * The like and comment lists are read from feedBean when the load succeeds. They are then
     * changed in place by the like, unlike, comment and delete paths and redrawn from there.
     */
    private List<Bean> likeList;
    private List<Bean> commentList;
    private TextView contentView;
    /**
     * Set true by meLike or addFeedLike when the current user has liked the feed, and false by
     * removeFeedLike. showMyComment reads it to choose the like or cancel label.
     */
    private boolean isMelike = false;
    private Bean feedBean;
    private GridView gridView;
    private View myCommentLayout;

    private EditFrameView myCommentInputLayout;
    private MomentsServices momentsServices;
    private EditText et_feedComment;// 评论输入框
    private Button btnSend;
    private InputMethodManager inputMethodManager;
    private View inputLevel;
    /**
     * Reply target for the next comment. Empty strings mean a plain comment on the feed
     * (onClickFeedComment); replySomeBody sets them to the tapped commenter. feedComment sends
     * them as TO_CODE and TO_NAME.
     */
    private String TO_USER_CODE;
    private String TO_USER_NAME;
    /**
     * Horizontal pivot fraction for the closing ScaleAnimation in onClickCloseMyComment.
     * showMyComment sets it, so it stays 0 until the popup has been shown once.
     */
    private float wide = 0;
    /**
     * Message codes for the handler below; DELETE is 0, the default what value.
     */
    private final int LIKE_ADD = 11;
    private final int LIKE_REMOVE = 12;
    private final int COMMENT_REFRESH = 20;
    private final int DELETE = 0;
    /**
     * The handler is built during activity construction on the main thread, so handleMessage runs
     * there. Network callbacks post to it so that list changes and view updates happen on the UI
     * thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DELETE:
                    backToMomentsMeActivity();
                    break;
                case LIKE_ADD:
                    addFeedLike((Bean) msg.obj);
                    break;
                case LIKE_REMOVE:
                    // obtainMessage boxed the int index as an Integer in obj; this cast unboxes
                    // it.
                    removeFeedLike((int) msg.obj);
                    break;
                case COMMENT_REFRESH:
                    // After a comment is added or deleted, the keyboard is closed and the comment
                    // adapter is rebuilt from commentList.
                    inputMethodManager.hideSoftInputFromWindow(inputLevel.getWindowToken(), 0);
                    showFeedComment();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moments_detail);
        setBarTitle(com.melmeza.base.R.string.moments_detail);
        // The dialog stays up until init finishes or loadFeed's onError closes it.
        showLoadingDlg("");

        // Order matters: initView binds the views, and its hideKeybord call sets
        // inputMethodManager. initData then starts the async load, whose callback uses those
        // views.
        initView();
        initData();
        initEvent();

    }

    private void initView() {

        uNameView = (TextView) findViewById(R.id.uName);
        headImgView = (ImageView) findViewById(R.id.headerImg);
        publishTimeView = (TextView) findViewById(R.id.publish_time);
        feedDelView = (TextView) findViewById(R.id.feed_del);
        feedLikesFlowLayout = (MomentsLikeTextview) findViewById(R.id.feedLikes);
        feedCommentsGridView = (ExpandListView) findViewById(R.id.feedComments);
        feedCommentsLayout = findViewById(R.id.feedCommentsLayout);
        commnetModelView = findViewById(R.id.commentModel);
        inputLevel = findViewById(R.id.inputLevel);
        myCommentLayout = findViewById(R.id.myCommentLayout);
        myCommentInputLayout = (EditFrameView) findViewById(R.id.myCommentInputLayout);
        myCommentInputLayout.setMode("EDIT_WITH_EMOJI");
        et_feedComment = myCommentInputLayout.getEditText();
        et_feedComment.setHint("评论");
        btnSend = (Button) findViewById(R.id.btnSend);

        // This call assigns the inputMethodManager field. COMMENT_REFRESH, onClickCloseMyComment
        // and showMyCommentLayout all rely on it later.
        hideKeybord();

    }

    private void initData() {

        momentsServices = new MomentsServices();

        // The feed id comes from the "FEED_ID" intent extra; if the extra is absent, null is
        // passed on to getFeedById.
        String feedId = getIntent().getStringExtra("FEED_ID");
        loadFeed(feedId);

    }

    private void initEvent() {

        myCommentInputLayout.setOnSendListener(new EditFrameView.OnSendListener() {
            @Override
            public void onSend(String msg) {
                // Offline, only a toast is shown. Online, a comment is sent only once the feed has
                // loaded and the text is non-empty. feedComment reads the text from et_feedComment
                // itself, not from msg. The keyboard is hidden in every case.
                if (NetUtils.hasNetwork(MomentsDetailActivity.this)) {
                    if (feedBean != null && StringUtils.isNotEmpty(msg)) {
                        feedComment(feedBean.getStr("ID"));
                    }
                } else {
                    ToastUtils.shortMsg(getString(com.melmeza.base.R.string.error_view_network_error_click_to_refresh));
                }
                hideKeybord();
            }
        });
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On each ACTION_DOWN, the keyboard is hidden when the focused view is an EditText and the
        // touch falls outside it. The event is always passed on to super, so normal dispatch
        // continues.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideKeyboard(v, ev)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 根据EditText所在坐标和用户点击的坐标相对比，来判断是否隐藏键盘，因为当用户点击EditText时则不能隐藏
     *
     * @param v
     * @param event
     * @return
     */
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        // The EditText's window position and size form a box, and the touch is tested against it
        // with strict comparisons, so a touch on the edge counts as outside. Example: an EditText
        // at (20,500) of size 300x80 spans x 20..320 and y 500..580. A touch at (100,550) returns
        // false, and one at (100,600) returns true.
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0],
                    top = l[1],
                    bottom = top + v.getHeight(),
                    right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击EditText的事件，忽略它。
                return false;
            } else {
                return true;
            }
        }
        // 如果焦点不是EditText则忽略
        return false;
    }

    /**
     * 获取InputMethodManager，隐藏软键盘
     *
     * @param token
     */
    private void hideKeyboard(IBinder token) {
        // A null token, when the view has no window, skips hiding.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 根据feedid查找动态详情数据
     *
     * @param feedId
     */
    private void loadFeed(String feedId) {
        momentsServices.getFeedById(feedId, new ShortConnHandler() {
            @Override
            public void onSuccess(final OutBean outBean) {
                // The "_DATA_" bean is reformatted into feedBean, and the like and comment lists
                // are taken from it inside the callback, before init reads them.
                feedBean = FeedDao.reformatBean(outBean.getBean("_DATA_"));
                likeList = feedBean.getList("LIKE_USERS");
                commentList = feedBean.getList("COMMENTS");
                // init touches views, so it is moved to the UI thread. onError closes the loading
                // dialog shown in onCreate.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        init();

                    }
                });
            }

            @Override
            public void onError(OutBean outBean) {
                // On error only the dialog is closed. feedBean stays null and the views stay
                // unfilled; onSend's null check depends on this.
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
     * 数据初始化加载
     */
    private void init() {
        // 地理位置
        Bean locationBean = new Bean();
        // If reading "POSITION" throws, locationBean keeps the empty Bean created above, so the
        // location row stays hidden.
        try {
            locationBean = feedBean.getBean("POSITION");
        } catch (Exception e) {
        }
        // 发文人
        final String userCode = feedBean.getStr("OWNER");
        final String userName = feedBean.getStr("OWNER_NAME");

        // The delete option is shown and wired only when the feed's OWNER equals the current
        // user's code.
        if (userCode.equals(MomentsUtils.getUserCode())) {
            feedDelView.setVisibility(View.VISIBLE);
            feedDelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    feedDel();
                }
            });
        }
        uNameView.setText(userName);
        loadUserImage(userCode, headImgView);

        uNameView.setOnClickListener(toMomentsMeActivity(userCode, userName)); // 查看个人动态
        headImgView.setOnClickListener(toMomentsMeActivity(userCode, userName)); // 查看个人动态

        meLike(feedBean);

        // S_MTIME is converted to a long by MomentsUtils.getLongTime and shown as a relative time.
        publishTimeView.setText(DateUtils.timeAgo(MomentsUtils.getLongTime(feedBean.getStr("S_MTIME"))));
        if (!locationBean.isEmpty()) {
            TextView locationView = (TextView) findViewById(R.id.location);
            locationView.setVisibility(View.VISIBLE);
            locationView.setText(locationBean.getStr(GaoDeMapActivity.KEY_ADDRESS));
        }

        // A non-empty LINK selects the link card; otherwise the text-and-images layout is used.
        if (TextUtils.isEmpty(feedBean.getStr("LINK"))) {
            // 正常模式
            initNormalMode(feedBean);
        } else {
            // 链接模式
            initLinkMode(feedBean);
        }

        // Both show calls end in showLikeAndCommnet, which sets the section's visibility. The
        // loading dialog is closed only after all views are filled.
        showFeedLike();
        showFeedComment();
        cancelLoadingDlg();
    }

    /**
     * 判断自己是否赞
     *
     * @param feedBean 动态详情数据
     */
    private void meLike(Bean feedBean) {
        // isMelike becomes true if any liker's USER_CODE matches the session user; this method
        // never sets it back to false. Example: with likers [A, B] and current user B, the flag is
        // true.
        List<Bean> list = feedBean.getList("LIKE_USERS");
        if (list.size() > 0) {
            for (Bean bean : list) {
                if (bean.getStr("USER_CODE").equals(EMSessionManager.getUserCode())) {
                    isMelike = true;
                }
            }
        }
    }

    /**
     * 普通模式初始化
     *
     * @param feedBean
     */
    private void initNormalMode(final Bean feedBean) {

        // 显示普通布局
        findViewById(R.id.normalMode).setVisibility(View.VISIBLE);
        gridView = (GridView) findViewById(R.id.gridView);

        // 动态内容
        contentView = (TextView) findViewById(com.melmeza.base.R.id.content);
        // A non-empty CONTENT is rendered through MomentsUtils.setText and gets a COPY_AND_COLLECT
        // menu. The menu's bean carries the author code and the text.
        final String text = feedBean.getStr("CONTENT");

        if (!TextUtils.isEmpty(text)) {
            contentView.setVisibility(View.VISIBLE);
            MomentsUtils.setText(this, contentView, text);

            String userCode = feedBean.getStr("OWNER");
            String userName = feedBean.getStr("OWNER_NAME");
            Bean bean = new Bean();
            bean.set("author", userCode);
            bean.set("text", text);
            registerMenu(contentView, COPY_AND_COLLECT, text, bean);

        } else {
            contentView.setVisibility(View.GONE);
        }

        // 动态图片
        String feedImgStr = feedBean.getStr("IMAGES");
        // IMAGES is a comma-separated list; "a.jpg,b.jpg" gives two grid items. A single image
        // switches the grid to one column; otherwise the layout's column count applies. A tap
        // passes the split array, the tapped position, "200", MOMENTS, the owner and the feed ID
        // to the image viewer.
        if (!TextUtils.isEmpty(feedImgStr)) {
            final String[] feedImgs = feedImgStr.split(",");
            List<String> feedImgList = new ArrayList<>();
            for (String img : feedImgs) {
                feedImgList.add(img);
            }

            if (feedImgList.size() == 1) {
                gridView.setNumColumns(1);
            }

            MomentsImageAdapter momentsImageAdapter = new MomentsImageAdapter(this, feedImgList);
            gridView.setAdapter(momentsImageAdapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    MomentsUtils.toImageViewActivity(MomentsDetailActivity.this, feedImgs, position,"200", ImageViewActivity.IMAGE_PARAM_TYPE.MOMENTS, feedBean.getStr("OWNER"), feedBean.getStr("ID"));
                }
            });

        } else {
            gridView.setVisibility(View.GONE);

        }
    }

    /**
     * 链接模式初始化
     */
    private void initLinkMode(Bean feedBean) {

        // 显示链接布局
        findViewById(R.id.linkMode).setVisibility(View.VISIBLE);

        findViewById(R.id.linkShowName).setVisibility(View.VISIBLE);

        // The card text uses the richtext title, falls back to its text, and shows the raw link
        // when both are empty. CONTENT is shown as a description only when it is non-empty and
        // differs from the link.
        final String link = feedBean.getStr("LINK");
        String dis = feedBean.getStr("CONTENT");
        Bean linkBean = feedBean.getBean("richtext");
        String title = linkBean.getStr("title");
        String text = TextUtils.isEmpty(title) ? linkBean.getStr("text") : title;
        String media = linkBean.getStr("media");

        // 控件
        TextView linkDisView = (TextView) findViewById(R.id.linkDis);
        TextView linkTextView = (TextView) findViewById(R.id.linkText);
        ImageView linkImgView = (ImageView) findViewById(R.id.linkImg);
        View linkClickView = findViewById(R.id.linkClick);

        if (StringUtils.isNotEmpty(dis)) {
            if (dis.equals(link)) {
            } else {
                linkDisView.setVisibility(View.VISIBLE);
                linkDisView.setText(dis);
            }
        }
        linkTextView.setText(StringUtils.isEmpty(text) ? link : text);

        ImageLoaderUtils.displayImage(media, linkImgView, ImagebaseUtils.getLinkOptions(),
                ImageLoaderParam.getMomentsImageParam());
        // Tapping the card opens the link through OpenUrlUtils with appId "MOMENTS" and type
        // CommTypeUtils.MOMENTS.
        linkClickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebviewParam param = new WebviewParam();
                param.appId = "MOMENTS";
                param.type = CommTypeUtils.MOMENTS;
                param.url = link;

                OpenUrlUtils.open(MomentsDetailActivity.this, param);
            }
        });

    }

    /**
     * 处理点赞
     *
     * @param likeBean
     */
    private void addFeedLike(Bean likeBean) {
        // The like bean built in feedLike is appended. The whole like text is then redrawn, its
        // click listener set again, and the section visibility checked again.
        likeList.add(likeBean);

        feedLikesFlowLayout.setLikeText(likeList);
        feedLikesFlowLayout.setClickSpanLister(new MomentsLikeTextview.OnClickSpan() {
            @Override
            public void onClick(String userCode, String userName) {
                MomentsUtils.toMomentsMeActivity(MomentsDetailActivity.this, userCode, userName);
            }
        });
        isMelike = true;

        showLikeAndCommnet();
    }

    /**
     * 取消点赞
     *
     * @param index
     */
    private void removeFeedLike(int index) {
        // index is the position of the current user's like that onClickFeedLike found when the
        // unlike was tapped.
        likeList.remove(index);

        feedLikesFlowLayout.setLikeText(likeList);
        feedLikesFlowLayout.setClickSpanLister(new MomentsLikeTextview.OnClickSpan() {
            @Override
            public void onClick(String userCode, String userName) {
                MomentsUtils.toMomentsMeActivity(MomentsDetailActivity.this, userCode, userName);
            }
        });
        isMelike = false;

        showLikeAndCommnet();
    }

    /**
     * 显示点赞
     */
    private void showFeedLike() {

        feedLikesFlowLayout.setLikeText(likeList);
        feedLikesFlowLayout.setClickSpanLister(new MomentsLikeTextview.OnClickSpan() {
            @Override
            public void onClick(String userCode, String userName) {
                MomentsUtils.toMomentsMeActivity(MomentsDetailActivity.this, userCode, userName);
            }
        });
        showLikeAndCommnet();
    }

    /**
     * 显示评论
     */
    private void showFeedComment() {
        // The adapter is rebuilt from commentList on each call. When the list is empty no adapter
        // is set here, and showLikeAndCommnet hides the comment block.
        if (!commentList.isEmpty()) {
            feedCommentsGridView.setVerticalScrollBarEnabled(false); // 滚动条隐藏
            FeedDetailCommentAdapter feedCommentAdapter = new FeedDetailCommentAdapter(MomentsDetailActivity.this, R.layout.row_detail_feedcomments_list, commentList);
            feedCommentsGridView.setAdapter(feedCommentAdapter);
            feedCommentsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    // Tapping a comment passes its author, position, ID and row view on.
                    // replySomeBody then chooses between deleting it and replying to it.
                    Bean commentBean = commentList.get(pos);
                    replySomeBody(commentBean.getStr("USER_CODE"), commentBean.getStr("USER_NAME"), pos, commentBean.getStr("ID"), view);
                }
            });
        }
        showLikeAndCommnet();
    }

    /**
     * 点赞和评论初始化
     */
    private void showLikeAndCommnet() {
        // With no likes and no comments the whole section is gone. Otherwise the comment block
        // shows only when comments exist: 2 likes and 0 comments shows the section without the
        // comment block. inputLevel is always made invisible at the end.
        if (likeList.isEmpty() && commentList.isEmpty()) {
            feedCommentsLayout.setVisibility(View.GONE);
        } else {
            feedCommentsLayout.setVisibility(View.VISIBLE);
            if (commentList.isEmpty()) {
                commnetModelView.setVisibility(View.GONE);
            } else {
                commnetModelView.setVisibility(View.VISIBLE);
            }
        }
        inputLevel.setVisibility(View.INVISIBLE);
    }

    /**
     * 回复 或 删除
     *
     * @param toUCode 评论人id
     * @param toUname 评论人名字
     * @param position 第几条评论
     * @param id 评论id
     * @param view 整个评论view
     */
    private void replySomeBody(String toUCode, String toUname, int position, String id, View view) {
        // The current user's own comment leads to the delete dialog. Any other author becomes the
        // reply target, and the input is focused with a reply hint.
        if (toUCode.equals(MomentsUtils.getUserCode())) { // 自己评论别人后删除自己的评论
            feedCommnetDel(id, position);
        } else { // 评论
            TO_USER_CODE = toUCode;
            TO_USER_NAME = toUname;

            inputLevel.setVisibility(View.VISIBLE);
            showMyCommentLayout(view, position);
        }
    }

    /**
     * 显示评论layout
     *
     * @param v
     */
    @TargetApi(11)
    public void showMyComment(final View v) {
        inputLevel.setVisibility(View.VISIBLE);
        myCommentLayout.setVisibility(View.VISIBLE);

        // The {1, 2} start values are overwritten by getLocationOnScreen.
        int[] viewLocation = {1, 2};
        int[] inputLevelLocation = {1, 2};
        v.getLocationOnScreen(viewLocation);
        inputLevel.getLocationOnScreen(inputLevelLocation);
        // The popup goes to the left of v: x is v's screen x minus the popup width, minus 10dp
        // more when applied. y centres it on v, made relative to inputLevel's screen y, with
        // integer division on the height difference. Example: v at (900,600) with height 40, a
        // 400x120 popup and inputLevel at y 100 give x 500 and y = 600 - (40 + 100) = 460.
        float x = viewLocation[0];
        float y = viewLocation[1];
        int h = myCommentLayout.getHeight();
        int w = myCommentLayout.getWidth();

        // 调整 myCommentLayout 位置
        x -= w;
        y -= (h - v.getHeight()) / 2 + inputLevelLocation[1];
        myCommentLayout.setX(x - DensityUtil.dip2px(this, 10));
        myCommentLayout.setY(y);

        LinearLayout ll_like = (LinearLayout) findViewById(R.id.ll_like);
        ll_like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickFeedLike();
            }
        });

        LinearLayout ll_comment = (LinearLayout) findViewById(R.id.ll_comment);
        ll_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vv) {
                // The comment option clears the reply target through onClickFeedComment; the -1
                // position is not read by showMyCommentLayout.
                onClickFeedComment(v, -1);
            }
        });

        TextView tv_like = (TextView) findViewById(R.id.tv_like);
        if (isMelike) {
            tv_like.setText(getString(com.melmeza.base.R.string.task_cancel));
        } else {
            tv_like.setText(getString(com.melmeza.base.R.string.task_like));
        }

        // 根据myCommentLayout 的高度设定 wide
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

    /**
     * 来评论
     *
     * @param v
     * @param position
     */
    public void onClickFeedComment(View v, int position) {
        // With the target cleared, the hint falls back to the feed owner's name, and feedComment
        // sends empty TO_CODE and TO_NAME.
        TO_USER_CODE = "";
        TO_USER_NAME = "";

        showMyCommentLayout(v, position);
    }

    /**
     * 隐藏键盘
     */
    private void hideKeybord() {
        // Besides hiding the keyboard through the R.id.main window, this resets the input frame,
        // hides the popup and keeps the input row visible.
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(findViewById(R.id.main).getWindowToken(), 0);
        myCommentLayout.setVisibility(View.INVISIBLE);
        myCommentInputLayout.resetState();
        myCommentInputLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 赞或取消赞
     */
    private void onClickFeedLike() {
        // The popup closes, then likeList is searched for the current user. A match unlikes at
        // that index; with no match the feed is liked. Example: likers [A, me, C] lead to
        // feedUnLike(feedId, 1).
        myCommentLayout.setVisibility(View.INVISIBLE);
        final String feedId = feedBean.getStr("ID");
        boolean canLike = true;
        for (Bean likeBean : likeList) {
            if (likeBean.get("USER_CODE").equals(MomentsUtils.getUserCode())) {
                feedUnLike(feedId, likeList.indexOf(likeBean));
                canLike = false;
                break;
            }
        }
        if (canLike)
            feedLike(feedId);
    }

    /**
     * 消失评论layout
     *
     * @param v
     */
    public void onClickCloseMyComment(final View v) {
        // The closing animation shrinks the width from 1 to 0 over 150 ms, pivoting at the wide
        // fraction of inputLevel's width and at its bottom. It runs only when inputLevel is
        // visible, so the end listener that hides both layouts fires only in that case.
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        ScaleAnimation anim = new ScaleAnimation(1.0f, 0, 1.0f, 1.0f,
                Animation.RELATIVE_TO_SELF, wide, Animation.RELATIVE_TO_SELF,
                1.0f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(150);
        if (inputLevel.getVisibility() == View.VISIBLE)
            inputLevel.startAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                inputLevel.setVisibility(View.INVISIBLE);
                myCommentLayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        myCommentInputLayout.resetState();
        myCommentInputLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 赞接口
     *
     * @param feedId 动态id
     */
    private void feedLike(final String feedId) {

        // On success a bean with the current user's name and code is posted as LIKE_ADD; the
        // server's reply is not read. Errors leave the list unchanged and show nothing.
        MomentsServices momentsServices = new MomentsServices();
        momentsServices.like(feedId, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                Bean likeBean = new Bean();
                likeBean.set("USER_NAME", MomentsUtils.getUserName());
                likeBean.set("USER_CODE", MomentsUtils.getUserCode());
                handler.sendMessage(handler.obtainMessage(LIKE_ADD, likeBean));
            }

            @Override
            public void onError(OutBean outBean) {
            }
        });

    }

    /**
     * 取消赞接口
     *
     * @param feedId 动态id
     * @param index  第几个赞
     */
    private void feedUnLike(final String feedId, final int index) {

        // The unlike index is captured now and posted, boxed, as LIKE_REMOVE on success. Errors
        // are ignored.
        MomentsNetServices.unlike(feedId, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                handler.sendMessage(handler.obtainMessage(LIKE_REMOVE, index));
            }

            @Override
            public void onError(OutBean outBean) {
            }
        });

    }

    /**
     * 评论接口
     *
     * @param feedId 动态id
     */
    private void feedComment(String feedId) {
        // The comment gets a client-made UUID and the current reply target. The input is cleared
        // as soon as the request is issued, not after the response arrives.
        String text = et_feedComment.getText().toString();
        Bean param = new Bean();
        param.set("ID", Lang.getUUID());
        param.set("FEED_ID", feedId);
        param.set("USER_NAME", MomentsUtils.getUserName());
        param.set("USER_CODE", MomentsUtils.getUserCode());
        param.set("TO_NAME", TO_USER_NAME);
        param.set("TO_CODE", TO_USER_CODE);
        param.set("CONTENT", text);

        MomentsNetServices.addComment(param, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                // The server's data bean is appended on the UI thread, then COMMENT_REFRESH
                // redraws the list and closes the keyboard.
                final Bean commentBean = (Bean) outBean.getData();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        commentList.add(commentBean);
                        handler.sendMessage(handler.obtainMessage(COMMENT_REFRESH));
                    }
                });
            }

            @Override
            public void onError(OutBean outBean) {
                showShortMsg("评论没有成功");
            }
        });

        et_feedComment.setText(""); // 清空输入框
    }

    private View getLikeView(Bean likeBean) {
        // Builds a square avatar view, image_40dp per side with a 5dp left margin and FIT_XY
        // scaling, that opens the user's moments page on tap. isMelike is set when the avatar
        // belongs to the current user.
        int w = (int) getResources().getDimension(R.dimen.image_40dp);
        int h = w;

        final String uCode = likeBean.getStr("USER_CODE");
        final String uName = likeBean.getStr("USER_NAME");

        ImageView likeView = new ImageView(this);
        ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(w,
                h);
        marginLayoutParams.leftMargin = MomentsUtils.dip2px(this, 5);
        likeView.setLayoutParams(marginLayoutParams);
        likeView.setScaleType(ImageView.ScaleType.FIT_XY); // 拉伸填充
        loadUserImage(uCode, likeView);

        likeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MomentsUtils.toMomentsMeActivity(MomentsDetailActivity.this, uCode, uName);
            }
        });

        if (uCode.equals(MomentsUtils.getUserCode())) {
            isMelike = true;
        }
        return likeView;
    }

    /**
     * 删除评论
     *
     * @param id       评论id
     * @param position 第几个评论
     */
    private void feedCommnetDel(final String id, final int position) {
        // The delete request is sent only from the confirm button. On success the comment at the
        // given position is removed on the UI thread and the list refreshed; errors are ignored.
        final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(this);
        dialog.setContentText("确定要删除吗？").setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                MomentsNetServices.feedCommentDelete(id, new ShortConnHandler() {
                    @Override
                    public void onSuccess(OutBean outBean) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                commentList.remove(position);
                                handler.sendMessage(handler.obtainMessage(COMMENT_REFRESH));
                            }
                        });
                    }

                    @Override
                    public void onError(OutBean outBean) {
                    }
                });
            }
        });
    }

    /**
     * 删除动态
     */
    private void feedDel() {
        // After confirmation the feed is deleted by its ID. On failure a short message is shown.
        final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(this);
        dialog.setContentText("确定要删除吗？").setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                final String feedId = feedBean.getStr("ID");
                MomentsServices momentsServices = new MomentsServices();
                momentsServices.feedDelete(feedId, new ShortConnHandler() {
                    @Override
                    public void onSuccess(OutBean outBean) {
                        // Success closes the screen with result code RESULT_CODE_FROM_DETAIL
                        // through backToMomentsMeActivity.
                        handler.sendMessage(handler.obtainMessage(DELETE));
                    }

                    @Override
                    public void onError(OutBean outBean) {
                        showShortMsg("删除失败!");
                    }
                });
            }
        });
    }

    /**
     * 加载人员头像
     *
     * @param uCode     人员ID
     * @param imageView 头像显示
     */
    private void loadUserImage(String uCode, ImageView imageView) {
        // The avatar is loaded only when an org address exists for the code, and the name is
        // passed to the image options. With no address the ImageView is left unchanged.
        String uri = ImagebaseUtils.getUserIconUrl(uCode);

        EMOrgAddress orgAddress = EMorgManager.instance().getEmOrgAddress(uCode);
        if (orgAddress != null) {
            ImageLoaderUtils.displayImage(uri, imageView,
                    ImagebaseUtils.getUserImageOptions(orgAddress.getName(), imageView,
                            BuildConfig.userImageOptionsShowtextNum),
                    ImageLoaderParam.getIconImageParam());
        }
    }

    private void backToMomentsMeActivity() {
        // RESULT_CODE_FROM_DETAIL is returned with no data intent, then the screen finishes.
        setResult(MomentsUtils.RESULT_CODE_FROM_DETAIL, null);
        finish();
    }

    private void showMyCommentLayout(View view, int position) {
        myCommentLayout.setVisibility(View.INVISIBLE);
        myCommentInputLayout.setVisibility(View.VISIBLE);

        String replyUname;
        // The hint names the reply target, or the feed owner when the target is null or empty.
        // Example: TO_USER_NAME "" gives the task_replay text followed by OWNER_NAME and ":".
        if (TO_USER_NAME == null || TextUtils.isEmpty(TO_USER_NAME)) {
            replyUname = feedBean.getStr("OWNER_NAME");
        } else {
            replyUname = TO_USER_NAME;
        }

        String replyText = getString(com.melmeza.base.R.string.task_replay) + replyUname + ":";
        et_feedComment.setHint(replyText);

        et_feedComment.setFocusable(true);// 使其可编辑
        et_feedComment.requestFocus();// 获取焦点

        // SHOW_FORCED opens the keyboard on the focused input. The keyboard is closed later by
        // hideKeybord, COMMENT_REFRESH or onClickCloseMyComment.
        inputMethodManager.showSoftInput(et_feedComment, InputMethodManager.SHOW_FORCED);
    }
}

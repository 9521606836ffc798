/*
 * Shows the detail page of one task feed post, fetched by the id in the starting intent, with its
 * author, time, location, either text with images or a link card, and the likes and comments
 * beneath it. loadFeed fills feedBean, likeList, commentList and isFinish on success, then hands
 * control to init on the UI thread. Later like, unlike, comment and delete requests report back
 * through runOnUiThread or through the handler, which updates the lists and redraws. When the
 * local task's SEND_STATE is 2, the post is read-only: no delete link, no comment box, and comment
 * rows ignore clicks.
 */
package com.melmeza.cochat.jobtask.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.NetUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.adapter.FeedDetailCommentAdapter;
import com.melmeza.cochat.dialog.ConfirmAndCancelDialog;
import com.melmeza.cochat.gaodemap.activity.GaoDeMapActivity;
import com.melmeza.cochat.moments.MomentsUtils;
import com.melmeza.cochat.moments.activity.MomentsBaseActivity;
import com.melmeza.cochat.moments.adapter.MomentsImageAdapter;
import com.melmeza.cochat.ui.activity.ImageViewActivity;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.cochat.widget.EditFrameView;
import com.melmeza.cochat.widget.ExpandListView;
import com.melmeza.cochat.widget.MomentsLikeTextview;
import com.melmeza.echat.R;
import com.melmeza.function.dao.TaskDao;
import com.melmeza.function.dao.TaskFeedDao;
import com.melmeza.function.em.EMOrgAddress;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.jobTask.services.TaskMomentsNetServices;
import com.melmeza.function.jobTask.services.TaskMomentsServices;
import com.melmeza.function.user.manager.EMorgManager;

import java.util.ArrayList;
import java.util.List;

public class TaskMomentsDetailActivity extends MomentsBaseActivity {
	/**
	 * True when the current user's code is among the likers; it selects the like or cancel label
	 * in the action popup.
	 */
	private boolean isMelike = false;
	/**
	 * Horizontal pivot fraction for the closing scale animation, chosen in showMyComment from the
	 * popup's height.
	 */
	private float wide = 0;
	private GridView gridView;
	private Bean feedBean;
	private TextView uNameView, publishTimeView ,contentView;
	private String taskId = "";
	private ImageView headImgView;
	private List<Bean> likeList;
	private List<Bean> commentList;
	private View feedCommentsLayout,inputLevel;
	private MomentsLikeTextview feedLikesFlowLayout;
	private ExpandListView feedCommentsGridView;
	private InputMethodManager inputMethodManager;
	private EditText et_feedComment;
	/**
	 * Set from the local task record in loadFeed; true marks the post read-only.
	 */
	private boolean isFinish;
	private EditFrameView myCommentInputLayout;
	private Button btnSend;
	private TextView feedDelView;
	/**
	 * Target of a reply; both are cleared to empty for a plain comment on the post and are sent as
	 * TO_CODE and TO_NAME.
	 */
	private String TO_USER_CODE,TO_USER_NAME;
	private View commnetModelView,myCommentLayout;
	/**
	 * Message codes for the handler; DELETE equals 0, so it is the default `what` of any message
	 * obtained without a code.
	 */
	private final int LIKE_ADD = 11, LIKE_REMOVE = 12, COMMENT_REFRESH = 20 ,DELETE = 0;
	/**
	 * A no-argument Handler binds to the looper of the thread that builds the activity, which is
	 * the main thread, so every case below runs on the UI thread even when a network callback
	 * sends the message.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LIKE_ADD: // 插入赞
				addFeedLike((Bean) msg.obj);
				break;
			case LIKE_REMOVE: // 移除赞
				// The boxed Integer unboxes to int, so removeFeedLike removes by position, not by
				// object.
				removeFeedLike((Integer) msg.obj);
				break;
			case COMMENT_REFRESH:
				inputMethodManager.hideSoftInputFromWindow(inputLevel.getWindowToken(), 0);
				showFeedComment();
				break;
			case DELETE:
				backToMomentsMeActivity();
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_moments_detail);
		// initView must run first, because hideKeybord there sets inputMethodManager, which later
		// handlers rely on.
		initView();
		initData();
		initEvent();
	}
	private void initView() {
		setBarTitle(com.melmeza.base.R.string.moments_detail);
		// The dialog stays up until init or the load error path cancels it.
		showLoadingDlg("");
		uNameView = (TextView) findViewById(R.id.uName);
		headImgView = (ImageView) findViewById(R.id.headerImg);
		publishTimeView = (TextView) findViewById(R.id.publish_time);
		feedDelView = (TextView) findViewById(R.id.feed_del);
		feedLikesFlowLayout = (MomentsLikeTextview) findViewById(R.id.feedLikes);
		feedCommentsGridView = (ExpandListView) findViewById(R.id.feedComments);
		feedCommentsLayout = findViewById(R.id.feedCommentsLayout);
		commnetModelView = findViewById(R.id.commentModel);
		btnSend = (Button) findViewById(R.id.btnSend);
		inputLevel = findViewById(R.id.inputLevel);
		myCommentLayout = findViewById(R.id.myCommentLayout);
		myCommentInputLayout = (EditFrameView) findViewById(R.id.myCommentInputLayout);
		myCommentInputLayout.setMode("EDIT_WITH_EMOJI");
		et_feedComment = myCommentInputLayout.getEditText();
		et_feedComment.setHint("评论");
		// Starts with the action popup hidden and the input bar visible, and stores the input
		// manager used elsewhere.
		hideKeybord();
	}

	private void initData() {
		String feedId = getIntent().getStringExtra("FEED_ID");
		loadFeed(feedId);
	}

	private void initEvent() {
		myCommentInputLayout.setOnSendListener(new EditFrameView.OnSendListener() {
			@Override
			public void onSend(String msg) {
				// The comment text is read from et_feedComment inside feedComment; msg only gates
				// that it is non-empty.
				if(NetUtils.hasNetwork(TaskMomentsDetailActivity.this)){
					if(feedBean!=null&&StringUtils.isNotEmpty(msg)){
						feedComment(feedBean.getStr("ID"));
					}
				}else{
					ToastUtils.shortMsg(getString(com.melmeza.base.R.string.error_view_network_error_click_to_refresh));
				}
				hideKeybord();
			}
		});
	}

	/**
	 * Runs on the UI thread once the feed has loaded; feedBean, likeList and commentList must all
	 * be set before it is called.
	 */
	private void init(){
		Bean locationBean = new Bean();
		// If POSITION is missing or unreadable, the exception is swallowed and the empty Bean
		// keeps the location row hidden.
		try {
			locationBean = feedBean.getBean("POSITION");
		} catch (Exception e1) { }
		
		String userCode = feedBean.getStr("OWNER");
		String userName = feedBean.getStr("OWNER_NAME");
		// Only the author sees the delete link, and only while the task is not finished.
		if(userCode.equals(MomentsUtils.getUserCode())&&!isFinish){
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
		publishTimeView.setText(DateUtils.timeAgo(MomentsUtils.getLongTime(feedBean.getStr("S_ATIME"))));
		if (!locationBean.isEmpty()) {
			TextView locationView = (TextView) findViewById(R.id.location);
			locationView.setVisibility(View.VISIBLE);
			locationView.setText(locationBean.getStr(GaoDeMapActivity.KEY_ADDRESS));
		}
		meLike(feedBean);
		if(isFinish){
			findViewById(R.id.showMyCommentLayout).setVisibility(View.GONE);
		}

		// An empty LINK field selects the text-and-images layout; any other value selects the link
		// card.
		if(TextUtils.isEmpty(feedBean.getStr("LINK"))){
			initNormalMode(feedBean);
		}else{
			initLinkMode(feedBean);
		}

		showFeedLike();
		showFeedComment();
		cancelLoadingDlg();
	}

	private void initNormalMode(Bean feedBean){
		findViewById(R.id.normalMode).setVisibility(View.VISIBLE);
		gridView = (GridView) findViewById(R.id.gridView);
		contentView = (TextView) findViewById(com.melmeza.base.R.id.content);
		String text = feedBean.getStr("CONTENT");
		if(!TextUtils.isEmpty(text)){
			MomentsUtils.setText(this,contentView, text);
			String userCode = feedBean.getStr("OWNER");
			feedBean.getStr("OWNER_NAME");
			Bean o = new Bean();
			o.set("author", userCode);
			o.set("text", text);
			// The long-press menu carries the author code and text, so a copied or collected item
			// keeps its source.
			registerMenu(contentView,COPY_AND_COLLECT,text,o);
		}

		final String feedImgStr = feedBean.getStr("IMAGES");
		if (!TextUtils.isEmpty(feedImgStr)) {
			// IMAGES is a comma-separated list; for example, "a.jpg,b.jpg" gives two grid cells,
			// and one image switches the grid to a single column so it shows full width.
			String[] feedImgs = feedImgStr.split(",");

			List<String> feedImgList = new ArrayList<String>();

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
					// The viewer gets the whole image array and the tapped position, so it opens
					// on that image and can page through the rest.
					MomentsUtils.toImageViewActivity(TaskMomentsDetailActivity.this, feedImgs, position, "200",
							ImageViewActivity.IMAGE_PARAM_TYPE.TASK, feedBean.getStr("OWNER"), feedBean.getStr("ID"));
				}
			});
		} else {
			gridView.setVisibility(View.GONE);
		}

	}

	private void initLinkMode(Bean feedBean){
		findViewById(R.id.linkMode).setVisibility(View.VISIBLE);
		findViewById(R.id.linkShowName).setVisibility(View.VISIBLE);
		final String link = feedBean.getStr("LINK");
		String dis = feedBean.getStr("TEXT");
		Bean bean = feedBean.getBean("richtext");
		String title = bean.getStr("title");
		final String text;
		if(TextUtils.isEmpty(title)){
			text = bean.getStr("text");
		}else{
			text = title;
		}
		String media = bean.getStr("media");
		TextView linkDisView = (TextView)findViewById(R.id.linkDis);
		TextView linkTextView = (TextView)findViewById(R.id.linkText);
		ImageView linkImgView = (ImageView)findViewById(R.id.linkImg);
		View linkClickView = findViewById(R.id.linkClick);

		// The description is shown only when it adds something, that is, when it is non-empty and
		// not just the link itself.
		if(StringUtils.isNotEmpty(dis) && !dis.equals(link)){
			linkDisView.setVisibility(View.VISIBLE);
			linkDisView.setText(dis);
		}
		linkTextView.setText(StringUtils.isEmpty(text) ? link : text);
		ImageLoaderUtils.displayImage(media, linkImgView,
				ImagebaseUtils.getLinkOptions(), ImageLoaderParam.getTaskImageParam());
		linkClickView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebviewParam param = new WebviewParam();
				param.appId = "TASK_MOMENTS";
				param.type = CommTypeUtils.TASKS;
				param.url = link;
				OpenUrlUtils.open(TaskMomentsDetailActivity.this,param);
			}
		});
	}

	private void loadFeed(String feedId) {
		TaskMomentsNetServices.getTaskFeedById(feedId,new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean o) {
				Bean feed = JsonUtils.toBean(o.getStr("_DATA_"));
				// Likes and comments are taken from the parsed feed before reformatBean, so they
				// keep the server's structure.
				likeList = feed.getList("LIKE_USERS");
				commentList = feed.getList("COMMENTS");
				feedBean = TaskFeedDao.reformatBean(feed);
				
				// The local task record, looked up by DATA_ID, decides isFinish; when no record is
				// found, the post is treated as open.
				Bean task = new TaskDao().find(feedBean.getStr("DATA_ID"));
				taskId = feedBean.getStr("DATA_ID");
				if(task!=null&&task.getInt("SEND_STATE") == 2){
					isFinish = true;
				}else{
					isFinish = false;
				}
				// The callback may arrive off the UI thread, so all view work in init is posted
				// back to it.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						init();
					}
				});
			}
			@Override
			public void onError(OutBean outBean) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// On failure the loading dialog is closed and only a message remains;
						// feedBean stays null, so the send listener does nothing.
						cancelLoadingDlg();
						showShortMsg(getString(com.melmeza.base.R.string.task_get_data_fail));
					}
				});
			}
		});
		
	}
	
	private void hideKeybord(){
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(this.findViewById(R.id.main).getWindowToken(), 0); // 强制隐藏键盘
		// INVISIBLE rather than GONE keeps the popup laid out, so showMyComment can read its width
		// and height.
		myCommentLayout.setVisibility(View.INVISIBLE);
		myCommentInputLayout.resetState();
		myCommentInputLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * 喜欢提示
	 */
	private void addFeedLike(Bean like) {
		likeList.add(like);
		feedLikesFlowLayout.setLikeText(likeList);
		// The listener is attached again after each change, so tapping a liker's name opens that
		// user's moments page.
		feedLikesFlowLayout.setClickSpanLister(new MomentsLikeTextview.OnClickSpan() {
			@Override
			public void onClick(String USER_CODE, String USER_NAME) {
				MomentsUtils.toMomentsMeActivity(TaskMomentsDetailActivity.this, USER_CODE, USER_NAME);
			}
		});
		this.isMelike = true;
		showLikeAndCommnet();
	}

	private void removeFeedLike(int index) {
		// The index was captured when the unlike was clicked; it must still point to the current
		// user's entry.
		likeList.remove(index);
		feedLikesFlowLayout.setLikeText(likeList);
		feedLikesFlowLayout.setClickSpanLister(new MomentsLikeTextview.OnClickSpan() {
			@Override
			public void onClick(String USER_CODE, String USER_NAME) {
				MomentsUtils.toMomentsMeActivity(TaskMomentsDetailActivity.this, USER_CODE, USER_NAME);
			}
		});
		this.isMelike = false;
		showLikeAndCommnet();
	}

	private void showFeedLike() {
		feedLikesFlowLayout.setLikeText(likeList);
		// On first display the click listener does nothing; names become tappable only after a
		// like is added or removed.
		feedLikesFlowLayout.setClickSpanLister(new MomentsLikeTextview.OnClickSpan() {
			@Override
			public void onClick(String USER_CODE, String USER_NAME) {
			}
		});
		showLikeAndCommnet();
	}

	private void showFeedComment() {
		if (!commentList.isEmpty()) {
			this.feedCommentsGridView.setVerticalScrollBarEnabled(false); // 隐藏滚动条
			FeedDetailCommentAdapter feedCommentAdapter = new FeedDetailCommentAdapter(this,R.layout.row_detail_feedcomments_list,commentList);
			feedCommentsGridView.setAdapter(feedCommentAdapter);
			feedCommentsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					if(!isFinish){
						Bean commnetB = commentList.get(pos);
						replySomeBody(commnetB.getStr("USER_CODE"), commnetB.getStr("USER_NAME"), pos, commnetB.getStr("ID"), view);
					}
				}
			});
		}
		showLikeAndCommnet();
	}

	/**
	 * 设置评论赞View显示
	 */
	private void showLikeAndCommnet() {
		// The whole likes-and-comments block is hidden when both lists are empty, and the comment
		// part is hidden when there are no comments.
		if (likeList.isEmpty() && commentList.isEmpty()) {// 没赞也没评论
			feedCommentsLayout.setVisibility(View.GONE);
		} else {
			feedCommentsLayout.setVisibility(View.VISIBLE);
			if (commentList.isEmpty()) {// 没评论
				commnetModelView.setVisibility(View.GONE);
			} else {// 有评论
				commnetModelView.setVisibility(View.VISIBLE);
			}
		}
		// Every redraw also hides the input overlay, which closes any open action popup.
		inputLevel.setVisibility(View.INVISIBLE);
	}
	/**
	 * 回复某人
	 * @param toUCode
	 * @param toUname
	 * @param position
	 * @param commentId
	 * @param view
	 */
	private void replySomeBody(String toUCode,String toUname,int position,String commentId,View view){
		// Tapping one's own comment offers deletion; tapping someone else's starts a reply to that
		// person.
		if(toUCode.equals(MomentsUtils.getUserCode())){//如果是自己，删除评论
			feedCommnetDel(commentId,position);
		}else{//不是自己，回复某人
			this.TO_USER_CODE = toUCode;
			this.TO_USER_NAME = toUname;
			inputLevel.setVisibility(View.VISIBLE);
			showMyCommentLayout(view, position);
		}
	}
	/**
	 * 显示自己的评论和取消布局
	 * 
	 * @param v
	 */
	@TargetApi(11)
	public void showMyComment(final View v) {
		inputLevel.setVisibility(View.VISIBLE);
		myCommentLayout.setVisibility(View.VISIBLE);
		int[] anchorLoc = { 1, 2 };
		int[] inputLoc = { 1, 2};
		
		// The initial array values are placeholders; getLocationOnScreen overwrites both entries.
		v.getLocationOnScreen(anchorLoc);
		inputLevel.getLocationOnScreen(inputLoc);
		
		float x = anchorLoc[0];
		float y = anchorLoc[1];

		int h = myCommentLayout.getHeight();
		int w= myCommentLayout.getWidth();
		
		// The popup is placed to the left of the anchor, 10dp away from it, and centred vertically
		// on it relative to inputLevel. For example, with the anchor at y=600 and 40 high, the
		// popup 124 high and inputLevel at y=100, y = 600 - ((124-40)/2 + 100) = 458.
		x = x - w;
		y = y-((h-v.getHeight())/2+inputLoc[1]);
		
		// setX and setY came with API 11, which the TargetApi annotation covers.
		myCommentLayout.setX(x-DensityUtil.dip2px(this, 10));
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
				// The outer v, not the clicked vv, is passed on, together with -1 as the position
				// because this is a comment on the post.
				onClickFeedComment(v,-1);
			}
		});

		TextView tv_like = (TextView) findViewById(R.id.tv_like);
		if (isMelike) {
			tv_like.setText(getString(com.melmeza.base.R.string.task_cancel));
		} else {
			tv_like.setText(getString(com.melmeza.base.R.string.task_like));
		}
		// Heights are matched exactly in pixels; any height not listed uses 0.839.
		if(h == 124){
			wide = 0.806f;
		}else if(h == 116){
			wide = 0.817f;
		}else if(h == 108){
			wide = 0.828f;
		}else if(h==92){
			wide = 0.85f;
		}else{
			wide = 0.839f;
		}
	}

	/**
	 * 是否有我的赞
	 */
	private void meLike(Bean feed) {
		// The check uses EMSessionManager's user code and only ever sets the flag to true, never
		// back to false.
		List<Bean> likeList = feed.getList("LIKE_USERS");
		if (likeList.size() > 0) {
			for (Bean like : likeList) {
				String userId = like.getStr("USER_CODE");
				if (userId.equals(EMSessionManager.getUserCode())) {
					isMelike = true;
				}
			}
		}
	}

	/**
	 * 点击评论
	 * 
	 * @param v
	 */
	public void onClickFeedComment(View v,int position) {
		// Empty targets make the next comment a top-level comment, and the hint then falls back to
		// the post owner's name.
		this.TO_USER_CODE = "";
		this.TO_USER_NAME = "";
		showMyCommentLayout(v, position);
	}

	/**
	 * 点击喜欢
	 */
	private void onClickFeedLike() {
		myCommentLayout.setVisibility(View.INVISIBLE);
		String feedId = feedBean.getStr("ID");
		// The first like by the current user decides the action: unlike at its index, or like when
		// none is found.
		for (final Bean like : likeList) {
			if (like.get("USER_CODE").equals(MomentsUtils.getUserCode())) {
				feedUnLike(feedId, likeList.indexOf(like));
				return;
			}
		}
		feedLike(feedId);
	}

	
	/**
	 * 点击取消自己评论
	 * 
	 * @param v
	 */
	public void onClickCloseMyComment(View v) {
		inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		// Shrinks the overlay horizontally to zero around the pivot chosen by showMyComment,
		// anchored at its bottom edge, over 150 ms.
		ScaleAnimation anim = new ScaleAnimation(1, 0f, 1, 1, Animation.RELATIVE_TO_SELF, wide,
				Animation.RELATIVE_TO_SELF, 1);
		anim.setInterpolator(new LinearInterpolator());
		anim.setDuration(150);
		// If inputLevel is not visible, the animation never starts, so the end listener never hides
		// the views.
		if (inputLevel.getVisibility() == View.VISIBLE) {
			inputLevel.startAnimation(anim);
		}
		// Attaching the listener right after startAnimation still works, because the animation
		// only begins on the next drawn frame of this UI thread.
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				inputLevel.setVisibility(View.INVISIBLE);
				myCommentLayout.setVisibility(View.INVISIBLE);
			}
		});
		// The input bar is reset at once, without waiting for the animation to end.
		myCommentInputLayout.resetState();
		myCommentInputLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * 点赞
	 * @param feedId
	 */
	private void feedLike(final String feedId) {
			TaskMomentsServices momentsServices = new TaskMomentsServices(taskId);
			momentsServices.like(feedId, new ShortConnHandler() {
				@Override
				public void onSuccess(OutBean outBean) {
					// The server response is not read; the new like is built locally from the
					// current user's name and code.
					final Bean like = new Bean();
					like.set("USER_NAME", MomentsUtils.getUserName());
					like.set("USER_CODE", MomentsUtils.getUserCode());
					// Posting through the handler moves the list change onto the UI thread; errors
					// are ignored and the view stays unchanged.
					handler.sendMessage(handler.obtainMessage(LIKE_ADD, like));
				}
				@Override
				public void onError(OutBean outBean) {
				}
			});
	}

	private void feedUnLike(String feedId, final int index) {
		new TaskMomentsServices(taskId);

		TaskMomentsServices.unlike(feedId, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean o) {
				// The index is the one captured before the request, boxed into the message.
				handler.sendMessage(handler.obtainMessage(LIKE_REMOVE, index));
			}

			@Override
			public void onError(OutBean outBean) {
			}
		});
	}

	private void feedComment(final String feedId) {
		TaskMomentsServices momentsServices = new TaskMomentsServices(taskId);

		// The text is read before the field is cleared at the end of this method, which happens as
		// soon as the request is sent, not when it succeeds.
		final String comment = et_feedComment.getText().toString();

		final Bean param = new Bean();
		// The comment id is created on the client, so the same bean can be added to commentList
		// after success without another fetch.
		param.set("ID", Lang.getUUID());
		param.set("FEED_ID", feedId);
		param.set("USER_NAME", MomentsUtils.getUserName());
		param.set("USER_CODE", MomentsUtils.getUserCode());
		param.set("TO_NAME", this.TO_USER_NAME);
		param.set("TO_CODE", this.TO_USER_CODE);
		param.set("CONTENT", comment);

		momentsServices.addComment(param, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				// The list changes and the view refresh are posted to the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Adding the comment and then sending COMMENT_REFRESH builds a new adapter
						// over the updated list and hides the keyboard.
						commentList.add(param);
						handler.sendMessage(handler.obtainMessage(COMMENT_REFRESH));
					}
				});
			}

			@Override
			public void onError(OutBean outBean) {
				showShortMsg(getString(com.melmeza.base.R.string.task_feed_fail));
			}
		});
		et_feedComment.setText("");
	}


	/**
	 * 获取赞图片
	 * @param like
	 * @return
	 */
	private View getLikeView(Bean like){
		// Builds a square avatar view of the image_40dp dimension with a 5dp left margin, and
		// marks isMelike when the like belongs to the current user.
		int w = (int)getResources().getDimension(R.dimen.image_40dp);
		int h = w;
		String uCode = like.getStr("USER_CODE");
		like.getStr("USER_NAME");
		ImageView likeView = new ImageView(this);
		ViewGroup.MarginLayoutParams marginLayoutParam = new ViewGroup.MarginLayoutParams(w, h);
		marginLayoutParam.leftMargin = MomentsUtils.dip2px(this, 5);
		likeView.setLayoutParams(marginLayoutParam);
		likeView.setScaleType(ImageView.ScaleType.FIT_XY);
		loadUserImage(uCode,likeView);
		//如果是我的赞，标记为我已赞
		if (uCode.equals(MomentsUtils.getUserCode())) {
			this.isMelike = true;
		}
		return likeView;
	}

	private void feedCommnetDel(final String id, final int position){
		final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(this);
		dialog.setContentText(getString(com.melmeza.base.R.string.task_delete_confirm)).setConfirmListener(
				new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Deletion runs only after confirmation; position is the row tapped when the
				// dialog was created.
				TaskMomentsNetServices.feedCommentDelete(id, new ShortConnHandler() {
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

	private void feedDel(){
		final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(this);
		dialog.setContentText(getString(com.melmeza.base.R.string.task_delete_confirm)).setConfirmListener(
				new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				String feedId = feedBean.getStr("ID");
				TaskMomentsNetServices.feedDelete(feedId, new ShortConnHandler() {
					@Override
					public void onSuccess(OutBean outBean) {
						// On success the handler closes this screen through
						// backToMomentsMeActivity.
						handler.sendMessage(handler.obtainMessage(DELETE));
					}
					@Override
					public void onError(OutBean outBean) {
					    showShortMsg(getString(com.melmeza.base.R.string.task_delete_fail));
					}
				});
			}
		});
	}

	private void loadUserImage(String uCode,ImageView view) {
		String url = ImagebaseUtils.getUserIconUrl(uCode);
		// An avatar is loaded only when the user is found in the organization directory; otherwise
		// the view keeps whatever it already shows.
		EMOrgAddress emOrgAddress = EMorgManager.instance().getEmOrgAddress(uCode);
		if(emOrgAddress!=null){
			ImageLoaderUtils.displayImage(url, view, ImagebaseUtils.getUserImageOptions(emOrgAddress.getName(),view, BuildConfig.userImageOptionsShowtextNum),
					ImageLoaderParam.getIconImageParam());
		}
	}
	private void backToMomentsMeActivity(){
		// Result code RESULT_CODE_FROM_DETAIL with no data tells the caller that the feed was deleted.
		setResult(MomentsUtils.RESULT_CODE_FROM_DETAIL,null);
		finish();
	}
	private void showMyCommentLayout(View view,int position){
		myCommentLayout.setVisibility(View.INVISIBLE);

		String replyUname;
		// Without a reply target, the hint addresses the post owner.
		if(TO_USER_NAME == null || TextUtils.isEmpty(TO_USER_NAME)){
			replyUname = feedBean.getStr("OWNER_NAME");
		}else{
			replyUname = TO_USER_NAME;
		}
		String replyText = getString(com.melmeza.base.R.string.task_replay)+replyUname+":";
		et_feedComment.setHint(replyText);

		et_feedComment.setFocusable(true);
		et_feedComment.requestFocus();
		// 2 is the value of InputMethodManager.SHOW_FORCED, and this relies on inputMethodManager
		// having been set by hideKeybord.
		inputMethodManager.showSoftInput (et_feedComment, 2);
	}
}

/*
 * Shows a full-screen, swipeable viewer for image and video URLs passed in the launching Intent.
 * When a conversation id is given, it can also draw on that conversation's image and video
 * messages. onCreate reads the extras and picks one ImageLoaderParam cache profile. It then
 * installs a PagerAdapter that turns each page into a video row through VideoHelper, or an image
 * row that loadBigImage fills from a local file, the image cache, a remote download or a GIF
 * download. Long presses open menus to forward, save to the album, favorite, jump to the chat,
 * edit or scan a code found in the page. Forward targets come back later through the registered
 * broadcast receiver, which reads the msgBean that doTrans filled in.
 */
package com.melmeza.cochat.ui.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eralp.circleprogressview.CircleProgressView;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.pili.pldroid.player.widget.PLVideoTextureView;
import com.melmeza.autoImage.AutoScaleLargeImage;
import com.melmeza.base.R;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.http.HttpPostProgressHandler;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.imageloader.AutoScaleLargeImageAware;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.CommTypeUtils;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.NetUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.dialog.CommonMenuDialog;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.cochat.ui.helper.VideoHelper;
import com.melmeza.cochat.user.activity.ForwardActivity;
import com.melmeza.cochat.user.activity.OpenForwardActivityHelper;
import com.melmeza.cochat.utils.CameraHelper;
import com.melmeza.cochat.utils.PhonePhotosRefreshUtils;
import com.melmeza.cochat.utils.QRCodeUtils;
import com.melmeza.cochat.video.SendImgOrVideo;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.cochat.widget.MediaController;
import com.melmeza.factory.InputStreamBitmapDecoderFactory;
import com.melmeza.function.body.ImageMessageBody;
import com.melmeza.function.body.VideoMessageBody;
import com.melmeza.function.em.EMChatManager;
import com.melmeza.function.em.EMConversation;
import com.melmeza.function.em.EMGroupManager;
import com.melmeza.function.em.EMMessage;
import com.melmeza.function.em.EMMessageManager;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.favorite.manager.FavoritesManager;
import com.melmeza.function.favorite.service.FavDataService;
import com.melmeza.function.file.FileMgr;
import com.melmeza.function.file_cache.LocalFileBean;
import com.melmeza.function.jobTask.services.TaskMomentsServices;
import com.melmeza.function.news.utils.LogUtil;
import com.melmeza.function.utils.FileUtils;
import com.melmeza.function.video.AsyncTask;
import com.melmeza.function.widget.CommonMenuItem;
import com.yw.game.floatmenu.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ImageViewActivity extends BaseActivity {

    /**
     * Log tag for the Log.i calls in this activity.
     */
    public String            TAG = "imageviewActivity";
    public static final int IMAGE_SET_NEWSBEAN_TAG =1;
    public static final int IMAGE_SET_BEAN_TAG =2;
    public static final int VIDEO_SET_NEWSBEAN_TAG =3;
    public static final int VIDEO_SET_BEAN_TAG =4;
    public static final int VIDEO_LENGTH_PROMPT_NET = 10000;

    /**
     * Extra keys read in onCreate. INDEX is the starting page and FILE_URL is the array whose
     * length sets the page count. FILE_BOTTOM_NAME supplies the captions that showBottomTitle
     * draws, and SMALL_FILE_URL supplies thumbnails shown as placeholders while full images load.
     */
    public final static String INDEX = "INDEX";
    public final static String FILE_URL = "FILE_URL";
    public final static String FILE_BOTTOM_NAME = "FILE_BOTTOM_NAME";
    public final static String SMALL_FILE_URL = "SMALL_FILE_URL";
    /**
     * Carries an IMAGE_PARAM_TYPE value that selects the cache profile when no SERV_ID extra is
     * present.
     */
    public final static String IMAGE_PARAM_TYPE_KEY = "IMAGE_PARAM_TYPE_KEY";
    public final static String SHOW_ORIGINAL = "SHOW_ORIGINAL";
    /**
     * IMAGE_FROM_USER holds one sender id per page, used by forward and favorite. CONVERSATION_ID
     * switches page content to that conversation's messages. VIDEO_TRANS_BEAN is a JSON bean
     * parsed into workCorebean.
     */
    public final static String IMAGE_FROM_USER ="IMAGE_FROM_USER";
    public final static String CONVERSATION_ID="CONVERSATION_ID";
    public final static String VIDEO_TRANS_BEAN="VIDEO_TRANS_BEAN";
    public final static String SHOW_INDEX = "showindex";

    public static final String IMAGE_SET_FORWARD = "IMAGE_SET_FORWARD";
    public static final String IS_SHOW          = "IS_SHOW";

    /**
     * Static map shared by every instance. showGifImage returns early for a GIF whose URL is a key
     * here, and the GIF download callbacks remove the URL when they finish.
     */
    public static ConcurrentHashMap map             = new ConcurrentHashMap();

    /**
     * Self reference used where anonymous listeners need the activity as a Context.
     */
    protected ImageViewActivity activity                = this;
    protected ViewPager         mViewPager;
    protected ImageView         ivBack,ivMore;
    /**
     * fileUrls, smallFileUrls, bottomNames and fromUser are parallel arrays indexed by page
     * position. fileUrls decides the page count, and the others are read at that same index, so
     * wherever they are used they must have an entry for every page.
     */
    protected String[]          fileUrls;
    protected String[]          smallFileUrls;
    protected String[]          bottomNames;
    protected String[]          fromUser;
    protected PagerAdapter      adapter;
    /**
     * Image and video messages of the conversation, in conversation order, built only when
     * CONVERSATION_ID is set. When this is non-null, the adapter treats message i as the content
     * of page i.
     */
    protected List<EMMessage> imageMsg;

    protected RelativeLayout    rlBottom;
    protected TextView          tvBottomTitle;

    /**
     * Cache profile passed to the ImageLoaderService calls for page images; it is chosen once in
     * onCreate.
     */
    protected ImageLoaderParam loaderParam;

    protected RelativeLayout rlTop;
    protected TextView       tv_iv_title;

    /**
     * Taken from the SERV_ID and DATA_ID extras. When a service id and a data id (see getDataId)
     * are both non-empty, loaded images are recorded through FileMgr.
     */
    private String           severId    = "";
    private String           dataId     = "";
    /**
     * Zero-based index of the visible page. It starts from INDEX, is updated through
     * showPageNumber, and is read by the EDIT menu item and by dealWithEditImage.
     */
    int currentItem = 0;

    /**
     * Image URL that the video menu forwards; it starts out empty.
     */
    protected String videoSmallPic="";
    /**
     * Points to the image view of the most recently loaded row. Neighbour pages also load, so this
     * is not necessarily the visible page.
     */
    protected AutoScaleLargeImage showThisView;
    /**
     * True when any thumbnail URLs were passed. It decides whether placeholders come from
     * smallFileUrls or are a transparent drawable.
     */
    protected boolean        hasSmallFile   = false;
    protected String conversationId="";
    /**
     * ChatFile equal to "1" adds the LOCATION menu item and makes COLLECT use Objid as the author.
     * Objid and MsgId come from the groupId and msgId extras.
     */
    protected String ChatFile="";
    protected String Objid="";
    protected String MsgId="";
    /**
     * Passed unchanged to VideoHelper.initVideo for every video page.
     */
    protected int        mIsLiveStreaming =1;
    protected TextView  totalText, currentText;
    /**
     * Raw JSON of the transferred video bean; workCorebean is its parsed form, from which DURATION
     * and VIDEO_ID are read.
     */
    protected String videoString;
    protected Bean workCorebean=null;

    protected Intent intent;

    /**
     * currentPicDesc is the caption last shown. A caption of at least currentDescLength characters
     * gets a bottom bar fixed at descHeight dp; for example, 150 characters is 120 or more, so the
     * bar height becomes dip2px(160). Shorter captions wrap their content.
     */
    protected String  currentPicDesc="";
    protected int currentDescLength=120;
    protected int descHeight=160;

    /**
     * y1 is the raw Y position where a touch on the caption bar began; showText uses the
     * difference when the finger lifts.
     */
    float x1 = 0;
    float y1 = 0;

    /**
     * Set by showTopAndBottom: true after the bars are hidden. It is passed back on the next tap,
     * so each tap on the image reverses the previous one.
     */
    private boolean newsShow=false;

    @SuppressLint("ClickableViewAccessibility")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Goes through the override below, which also applies fullscreen and a translucent
        // navigation bar.
        setContentView(com.melmeza.echat.R.layout.activity_imageview);
        totalText =(TextView) findViewById(com.melmeza.echat.R.id.totalPage);
        currentText =(TextView) findViewById(com.melmeza.echat.R.id.currentPage);

        mViewPager = (ViewPager) findViewById(com.melmeza.echat.R.id.id_viewpager);

        rlBottom = (RelativeLayout) findViewById(com.melmeza.echat.R.id.rl_bottom);
        tvBottomTitle = (TextView) findViewById(com.melmeza.echat.R.id.tv_bottom_title); // 新闻标题

        rlTop = (RelativeLayout) findViewById(com.melmeza.echat.R.id.rl_top);
        tv_iv_title = (TextView) findViewById(com.melmeza.echat.R.id.tv_iv_title);

        ivBack = (ImageView) findViewById(com.melmeza.echat.R.id.iv_back);
        ivMore = (ImageView) findViewById(com.melmeza.echat.R.id.iv_more);

        intent = getIntent();
        severId = intent.getStringExtra("SERV_ID");
        dataId = intent.getStringExtra("DATA_ID");

        // Defaults to 0 and is checked against the page count once fileUrls is read.
        currentItem = intent.getIntExtra(INDEX, 0);
        // FILE_URL must be present, because its length is read on the next line and used as the
        // page count.
        fileUrls = intent.getStringArrayExtra(FILE_URL);
        LogUtil.longi("dzw","fileUrls.length:"+fileUrls.length);
        bottomNames = intent.getStringArrayExtra(FILE_BOTTOM_NAME);
        fromUser=intent.getStringArrayExtra(IMAGE_FROM_USER);
        smallFileUrls = intent.getStringArrayExtra(SMALL_FILE_URL);
        conversationId=intent.getStringExtra(CONVERSATION_ID);

        // The bean is parsed only when the extra exists; otherwise workCorebean stays null and
        // video pages fall back to a default duration.
        videoString = intent.getStringExtra(VIDEO_TRANS_BEAN);
        if(videoString!=null){
            workCorebean = JsonUtils.toBean(videoString);
        }

        Log.i(TAG,"intent.getStringExtra(ChatFileActivity.chatFile)");
        // The chat-file extras are read only when the ChatFile extra is present.
        if(intent.getStringExtra("ChatFile")!=null&&intent.getStringExtra("ChatFile")!=""){
            ChatFile=intent.getStringExtra("ChatFile");
            Objid=intent.getStringExtra("groupId");
            MsgId=intent.getStringExtra("msgId");
        }

        // Null when the launching Intent has no type extra; the profile choice below then falls
        // through to the default.
        IMAGE_PARAM_TYPE type = (IMAGE_PARAM_TYPE) intent
                .getSerializableExtra(IMAGE_PARAM_TYPE_KEY);

        // Filters the conversation down to image and video messages, keeping their order. The
        // adapter then assumes this list lines up index for index with fileUrls.
        if (StringUtils.isNotEmpty(conversationId)) {
            EMConversation conversation = EMChatManager.getInstance().getConversation(
                    conversationId);
            List<EMMessage> allMsg = conversation.getAllMessages();
            imageMsg = new ArrayList<>();
            for (EMMessage msg : allMsg) {
                if (msg.getType() == EMMessage.Type.img) {
                    imageMsg.add(msg);
                } else if (msg.getType() == EMMessage.Type.video) {
                    imageMsg.add(msg);
                }
            }
        }

        // Profile priority: SERV_ID first, then IMAGE_PARAM_TYPE, and otherwise the default
        // profile. For example, with SERV_ID null and type CHAT the result is
        // getChatImageParam(conversationId).
        if (severId != null) {
            loaderParam = getImageParam(severId);
        } else if (type != null) {
            loaderParam = getImageParam(type, conversationId);
        } else {
            loaderParam = ImageLoaderParam.getDefaultImageParam();
        }
        // An index past the end falls back to the first page; INDEX 5 with 3 URLs opens page 0. A
        // negative index is not changed here.
        if (currentItem >= fileUrls.length) {
            currentItem = 0;
        }
        hasSmallFile = smallFileUrls != null && smallFileUrls.length > 0;
        Log.i(TAG,"mViewPager.setOffscreenPageLimit(1)");
        // Keeps one page on each side of the current one attached, so neighbouring images load
        // before they are swiped in.
        mViewPager.setOffscreenPageLimit(1);

        // Builds each page on demand: a video row or an image row, chosen per position.
        adapter = new PagerAdapter() {

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Conversation mode: the page becomes a video row when the message at the same
                // index has a VideoMessageBody. Any other case falls through to an image row,
                // including an index past the list, where the exception is logged and em stays
                // null.
                if (imageMsg != null) {
                    EMMessage em = null;
                    try {
                        em = imageMsg.get(position);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (em != null && em.getBody() instanceof VideoMessageBody) {
                        VideoMessageBody videoBody = (VideoMessageBody) em.getBody();
                        // Plays the downloaded file path with the message's local thumbnail and
                        // the length stored in the message body.
                        String videPath = videoBody.getDownLoadFile().getAbsolutePath();
                        int length = videoBody.getLength();

                        View msgView = initVideoView(container, position, videPath, videoBody.getLocalThumb(), length);
                        return msgView;
                    }
                } else {

                    // URL mode: a URL that ImagebaseUtils classifies as video becomes a video row.
                    // Its duration is DURATION from the transferred bean, or "1000" when no bean
                    // was passed; Integer.valueOf requires a decimal integer string.
                    String imgUrl = fileUrls[position];
                    if (ImagebaseUtils.isVideo(imgUrl)) {
                        String len = "1000";
                        if (workCorebean != null) {
                            len = workCorebean.getStr("DURATION");
                        }
                        View localView = initVideoView(container, position, imgUrl,
                                imgUrl, Integer.valueOf(len));
                        return localView;
                    }
                }

                Log.i(TAG,"instantiateItem: start"+System.currentTimeMillis());
                // The image row gets its position as its view id and is attached before
                // loadBigImage fills it.
                View view = View.inflate(container.getContext(),
                        com.melmeza.echat.R.layout.row_imageview, null);
                view.setId(position);
                container.addView(view);
                loadBigImage(position, view);

                // handleCurrentPosition is an empty hook here. It is called for page 0 when that
                // page is built and on every page selection, so subclasses can react.
                if (position == 0) {
                    handleCurrentPosition(position);
                }
                Log.i(TAG,"instantiateItem: end"+System.currentTimeMillis());
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position,
                                    Object object) {
                // A row whose button_tag still holds a URL has a download in flight. That task is
                // cancelled and the image removed from the loader for this profile before the view
                // is detached.
                ViewHolder tempHolder = (ViewHolder) ((View) object).getTag();
                if (tempHolder != null) {
                    Object tag = tempHolder.imageView.getTag(com.melmeza.echat.R.id.button_tag);
                    if (tag != null && StringUtils.isNotEmpty((String) tag)) {
                        ImageLoaderService.getInstance()
                                .cancelDisplayTaskFor(new AutoScaleLargeImageAware(tempHolder.imageView),loaderParam);
                        ImageLoaderService.getInstance().removeImage(
                                (String) tag, loaderParam);
                    }
                }
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page object is its own view, so an identity check is enough.
                return view == object;
            }

            @Override
            public int getCount() {
                // The page count comes from fileUrls even in conversation mode.
                return fileUrls.length;
            }

        };

        // The adapter must be set before setCurrentItem. showPageNumber then records the starting
        // index into currentItem.
        mViewPager.setAdapter(adapter);
        Log.i(TAG,"instantiateItem: start"+System.currentTimeMillis());
        mViewPager.setCurrentItem(currentItem);
        showPageNumber(currentItem + 1);

        showBottomTitle(currentItem);

        // On every page change this records currentItem, runs the hook and refreshes the caption.
        // It then pauses all attached videos and hides their controllers, so no video keeps
        // playing on a page that has been swiped away.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {


            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                showPageNumber(position + 1);
                handleCurrentPosition(position);

                showBottomTitle(position);

                puaseAndHideAllMediaController();
            }

        });


        // Forward screens broadcast the chosen targets with this action. The receiver then sends
        // whatever doTrans stored in msgBean.
        registerReceiver("ACTION_FORWARD_USER_OR_GROUP_OR_TASK", receiver);

        // A vertical drag on the caption bar resizes it. ACTION_DOWN records the start Y, and
        // ACTION_UP passes the upward distance to showText with a 180 px threshold. For example,
        // down at 900 and up at 650 gives 250, which expands a long caption; up at 1150 gives
        // -250, which collapses it.
        rlBottom.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        y1 =  motionEvent.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                        float y2 =  motionEvent.getRawY();
                        float changeV = y1 - y2;
                        showText(180, changeV);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        break;
                }
                // Returning true consumes the gesture so the UP event arrives here.
                return true;
            }
        });
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflates the layout itself, then applies fullscreen and a translucent navigation bar.
        // The colour 0 makes the navigation bar transparent.
        View view = View.inflate(this, layoutResID, null);
        super.setContentView(view);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Window window = getWindow();
        //添加透明导航栏 flag
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        //设置导航栏背景
        window.setNavigationBarColor(0);
    }

    @Override
    protected void onPause() {
        // Image rows have no video_view, so findViewById returns null for them and they are
        // skipped.
        super.onPause();
        for (int i = 0; i < mViewPager.getChildCount(); i++) {
            PLVideoTextureView mVideoView = (PLVideoTextureView)mViewPager.getChildAt(i).findViewById(com.melmeza.echat.R.id.video_view);
            if(mVideoView!=null){
                mVideoView.pause();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops playback on every video page still attached to the pager.
        super.onDestroy();
        for (int i = 0; i < mViewPager.getChildCount(); i++) {
            PLVideoTextureView mVideoView = (PLVideoTextureView)mViewPager.getChildAt(i).findViewById(com.melmeza.echat.R.id.video_view);
            if(mVideoView!=null){
                mVideoView.stopPlayback();
            }
        }
    }

    /**
     * Shows or hides the top and bottom bars together and stores the opposite state in newsShow,
     * which the image click handler passes back on the next tap.
     */
    private void showTopAndBottom(boolean isShow){
        if(isShow){
           rlTop.setVisibility(View.VISIBLE);
           rlBottom.setVisibility(View.VISIBLE);
           newsShow=false;
        }else{
           rlTop.setVisibility(View.GONE);
           rlBottom.setVisibility(View.GONE);
           newsShow=true;
        }
    }

    /**
     * Adds a video row for the page and hands setup to VideoHelper, together with the pager, the
     * message list and currentItem. The row is returned so the adapter uses it as the page object,
     * and a long press on it opens the video menu.
     */
    public View initVideoView(ViewGroup container, int position, String videPath,String imgUrl,int videoLen) {
        View view = View.inflate(container.getContext(),
                com.melmeza.echat.R.layout.row_video, null);
        view.setId(position);
        container.addView(view);

        VideoHelper videoHelper = new VideoHelper();
        videoHelper.initVideo(this,view,mIsLiveStreaming,videPath,position,currentItem, mViewPager,imageMsg,videoLen);

        view.setOnLongClickListener(videoLongClick);

        return view;
    }

    /**
     * Empty hook called when a page becomes current; subclasses override it.
     */
    public void handleCurrentPosition(int position) {

    }

    /**
     * Builds the caption as "page/total name"; position 1 of 4 with the name "Lake" gives "2/4
     * Lake". bottomNames needs an entry at this position. Without captions both bars are hidden.
     */
    private void showBottomTitle(int position) {
        if (isShowBottomTitle()) {
            StringBuilder sb = new StringBuilder();
            sb.append((position + 1) + "/" + fileUrls.length + " "+bottomNames[position]);
            currentPicDesc=sb.toString();
            tvBottomTitle.setText(sb);
            if(currentPicDesc.length()<currentDescLength) {
                ViewGroup.LayoutParams lp = rlBottom.getLayoutParams();
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                rlBottom.setLayoutParams(lp);
            }else{
                ViewGroup.LayoutParams rllp = rlBottom.getLayoutParams();
                rllp.height = Utils.dip2px(this,descHeight);
                rlBottom.setLayoutParams(rllp);
            }
            rlBottom.setVisibility(View.VISIBLE);
            rlTop.setVisibility(View.VISIBLE);
        } else {
            rlBottom.setVisibility(View.GONE);
            rlTop.setVisibility(View.GONE);
        }
    }

    /**
     * Captions are on when any names were passed. This also decides whether tapping an image
     * toggles the bars or closes the viewer.
     */
    protected boolean isShowBottomTitle() {
        return bottomNames != null && bottomNames.length > 0;
    }

    /**
     * Replaces the adapter with one that builds image rows only and reopens at the given page.
     * dealWithEditImage uses it so the edited file is loaded in place of the old URL.
     */
    protected void refresh(int currenItem) {
        mViewPager.setOffscreenPageLimit(1);
        adapter = new PagerAdapter() {

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = View.inflate(container.getContext(), com.melmeza.echat.R.layout.row_imageview, null);
                view.setId(position);
                loadBigImage(position, view);
                container.addView(view);
                if (position == 0) {
                    handleCurrentPosition(position);
                }
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position,
                                    Object object) {

                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getCount() {

                return fileUrls.length;
            }

        };
        mViewPager.setAdapter(adapter);
        mViewPager.setCurrentItem(currenItem);
        showPageNumber(currenItem + 1);
    }


    /**
     * Sends by the type stored in msgBean. TYPE_VIDEO sends the transferred video bean and returns
     * early when none was passed; TYPE_IMAGE sends msgBean itself. Any other type sends nothing.
     * The type must be non-null, which holds because msgBean starts with an empty type.
     */
    private void sendToChat(Bean msgBean,List<String> dataList){
        String type = msgBean.getStr("type");
        if(type.equals("TYPE_VIDEO")) {
            if(StringUtils.isEmpty(videoString)){
                return;
            }
            SendImgOrVideo.sendVideo(JsonUtils.toBean(videoString),dataList);
        }else if(type.equals("TYPE_IMAGE")){
            SendImgOrVideo.sendImage(msgBean,dataList);
        }

    }

    /**
     * Stores what to forward in msgBean, then opens the forward screen. The chosen targets arrive
     * later as a broadcast, handled by receiver, which reads msgBean. Another doTrans before that
     * broadcast overwrites the stored values.
     */
    private void doTrans(String imageUrl,String from,String type) {
        msgBean.set("img", imageUrl).set("author",from).set("type",type);
        OpenForwardActivityHelper.startFromImage(ImageViewActivity.this, imageUrl,type);
    }

    /**
     * 保存视频到相册
     */
    private void doSaveVideoPhone(String imageUrl) {
        if (StringUtils.isEmpty(imageUrl)) {
            return;
        }

        // Prefers a local copy that FileMgr knows for the remote URL and copies it. Otherwise it
        // downloads straight into the camera folder. Either way the file is named cochat_ plus the
        // current milliseconds plus .mp4.
        String videoUrl = FileUtils.getRemoteFileUrl(imageUrl);
        LocalFileBean localFileBean = FileMgr.localHasFile(videoUrl);

        if (localFileBean != null) {
            File          localFile  = new File(localFileBean.getStr("PATH"));
            String fileName = imageUrl.substring(imageUrl.lastIndexOf("."));
            fileName = "cochat_"+System.currentTimeMillis()+".mp4";
            File file = new File(StorageHelper.getInstance().getRealCameraPath(), fileName);
            try {
                FileUtils.copyFile(localFile,file);
                showLongMsg("视频已保存至" + file.getParent() + "/文件夹");
                //通知相册更新
                PhonePhotosRefreshUtils.saveImgToGallery(EChatApp.getInstance(),file.getPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else {
            String fileName = imageUrl.substring(imageUrl.lastIndexOf("."));

            fileName = "cochat_"+System.currentTimeMillis()+".mp4";
            final File file = new File(StorageHelper.getInstance().getRealCameraPath(), fileName);
            // The download callbacks refresh the album on success; on error they only log, and the
            // user sees no message.
            ShortConnection.download(imageUrl, file,  new HttpPostProgressHandler() {
                @Override
                public void onProgress(long percent) {

                }

                @Override
                public void onSuccess(OutBean outBean) {
                    showLongMsg("视频已保存至" + file.getParent() + "/文件夹");
                    CameraHelper.refreshAlbum(file);
                }

                @Override
                public void onError(OutBean outBean) {
                    EMLog.e("ERROR,", outBean.getRealErrorMsg());
                }
            });
        }

    }

    private void doCollect(String imageUrl, String from) {
        if(MsgId!=null&&MsgId!=""){
            EMMessage message = EMMessageManager.getInstance().getMessage(MsgId);
            ImageMessageBody imgBody = (ImageMessageBody) message.getBody();
            String url= ImagebaseUtils.getImageUrl(imgBody.getRemoteUrl());
            File cacheFile = ImageLoaderService.getInstance().findInCache(url,ImageLoaderParam.getChatImageParam(message.getConversationChatter()));
            imageUrl="file://"+cacheFile;
        }
        // Without an author id nothing is saved.
        if(StringUtils.isEmpty(from)){
            return;
        }
        // Saves a favorite of TYPE img whose CONTENT is the string form of a bean holding author,
        // authorName and img.
        Bean favBean=new Bean();
        favBean.set("TYPE","img");
        Bean content=new Bean();
        verdictChatType(content, from);
        content.set("img",imageUrl);
        favBean.set("CONTENT",content.toString());
        FavDataService.sava(favBean, null);
    }

    /**
     * Ids starting with u__ are users, named through FavoritesManager. Ids starting with g__ are
     * groups, named from the group looked up by IDUtils.getId. Any other prefix adds neither
     * author nor name.
     */
    private void verdictChatType(Bean content, String from) {
        if (from.startsWith("u__")) {
            //	个人
            content.set("author", from);
            String userName = FavoritesManager.getConUserName(from);
            content.set("authorName",userName);
        } else if (from.startsWith("g__")) {
            //	群组
            content.set("author", from);
            content.set("authorName", EMGroupManager.getGroup(IDUtils.getId(from)).getName());
        }
    }

    private void doSaveImgPhone(String imageUrl) {
        if(imageUrl.startsWith("file:")){
            String imagelocal = imageUrl.substring(7);
            File saveFile=new File(imagelocal);

            String fileName = imageUrl.substring(imageUrl.lastIndexOf("."));
            // Saved as cochat_ plus the current milliseconds plus .jpg in the camera folder,
            // whatever the source format.
            fileName = "cochat_"+System.currentTimeMillis()+".jpg";
            File file = new File(StorageHelper.getInstance().getRealCameraPath(), fileName);

            try {
                FileUtils.copyFile(saveFile,file);
                showLongMsg("图片已保存至" + file.getParent() + "/文件夹");
                //通知相册更新
                PhonePhotosRefreshUtils.saveImgToGallery(EChatApp.getInstance(),file.getPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else {
            String fileName = imageUrl.substring(imageUrl.lastIndexOf("."));
            fileName = "cochat_"+System.currentTimeMillis()+".jpg";
            final File file = new File(StorageHelper.getInstance().getRealCameraPath(), fileName);
            // Non-file URLs are downloaded straight into the camera folder. Success shows the
            // folder and refreshes the album; failure is only logged.
            ShortConnection.download(imageUrl, file, new HttpPostProgressHandler() {
                @Override
                public void onProgress(long percent) {

                }

                @Override
                public void onSuccess(OutBean outBean) {
                    showLongMsg("图片已保存至" + file.getParent() + "/文件夹");
                    CameraHelper.refreshAlbum(file);
                }

                @Override
                public void onError(OutBean outBean) {
                    EMLog.e("ERROR,", outBean.getRealErrorMsg());
                }
            });
        }
    }

    /**
     * 获取大图数据
     */
     private void loadBigImage(int position, View view) {
        // The static map is recreated if something cleared it, so showGifImage can query it.
        if(map==null){
            map = new ConcurrentHashMap();
        }
        // The ViewHolder is created on first use, stored as the row's tag and wired with click
        // listeners once. A row that already has one keeps its listeners.
        ViewHolder tempHolder = (ViewHolder) view.getTag();
        if (tempHolder == null) {
            tempHolder = new ViewHolder();
            view.setTag(tempHolder);
            tempHolder.position = position;
            tempHolder.loadingView = view.findViewById(com.melmeza.echat.R.id.loadingView);
            tempHolder.loadingFailedMsgview = (TextView) view.findViewById(com.melmeza.echat.R.id.loadingView_msg);
            tempHolder.loadingViewImage = (CircleProgressView) view.findViewById(com.melmeza.echat.R.id.loadingView_loading);
            tempHolder.imageView = (AutoScaleLargeImage) view.findViewById(com.melmeza.echat.R.id.touchImageView);
            tempHolder.gifImageView = (GifImageView) view.findViewById(com.melmeza.echat.R.id.gifImageView);
            // Tapping a still image toggles the bars when captions exist, and otherwise closes
            // with a fade. Tapping a GIF closes regardless of captions.
            tempHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(isShowBottomTitle()){
                        showTopAndBottom(newsShow);
                    }else {
                        finish();
                        overridePendingTransition(com.melmeza.echat.R.anim.fade_in,com.melmeza.echat.R.anim.fade_out);
                    }
                }
            });

            tempHolder.imageView.setOnPullUpListener(new AutoScaleLargeImage.PullUpCallback() {
                @Override
                public void drag(float distanceY) {
                }
            });

            tempHolder.gifImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        finish();
                        overridePendingTransition(com.melmeza.echat.R.anim.fade_in,com.melmeza.echat.R.anim.fade_out);
                }
            });
        }
        // The URL, the long-press listeners and showThisView are refreshed on every call. The
        // long-press menus and displayRemoteImage read the URL from the holder.
        final String imgUrl = fileUrls[position];

        showThisView=tempHolder.imageView;

        tempHolder.imageView.setOnLongClickListener(imglongListener);
        tempHolder.gifImageView.setOnLongClickListener(imglongListener);
        tempHolder.imageUrl = imgUrl;

        // 判断是否是GIF格式
        if (ImagebaseUtils.isGif(imgUrl)) {
            showGifImage(position, tempHolder, imgUrl);
        } else {
            showOtherImage(position, tempHolder, imgUrl);

        }
    }

    /**
     * Only captions longer than currentDescLength can be resized. A drag of more than compareV
     * upward expands the bar to wrap content, the same downward shrinks it to descHeight dp, and
     * smaller drags change nothing.
     */
    private void showText(float compareV, float distanceY) {
        if (!"".equals(currentPicDesc) && currentPicDesc.length() > currentDescLength) {
            ViewGroup.LayoutParams rllp = rlBottom.getLayoutParams();
            if (distanceY > compareV) {
                rllp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                rlBottom.setLayoutParams(rllp);
            } else if (distanceY < -compareV) {
                rllp.height = Utils.dip2px(this,descHeight);
                rlBottom.setLayoutParams(rllp);
            }
        }
    }

    /**
     * Server URLs are first looked up through getCacheByRemote, and a hit is shown from disk. On a
     * miss, button_tag is set to the URL for the length of the download, so destroyItem and the
     * back key can cancel it. Non-server URLs are treated as local paths.
     */
    private void showOtherImage(int position, ViewHolder tempHolder, String imgUrl) {
        tempHolder.imageView.setVisibility(View.VISIBLE);
        final ViewHolder finalTempHolder = tempHolder;
        if (FileUtils.isServerFile(imgUrl)) {
            String localPath = getCacheByRemote(position, finalTempHolder.imageUrl);
            if (localPath != null) {
                showLocalImg(finalTempHolder.imageView, localPath);
            } else {
                final String remoteUrl = finalTempHolder.imageUrl;
                finalTempHolder.imageView.setTag(com.melmeza.echat.R.id.button_tag,remoteUrl);
                displayRemoteImage(position, finalTempHolder, new ImageLoadingCompleteListener() {

                    @Override
                    public void onLoadingComplete(String url, View view,
                                                  Bitmap bitmap) {

                        // Clears the in-flight mark, then prefers the cached file. The bitmap from
                        // the callback is used only when the cache has no file for the URL.
                        finalTempHolder.imageView.setTag(com.melmeza.echat.R.id.button_tag,"");
                        File file = ImageLoaderService.getInstance().findInCache(remoteUrl, loaderParam);

                        if(file ==null) {
                            tempHolder.imageView.setImage(bitmap);
                        }else{
                            showLocalImg(tempHolder.imageView, file.getAbsolutePath());
                        }

                    }
                });
            }
        } else {
            showLocalImg(tempHolder.imageView, imgUrl);
        }
    }

    public void showLocalImg(AutoScaleLargeImage imageView, String localPath) {
        FileInputStream fos = null;
        try {
            if(localPath.startsWith("file://")){
                String subLocalPath = localPath.substring("file://".length());
                Bitmap bitmap = BitmapFactory.decodeFile(subLocalPath);
                imageView.setImage(bitmap);
            }else {
                fos = new FileInputStream(new File(localPath));
                imageView.setImage(new InputStreamBitmapDecoderFactory(fos), new BitmapDrawable(localPath));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }finally {
            if(fos!=null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the conversation id whenever one is set, else DATA_ID. The position does not change
     * the result.
     */
    private String getDataId(int postion) {
        if (conversationId != null) {
            return conversationId;
        }
        return dataId;
    }

    /**
     * Starts an asynchronous display into the large-image view through AutoScaleLargeImageAware,
     * with progress reported to the loading ring.
     */
    private void displayRemoteImage(final int position, final ViewHolder finalTempHolder, final ImageLoadingCompleteListener listener) {
        ImageLoaderService.getInstance()
                .displayImage(finalTempHolder.imageUrl, new AutoScaleLargeImageAware(finalTempHolder.imageView),
                        ImagebaseUtils.getNullOptions(), new ImageLoadingListener() {

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                // Placeholder while loading: transparent when no thumbnails were
                                // passed. Otherwise the thumbnail for this page is loaded
                                // synchronously, with the default image when that returns null.
                                if (!hasSmallFile) {
                                    finalTempHolder.imageView.setImage(com.melmeza.echat.R.drawable.transparent);
                                } else {
                                    Bitmap bitmap = ImageLoaderService.getInstance()
                                            .loadImageSync(smallFileUrls[position], ImagebaseUtils.getDefaultOptions(), loaderParam);
                                    if (bitmap == null) {
                                        finalTempHolder.imageView.setImage(com.melmeza.echat.R.drawable.default_image);
                                    } else {
                                        finalTempHolder.imageView.setImage(bitmap);
                                    }
                                }
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view,
                                                        FailReason failReason) {
                                // A network toast appears only when the device is offline. The
                                // overlay stays visible with the failure text, and the progress
                                // ring is hidden.
                                if(!NetUtils.hasNetwork(ImageViewActivity.this)){
                                    showShortMsg(activity.getString(com.melmeza.echat.R.string.network_exception));
                                }
                                finalTempHolder.loadingView
                                        .setVisibility(View.VISIBLE);
                                finalTempHolder.loadingFailedMsgview.setVisibility(View.VISIBLE);
                                finalTempHolder.loadingFailedMsgview.setText(getResources().
                                        getString(R.string.download_picture_failed));
                                finalTempHolder.loadingViewImage.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view,
                                                          Bitmap loadedImage) {
                                // Stores the bitmap as the view's plain tag, which is separate
                                // from the keyed button_tag.
                                finalTempHolder.imageView.setTag(loadedImage);
                                finalTempHolder.loadingView.setVisibility(View.INVISIBLE);
                                listener
                                        .onLoadingComplete(imageUri, view, loadedImage);
                                // With both a service id and a data id, a non-empty cached file is
                                // recorded in FileMgr under a new UUID, with the server file id,
                                // SERV_ID, DATA_ID, size and path.
                                if (StringUtils.isNotEmpty(severId)
                                        && StringUtils
                                        .isNotEmpty(getDataId(position))) {
                                    LocalFileBean save = new LocalFileBean();
                                    save.put("ID", Lang.getUUID());
                                    save.put("SERVER_FILEID", ImagebaseUtils.getImageId(finalTempHolder.imageUrl));
                                    save.put("SERV_ID", severId);
                                    save.put("DATA_ID",
                                            getDataId(position));
                                    // 文件大小
                                    File ccFile = ImageLoaderService.getInstance().findInCache(
                                            finalTempHolder.imageUrl, loaderParam);
                                    if (ccFile != null && ccFile.length() > 0
                                            && ccFile.isFile()) {
                                        save.put("FILE_SIZE", ccFile.length());
                                        save.put("PATH", ccFile.getPath());
                                        FileMgr.save(save);
                                    }
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {

                            }
                        }, new ImageLoadingProgressListener() {
                            @Override
                            //downloadImage:首次加载图片的进度条
                            public void onProgressUpdate(String imageUri, View view,
                                                         int current, int total) {
                                // When current reaches total, the overlay hides and an "ss"
                                // broadcast is sent. Otherwise the percentage comes from int
                                // division and is raised to at least 1. For example, 3000 of
                                // 400000 bytes gives 0, shown as 1, and 200000 of 400000 gives 50.
                                if (current >= total) {
                                    finalTempHolder.loadingView.setVisibility(View.INVISIBLE);
                                    Intent intent = new Intent();
                                    intent.setAction("ss");
                                    sendBroadcast(intent);
                                } else {
                                    int progress = (int) ((float) (current * 100) / total);
                                    if (progress == 0) {
                                        progress = 1;
                                    }
                                    finalTempHolder.loadingView.setVisibility(View.VISIBLE);
                                    finalTempHolder.loadingViewImage.setProgress(progress);
                                }
                            }
                        }, loaderParam);
    }

    /**
     * Lookup order: first the image cache under the chat profile for conversationId, keyed by
     * ImagebaseUtils.getImageUrl, where only a non-empty file counts. Then FileMgr's local record
     * for the URL. Returns null when neither has it.
     */
    private String getCacheByRemote(int position, String remoteUrl) {
        String localPath = null;
        if (FileUtils.isServerFile(remoteUrl)) {
            String url= ImagebaseUtils.getImageUrl(remoteUrl);
            File cacheFile = ImageLoaderService.getInstance().findInCache(url,ImageLoaderParam.getChatImageParam(conversationId));
            if (cacheFile != null && cacheFile.length() > 0) {
                localPath = cacheFile.getAbsolutePath();
                if (localPath != null) {
                    return localPath;
                }
            }
        }

        LocalFileBean fileBean = FileMgr.localHasFile(remoteUrl);
        if (fileBean != null) {

            File localFile = new File(fileBean.getPATH());

            localPath = localFile.getAbsolutePath();

            // A FileMgr hit is also registered under the current service and data id when find
            // returns an empty bean, meaning no record exists yet for this image id.
            if (StringUtils.isNotEmpty(severId)
                    && StringUtils.isNotEmpty(getDataId(position))) {
                Bean bean = FileMgr.find(severId, getDataId(position),
                        ImagebaseUtils.getImageId(remoteUrl));
                if (bean.isEmpty()) {
                    fileBean.put("ID", Lang.getUUID());
                    fileBean.put("SERV_ID", severId);
                    fileBean.put("DATA_ID",
                            getDataId(position));
                    fileBean.put("FILE_SIZE",
                            localFile.length());
                    FileMgr.save(fileBean);
                }
            }
            if (localPath != null) {
                return localPath;
            }
        }
        return localPath;
    }

    /**
     * Makes the GIF view visible and returns early when the URL is a key in map. In conversation
     * mode the file is the message's local GIF thumbnail path, and the message must carry an
     * ImageMessageBody; otherwise the URL is formatted into a path.
     */
    private void showGifImage(int position, ViewHolder tempHolder, String imgUrl) {
        tempHolder.gifImageView.setVisibility(View.VISIBLE);
        if(map.containsKey(imgUrl)){
            return;
        }
        File f=null;
        if(imageMsg!=null){
            EMMessage message=imageMsg.get(position);
            ImageMessageBody body = (ImageMessageBody) message.getBody();
            f=new File(body.getLocalThumbPathgif());
            // A non-empty file is decoded directly with GifDrawable. If decoding throws, the image
            // loader is asked to display the same file.
            if(f.length()>0){
                try {
                    GifDrawable gifFromFile = new GifDrawable(f);
                    tempHolder.gifImageView.setImageDrawable(gifFromFile);
                } catch (Exception e) {
                    ImageLoaderService.getInstance().displayImage(Uri.fromFile(f).toString(),tempHolder.gifImageView, loaderParam);
                }
                return;
            }
        }else {
            f = new File(FileUtils.formatPath(imgUrl));
            if (f.length()>0) {
                try {
                    GifDrawable gifFromFile = new GifDrawable(f);
                    tempHolder.gifImageView.setImageDrawable(gifFromFile);
                } catch (Exception e) {
                    ImageLoaderService.getInstance().displayImage(Uri.fromFile(f).toString(), tempHolder.gifImageView, loaderParam);
                }
                return;
            }
        }

        // Otherwise a placeholder is set as for still images, the view is marked with button_tag,
        // and the GIF is downloaded into the same file f, so the next visit finds it on disk.
        if (!hasSmallFile) {
            tempHolder.gifImageView.setImageResource(com.melmeza.echat.R.drawable.transparent);
        } else {
            Bitmap bitmap = ImageLoaderService.getInstance().loadImageSync(smallFileUrls[position], ImagebaseUtils.getDefaultOptions(), loaderParam);
            if (bitmap == null) {
                tempHolder.gifImageView.setImageResource(com.melmeza.echat.R.drawable.default_image);
            } else {
                tempHolder.gifImageView.setImageBitmap(bitmap);
            }
        }
        final ViewHolder finalGifHolder = tempHolder;
        tempHolder.gifImageView.setTag(com.melmeza.echat.R.id.button_tag, imgUrl);
        final File gifFile = f;
        ShortConnection.download(imgUrl, f, new HttpPostProgressHandler() {
            @Override
            public void onProgress(final long percent) {
                // Progress is posted to the UI thread; percent is truncated to an int and raised
                // to at least 1.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        int progress = (int) percent;
                        if (progress == 0) {
                            progress = 1;
                        }
                        finalGifHolder.loadingView.setVisibility(View.VISIBLE);
                        finalGifHolder.loadingViewImage.setProgress(progress);
                    }
                });
            }

            @Override
            public void onSuccess(OutBean outBean) {
                // Clears the mark, then decodes the file on the UI thread. The URL is removed from
                // map in finally, even when decoding fails.
                tempHolder.gifImageView.setTag(com.melmeza.echat.R.id.button_tag, "");
                ImageViewActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            GifDrawable gifFromFile = new GifDrawable(gifFile);
                            finalGifHolder.gifImageView.setImageDrawable(gifFromFile);
                            finalGifHolder.loadingView.setVisibility(View.INVISIBLE);
                        }catch (Exception e){

                        }finally {
                            map.remove(imgUrl);
                        }
                    }
                });
            }

            @Override
            public void onError(OutBean outBean) {
                // On failure the overlay is hidden and the URL is removed from map, so a later
                // visit tries again.
                ImageViewActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finalGifHolder.loadingView.setVisibility(View.INVISIBLE);
                    }
                });
                map.remove(imgUrl);
            }
        });
    }

    /**
     * Only records the zero-based index: curPage 3 sets currentItem to 2. No page label is drawn
     * here.
     */
    public void showPageNumber(int curPage) {
        currentItem = curPage - 1;
    }

    /**
     * Per-row state, stored as the image row's tag. position is the page index at creation, used
     * by the long-press menu to pick the sender.
     */
    private class ViewHolder {
        GifImageView gifImageView;
        AutoScaleLargeImage imageView;
        String imageUrl;
        int position;
        View loadingView;
        TextView loadingFailedMsgview;
        CircleProgressView loadingViewImage;
    }

    public enum IMAGE_PARAM_TYPE {
        // 如果是消息页面进入,用Chat,如果是显示头像icon,用ICON,如果是全文件的图片显示,用default.
        DEFAULT, MOMENTS, CHAT, ICON, FAVORITES,TASK
    }

    /**
     * Maps each type to its ImageLoaderParam profile; only CHAT uses conversationId. The switch
     * needs a non-null type, and onCreate calls this only after checking that.
     */
    public static ImageLoaderParam getImageParam(IMAGE_PARAM_TYPE type,
                                                 String conversationId) {
        switch (type) {
            case MOMENTS:
                return ImageLoaderParam.getMomentsImageParam();
            case CHAT:
                return ImageLoaderParam.getChatImageParam(conversationId);
            case ICON:
                return ImageLoaderParam.getIconImageParam();
            case FAVORITES: {
                return ImageLoaderParam.getFavoritesImageParam();
            }
            case DEFAULT:
                return ImageLoaderParam.getDefaultImageParam();
            case TASK:
                return ImageLoaderParam.getTaskImageParam();
            default:
                return ImageLoaderParam.getDefaultImageParam();
        }
    }

    /**
     * Profile used when the viewer is opened for a service id.
     */
    public static ImageLoaderParam getImageParam(String servId) {
        return ImageLoaderParam.getServImageParam(servId);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Before closing, cancels downloads for image rows whose button_tag still holds a URL and
        // removes those images from the loader. It then finishes with a fade and still passes the
        // event to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 退出activity前imageLoader停止所有当前正在执行的任务
            for (int i = 0; i < mViewPager.getChildCount(); i++) {
                View childView = mViewPager.getChildAt(i);
                ViewHolder tempHolder = (ViewHolder) childView.getTag();
                if (tempHolder != null) {
                    Object tag = tempHolder.imageView.getTag(com.melmeza.echat.R.id.button_tag);
                    if (tag != null && StringUtils.isNotEmpty((String) tag)) {
                        ImageLoaderService.getInstance()
                                .cancelDisplayTaskFor(new AutoScaleLargeImageAware(tempHolder.imageView), loaderParam);
                        ImageLoaderService.getInstance().removeImage(
                                (String) tag, loaderParam);
                    }
                }

            }
            ImageViewActivity.this.finish();
            overridePendingTransition(com.melmeza.echat.R.anim.fade_in, com.melmeza.echat.R.anim.fade_out);
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Called by displayRemoteImage after it has hidden the overlay and stored the bitmap, so
     * showOtherImage can pick the final source.
     */
    interface ImageLoadingCompleteListener {
        void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);
    }

    /**
     * Pauses every attached video and hides its controller. Each video view's tag must hold its
     * MediaController.
     */
    public void puaseAndHideAllMediaController(){
        for (int i = 0; i < mViewPager.getChildCount(); i++) {
            PLVideoTextureView mVideoView = (PLVideoTextureView) mViewPager.getChildAt(i).findViewById(com.melmeza.echat.R.id.video_view);
            if (mVideoView != null) {
                mVideoView.pause();
                MediaController mediaController = (MediaController) mVideoView.getTag();
                mediaController.hide();
            }
        }
    }

    /**
     * Two-item menu for a video page. Forward sends videoSmallPic as TYPE_VIDEO with the current
     * user as author. Save resolves VIDEO_ID from the transferred bean and does nothing when no
     * bean was passed, because getVideoID then returns null.
     */
    private View.OnLongClickListener videoLongClick=new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            final List<CommonMenuItem> menuList = new ArrayList<CommonMenuItem>();
            menuList.add(CommonMenuItem.create("TRANS", getString(R.string.sendto_friends)));
            // 下载按钮
            menuList.add(CommonMenuItem.create("SACOLLECTVE_TO_PHONE", getString(R.string.saved_to_the_phone)));

            final CommonMenuDialog dialog = new CommonMenuDialog(activity, menuList);
            dialog.itemClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Each menu row carries its CommonMenuItem as a tag; a click without one only
                    // dismisses the dialog.
                    CommonMenuItem menuItem = (CommonMenuItem) v.getTag();
                    if (menuItem == null) {
                        return;
                    }
                    String itemCode = menuItem.getCode();
                    switch (itemCode) {
                        case "TRANS":
                            doTrans(videoSmallPic, getMyFullId(), "TYPE_VIDEO");
                            break;
                        case "SACOLLECTVE_TO_PHONE":
                            String imageUrl = getVideoID();
                            doSaveVideoPhone(imageUrl);
                            break;
                        default:
                            break;
                    }

                }
            });
            return true;
        }
    };

    /**
     * Turns the bean's VIDEO_ID into a remote file URL; it reads workCorebean, which exists
     * whenever videoString is non-empty.
     */
    private String getVideoID(){
        if(StringUtils.isNotEmpty(videoString)){
            String id = FileUtils.getRemoteFileUrl(workCorebean.getStr("VIDEO_ID"));
            return id;
        }
        return null;
    }

    /**
     * Builds the full user id from the session's user code.
     */
    private String getMyFullId(){
        return IDUtils.getFullId(EMSessionManager.getUserCode(),IDUtils.IDType.TYPE_USER);
    }


    private View.OnLongClickListener imglongListener=new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // The ViewHolder lives on the parent row. Without one the press is consumed and no
            // menu opens.
            View vParent = (View) v.getParent();
            if(vParent.getTag()==null){
                return true;
            }
            final ViewHolder holder = (ViewHolder) vParent.getTag();
            final String imageUrl = holder.imageUrl;
            final List<CommonMenuItem> menuList = new ArrayList<CommonMenuItem>();

            // LOCATION is added only when opened from a chat file list; COLLECT is added only when
            // sender ids were passed. SAO may be appended later by QRAsyTask.
            if(ChatFile.equals("1")){
                menuList.add(CommonMenuItem.create("LOCATION", getString(R.string.positioning_to_chat)));
            }

            // 转发到会话
            menuList.add(CommonMenuItem.create("TRANS", getString(R.string.sendto_friends)));
            // 下载按钮
            menuList.add(CommonMenuItem.create("SACOLLECTVE_TO_PHONE", getString(R.string.saved_to_the_phone)));

            if(null != fromUser && fromUser.length > 0) {
                menuList.add(CommonMenuItem.create("COLLECT", getString(R.string.collect)));
            }

            menuList.add(CommonMenuItem.create("EDIT", getString(R.string.write)));

            final CommonMenuDialog dialog = new CommonMenuDialog(activity, menuList);
            dialog.itemClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    CommonMenuItem menuItem = (CommonMenuItem) v.getTag();
                    if (menuItem == null) {
                        return;
                    }
                    String itemCode = menuItem.getCode();

                    switch (itemCode) {
                        case "TRANS":
                            // The author is the sender at this page's position, or empty when
                            // there is none.
                            if(fromUser != null && holder.position < fromUser.length){
                                doTrans(imageUrl, fromUser[holder.position],"TYPE_IMAGE");
                            }else {
                                doTrans(imageUrl, "","TYPE_IMAGE");
                            }

                            break;
                        case "SACOLLECTVE_TO_PHONE":
                            doSaveImgPhone(imageUrl);
                            break;
                        case "COLLECT":
                            // In chat-file mode the group id is the author; otherwise it is the
                            // sender at this position, skipped when the position is past the
                            // array.
                            if(ChatFile.equals("1")){
                                doCollect(imageUrl, Objid);
                            }else{
                                if(holder.position < fromUser.length){
                                    doCollect(imageUrl, fromUser[holder.position]);
                                }
                            }
                            break;
                        case "LOCATION":
                            // Opens the chat at the conversation and message id. It is marked as a
                            // group whenever conversationId is non-null.
                            Intent intent = new Intent(activity, ChatActivity.class);
                            intent.putExtra("id", conversationId);
                            intent.putExtra("msgId",getIntent().getStringExtra("msgId"));
                            if(conversationId!=null){
                                intent.putExtra("type", CommTypeUtils.GROUP);
                            }
                            startActivity(intent);
                            break;
                        case "EDIT":
                            // Edits the visible page, which is not necessarily the one pressed. A
                            // server URL must resolve to a cached local file; otherwise a toast is
                            // shown and the item stops.
                            String currentPagePath = null;
                            if (currentItem >= 0) {
                                currentPagePath = fileUrls[currentItem];
                            }
                            if (currentPagePath == null) {
                                ToastUtils.shortMsg("没有获取到有效的url");
                                return;
                            }

                            // convert url to file path
                            if (FileUtils.isServerFile(currentPagePath)) {
                                currentPagePath = getCacheByRemote(currentItem, currentPagePath);
                                if (currentPagePath == null) {
                                    ToastUtils.shortMsg("没有获取到有效的url");
                                    return;
                                }
                            }

                            String inputFilePath = ImagebaseUtils.getLocalUri(currentPagePath).getPath();
                            // The editor writes to a new file in the storage file path, and its
                            // result returns to onActivityResult under ACTION_REQUEST_EDITIMAGE.
                            String outputFilePath = new File(StorageHelper.getInstance().getFilePath(), getPhotoFileName()).getAbsolutePath();
                            RHImageEditActivity.start(activity, inputFilePath, outputFilePath, ACTION_REQUEST_EDITIMAGE);
                        case "SAO":

                        default:
                            break;
                    }
                }
            });

            // 识别图中的二维码,识别到则追加扫一扫菜单项
            QRAsyTask qrAsyTask = new QRAsyTask(dialog);
            // Scans a bitmap snapshot of the pressed row in the background; a found code adds a
            // scan item to the open dialog.
            qrAsyTask.execute(QRCodeUtils.createViewBitmap(vParent));
            return true;
        }
    };

    /**
     * Request code that links the editor's result to dealWithEditImage.
     */
    protected static final int ACTION_REQUEST_EDITIMAGE = 111;  //编辑图片

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for the edit request is handled.
        if (resultCode == RESULT_OK && requestCode == ACTION_REQUEST_EDITIMAGE) {
            dealWithEditImage(data);
        }
    }

    protected void dealWithEditImage(Intent data) {
        try {
            String newFilePath = data.getStringExtra("save_file_path");
            boolean isImageEdit = data.getBooleanExtra("image_is_edit", false);
            if (isImageEdit) {
                Intent intent = new Intent().putExtra("RESULTLIST_CHANGE", newFilePath)
                        .putExtra("RESULTLIST_CHANGE_OLD_URI", fileUrls[currentItem].substring("file://".length()));
                intent.setAction("RESULTLIST_CHANGE");

                fileUrls[currentItem]="file://"+newFilePath;

                refresh(currentItem);
                sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared between doTrans, which fills it, and receiver, which sends it. All three fields start
     * empty.
     */
    private Bean msgBean=new Bean().set("author","").set("img","").set("type","");
    /**
     * A user list takes priority over a group list, which takes priority over a task id. A task
     * share posts msgBean's img as IMAGES and shows the outcome in a toast. An Intent with none of
     * these does nothing.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.longi("dzw","ImageViewActivity receiver:"+ JsonUtils.toJson(msgBean));
            List<String> userList = intent.getStringArrayListExtra(ForwardActivity.userIds);
            List<String> groupList = intent.getStringArrayListExtra(ForwardActivity.groupIds);
            String taskId = intent.getStringExtra("taskId");
            if (userList != null) {
                sendToChat(msgBean,userList);
            } else if (groupList != null) {
                sendToChat(msgBean,groupList);
            } else if (StringUtils.isNotEmpty(taskId)) {
                Bean saveBean = new Bean().set("TASK_ID", taskId)
                        .set("IMAGES", msgBean.getStr("img"));
                new TaskMomentsServices(taskId).sendFeed(saveBean, new ShortConnHandler() {
                    @Override
                    public void onSuccess(OutBean outBean) {
                        showShortMsg(getString(R.string.task_share_success));
                    }

                    @Override
                    public void onError(OutBean outBean) {
                        showShortMsg(getString(R.string.task_share_fail));
                    }
                });

            }
        }
    };

    /**
     * Decodes QR and Data Matrix codes from the row snapshot off the UI thread and then adds a
     * menu item on the UI thread.
     */
    private class QRAsyTask extends AsyncTask <Bitmap,String, HmsScan[]>{

        private CommonMenuDialog dialog;
        public QRAsyTask(CommonMenuDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        protected HmsScan[] doInBackground(Bitmap... params) {

            HmsScanAnalyzerOptions options =new HmsScanAnalyzerOptions.Creator().setHmsScanTypes(HmsScan.QRCODE_SCAN_TYPE,HmsScan.DATAMATRIX_SCAN_TYPE).create();

            // A missing or recycled bitmap yields null, which adds nothing to the menu.
            if(params != null && params[0] != null && !params[0].isRecycled()){
                return ScanUtil.decodeWithBitmap(ImageViewActivity.this, params[0], options);
            }else {
                return null;
            }

        }

        @Override
        protected void onPostExecute(final HmsScan[] result) {
            // Only the first result is used, and only when it has text. The added item opens that
            // value through OpenUrlUtils as a bar-code web page.
            if (result != null && result.length > 0 && StringUtils.isNotEmpty(result[0].originalValue)) {
                dialog.additem(CommonMenuItem.create("SAO", getString(R.string.sao_yi_sao)), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        WebviewParam param = new WebviewParam();
                        param.appId = "ERWEIMA";
                        param.type = CommTypeUtils.BAR_CODE;
                        param.url = result[0].originalValue;
                        OpenUrlUtils.open(activity, param);
                    }
                });
            }

        }
    }

}

/*
 * Shows a moments feed as a ListView with a user header, pull-to-refresh driven by a rotating
 * circle image found in the hosting activity, and paging when the list is scrolled to its end.
 * Touch moves set the header's top padding and the circle's margin; on release a reload may start,
 * and collapseHeader shrinks the padding from a worker thread by posting DECREASE_HEADVIEW_PADDING
 * messages. Loads go through MomentsServices, local rows first and the server when those are
 * empty, and results reach the handler as REFRESH (replace) or NEXTPAGE (append). Most load paths
 * end in sendLoadFinishEvent, which a second later starts DismissCircleThread to slide the circle
 * back to INIT_TOP. The isLoading, isLoadingRemote and currentState flags keep loads from
 * overlapping.
 */
package com.melmeza.cochat.moments.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.utils.ImageLoaderUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.moments.MomentsUtils;
import com.melmeza.cochat.moments.activity.MomentsActivity;
import com.melmeza.echat.R;
import com.melmeza.function.dao.TaskFeedDao;
import com.melmeza.function.jobTask.FriendC.MomentsServices;
import com.melmeza.function.moments.MomentsListAnimation;

import java.util.List;

/**
 * Description:朋友圈列表视图
 */
public class MomentsListView extends ListView implements AbsListView.OnScrollListener {

    private static final String TAG = "MomentsListView";

    /**
     * Set by loadFeeds and loadNextPage and cleared only in sendLoadFinishEvent; while it is true
     * both methods return at once.
     */
    private boolean isLoading = false;// 表明是否在进行数据的分页获取
    /**
     * Guards reloadData; cleared in both increment callbacks and after a first load.
     */
    private boolean isLoadingRemote = false;// 表明是否在进行数据的下拉刷新获取
    /**
     * Volatile and false only while the list is in SCROLL_STATE_TOUCH_SCROLL, so isListViewFling,
     * its negation, is true exactly during a finger drag.
     */
    private volatile boolean enableRefreshTime = true;

    /**
     * Stays null when the context is not a MomentsActivity, and then every circle-image operation
     * does nothing.
     */
    private MomentsActivity activity;
    // =====================加载数据时圆圈相关参数==========================
    /**
     * 圆圈距最上面的间距
     */
    private static final int CircleMarginTop = 70;
    /**
     * 初始状态时，刷新圆圈位于该距离的下方，不显示
     */
    private static final int INIT_TOP = ImagebaseUtils.dip2px(30.0F) * -1;
    // =====================Footer相关参数==========================
    private View footerView;// 获取更多结果时用的View
    private View headView;// 头部View
    /**
     * Filled by the pre-draw listener in initHeadView; until the header is measured it stays 0, so
     * header-bottom checks against it pass.
     */
    private int headViewHeight;// 头部View的高度

    /**
     * Held as an ArrayAdapter so the handler can clear and addAll; scrolling and paging
     * dereference it, so setAdapter must run before the list is scrolled.
     */
    private ArrayAdapter<Bean> adapter;

    // =====================显示朋友圈列表相关参数==========================
    /**
     * 当前加载朋友圈数据的状态（空闲、加载中）
     */
    private int currentState;
    /**
     * 加载朋友圈数据的状态：LOADSTATE_IDLE 空闲
     */
    private static final int LOADSTATE_IDLE = 0;
    /**
     * 加载朋友圈数据的状态：LOADSTATE_LOADING 加载中
     */
    private static final int LOADSTATE_LOADING = 1;

    /**
     * 刷新圆圈状态：DISMISS_CIRCLE 刷新圆圈消失
     */
    private static final int DISMISS_CIRCLE = 102;
    /**
     * 加载朋友圈数据状态：LOAD_DATA 加载数据
     */
    private static final int LOAD_DATA = 101;
    /**
     * 消息：DECREASE_HEADVIEW_PADDING 使HeadView的padding减小一些
     */
    private static final int DECREASE_HEADVIEW_PADDING = 100;
    /**
     * 加载数据完毕：LOAD_DATA加载数据完成
     */
    private static final int LOAD_DATA_FINISH = 110;

    /**
     * 下拉的距离，也是HeadView的顶部padding
     */
    private int deltaCount;
    /**
     * 当前可见的第一项
     */
    private int firstVisibleItem;
    /**
     * 按下的点的y轴坐标
     */
    private float lastDownY;

    /**
     * Page size passed to getFeeds and getIncrements.
     */
    private static final int COUNT = 10;
    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the view; worker threads post here to change views.
     */
    private Handler handler = new Handler() {

        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOAD_DATA_FINISH:// 上拉、下拉数据获取完毕，进行重置操作
                    DismissCircleThread dismissCircleThread = new DismissCircleThread();
                    Thread thread = new Thread(dismissCircleThread);
                    thread.start();
                    break;
                case MomentsUtils.NEXTPAGE:// 下一页数据获取完毕
                    adapter.addAll((List<Bean>) msg.obj);
                    adapter.notifyDataSetChanged();
                    break;
                case MomentsUtils.REFRESH:// 首次获取数据完毕或下拉刷新获取数据完毕，刷新界面
                    adapter.clear();
                    adapter.addAll((List<Bean>) msg.obj);
                    adapter.notifyDataSetChanged();

                    break;
                case DECREASE_HEADVIEW_PADDING:
                    // deltaCount is read when the message is handled, not when it was sent, so the
                    // padding follows the latest value from collapseHeader. An arg1 of 2 means the
                    // release did not start a reload, so the circle is dismissed here rather than
                    // after LOAD_DATA_FINISH.
                    setHeadViewPaddingTop(deltaCount);
                    if (msg.arg1 == 2) {
                        DismissCircleThread dcThread = new DismissCircleThread();
                        Thread threadD = new Thread(dcThread);
                        threadD.start();
                    }
                    break;
                case LOAD_DATA:
                    // 一切已经完成，该加载数据了
                    currentState = LOADSTATE_IDLE;
                    reloadData();
                    break;
                case DISMISS_CIRCLE:
                    // 圆圈消失时，要调整其位于初始状态
                    int margin = msg.arg1;
                    setCircleMargin(margin);
                    // Only the final dismiss step lands exactly on INIT_TOP, which is when
                    // rotation stops and the circle is hidden.
                    if (margin == INIT_TOP) {
                        ImageView circleImage = getCircleImage();
                        if (circleImage != null) {
                            MomentsListAnimation.stopRotateAnmiation(circleImage);
                            circleImage.setVisibility(View.INVISIBLE);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Each constructor ends in initHeadView, so the header is attached however the view is
     * created.
     */
    public MomentsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initHeadView(context);
    }

    public MomentsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHeadView(context);
    }

    public MomentsListView(Context context) {
        super(context);
        initHeadView(context);
    }

    /**
     * Places the circle at CircleMarginTop and starts rotation, so it shows as loading until the
     * first dismiss moves it back.
     */
    public void setAdapter(ArrayAdapter<Bean> adapter) {
        super.setAdapter(adapter);
        this.adapter = adapter;
        setCircleMargin(CircleMarginTop);
        startCircleAnimation();
    }

    /**
     * The header is inflated with a null root and added before the user name and image are looked
     * up; findViewById on this list is expected to reach the header's children.
     */
    private void initHeadView(Context context) {
        headView = LayoutInflater.from(context).inflate(R.layout.header_moments_list, null);
        this.addHeaderView(headView);
        if (context instanceof MomentsActivity) {
            this.activity = (MomentsActivity) context;
        }
        // 如果直接从HeadView中获取其高度为0，因为此时还没对其进行测量，所以需要在HeadView绘画结束后才能得到其高度
        headView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                // A zero height means the header is not measured yet, so the listener stays until
                // a real height arrives and then removes itself; returning true lets the draw go
                // on.
                if (headView.getMeasuredHeight() > 0) {
                    headViewHeight = headView.getMeasuredHeight();
                    headView.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                return true;
            }
        });

        // 为ListView添加监听器
        this.setOnScrollListener(this);

        // 设备数据初始状态
        currentState = LOADSTATE_IDLE;
        firstVisibleItem = 0;
        this.setSelector(new ColorDrawable(Color.TRANSPARENT));// 点击时不改变背景颜色
        this.setItemsCanFocus(true);// 设置ButtonView独立获取焦点
        
        TextView userName = (TextView) findViewById(R.id.moment_header_userName);
        userName.setVisibility(View.VISIBLE);
        ImageView userImage = (ImageView) findViewById(R.id.moment_header_userImg);
        userName.setText(MomentsUtils.getUserName());
        String userImageUrl = ImagebaseUtils.getUserIconUrl(MomentsUtils.getUserCode());
        // Loads the current user's icon into the header image, with options built from the user
        // name and a configured text count.
        ImageLoaderUtils.displayImage(userImageUrl, userImage, ImagebaseUtils.getUserImageOptions(MomentsUtils.getUserName(), userImage,
                BuildConfig.userImageOptionsShowtextNum),
                ImageLoaderParam.getIconImageParam());

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Kept so touch handling only pulls the header when the first row is showing.
        this.firstVisibleItem = firstVisibleItem;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case OnScrollListener.SCROLL_STATE_IDLE:
                if (!enableRefreshTime) {
                    enableRefreshTime = true;
                }
                // getCount includes header and footer rows, so the next page loads once the last
                // row of any kind is visible when scrolling stops.
                if (view.getLastVisiblePosition() == view.getCount() - 1) {
                    loadNextPage();
                }
                // Rebinds all rows each time scrolling stops.
                this.adapter.notifyDataSetChanged();
                break;
            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                enableRefreshTime = false;
                break;
            case OnScrollListener.SCROLL_STATE_FLING:
                enableRefreshTime = true;
                break;
        }
    }

    public boolean isListViewFling() {
        return !enableRefreshTime;
    }

    private ImageView getCircleImage() {
        // The circle lives in the activity's layout, not in the header, so it is found through the
        // activity.
        return activity != null ? (ImageView) activity.findViewById(R.id.moment_header_progress) : null;
    }

    /**
     * Description:设置刷新圆圈的上边距
     */
    protected void setCircleMargin(int topMargin) {
        ImageView circleImage = getCircleImage();
        if (circleImage == null) {
            return;
        }
        // Any MarginLayoutParams works here, but DismissCircleThread casts the same params to
        // RelativeLayout.LayoutParams.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) circleImage.getLayoutParams();
        params.topMargin = topMargin;
        circleImage.setLayoutParams(params);
    }

    /**
     * Description:加载请求数据提示View
     */
    private void initFooterView(Context context) {
        // Created lazily by loadNextPage the first time a page is requested.
        this.footerView = LayoutInflater.from(context).inflate(R.layout.row_moments_footer, null);
        addFooterView(footerView);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Recording the down position here, before the event reaches children or onTouchEvent,
        // gives each gesture a start point.
        float downY = ev.getY();
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            this.lastDownY = downY;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        float downY = ev.getY();
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // The pull is a third of the finger travel; a 90 px drag gives deltaCount 30, and
                // grepDegree is the change since the previous move.
                int nowDeltaCount = (int) ((downY - lastDownY) / 3);// 越拉越慢
                int grepDegree = nowDeltaCount - deltaCount;
                deltaCount = nowDeltaCount;
                // =======================================================
                if (currentState != LOADSTATE_LOADING && firstVisibleItem == 0 && headView.getBottom() >= headViewHeight) {
                    setHeadViewPaddingTop(deltaCount);
                    ImageView circleImage = getCircleImage();
                    if (circleImage != null) {
                        // Rotates the circle from the previous pull to the current one, each
                        // multiplied by 5.
                        MomentsListAnimation.startCWAnimation(circleImage, (deltaCount - grepDegree) * 5, deltaCount * 5);
                    }
                    // ==============================
                    // 圆圈下拉的操作
                    int nowTop = deltaCount + INIT_TOP;
                    if (nowTop > CircleMarginTop) {
                        setCircleMargin(CircleMarginTop);
                    } else {
                        setCircleMargin(nowTop);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                boolean ifLoading = false;
                // A reload starts only if the pull passed CircleMarginTop minus INIT_TOP and the
                // same conditions as during the move still hold.
                if ((deltaCount + INIT_TOP) > CircleMarginTop) {
                    if (currentState != LOADSTATE_LOADING) {
                        if (firstVisibleItem == 0) {
                            if (headView.getBottom() >= headViewHeight) {
                                loadDataForThreeSecond();
                                startCircleAnimation();
                                ifLoading = true;
                            }
                        }
                    }
                }
                // 调整到初始位置
                collapseHeader(ifLoading ? 1 : 2);
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Description:开始刷新动画
     */
    private void startCircleAnimation() {
        ImageView circleImage = getCircleImage();
        if (circleImage != null) {
            MomentsListAnimation.startRotateAnimation(circleImage);
        }
    }

    /**
     * Description:加载数据
     */
    private void loadDataForThreeSecond() {
        // Despite the name there is no delay: the state is set to loading and the handler is
        // invoked directly, which resets it to idle and runs reloadData before returning.
        currentState = LOADSTATE_LOADING;
        Message msg = Message.obtain();
        msg.what = LOAD_DATA;
        handler.handleMessage(msg);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // A reload runs each time the window gains focus, including the first time it is shown.
        if (hasWindowFocus) {
            loadDataForThreeSecond();
        }
    }

    private void setHeadViewPaddingTop(int tops) {
        // Positive padding disables the list so the pull is not taken as a row press; zero or less
        // enables it again.
        headView.setPadding(0, tops, 0, 0);

        if (tops > 0) {
            this.setEnabled(false);
        } else {
            this.setEnabled(true);
        }
    }

    private void collapseHeader(final int is_loadding) {
        // Nothing to collapse when there is no pull.
        if (this.deltaCount == 0) {
            return;
        }

        // Steps are about a tenth of the pull, each about ten units; for deltaCount 95, num is 9
        // and rate is 10, giving 85, 75, and on down to 15, then 0 on the ninth step. A pull of -5
        // gives one step to 0, while a pull of -30 gives a num of -3 and no steps.
        int num = (int) (this.deltaCount / 2.0F / 5);// 一共调整的次数
        if (num == 0) {
            num = 1;
        }

        int rate = this.deltaCount / num;// 每一次调整的量
        if (rate == 0) {
            rate = 1;
        }

        final int finalRate = rate;
        final int finalNum = num;

        Thread thread = new Thread() {

            @Override
            public void run() {
                for (int i = 0; i < finalNum; i++) {
                    if (i == finalNum - 1) {// 最后一次的调整
                        deltaCount = 0;
                    } else {
                        deltaCount -= finalRate;
                        if (deltaCount < 0) {
                            return;
                        }
                    }
                    Message msg = Message.obtain();
                    msg.what = DECREASE_HEADVIEW_PADDING;
                    msg.arg1 = is_loadding;
                    handler.sendMessage(msg);
                    try {
                        // 5 ms between steps spreads the collapse over a few frames.
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        thread.start();
    }

    private void sendFeedListToShow(List<Bean> beanList, int method) {
        // The message code is REFRESH or NEXTPAGE and the list travels in obj; the finish event
        // follows a second later.
        handler.sendMessage(handler.obtainMessage(method, beanList));
        sendLoadFinishEvent();
    }

    private void loadFeeds() {
        if (isLoading) {
            return;
        }

        isLoading = true;

        int method = MomentsUtils.REFRESH;

        MomentsServices momentsServices = new MomentsServices();
        // An empty previous cursor asks for the first page.
        String previous = "";

        final List<Bean> beanList = momentsServices.getFeeds(previous, COUNT);

        String lastModify = MomentsUtils.getLastMoidfy();
        // With no stored last-modify and some local rows, the version read from TaskFeedDao for
        // that table is saved, so later reloads take the increments path.
        if (!StringUtils.isNotEmpty(lastModify) && beanList.size() != 0) {
            TaskFeedDao tfDao = new TaskFeedDao("CC_COMM_MOMENT");
            String version = tfDao.findLastModifyed();
            MomentsUtils.setLastMoidfy(version);
        }

        // An empty local result falls back to the server with an empty version. Otherwise local
        // rows replace the list (method REFRESH).
        if (beanList == null || beanList.isEmpty()) {
            String version = "";
            loadNetFeeds(previous, COUNT, method, version);
        } else {
            sendFeedListToShow(beanList, method);
        }
    }

    private void loadNetFeeds(String previous, int count, final int method, final String version) {
        MomentsServices momentsServices = new MomentsServices();
        // An empty server result only removes the footer and queues no finish event; otherwise the
        // list is read again through the two-argument getFeeds with version as the previous cursor
        // and a count of 10.
        momentsServices.getFeeds(previous, count, version, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                List<Bean> feedsListTemp = outBean.getDataList();
                if (feedsListTemp == null || feedsListTemp.isEmpty()) {
                    removeFooterView();
                } else {
                    List<Bean> beanList = new MomentsServices().getFeeds(version, 10);
                    sendFeedListToShow(beanList, method);
                }
            }

            @Override
            public void onError(OutBean outBean) {
                // A failed request still ends the load so the circle is dismissed, then a toast is
                // shown.
                sendLoadFinishEvent();
                Toast("获取数据失败");
            }
        });
    }

    private void loadNextPage() {
        // An empty adapter has no last item to page from, so nothing is requested.
        if (isLoading || adapter.getCount() == 0) {
            return;
        }

        isLoading = true;

        if (this.footerView == null) {
            initFooterView(getContext());
        }
        this.footerView.setVisibility(View.VISIBLE);

        final int method = MomentsUtils.NEXTPAGE;

        MomentsServices momentsServices = new MomentsServices();
        List<Bean> beanList = momentsServices.getFeeds(getLocalPrevious(), COUNT);

        // 如果本地库没有，就请求服务器
        if (beanList == null || beanList.isEmpty()) {
            // The server cursor is the last item's ID, and its S_MTIME is passed as the version
            // for the follow-up read.
            loadNetFeeds(getNetPrevious(), COUNT, method, getLocalPrevious());
        } else {
            sendFeedListToShow(beanList, method);
        }
    }

    private String getNetPrevious() {
        // Needs at least one item, which loadNextPage checks before calling.
        return adapter.getItem(adapter.getCount() - 1).getStr("ID");
    }

    private String getLocalPrevious() {
        return adapter.getItem(adapter.getCount() - 1).getStr("S_MTIME");
    }

    private void reloadData() {
        if (isLoadingRemote) {
            return;
        }

        String lastModify = MomentsUtils.getLastMoidfy();
        // With a stored last-modify value, only increments are fetched and shown with REFRESH.
        // Without one, this is treated as a first load from local data.
        if (StringUtils.isNotEmpty(lastModify)) {
            // With a stored last-modify only increments since then are fetched; they replace the
            // list through REFRESH.
            isLoadingRemote = true;
            // 获取增量数据
            MomentsServices momentsServices = new MomentsServices();
            momentsServices.getIncrements(lastModify, COUNT, new ShortConnHandler() {
                @Override
                public void onSuccess(OutBean outBean) {
                    List<Bean> beanList = outBean.getDataList();
                    // getDataList is dereferenced here without a null check, unlike in
                    // loadNetFeeds.
                    if (!beanList.isEmpty()) {
                        sendFeedListToShow(beanList, MomentsUtils.REFRESH);
                    } else {
                        sendLoadFinishEvent();
                    }
                    isLoadingRemote = false;
                }

                @Override
                public void onError(OutBean outBean) {
                    sendLoadFinishEvent();
                    isLoadingRemote = false;
                }
            });
        } else {
            // 首次加载
            loadFeeds();
            // loadFeeds may already have queued a finish event; this queues one more and clears
            // isLoading even if loadFeeds went on to a server request.
            sendLoadFinishEvent();
            isLoadingRemote = false;
        }
    }

    private void sendLoadFinishEvent() {
        // isLoading is cleared at once, while the circle dismiss waits 1000 ms.
        isLoading = false;
        Message msg = Message.obtain();
        msg.what = LOAD_DATA_FINISH;
        handler.sendMessageDelayed(msg, 1000);
    }

    private void removeFooterView() {
        // Requires the context to be a MomentsActivity; runOnUiThread runs the removal directly on
        // the UI thread or posts it there from another thread.
        MomentsActivity activity = (MomentsActivity) getContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeFooterView(footerView);
            }
        });
    }

    private void Toast(final String msg) {
        // Same cast and UI-thread hop as removeFooterView.
        MomentsActivity activity = (MomentsActivity) getContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.shortMsg(msg);
            }
        });
    }

    /**
     * Built on the handler's thread, where the circle's current margin is read, and run on a
     * worker that posts 11 DISMISS_CIRCLE messages. From a margin of 70 with INIT_TOP -90, the
     * step is 16, giving 70, 54, and on down to -74, then -90; the last step absorbs any rounding.
     */
    private class DismissCircleThread implements Runnable {
        /**
         * Shadows the outer COUNT; here it is the number of animated steps before the final snap.
         */
        private final int COUNT = 10;
        private final int deltaMargin;
        private int marginTop;

        public DismissCircleThread() {
            // The circle image must exist, since its params are read without a null check.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getCircleImage().getLayoutParams();
            this.marginTop = params.topMargin;
            this.deltaMargin = (marginTop - INIT_TOP) / COUNT;
        }

        @Override
        public void run() {
            for (int i = 0; i <= COUNT; i++) {
                int temp;
                if (i == COUNT) { // 最后一次
                    temp = INIT_TOP;
                } else {
                    // 从marginTop逐步回到初始位置
                    temp = marginTop - deltaMargin * i;
                    // Each of the first ten messages waits 30 ms before it is sent, and an
                    // interrupt just cuts that wait short.
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                    }
                }
                Message msg = Message.obtain();
                msg.what = DISMISS_CIRCLE;
                msg.arg1 = temp;
                handler.sendMessage(msg);
            }
        }
    }
}

/*
 * A ListView for a task's moments that supports pull-to-refresh with a spinning progress circle
 * and loads the next page when scrolled to the bottom. The circle lives in the owning activity's
 * layout, so setAdapter must supply the activity, adapter and task id before any touch or scroll
 * handling runs. A drag pads the header down by a third of the finger travel and moves and rotates
 * the circle; releasing past a threshold starts a reload. Feeds come from the local store first,
 * with network requests via TaskMomentsServices as a fallback or for increments. Results, header
 * collapse steps and circle dismissal steps are all sent as Messages to one Handler, which applies
 * them on the thread that created the view, while worker threads share deltaCount with the touch
 * code.
 */
package com.melmeza.cochat.jobtask.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.dialog.ConfirmAndCancelDialog;
import com.melmeza.cochat.jobtask.activity.TaskActivity;
import com.melmeza.cochat.jobtask.activity.TaskMomentsActivity;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.dao.TaskDao;
import com.melmeza.function.jobTask.services.TaskMomentsServices;
import com.melmeza.function.moments.MomentsListAnimation;

import java.util.List;

public class TaskMomentsListView extends ListView implements OnScrollListener {

    /**
     * The top margin at which the circle stops following the drag. Releasing with the circle's
     * computed top beyond this value starts a refresh.
     */
    private static final int CircleMarginTop = 70;
    private static final int DECREASE_HEADVIEW_PADDING = 100;
    private static final int DISMISS_CIRCLE = 102;
    private static final int LOAD_DATA = 101;
    private static final int LOAD_DATA_FINISH = 110;
    private static final int COUNT = 10;
    /**
     * The circle's hidden resting top margin: 30dp converted to pixels and negated.
     */
    private static final int INIT_TOP = -1 * ImagebaseUtils.dip2px(30);

    private View headView;
    /**
     * The Y coordinate of the last ACTION_DOWN. It is recorded in dispatchTouchEvent so it is set
     * even when a child row consumes the down event.
     */
    private float lastDownY;
    //向下滑动的距离
    private int deltaCount;
    /**
     * Besides its initial value, currentState is set to LOADING only inside
     * loadDataForThreeSecond. The LOAD_DATA case sets it back to IDLE within that same call.
     */
    private static final int LOADSTATE_LOADING = 1;
    private static final int LOADSTATE_IDLE = 0;
    private TaskMomentsActivity activity;
    private int headViewHeight;
    private int firstVisibleItem;
    private int currentState;
    private ArrayAdapter<Bean> adapter;
    private View footerView;
    /**
     * Prevents overlapping loadFeeds or loadNextPage runs. It is cleared in sendLoadFinishEvent.
     */
    private boolean isLoading = false;
    private String taskId;
    public TaskMomentsListView(Context context) {
        super(context);
        initHeadView(context);
    }
    public TaskMomentsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHeadView(context);
    }
    public TaskMomentsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initHeadView(context);
    }

    /**
     * Returns true from a fling until the scroll becomes idle or the user starts a touch scroll
     * again.
     */
    public boolean isListViewFling(){
        return !enableRefreshTime;
    }

    /**
     * Returns null until setAdapter has supplied the activity, and callers check for that.
     */
    private ImageView getCircleImage(){
        if (activity != null) {
            return (ImageView)activity.findViewById(R.id.moment_header_progress);
        }
        return null;
    }
    protected void setCircleMargin(int top) {
        ImageView progressImage = getCircleImage();
        if(progressImage == null){
            return;
        }
        MarginLayoutParams lp = (MarginLayoutParams) progressImage.getLayoutParams();
        lp.topMargin = top;
        progressImage.setLayoutParams(lp);
    }
    private static final int LOAD_DATA_FOR_FIRST_TIME = 10;
    private static final int LOAD_FEEDS_ON_FooterView = 11;

    /**
     * The pre-draw listener stores the header's measured height the first time it is non-zero,
     * then removes itself. onTouchEvent compares headView.getBottom() with this height to tell
     * whether the header is fully on screen.
     */
    private void initHeadView(Context context) {
        headView = LayoutInflater.from(context).inflate(R.layout.header_moments_list, null);
        this.addHeaderView(headView);
        headView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if(headView.getMeasuredHeight() > 0){
                    headViewHeight = headView.getMeasuredHeight();
                    headView.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                return true;
            }
        });
        this.setOnScrollListener(this);
        currentState = 0;
        firstVisibleItem = 0;
        setSelector(new ColorDrawable(Color.TRANSPARENT));//去掉滑动时的隐藏线
        setItemsCanFocus(true);
    }

    /**
     * The footer is created lazily by the first loadNextPage call.
     */
    private void initFooterView(Context context) {
        footerView = LayoutInflater.from(context).inflate(R.layout.row_moments_footer, null);
        this.addFooterView(footerView);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float downY = ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastDownY = downY;
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float downY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                // With a finger 90px below the down point, nowDeltaCount is 30. grepDegree is the
                // change since the previous move event.
                int nowDeltaCount = (int) ((downY - lastDownY) / 3.0);
                int grepDegree = nowDeltaCount - deltaCount;
                deltaCount = nowDeltaCount;
                // The header is dragged only when no load is starting, the header row is the first
                // visible item, and it is fully shown.
                if (currentState != LOADSTATE_LOADING && firstVisibleItem == 0 && headView.getBottom() >= headViewHeight ) {
                    setHeadViewPaddingTop(deltaCount);
                    ImageView progressImage = getCircleImage();
                    if (progressImage!= null){
                        // Rotates the circle from the previous drag angle to the current one at 5
                        // degrees per unit. Going from deltaCount 27 to 30 rotates from 135 to 150
                        // degrees.
                        startCWAnimation(progressImage, (deltaCount - grepDegree ) * 5, deltaCount * 5);
                    }

                    // The circle moves down from INIT_TOP by deltaCount and is capped at
                    // CircleMarginTop. If dip2px(30) returns 90, deltaCount 100 gives a margin of
                    // 10, while 200 gives 110, which is capped to 70.
                    int nowTop = deltaCount + INIT_TOP;
                    if(nowTop > CircleMarginTop) {
                        setCircleMargin(CircleMarginTop);
                    } else {
                        setCircleMargin(nowTop);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // A value of 2 means no refresh, so the collapse steps also start the circle's
                // dismissal. A value of 1 means a reload has begun, so dismissal waits for
                // LOAD_DATA_FINISH.
                int is_loadding = 2;
                // With INIT_TOP at -90, a refresh needs deltaCount above 160, that is, more than
                // 480px of finger travel.
                if(deltaCount + INIT_TOP > CircleMarginTop && currentState != LOADSTATE_LOADING && firstVisibleItem == 0 && headView.getBottom() >= headViewHeight ){
                    loadDataForThreeSecond();
                    activity.renderHead();
                    startCircleAnimation();
                    is_loadding = 1;
                }

                collapseHeader(is_loadding);
                break;
        }
        return super.onTouchEvent(event);
    }

    private void startCircleAnimation() {
        ImageView mScanImage = getCircleImage();
        if (mScanImage!= null){
            MomentsListAnimation.startRotateAnimation(mScanImage);
        }

    }

    /**
     * Calls handleMessage directly instead of sending the message, so LOAD_DATA and reloadData run
     * synchronously on the calling thread before this returns.
     */
    private void loadDataForThreeSecond() {
        currentState = LOADSTATE_LOADING;
        Message msg = Message.obtain();
        msg.what = LOAD_DATA;
        handler.handleMessage(msg);
    }

    /**
     * Must run before any touch release or scroll-to-idle, since those use activity and adapter.
     * It parks the circle at its full margin, starts it spinning and triggers the initial load.
     */
    public void setAdapter(ArrayAdapter<Bean> adapter, String taskId,TaskMomentsActivity activity) {
        super.setAdapter(adapter);
        this.adapter = adapter;
        this.activity = activity;
        this.taskId = taskId;
        setCircleMargin(CircleMarginTop);
        startCircleAnimation();
        loadDataForThreeSecond();
    }

    /**
     * The list is disabled while the header is padded down and enabled again once the padding is
     * zero or negative.
     */
    private void setHeadViewPaddingTop(int paddingTop){
        headView.setPadding(0, paddingTop, 0, 0);
        if (paddingTop > 0) {
            setEnabled(false);
        } else {
            setEnabled(true);
        }
    }

    /**
     * Milliseconds between a load finishing and the circle starting to retract.
     */
    private static final int LOAD_DATA_FINISH_DELAY = 1000;

    /**
     * Milliseconds between each step of the circle's retraction.
     */
    private static final int DISMISS_CIRCLE_DELAY = 30;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Cached for onTouchEvent. A value of 0 means the header row is at the top.
        this.firstVisibleItem = firstVisibleItem;
    }

    /**
     * The number of feeds requested per network page.
     */
    private static final int LOAD_DATA_COUNT = 10;
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DECREASE_HEADVIEW_PADDING:
                    setHeadViewPaddingTop(deltaCount);
                    // Only a release without refresh sends arg1 2, and each such collapse step
                    // starts a dismiss thread.
                    if(msg.arg1 == 2){
                        Thread t = new Thread(new DismissCircleThread());
                        t.start();
                    }
                    break;
                case DISMISS_CIRCLE:
                    int margin = msg.arg1;
                    setCircleMargin(margin);
                    // The last dismissal step pins the margin to INIT_TOP, and that is when
                    // rotation stops and the circle is hidden.
                    if(margin == INIT_TOP){
                        ImageView _imgView = getCircleImage();
                        if(_imgView != null){
                            MomentsListAnimation.stopRotateAnmiation(_imgView);
                            _imgView.setVisibility(View.INVISIBLE);
                        }
                    }
                    break;
                case LOAD_DATA_FINISH:
                    Thread dismissThread = new Thread(new DismissCircleThread());
                    dismissThread.start();
                    break;
                case LOAD_DATA:
                    currentState = LOADSTATE_IDLE;
                    reloadData();
                    break;
                // A first load or refresh replaces the adapter contents, while a footer load
                // appends to them. msg.obj is the List passed to sendFeedListToShow.
                case LOAD_DATA_FOR_FIRST_TIME:
                    adapter.clear();
                    adapter.addAll((List)msg.obj);
                    break;
                case LOAD_FEEDS_ON_FooterView:
                    adapter.addAll((List)msg.obj);
                    break;
            }
        }
    };

    /**
     * Splits deltaCount into about one step per 10px. For 95, num is 9 and the rate is 10, so the
     * padding goes 85, 75, …, 15 and the last step sets it to 0. A small pull such as 7 gives one
     * step straight to 0. An upward drag makes deltaCount negative, which gives a negative num, so
     * no steps are sent.
     */
    private void collapseHeader(final int is_loading) {
        if (deltaCount != 0) {
            int num = (int) (deltaCount / 2.0f / 5);
            num = num == 0 ? 1 : num;
            int rate = deltaCount / num;
            final int _rate = rate == 0 ? 1 : rate;
            final int finalNum = num;

            Thread collapseThread = new Thread() {
                @Override
                public void run() {
                    for (int i = 0; i < finalNum; i++) {
                        if (i == (finalNum - 1)) {
                            deltaCount = 0;
                        } else {
                            deltaCount = deltaCount - _rate;
                            // Stops early if deltaCount falls below zero, which can happen when a
                            // new drag writes it on the UI thread mid-collapse.
                            if (deltaCount < 0) {
                                break;
                            }
                        }
                        Message msg = Message.obtain();
                        msg.what = DECREASE_HEADVIEW_PADDING;
                        msg.arg1 = is_loading;
                        handler.sendMessage(msg);
                        try {
                            sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };

            collapseThread.start();
        }
    }
    /**
     * Captures the circle's current top margin when constructed and splits the distance to
     * INIT_TOP into COUNT equal steps sent as DISMISS_CIRCLE messages. From 70 to -90 the step is
     * 16, giving 70, 54, …, -74, and an eleventh message pins the margin at -90, absorbing any
     * integer-division remainder. getCircleImage must be non-null and its layout params must be
     * RelativeLayout params.
     */
    private class DismissCircleThread implements Runnable{

        private final int deltaMargin;
        /**
         * This shadows the outer COUNT, and both equal 10.
         */
        private final int COUNT = 10;
        private int marginTop;

        public DismissCircleThread() {
            RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams) getCircleImage().getLayoutParams();
            marginTop = para.topMargin;
            deltaMargin = (marginTop-INIT_TOP) / COUNT;
        }
        @Override
        public void run() {
            for(int i = 0;i <= COUNT; i++){
                int temp;
                if(i == COUNT){
                    temp = INIT_TOP;
                }else {
                    temp = marginTop - deltaMargin * i;
                    try {
                        Thread.sleep(DISMISS_CIRCLE_DELAY);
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
    /**
     * Written by scroll callbacks and read through isListViewFling, possibly from other threads,
     * hence volatile.
     */
    private volatile boolean enableRefreshTime = true;
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                enableRefreshTime = false;
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                if (!enableRefreshTime) {
                    enableRefreshTime = true;
                }

                // Loads the next page when the last visible position is the last row, which is the
                // footer once one exists.
                if (view.getLastVisiblePosition() == view.getCount() - 1) {
                    loadNextPage();
                }

                adapter.notifyDataSetChanged();
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                enableRefreshTime = true;
                break;
        }
    }

    private void startCWAnimation(ImageView imageView, int startDegress, int endDegree) {
        MomentsListAnimation.startCWAnimation(imageView, startDegress, endDegree);
    }

    /**
     * Posts the list to the handler under the given code, then clears isLoading and schedules the
     * circle's retraction.
     */
    private void sendFeedListToShow(List<Bean> t, int what) {
        handler.sendMessage(handler.obtainMessage(what, t));
        sendLoadFinishEvent();
    }

    /**
     * Reads the first page from the local store synchronously. Only when it is null or empty is
     * the network asked, with an empty previous and a null version.
     */
    private void loadFeeds() {

        if (isLoading) {
            return;
        }

        isLoading = true;

        int type = LOAD_DATA_FOR_FIRST_TIME;

        List<Bean> feedList = (new TaskMomentsServices(taskId)).getFeeds("", COUNT);

        if (feedList == null || feedList.isEmpty()) {
            loadNetFeeds("", null, LOAD_DATA_COUNT, type);
        } else {
            sendFeedListToShow(feedList, type);
        }
    }

    /**
     * On success, a DELETE flag shows the deletion dialog. An empty result removes the footer.
     * Otherwise the rows shown are read back from the local store after getLocalPrevious(), not
     * taken from out itself. Both outcomes end by clearing isLoading and scheduling the circle's
     * retraction.
     */
    private void loadNetFeeds(final String previous, final String version, final int requestCount, final int type) {
        TaskMomentsServices msgServices = new TaskMomentsServices(taskId);
        msgServices.getFeeds(previous, requestCount, version, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean out) {
                boolean needDelete = out.getBoolean("DELETE");
                if(needDelete) {
                    showDeleteInfo(activity,taskId);
                }else{
                    List<Bean> feedsListTemp = out.getDataList();
                    if (feedsListTemp == null || feedsListTemp.isEmpty()) {
                        removeFooterView();
                    } else {
                        TaskMomentsServices msgServices = new TaskMomentsServices(taskId);
                        List<Bean> feedList = msgServices.getFeeds(getLocalPrevious(), COUNT);
                        sendFeedListToShow(feedList, type);
                    }
                }
                sendLoadFinishEvent();
            }

            @Override
            public void onError(OutBean out) {
                sendLoadFinishEvent();
                Toast(getContext().getString(com.melmeza.base.R.string.task_get_data_fail));
            }
        });
    }

    /**
     * The dialog has only a confirm button and ignores outside touches. Confirming removes the
     * task's local record when there is an id, finishes this activity and opens TaskActivity.
     */
    private void showDeleteInfo(final BaseActivity activity, final String taskId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(activity);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setContentText(activity.getString(com.melmeza.base.R.string.task_system_delete3))
                .hideCancelBtn()
                .setConfirmListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        if(!TextUtils.isEmpty(taskId)) {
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
     * Shows the footer and reads the page after the last item's S_MTIME from the local store. If
     * that is empty, it asks the network with the last item's ID as previous and its S_MTIME as
     * version.
     */
    private void loadNextPage() {
        if (isLoading) {
            return;
        }
        isLoading = true;

        if (footerView == null) {
            initFooterView(getContext());
        }
        footerView.setVisibility(View.VISIBLE);
        int type = LOAD_FEEDS_ON_FooterView;
        List<Bean> feedList = (new TaskMomentsServices(taskId)).getFeeds(getLocalPrevious(), COUNT);

        if (feedList == null || feedList.isEmpty()) {
            loadNetFeeds(getNetPrevious(), getLocalPrevious(), LOAD_DATA_COUNT, type);
        } else {
            sendFeedListToShow(feedList, type);
        }
    }

    private String getNetPrevious() {
        return adapter.getItem(adapter.getCount() - 1).getStr("ID");
    }

    private String getLocalPrevious() {
        return adapter.getItem(adapter.getCount() -1).getStr("S_MTIME");
    }

    /**
     * Guards against overlapping incremental requests. It is cleared in both network callbacks and
     * after the local fallback.
     */
    private boolean isLoadingRemote = false;

    /**
     * If a last-modified time is stored for the task, only increments since then are fetched, and
     * a non-empty result replaces the list. Otherwise the full local-then-network load in
     * loadFeeds runs.
     */
    private void reloadData() {

        if (isLoadingRemote) {
            return;
        }

        TaskDao msgDao = new TaskDao();
        String lastModify = msgDao.getLastFeedModified(taskId);

        if (StringUtils.isNotEmpty(lastModify)) {
            isLoadingRemote = true;
            TaskMomentsServices msgServices = new TaskMomentsServices(taskId);
            msgServices.getIncrements(lastModify, COUNT, new ShortConnHandler() {
                @Override
                public void onSuccess(OutBean outBean) {
                    List<Bean> dataList = outBean.getDataList();
                    if (!dataList.isEmpty()) {
                        sendFeedListToShow(dataList, LOAD_DATA_FOR_FIRST_TIME);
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
            loadFeeds();
            isLoadingRemote = false;
        }
    }

    /**
     * isLoading is cleared immediately, while the circle's retraction starts
     * LOAD_DATA_FINISH_DELAY milliseconds later.
     */
    private void sendLoadFinishEvent() {
        isLoading = false;
        Message msg = Message.obtain();
        msg.what = LOAD_DATA_FINISH;
        handler.sendMessageDelayed(msg, LOAD_DATA_FINISH_DELAY);
    }

    /**
     * Called from a network callback, so the footer removal is posted to the UI thread. The inner
     * call is ListView's removeFooterView(View).
     */
    private void removeFooterView() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeFooterView(footerView);
            }
        });
    }

    /**
     * Posts the toast to the UI thread because onError may run elsewhere.
     */
    private void Toast(final String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.shortMsg(msg);
            }
        });
    }

}

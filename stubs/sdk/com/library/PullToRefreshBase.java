// Stand-in for the pull-to-refresh library com.library (PullToRefreshBase): a vertical LinearLayout holding a header
// label, the refreshable view and a footer label; dragging past a threshold at the top (or bottom) starts a refresh.
package com.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean permitsPullFromStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean permitsPullFromEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }

    /** The labels of the header and footer. */
    public interface ILoadingLayout {
        void setLastUpdatedLabel(CharSequence label);
    }

    private static final float FRICTION = 2.0f;

    private final T mRefreshableView;
    private final LoadingLayout mHeaderLayout;
    private final LoadingLayout mFooterLayout;
    private final int mTouchSlop;
    private final int mRefreshHeight;

    private Mode mMode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> mOnRefreshListener;
    private OnRefreshListener2<T> mOnRefreshListener2;
    private boolean mRefreshing;
    private boolean mBeingDragged;
    private boolean mPullingFromStart;
    private float mInitialY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attrs reaches only LinearLayout here, so pull-to-refresh attributes such as the mode in
        // layout XML are ignored, while the library reads them.
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mRefreshHeight = (int) (48 * context.getResources().getDisplayMetrics().density);
        mHeaderLayout = new LoadingLayout(context, "下拉刷新", "松开刷新");
        mFooterLayout = new LoadingLayout(context, "上拉加载更多", "松开加载更多");
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mHeaderLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
        addView(mFooterLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    protected abstract boolean isReadyForPullStart();

    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final void setMode(Mode mode) {
        mMode = mode;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
        mOnRefreshListener2 = null;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener2 = listener;
        mOnRefreshListener = null;
    }

    public final ILoadingLayout getLoadingLayoutProxy() {
        return new ILoadingLayout() {
            @Override
            public void setLastUpdatedLabel(CharSequence label) {
                mHeaderLayout.setLastUpdatedLabel(label);
                mFooterLayout.setLastUpdatedLabel(label);
            }
        };
    }

    /** Shows the refreshing header without calling the listener. */
    public final void setRefreshing() {
        setRefreshing(true);
    }

    /**
     * Never calls a refresh listener, while the library calls it once refreshing starts, after its
     * scroll when doScroll is true; here doScroll false leaves the header at height 0.
     */
    public final void setRefreshing(boolean doScroll) {
        if (mRefreshing) {
            return;
        }
        mRefreshing = true;
        mPullingFromStart = true;
        mHeaderLayout.refreshing();
        setLayoutHeight(mHeaderLayout, doScroll ? mRefreshHeight : 0);
    }

    /**
     * Heights drop to 0 at once and the state resets even when not refreshing, while the library
     * resets only while refreshing and scrolls back smoothly.
     */
    public final void onRefreshComplete() {
        mRefreshing = false;
        mBeingDragged = false;
        mHeaderLayout.reset();
        mFooterLayout.reset();
        setLayoutHeight(mHeaderLayout, 0);
        setLayoutHeight(mFooterLayout, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mMode == Mode.DISABLED || mRefreshing) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = event.getY();
                mBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - mInitialY;
                // Only vertical distance counts here, so a mostly sideways swipe can start a pull;
                // the library by default also needs the vertical move to exceed the horizontal
                // one.
                if (dy > mTouchSlop && mMode.permitsPullFromStart() && isReadyForPullStart()) {
                    mBeingDragged = true;
                    mPullingFromStart = true;
                } else if (dy < -mTouchSlop && mMode.permitsPullFromEnd() && isReadyForPullEnd()) {
                    mBeingDragged = true;
                    mPullingFromStart = false;
                }
                break;
            default:
                mBeingDragged = false;
                break;
        }
        return mBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mMode == Mode.DISABLED || mRefreshing) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = event.getY();
                return mMode.permitsPullFromStart() && isReadyForPullStart()
                        || mMode.permitsPullFromEnd() && isReadyForPullEnd();
            case MotionEvent.ACTION_MOVE:
                if (!mBeingDragged) {
                    return false;
                }
                int distance = (int) (Math.abs(event.getY() - mInitialY) / FRICTION);
                LoadingLayout layout = mPullingFromStart ? mHeaderLayout : mFooterLayout;
                layout.pulled(distance >= mRefreshHeight);
                setLayoutHeight(layout, distance);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mBeingDragged) {
                    return false;
                }
                mBeingDragged = false;
                int pulled = (int) (Math.abs(event.getY() - mInitialY) / FRICTION);
                // Past the threshold a refresh starts even with no listener set, leaving
                // mRefreshing true until onRefreshComplete; the library then only scrolls back.
                if (event.getAction() == MotionEvent.ACTION_UP && pulled >= mRefreshHeight) {
                    startRefresh();
                } else {
                    onRefreshComplete();
                }
                return true;
            default:
                return false;
        }
    }

    private void startRefresh() {
        mRefreshing = true;
        LoadingLayout layout = mPullingFromStart ? mHeaderLayout : mFooterLayout;
        layout.refreshing();
        setLayoutHeight(layout, mRefreshHeight);
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        } else if (mOnRefreshListener2 != null) {
            if (mPullingFromStart) {
                mOnRefreshListener2.onPullDownToRefresh(this);
            } else {
                mOnRefreshListener2.onPullUpToRefresh(this);
            }
        }
    }

    private static void setLayoutHeight(View view, int height) {
        LayoutParams lp = (LayoutParams) view.getLayoutParams();
        lp.height = height;
        view.setLayoutParams(lp);
    }

    /** Header or footer: a state label over the last-updated label. */
    private static class LoadingLayout extends LinearLayout {
        private final TextView mLabel;
        private final TextView mSubLabel;
        private final String mPullLabel;
        private final String mReleaseLabel;

        LoadingLayout(Context context, String pullLabel, String releaseLabel) {
            super(context);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER);
            mPullLabel = pullLabel;
            mReleaseLabel = releaseLabel;
            mLabel = new TextView(context);
            mSubLabel = new TextView(context);
            mSubLabel.setVisibility(GONE);
            addView(mLabel);
            addView(mSubLabel);
            reset();
        }

        void setLastUpdatedLabel(CharSequence label) {
            mSubLabel.setText(label);
            mSubLabel.setVisibility(label == null || label.length() == 0 ? GONE : VISIBLE);
        }

        void pulled(boolean beyondThreshold) {
            mLabel.setText(beyondThreshold ? mReleaseLabel : mPullLabel);
        }

        void refreshing() {
            mLabel.setText("正在刷新…");
        }

        void reset() {
            mLabel.setText(mPullLabel);
        }
    }
}

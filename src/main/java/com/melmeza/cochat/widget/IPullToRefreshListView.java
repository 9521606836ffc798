/*
 * Extends a pull-to-refresh list with paging at the bottom. When the last row becomes visible it
 * shows a footer row and asks the listener for the next page. The caller must call
 * loadNextPageComplete when that page arrives, which clears the busy flag and removes the footer.
 */
package com.melmeza.cochat.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.library.PullToRefreshBase;
import com.library.PullToRefreshListView;
import com.melmeza.echat.R;

public class IPullToRefreshListView extends PullToRefreshListView {
    private boolean isLoaded = false;
    private View footerView;
    private OnLoadNextPageListener nextPageListener;
    private Handler handler = new Handler();
    public  ListView listView;
    public IPullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        listView = getRefreshableView();
        setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // The flag guards only the footer; the listener is still called on every last-item
                // callback, even while a page is loading.
                loadNextPagePre();
                if (nextPageListener != null) {
                    nextPageListener.loadNextPage();
                }
            }
        });
    }

    public void setNextPageListener(OnLoadNextPageListener nextPageListener) {
        this.nextPageListener = nextPageListener;
    }

    private void loadNextPagePre() {
        // Stays true until loadNextPageComplete, so further callbacks add no second footer.
        if (isLoaded) {
            return;
        }
        isLoaded = true;
        // footerView is cleared on removal, so a footer is inflated and added for each load.
        if (footerView == null) {
            addFooterView();
        }
    }

    public void loadNextPageComplete() {
        isLoaded = false;
        removeFooterView();
    }

    private void addFooterView() {
        footerView = View.inflate(getContext(), R.layout.row_moments_footer, null);
        listView.addFooterView(footerView);
    }

    private void removeFooterView() {
        final View oldFooter = footerView;
        footerView = null;
        // Removal is posted instead of run at once; the old view is captured first because
        // footerView is cleared right away for the next load.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listView.removeFooterView(oldFooter);
            }
        });
    }

    public interface OnLoadNextPageListener {
        void loadNextPage();
    }
}

// Stand-in for the pull-to-refresh library com.library (PullToRefreshListView): pull-to-refresh around a ListView.
package com.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshAdapterViewBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        // XML attrs never reach this list, unlike the library, which passes them.
        ListView list = new ListView(context);
        // the pull header sits in the list as its first row: item positions count one ahead of the adapter's
        list.addHeaderView(new android.widget.FrameLayout(context), null, false);
        return list;
    }
}

// Stand-in for the pull-to-refresh library com.library (PullToRefreshExpandableListView): pull-to-refresh around an
// ExpandableListView.
package com.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class PullToRefreshExpandableListView extends PullToRefreshAdapterViewBase<ExpandableListView> {

    public PullToRefreshExpandableListView(Context context) {
        super(context);
    }

    public PullToRefreshExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ExpandableListView createRefreshableView(Context context, AttributeSet attrs) {
        // XML attrs never reach this list, unlike the library, which passes them.
        return new ExpandableListView(context);
    }
}

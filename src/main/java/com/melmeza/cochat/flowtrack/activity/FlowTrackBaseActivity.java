/*
 * Shared base for flow-tracking screens: a static top-users label and a helper for optional tag
 * views.
 */
package com.melmeza.cochat.flowtrack.activity;

import android.view.View;
import android.widget.TextView;

import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.ui.activity.BaseActivity;

public class FlowTrackBaseActivity extends BaseActivity {
    protected static String topUseTimeStr = "用时前一名";

    /**
     * 隐藏状态显示
     */
    protected void dismissVisible(String strTag, TextView tv) {
        // An empty tag hides the view; otherwise only the text is set and visibility is left as it
        // is.
        if (StringUtils.isEmpty(strTag)) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setText(strTag);
        }
    }
}

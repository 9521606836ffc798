/*
 * The workbench variant of AppFragment: it supplies its title resource and reloads the app list
 * when an AppCenterRefresh event is posted.
 */
package com.melmeza.cochat.discovery;

import com.melmeza.cochat.shopcenter.adapter.AppCenterRefresh;
import com.melmeza.echat.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The workbench tab of the main screen.
 */
public class WorkbenchFragment extends AppFragment {

    @Override
    protected int getTitle() {
        return R.string.workbench;
    }

    /** An app switched on or off in the store, or saved from the app search: the workbench loads its apps again. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppCenterRefresh(AppCenterRefresh refresh) {
        getAppsData();
    }
}

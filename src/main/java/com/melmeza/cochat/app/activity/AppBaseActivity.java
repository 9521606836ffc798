/*
 * Base for screens that show app definitions: each time the screen resumes it asks AppDefMgr to
 * fetch apps and subscribers, and the subclass's render runs once that fetch succeeds. A loading
 * dialog appears only when no app data is held yet, and it closes on success or error.
 */
package com.melmeza.cochat.app.activity;

import android.os.Handler;

import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.function.app.service.AppDefMgr;

public abstract class AppBaseActivity extends BaseActivity {
    protected Handler handler = new Handler();
    @Override
    protected void onResume() {
        super.onResume();
        updateDataFromRemote();
    }
    private void updateDataFromRemote() {
        if (!AppDefMgr.instance().hasDatas()){
            showLoadingDlg("第一次加载数据，请稍后...");
        }
        AppDefMgr.instance().getAppServAndSubscribers(new CmdCallback() {
            @Override
            public void onSuccess(OutBean outBean) {
                renderAndCancelLoad();
            }

            @Override
            public void onError(OutBean outBean) {
                cancelLoadingDlg();
            }
        });
    }
    /**
     * Posts through handler so that render and the dialog close run on the thread that created the
     * activity, not on the callback's thread.
     */
    protected void  renderAndCancelLoad(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                render();
                cancelLoadingDlg();
            }
        });
    }
    public abstract void render();
}

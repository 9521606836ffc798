/*
 * Fetches the user's recent login records from the server while a loading dialog shows, then lists
 * them. The server callbacks post their view work onto handler, which is created with the
 * activity, so rendering and dialog dismissal happen on the main thread.
 */
package com.melmeza.cochat.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.widget.ListView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.cochat.adapter.LoginLogAdapter;
import com.melmeza.echat.R;
import com.melmeza.function.setting.service.SettingMgr;

import java.util.List;

public class LoginLogActivity extends BaseActivity {

    private LoginLogAdapter adapter;
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_log);

        showLoadingDlg(getString(com.melmeza.base.R.string.loading));
        setBarTitle(getString(com.melmeza.base.R.string.login_log));
        SettingMgr.getTopLoginLog(new ShortConnHandler() {

            @Override
            public void onSuccess(final OutBean outBean) {
                handler.post(new Runnable() {
                    public void run() {
                        renderLoginLog(outBean.getDataList());
                        cancelLoadingDlg();
                    }
                });
            }

            @Override
            public void onError(OutBean outBean) {
                // The error message is shown directly from the callback; only the dialog cancel is
                // posted.
                showShortMsg(outBean.getRealErrorMsg());
                handler.post(new Runnable() {
                    public void run() {
                        cancelLoadingDlg();
                    }
                });
            }

        });
    }

    private void renderLoginLog(List<Bean> beanList) {
        // A null or empty list clears any existing adapter, but a new adapter is still built from
        // beanList right after.
        if (beanList == null || beanList.size() == 0) {
            if (adapter != null) {
                adapter.clear();
            }
        }
        ListView listView = (ListView) findViewById(R.id.login_log_list);
        // Each render replaces the adapter instead of updating the old one.
        adapter = new LoginLogAdapter(this, 0, beanList);
        listView.setAdapter(adapter);
    }

}

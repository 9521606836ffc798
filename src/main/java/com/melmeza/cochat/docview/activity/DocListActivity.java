package com.melmeza.cochat.docview.activity;

import android.os.Bundle;
import android.os.Handler;

import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.log.EMLog;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.docview.service.DocMgr;

public class DocListActivity extends BaseActivity {

    private Handler handler = new Handler();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_list);
        setBarTitle("文档列表");

        findViewById(R.id.list);

        // The result is only logged on error. On success, the work is posted to the handler.
        DocMgr.queryDoc(new ShortConnHandler() {

            @Override
            public void onSuccess(OutBean out) {
                // The Handler is built with the activity, so it is bound to the main looper and
                // the posted Runnable runs on the UI thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            public void onError(OutBean out) {
                EMLog.e("ERROR,", out.getRealErrorMsg());
            }
        });
    }


}

/*
 * Confirms a login started by a scanned QR code. The "r" and "client_id" extras are read once in
 * onCreate, and tapping OK passes them to ScanManager.scanLogin with false as the third argument.
 * On success the screen closes. On error the message is only logged and the screen stays open, so
 * the user can tap again.
 */
package com.melmeza.cochat.login.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.log.EMLog;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.utils.ScanManager;
import com.melmeza.echat.R;

public class QRCodeAuthActivity extends BaseActivity {
    private static final String TAG = "QRCodeAuthActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_auth);

        Button okBtn = (Button) findViewById(R.id.qrcode_auth_ok_btn);
        final String r = getIntent().getStringExtra("r");
        final String clientId = getIntent().getStringExtra("client_id");
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScanManager.scanLogin(r, clientId, false, new CmdCallback() {
                    @Override
                    public void onSuccess(OutBean outBean) {
                        finish();
                    }

                    @Override
                    public void onError(OutBean outBean) {
                        EMLog.e("ERROR,", outBean.getRealErrorMsg());
                    }
                });
            }
        });

    }
}

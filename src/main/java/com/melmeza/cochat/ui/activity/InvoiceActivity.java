/*
 * Draws a fixed string as a QR code in iv_invoice and opens QRCodeBigActivity with a fade when the
 * code is tapped. initView must run before initData, because initData draws into the view that
 * initView finds.
 */
package com.melmeza.cochat.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.melmeza.cochat.utils.ScanManager;
import com.melmeza.echat.R;

/**
 * 展示二维码
 */
public class InvoiceActivity extends BaseActivity2 {
    private ImageView iv_invoice;
    // 要转为二维码的信息
    private String infoS = "https://invoice.example/unit";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_invoice);
        setBarTitle(getString(com.melmeza.base.R.string.unit_invoice_rise));

        initView();
        initData();
        initEvent();
    }

    private void initView() {
        iv_invoice = (ImageView) findViewById(R.id.iv_invoice);
    }

    private void initData() {
        ScanManager.createQRImage(infoS, iv_invoice);
    }

    private void initEvent() {
        iv_invoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No extras are passed, so nothing about the code shown here reaches the larger
                // screen.
                Intent intent = new Intent(InvoiceActivity.this, QRCodeBigActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
    }
}

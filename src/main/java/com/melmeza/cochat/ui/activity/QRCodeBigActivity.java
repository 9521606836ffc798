/*
 * Full-screen screen that draws a QR code for the fixed infoS string through ScanManager and sets
 * the screen brightness with ScreenLightUtils. Any touch-down or the back key closes it with a
 * fade animation through closeTheAct.
 */
package com.melmeza.cochat.ui.activity;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.ImageView;

import com.melmeza.base.utils.ScreenLightUtils;
import com.melmeza.cochat.utils.ScanManager;
import com.melmeza.echat.R;

public class QRCodeBigActivity extends BaseActivity2 {
    private ImageView iv_big_invoice;
    private String infoS = "https://download.example/app";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);  //去掉标题栏
        setContentView(R.layout.activity_qrcode_big);
        initView();
        initData();
        initEvent();
    }

    private void initView() {
        iv_big_invoice = (ImageView) findViewById(R.id.iv_big_invoice);
    }

    private void initData() {
        ScanManager.createQRImage(infoS, iv_big_invoice);
        ScreenLightUtils.setScreenBrightness(this, 210);
    }

    private void initEvent() {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consuming ACTION_DOWN closes the screen on the first touch, before any move or up event.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            closeTheAct();
            return true;
        }
        return super.onTouchEvent(event);
    }


    @Override
    public void onBackPressed() {
        closeTheAct();
    }

    /**
     * overridePendingTransition is called right after finish so the fade animations apply to this
     * close.
     */
    private void closeTheAct() {
        //关闭Activity
        finish();
        //关闭Activity动画
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}

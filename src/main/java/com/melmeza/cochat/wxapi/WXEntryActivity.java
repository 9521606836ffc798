/*
 * Receives callbacks from the WeChat SDK. onCreate creates an API client with the shared app id
 * and hands it the launching intent. The SDK then calls onReq or onResp on this activity. Requests
 * are ignored, while a response is logged with its error code and text and then closes the
 * activity.
 */
package com.melmeza.cochat.wxapi;

import android.os.Bundle;

import com.melmeza.base.log.EMLog;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    private IWXAPI api;
    public static final String appid = "YOUR_WECHAT_APP_ID";
    private String tag = "WXEntryActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        api = WXAPIFactory.createWXAPI(this, appid, false);
        // handleIntent runs before super.onCreate, so the callback can already call finish during
        // creation.
        api.handleIntent(getIntent(), this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        EMLog.i("weixin", "resp.errCode:" + resp.errCode+",resp.errStr:"+ resp.errStr);
        int result = resp.errCode;
        try {
            finish();
        } catch (Exception e) {
            EMLog.e(tag, e.toString(), e);
        }
    }

}

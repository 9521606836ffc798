// Stand-in for the WeChat SDK (old com.tencent.mm.sdk package) WXAPIFactory: there is no WeChat on this machine. The
// handle keeps the requests it is given for WeChat in SENT (sendReq answers false: WeChat can't be opened), and hands
// WeChat's answer in an Intent (the extras ERR_CODE and ERR_STR, as WeChat starts the app's WXEntryActivity) on to
// the handler's onResp.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {

    public static final String ERR_CODE = "_wxapi_baseresp_errcode";
    public static final String ERR_STR = "_wxapi_baseresp_errstr";
    /** The requests handed to WeChat, oldest first. */
    public static final List<BaseReq> SENT = new ArrayList<BaseReq>();

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            private String registered;

            @Override
            public boolean registerApp(String id) {
                registered = id;
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (registered != null) {
                    SENT.add(req);
                }
                return false;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(ERR_CODE)) {
                    return false;
                }
                // Only a plain BaseResp with errCode and errStr is built, whatever request it
                // answers; the SDK builds the typed response, such as SendMessageToWX.Resp, with
                // its transaction.
                BaseResp resp = new BaseResp();
                resp.errCode = intent.getIntExtra(ERR_CODE, 0);
                resp.errStr = intent.getStringExtra(ERR_STR);
                handler.onResp(resp);
                return true;
            }
        };
    }
}

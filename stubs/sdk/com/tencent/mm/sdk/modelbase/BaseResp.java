// Stand-in for the WeChat SDK (old com.tencent.mm.sdk package) BaseResp: WeChat's answer to a request, read from the callback Intent's extras.
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public class BaseResp {
    public int errCode;
    public String errStr;

    public void fromBundle(Bundle bundle) {
        errCode = bundle.getInt("wx_resp_err_code");
        errStr = bundle.getString("wx_resp_err_str");
    }
}

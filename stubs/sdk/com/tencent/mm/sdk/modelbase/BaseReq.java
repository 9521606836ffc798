// Stand-in for the WeChat SDK (old com.tencent.mm.sdk package) BaseReq: a request handed to WeChat, written into and read back from an Intent's extras.
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {
    public String transaction;

    public abstract int getType();

    public void toBundle(Bundle bundle) {
        bundle.putInt("wx_command_type", getType());
        bundle.putString("wx_req_transaction", transaction);
    }
}

// Stand-in for the WeChat SDK (old com.tencent.mm.sdk package) BaseResp: WeChat's answer to a request.
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
    public int errCode;
    public String errStr;
}

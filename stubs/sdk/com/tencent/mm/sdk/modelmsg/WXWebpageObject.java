// Stand-in for the WeChat SDK (old com.tencent.mm.sdk package) WXWebpageObject: the web page a shared message points to.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject {
    public String webpageUrl;
}

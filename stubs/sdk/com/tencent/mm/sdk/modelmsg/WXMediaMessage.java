// Stand-in for the WeChat SDK (old com.tencent.mm.sdk package) WXMediaMessage: title, description, thumbnail and the shared web page.
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

public class WXMediaMessage {
    public String title;
    public String description;
    public WXWebpageObject mediaObject;

    public WXMediaMessage(WXWebpageObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    /**
     * WeChat's SDK instead compresses the bitmap into thumbData.
     */
    public final void setThumbImage(Bitmap bitmap) {
        // no WeChat to send the thumbnail to, so it is not kept
    }
}

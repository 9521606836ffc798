// Stand-in for the WeChat SDK (old com.tencent.mm.sdk package) SendMessageToWX: the share request (message and target scene).
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendMessageToWX {

    public static class Req extends BaseReq {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;

        @Override
        public int getType() {
            return 2;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putInt("wx_req_scene", scene);
            if (message != null) {
                bundle.putString("wx_msg_title", message.title);
                bundle.putString("wx_msg_description", message.description);
                bundle.putByteArray("wx_msg_thumb", message.thumbData);
                if (message.mediaObject != null) {
                    bundle.putString("wx_msg_webpage_url", message.mediaObject.webpageUrl);
                }
            }
        }
    }
}

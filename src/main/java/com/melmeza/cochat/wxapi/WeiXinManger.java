package com.melmeza.cochat.wxapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melmeza.base.bean.Bean;
import com.melmeza.echat.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Shares web pages to WeChat through a lazily created single instance. instance() checks the field
 * without a lock, then checks it again inside the lock so that only one object is created.
 */
public class WeiXinManger {

    public static WeiXinManger instance;
    private static Object lock = new Object();


    public static WeiXinManger instance() {

        if (instance != null) {

            return instance;

        } else {

            synchronized (lock) {

                if (instance != null) {

                    return instance;

                } else {

                    instance = new WeiXinManger();

                    return instance;

                }

            }

        }
    }

    /**
     * Each call creates and registers an API client, then builds a webpage message from optional
     * keys in paramBean and sends it. The "bitmap" key only controls whether the app icon is
     * attached as a thumbnail. Its value is never read.
     */
    public void wechatShare(int flag,Bean paramBean,Context context) {
        IWXAPI wxapi = WXAPIFactory.createWXAPI(context, WXEntryActivity.appid);
        wxapi.registerApp(WXEntryActivity.appid);

        WXWebpageObject webpage = new WXWebpageObject();
        if(paramBean.isNotEmpty("url")) {
            webpage.webpageUrl = paramBean.getStr("url");
        }
        WXMediaMessage msg = new WXMediaMessage(webpage);
        if(paramBean.isNotEmpty("title")) {
            msg.title = paramBean.getStr("title");
        }
        if(paramBean.isNotEmpty("desription")) {
            msg.description = paramBean.getStr("desription");
        }
        if(paramBean.isNotEmpty("bitmap")) {
            Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon);
            msg.setThumbImage(thumb);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds labels the request as its transaction.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // Only 0 selects a chat session; any other flag, such as 1 or -1, posts to the timeline.
        req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        wxapi.sendReq(req);

    }
}

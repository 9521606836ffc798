/*
 * Holds the settings a web view screen is opened with: URL, owner id and type, titles, header and
 * share-menu flags, watermark and loading options, and shared message content. They are public
 * mutable fields with defaults. The static toParam overloads build an instance from an app
 * definition, from explicit strings, or from an id whose type picks the source. The MessageBody
 * and string overloads instead fill text and media on an instance the caller already has and
 * return it, so they are applied after a builder. getTypeFromMessage maps a chat message's kind
 * onto the same type codes.
 */
package com.melmeza.cochat.webview;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.CommTypeUtils;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.app.service.AppDefMgr;
import com.melmeza.function.app.service.EMAppDef;
import com.melmeza.function.body.MessageBody;
import com.melmeza.function.em.EMMessage;

public class WebviewParam {
    public String appId = null;
    /**
     * Stays CommTypeUtils.NULL unless a builder sets APP, USER, GROUP or an explicit code.
     */
    public int type = CommTypeUtils.NULL;
    public String accessType = "";
    public String appName = null;
    public String title = null;
    public String url = null;
    public boolean hideHeader = false;
    public boolean displayShareMenu = true;
    public String waterMarker =""; //水印
    public int markerNum = 0; //水印间隙
    public boolean showCircleLoading = true; //显示进度
    public boolean showNewsHead = false;//新闻是否显示自己的标题栏
    /**
     * 消息内容转化media
     */
    public String media = "";
    public String newsTitle = null;
    public String text = "";

    /**
     * 应用定义转化为参数
     *
     * @param appDef
     * @return
     */
    public static WebviewParam toParam(EMAppDef appDef) {
        WebviewParam p = new WebviewParam();
        p.url = appDef.getStr("ACCESS_URL");
        // The definition's id is prefixed with "a__", so an id 42 becomes "a__42".
        p.appId = "a__" + appDef.getId();
        p.appName = appDef.getName();
        // Only the exact value "1" hides the header; any other value leaves it shown.
        p.hideHeader = (appDef.getStr("HIDE_HEADER").equals("1"));
        p.type = CommTypeUtils.APP;
        p.title = appDef.getName();
        p.accessType = appDef.getStr("ACCESS_TYPE");
        p.displayShareMenu = appDef.getBoolean("DISPLAY_SHARE");
        return p;
    }

    /**
     * Same mapping as toParam(EMAppDef), but it works on a plain Bean and reads the name from the
     * "NAME" key.
     */
    public static WebviewParam toParam2(Bean appDef) {
        WebviewParam p = new WebviewParam();
        p.url = appDef.getStr("ACCESS_URL");
        p.appId = "a__" + appDef.getId();
        p.appName = appDef.getStr("NAME");
        p.hideHeader = appDef.getStr("HIDE_HEADER").equals("1");
        p.type = CommTypeUtils.APP;
        p.title = appDef.getStr("NAME");
        p.accessType = appDef.getStr("ACCESS_TYPE");
        p.displayShareMenu = appDef.getBoolean("DISPLAY_SHARE");
        return p;
    }

    public static WebviewParam toParam(MessageBody msgBody, WebviewParam p) {
        // The title is used when the text is empty; for example, text "" with title "Notice" sets
        // p.text to "Notice".
        if (StringUtils.isEmpty(msgBody.getText())) {
            p.text = msgBody.getTitle();
        } else {
            p.text = msgBody.getText();
        }
        p.media = msgBody.getMedia();
        return p;
    }
    /**
     * Same fallback as the MessageBody overload, using the given strings in place of a message
     * body.
     */
    public static WebviewParam toParam(String media,String text,String title, WebviewParam p) {
        if (StringUtils.isEmpty(text)) {
            p.text = title;
        } else {
            p.text = text;
        }
        p.media = media;
        return p;
    }

    /**
     * 应用定义 + URL 转化为参数
     *
     * @param appDef
     * @param url
     * @return
     */
    public static WebviewParam toParam(EMAppDef appDef, String url) {
        // The explicit URL replaces the definition's ACCESS_URL.
        WebviewParam p = toParam(appDef);
        p.url = url;
        return p;
    }

    /**
     * The given appId also replaces the "a__"-prefixed id built by toParam.
     */
    public static WebviewParam toParam(EMAppDef appDef, String url, String appId) {
        WebviewParam p = toParam(appDef);
        p.url = url;
        p.appId = appId;
        return p;
    }

    /**
     * Returns null when an app id is not in AppDefMgr's cache or when the type is none of APP,
     * USER or GROUP. For apps, the cache is looked up by the short id, but the full appId is
     * stored. The URL is applied only after a param exists.
     */
    public static WebviewParam toParam(String appId, String appName, String url, IDUtils.IDType type) {
        WebviewParam p = null;
        if (type == IDUtils.IDType.TYPE_APP) {
            String shortId = IDUtils.getId(appId);
            EMAppDef appDef = AppDefMgr.instance().getAppInCache(shortId);
            if (appDef != null) {
                p = toParam(appDef);
                p.appId = appId;
            }
        } else if (type == IDUtils.IDType.TYPE_USER) {
            p = new WebviewParam();
            p.appId = appId;
            p.appName = appName;
            p.type = CommTypeUtils.USER;
        } else if (type == IDUtils.IDType.TYPE_GROUP) {
            p = new WebviewParam();
            p.appId = appId;
            p.appName = appName;
            p.type = CommTypeUtils.GROUP;
        }
        if (p != null) {
            p.url = url;
        }
        return p;
    }


    /**
     * title copies appName, and accessType keeps its default "".
     */
    public static WebviewParam toParam(String appId, String appName, String url, int type) {
        WebviewParam p = new WebviewParam();
        p.appId = appId;
        p.appName = appName;
        p.url = url;
        p.type = type;
        p.title = appName;
        return p;

    }

    public static WebviewParam toParam(String appId, String appName, String url, int type, String accessType) {
        WebviewParam p = new WebviewParam();
        p.appId = appId;
        p.appName = appName;
        p.url = url;
        p.type = type;
        p.title = appName;
        p.accessType = accessType;
        return p;

    }

    /**
     * Leaves appId and appName null; only the title, URL and access type are set.
     */
    public static WebviewParam toParam(String title, String url, String accessType) {
        WebviewParam p = new WebviewParam();
        p.url = url;
        p.type = CommTypeUtils.NULL;
        p.accessType = accessType;
        p.title = title;
        return p;

    }

    /**
     * Builds a watermarked page; title also fills appName, and type stays CommTypeUtils.NULL.
     */
    public static WebviewParam toParam(String title, String url, String waterMarket, int markerNum, boolean showCircleLoading) {
        WebviewParam p = new WebviewParam();
        p.appName = title;
        p.title = title;
        p.url = url;
        p.waterMarker = waterMarket;
        p.markerNum = markerNum;
        p.showCircleLoading = showCircleLoading;
        return p;

    }

    /**
     * 消息作为参数
     *
     * @param msg
     * @return
     */
    public static int getTypeFromMessage(EMMessage msg) {
        // A null message, or a chat type other than the three listed, gives CommTypeUtils.NULL.
        int type = CommTypeUtils.NULL;
        if (msg != null) {
            if (msg.getChatType() == EMMessage.ChatType.Chat) {
                type = CommTypeUtils.USER;
            } else if (msg.getChatType() == EMMessage.ChatType.GroupChat) {
                type = CommTypeUtils.GROUP;
            } else if (msg.getChatType() == EMMessage.ChatType.AppChat) {
                type = CommTypeUtils.APP;
            }
        }
        return type;
    }

}

/*
 * Routes a URL from the web layer either to a native screen or to the in-app web view. The
 * two-argument open dispatches on the URL prefix: web and openserv addresses go to openBrowser,
 * mailto goes to the mail helper, and location or prefix-less paths go to openLocationUrl.
 * openLocationUrl splits off the query with parseUrlParams and looks the path up in the static
 * route table. openBrowser expands placeholders through replaceVars and copies the WebviewParam
 * fields into intent extras, while openInSso and handlerHrUrl do extra work before calling open.
 */
package com.melmeza.cochat.webview.utils;

import android.app.Activity;
import android.content.Intent;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.CommTypeUtils;
import com.melmeza.base.utils.DeviceUtils;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.app.activity.AppForSubDetailActivity;
import com.melmeza.cochat.bodyui.MailFileHelper;
import com.melmeza.cochat.calendar.activity.CalendarIndexActivity;
import com.melmeza.cochat.favorite.activity.FavoritesActivity;
import com.melmeza.cochat.flowcentre.activity.FlowCentreMainActivity;
import com.melmeza.cochat.friends.activity.AddressActivity;
import com.melmeza.cochat.jobtask.activity.TaskActivity;
import com.melmeza.cochat.jobtask.activity.TaskMomentsActivity;
import com.melmeza.cochat.login.activity.QRCodeAuthActivity;
import com.melmeza.cochat.mail.activity.DeleteBoxMailActivity;
import com.melmeza.cochat.mail.activity.DraftBoxMailActivity;
import com.melmeza.cochat.mail.activity.InBoxMailActivity;
import com.melmeza.cochat.mail.activity.MailDetailActivity;
import com.melmeza.cochat.mail.activity.MailSettingActivity;
import com.melmeza.cochat.mail.activity.OutBoxMailActivity;
import com.melmeza.cochat.mail.activity.SendReplyActivity;
import com.melmeza.cochat.mail.activity.SentBoxMailActivity;
import com.melmeza.cochat.moments.activity.MomentsActivity;
import com.melmeza.cochat.newflow.activity.TodoMainActivity;
import com.melmeza.cochat.newsinfo.NewsActivity;
import com.melmeza.cochat.readknow.ReadKnowActivity;
import com.melmeza.cochat.shopcenter.ui.ShopManagerActivity;
import com.melmeza.cochat.souyisou.activity.SearchAllActivity;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.cochat.ui.activity.ScanActivity;
import com.melmeza.cochat.ui.activity.UserDetailActivity;
import com.melmeza.cochat.ui.activity.ZiZhuActivity;
import com.melmeza.cochat.user.activity.OrgAddressActivity;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.activity.MelmezaWebViewActivity;
import com.melmeza.function.app.service.AppDefMgr;
import com.melmeza.function.app.service.EMAppDef;
import com.melmeza.function.dis.RedFlagEventMgr;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.newflow.service.TodoManager;
import com.melmeza.function.services.UserLoginInfo;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 简述:公共打开URL
 * 功能描述: 打开本地页面
 */
public class OpenUrlUtils {

    private final static String TAG = "OpenUrlUtils";

    public static final String HTTP = "http://";

    public static final String HTTPS = "https://";

    public static final String FILE = "file://";

    public static final String LOCATIOIN = "location://";

    public static final String MAIL = "mailto:";

    public static final String OPENSERV = "openserv://";

    /**
     * Route table from a path or mailbox name to the screen it opens. It is filled once in the
     * static block and only read afterwards, and a key must match exactly once the query string
     * has been removed.
     */
    private final static Map<String, Class<? extends Activity>> urlActivitys;

    /**
     * Placeholders that replaceVars swaps for the login code and the device UUID. They are passed
     * to replaceAll as regular expressions, which matches literally because they contain no
     * special characters.
     */
    private final static String LOGIN_NAME = "@LOGIN_NAME@";

    private final static String DEVICE_ID = "@DEVICE_ID@";

    static {
        urlActivitys = new HashMap<String, Class<? extends Activity>>();
        // Several keys share one target; for example INBOX, /mail/menu/inbox and /app/mail all
        // open InBoxMailActivity.
        urlActivitys.put("/org/orgAddress/query_all", OrgAddressActivity.class);
        urlActivitys.put("/task/list", TaskActivity.class);
        urlActivitys.put("user_detail", UserDetailActivity.class);
        urlActivitys.put("app_detail", AppForSubDetailActivity.class);
        urlActivitys.put("QRCodeAuth", QRCodeAuthActivity.class);
        urlActivitys.put("/task/card", TaskMomentsActivity.class);
        urlActivitys.put("/mail/detail", MailSettingActivity.class);
        urlActivitys.put("/mail/viewMail", MailDetailActivity.class);
        urlActivitys.put("INBOX", InBoxMailActivity.class);
        urlActivitys.put("已发送邮件", SentBoxMailActivity.class);
        urlActivitys.put("已删除邮件", DeleteBoxMailActivity.class);
        urlActivitys.put("草稿", DraftBoxMailActivity.class);
        urlActivitys.put("OUTBOX", OutBoxMailActivity.class);

        urlActivitys.put("/mail/menu/inbox", InBoxMailActivity.class);
        urlActivitys.put("/mail/menu/sent", SentBoxMailActivity.class);
        urlActivitys.put("/mail/menu/deleted", DeleteBoxMailActivity.class);
        urlActivitys.put("/mail/menu/draft", DraftBoxMailActivity.class);
        urlActivitys.put("/mail/menu/outBox", OutBoxMailActivity.class);
        urlActivitys.put("/mail/menu/writeMail", SendReplyActivity.class);
        urlActivitys.put("/app/mail", InBoxMailActivity.class);
        urlActivitys.put("/app/address", AddressActivity.class);
        urlActivitys.put("/app/scan", ScanActivity.class);
        urlActivitys.put("/app/calendar", CalendarIndexActivity.class);
        urlActivitys.put("/app/moments", MomentsActivity.class);
        urlActivitys.put("/app/employee", ZiZhuActivity.class);
        urlActivitys.put("/app/applyedit", ShopManagerActivity.class);
        urlActivitys.put("/app/todo", TodoMainActivity.class);
        urlActivitys.put("/app/toread", ReadKnowActivity.class);
        urlActivitys.put("/app/flowcenter", FlowCentreMainActivity.class);
        urlActivitys.put("/app/news", NewsActivity.class);
        urlActivitys.put("/app/search", SearchAllActivity.class);
        urlActivitys.put("/app/favorites", FavoritesActivity.class);
    }

    public static boolean isSupport(String url) {
        if (url == null) {
            return false;
        }
        if (url.startsWith(HTTPS) || url.startsWith(HTTP) || url.startsWith(FILE) || url.startsWith(LOCATIOIN) || url.startsWith(MAIL) || url.startsWith(OPENSERV)) {
            return true;
        }
        return false;
    }

    /**
     * 打开url
     *
     * @param webviewParam
     */
    public final static void open(Activity activity, WebviewParam webviewParam, Bean bean) {
        // This variant handles only http and https, passing the bean on so the web view receives
        // it as JSON; any other prefix does nothing.
        if (webviewParam == null || activity == null) {
            EMLog.i(TAG, "Arguments can not be null.");
            return;
        }
        String url = webviewParam.url;
        if (StringUtils.isEmpty(url)) {
            ToastUtils.shortMsg("url can not be null.");
            return;
        }
        if (url.startsWith(HTTP)) {
            openBrowser(activity, webviewParam, bean);

        } else if (url.startsWith(HTTPS)) {
            openBrowser(activity, webviewParam, bean);
        }
    }

    /**
     * 打开url
     *
     * @param webviewParam
     */
    public final static void open(Activity activity, WebviewParam webviewParam) {
        // Null arguments are only logged and an empty URL only shows a toast; both return without
        // opening anything.
        if (webviewParam == null || activity == null) {
            EMLog.i(TAG, "Arguments can not be null.");
            return;
        }
        String url = webviewParam.url;
        if (StringUtils.isEmpty(url)) {
            ToastUtils.shortMsg("url can not be null.");
            return;
        }
        if (url.startsWith(HTTP)) {
            openBrowser(activity, webviewParam);

        } else if (url.startsWith(HTTPS)) {
            openBrowser(activity, webviewParam);

        } else if (url.startsWith(FILE)) {
            ToastUtils.shortMsg("building!");

        } else if (url.startsWith(OPENSERV)) {
            url = url.substring(OPENSERV.length());
            if (url.startsWith("/")) {
                url = url.substring(1);
            }
            url = ServiceContext.getHttpServer() + url;
            webviewParam.url = url;
            openBrowser(activity, webviewParam);

        } else if (url.startsWith(LOCATIOIN)) {
            String loc = url.substring(LOCATIOIN.length());
            openLocationUrl(activity, loc, webviewParam);

        } else if (url.startsWith(MAIL)) {
            // The text after mailto: is handed to MailFileHelper as the address, together with the
            // page title.
            String mail = url.substring(MAIL.length());
            String title = webviewParam.title;
            MailFileHelper.openMail(activity, mail, title, null);

        } else {
            // Anything without a known prefix is treated as a native route or as an apps/ path.
            openLocationUrl(activity, url, webviewParam);
        }
    }

    /**
     * 打开url
     *
     * @param webviewParam
     */
    public final static void openInSso(Activity activity, WebviewParam webviewParam) {

        final EMAppDef appDef = AppDefMgr.instance().getAppInCache(IDUtils.getId(webviewParam.appId));
        // Moments and the calendar read their rows for the unread notices and clear their red dots themselves
        // (MomentsActivity, CalendarIndexActivity with CalendarMessageFragment).
        if (appDef != null && !appDef.getCode().equals("MAIL") && !appDef.getCode().equals(RedFlagEventMgr.MOMENTS_CODE)
                && !appDef.getCode().equals("CALENDAR")
                && !appDef.getStr("ACCESS_URL").startsWith("/app/todo")) {
            //清除小红点 begin
            Thread thread = new Thread() {
                @Override
                public void run() {
                    RedFlagEventMgr.instance().delete("discovery", appDef.getCode());
                }
            };
            // The delete runs on a new thread so open below does not wait for it, which means the
            // page may start before the flag is gone.
            thread.start();
            // end
        }

        open(activity, webviewParam);
    }

    /**
     * Builds the web view intent for the three-argument open. The URL is expanded by replaceVars,
     * and for an app whose code is REPORT the login email is appended as ?USER_EMAIL=. Unlike the
     * two-argument form, it sends no accessType and adds the bean as JSON when one is given.
     */
    private static void openBrowser(Activity activity, WebviewParam webviewParam, Bean bean) {
        String url = replaceVars(webviewParam.url);

        Intent intent = new Intent(activity, MelmezaWebViewActivity.class);
        if (StringUtils.isNotEmpty(webviewParam.appId)) {
            EMAppDef def = AppDefMgr.instance().getApp(IDUtils.getId(webviewParam.appId));
            intent.putExtra(MelmezaWebViewActivity.PARAM_APP_ID, webviewParam.appId);
            if (def != null) {
                String access_id = def.getCode();
                if (StringUtils.isNotEmpty(access_id) && access_id.equals("REPORT")) {
                    url += "?USER_EMAIL=" + EMSessionManager.getLoginInfo().getEmail();
                }
            }
        }
        intent.putExtra(MelmezaWebViewActivity.PARAM_URL, url);
        // The activity takes a show flag, so hideHeader is inverted.
        intent.putExtra(MelmezaWebViewActivity.PARAM_DISPLAY_HEADER, !webviewParam.hideHeader);
        intent.putExtra(MelmezaWebViewActivity.PARAM_TYPE, webviewParam.type);
        if (StringUtils.isNotEmpty(webviewParam.title)) {
            intent.putExtra(MelmezaWebViewActivity.PARAM_HEADER_TITLE, webviewParam.title);
        }
        if (StringUtils.isNotEmpty(webviewParam.appName)) {
            intent.putExtra(MelmezaWebViewActivity.PARAM_APP_NAME, webviewParam.appName);
        }
        if (StringUtils.isNotEmpty(webviewParam.media)) {
            intent.putExtra(MelmezaWebViewActivity.PARAM_APP_MEDIA, webviewParam.media);
        }
        if (StringUtils.isNotEmpty(webviewParam.text)) {
            intent.putExtra(MelmezaWebViewActivity.PARAM_APP_TEXT, webviewParam.text);
        }
        // The watermark text, marker count, loading spinner and share-menu flags are always sent,
        // even when unset, so the activity receives the WebviewParam values as they are.
        intent.putExtra(MelmezaWebViewActivity.PARAM_MARKER_TEXT, webviewParam.waterMarker);


        intent.putExtra(MelmezaWebViewActivity.PARAM_MARKER_NUM, webviewParam.markerNum);

        intent.putExtra(MelmezaWebViewActivity.PARAM_DISPLAY_LOADING, webviewParam.showCircleLoading);

        intent.putExtra(MelmezaWebViewActivity.PARAM_DISPLAY_SHARE_MENU, webviewParam.displayShareMenu);
        if (bean != null)
            intent.putExtra(MelmezaWebViewActivity.PARAM_FOR_VIDEOSET_FORWARD, JsonUtils.toJson(bean));
        activity.startActivity(intent);
    }

    /**
     * Same intent layout as the bean variant, plus accessType under PROGRESS_BAR_TAG when it is
     * set.
     */
    private static void openBrowser(Activity activity, WebviewParam webviewParam) {
        String url = replaceVars(webviewParam.url);

        Intent intent = new Intent(activity, MelmezaWebViewActivity.class);
        if (StringUtils.isNotEmpty(webviewParam.appId)) {
            EMAppDef def = AppDefMgr.instance().getApp(IDUtils.getId(webviewParam.appId));
            intent.putExtra(MelmezaWebViewActivity.PARAM_APP_ID, webviewParam.appId);
            if (def != null) {
                String access_id = def.getCode();
                if (StringUtils.isNotEmpty(access_id) && access_id.equals("REPORT")) {
                    url += "?USER_EMAIL=" + EMSessionManager.getLoginInfo().getEmail();
                }
            }
        }
        intent.putExtra(MelmezaWebViewActivity.PARAM_URL, url);
        intent.putExtra(MelmezaWebViewActivity.PARAM_DISPLAY_HEADER, !webviewParam.hideHeader);
        intent.putExtra(MelmezaWebViewActivity.PARAM_TYPE, webviewParam.type);
        if (StringUtils.isNotEmpty(webviewParam.title)) {
            intent.putExtra(MelmezaWebViewActivity.PARAM_HEADER_TITLE, webviewParam.title);
        }
        if (StringUtils.isNotEmpty(webviewParam.appName)) {
            intent.putExtra(MelmezaWebViewActivity.PARAM_APP_NAME, webviewParam.appName);
        }
        if (StringUtils.isNotEmpty(webviewParam.media)) {
            intent.putExtra(MelmezaWebViewActivity.PARAM_APP_MEDIA, webviewParam.media);
        }
        if (StringUtils.isNotEmpty(webviewParam.text)) {
            intent.putExtra(MelmezaWebViewActivity.PARAM_APP_TEXT, webviewParam.text);
        }
        if (StringUtils.isNotEmpty(webviewParam.accessType)) {
            intent.putExtra(MelmezaWebViewActivity.PROGRESS_BAR_TAG, webviewParam.accessType);
        }

        intent.putExtra(MelmezaWebViewActivity.PARAM_MARKER_TEXT, webviewParam.waterMarker);
        intent.putExtra(MelmezaWebViewActivity.PARAM_MARKER_NUM, webviewParam.markerNum);

        intent.putExtra(MelmezaWebViewActivity.PARAM_DISPLAY_LOADING, webviewParam.showCircleLoading);

        intent.putExtra(MelmezaWebViewActivity.PARAM_DISPLAY_SHARE_MENU, webviewParam.displayShareMenu);
        activity.startActivity(intent);
    }

    public final static String replaceVars(String url) {
        if (StringUtils.isEmpty(url)) {
            return "";
        }
        if (url.startsWith(OPENSERV)) {
            url = url.substring(OPENSERV.length());
            if (url.startsWith("/")) {
                url = url.substring(1);
            }
            url = ServiceContext.getHttpServer() + url;
        }

        String newUrl = url;
        UserLoginInfo userInfo = EMSessionManager.getLoginInfo();
        if (userInfo != null) {
            newUrl = newUrl.replaceAll(LOGIN_NAME, userInfo.getCode());
        }
        newUrl = newUrl.replaceAll(DEVICE_ID, DeviceUtils.getUUID(EChatApp.getInstance()));
        return newUrl;
    }

    /**
     * Looks up the path part of url in the route table and starts that activity, copying each
     * query parameter as a String extra. For APP-type params, the title, app id and app name are
     * also added under keys wrapped in @.
     */
    private final static void openLocationUrl(Activity context, String url, WebviewParam webviewParam) {
        Map<String, String> params = new HashMap<String, String>();
        // The full URL is kept because parseUrlParams returns only the path, and the apps/
        // fallback needs the query back.
        String fullUrl = url;
        url = parseUrlParams(url, params);
        Class<? extends Activity> tclass = urlActivitys.get(url);
        if (tclass != null) {
            Intent intent = new Intent(context, tclass);
            if (params.size() > 0) {
                Iterator<String> keys = params.keySet().iterator();
                while (keys.hasNext()) {
                    String key = keys.next();
                    intent.putExtra(key, params.get(key));
                }
            }
            if (webviewParam.type == CommTypeUtils.APP) {
                intent.putExtra("@TITLE@", webviewParam.title);
                intent.putExtra("@APP_ID@", webviewParam.appId);
                intent.putExtra("@APP_NAME@", webviewParam.appName);
            }
            context.startActivity(intent);

        } else if (url.contains("apps/")) {
            url = fullUrl;
            if (url.startsWith("/")) {
                url = url.substring(1);
            }
            webviewParam.url = url;
            openBrowser(context, webviewParam);

        } else {
            // With no route and no apps/ path, the user sees only a failure toast.
            ToastUtils.shortMsg("打开失败...");
        }
    }


    /**
     * Splits url at the first ? into params and returns the part before it. Keys and values are
     * URL-decoded as UTF-8, and a repeated key keeps its last value. Example:
     * /task/list?id=3&n=a%20b stores id=3 and n=a b and returns /task/list.
     */
    public static String parseUrlParams(String url, Map<String, String> params) {
        try {
            int pos = url.indexOf("?");
            // pos > 0 means a ? at index 0 is not treated as a query, so the URL comes back
            // unchanged.
            if (pos > 0) {
                String[] kvs = url.substring(pos + 1).split("&");
                int idx = -1;
                for (String kv : kvs) {
                    idx = kv.indexOf("=");
                    // A pair without = gives idx -1, which makes substring throw. The catch logs
                    // it and the whole URL is returned, with any earlier pairs already in params.
                    params.put(URLDecoder.decode(kv.substring(0, idx), "UTF-8"), URLDecoder.decode(kv.substring(idx + 1), "UTF-8"));
                }
                return url.substring(0, pos);
            }
        } catch (Exception e) {
            EMLog.d(TAG, e.getMessage(), e);
        }
        return url;
    }

    public static void handlerHrUrl(final Activity context, final String todoTitle, final String todoUrl) {
        TodoManager.getUrlFromHr(todoUrl, new CmdCallback() {
            @Override
            public void onSuccess(OutBean outBean) {
                final String comUrl = outBean.getStr("comUrl");
                // runOnUiThread makes sure the page is opened on the UI thread, whichever thread
                // delivers the callback.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WebviewParam webviewParam = new WebviewParam();
                        webviewParam.text = todoTitle;
                        webviewParam.title = todoTitle;
                        webviewParam.hideHeader = false;
                        webviewParam.url = comUrl;
                        OpenUrlUtils.open(context, webviewParam);
                    }
                });
            }

            // On error no page is opened and nothing is reported to the user.
            @Override
            public void onError(OutBean outBean) {

            }
        });
    }

}

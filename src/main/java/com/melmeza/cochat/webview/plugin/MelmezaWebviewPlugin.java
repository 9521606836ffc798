/*
 * Connects JavaScript on pages in a Cordova WebView to native features of the app, and watches
 * that WebView's navigation. execute() runs on the UI thread. It rejects http pages that are not
 * served from the configured server, then sends each action name to a native handler, mostly a
 * singleton plugin, and passes arguments that convertToBean, valueOfBean or valueOfList have
 * turned into Bean objects. The navigation hooks allow every URL. onOverrideUrlLoading captures
 * SSO listener pages and image-browser links. The SSO path checks the app, requests an access
 * token from TokenCreator, then loads the redirect_uri page with the token added by
 * createRedirectUrl.
 */
package com.melmeza.cochat.webview.plugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.DeviceUtils;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.app.activity.AppForServDetailActivity;
import com.melmeza.cochat.app.activity.AppForSubDetailActivity;
import com.melmeza.cochat.bodyui.MailFileHelper;
import com.melmeza.cochat.editor.htmleditor.H5EditorActivity;
import com.melmeza.cochat.flowcentre.FlowTransCreateMsgPlugin;
import com.melmeza.cochat.flowtrack.activity.FlowTrackMainActivity;
import com.melmeza.cochat.hikplayer.ArtemisConfig;
import com.melmeza.cochat.hikplayer.PlayActivity;
import com.melmeza.cochat.newflow.activity.DisplayFlowSettingActivity;
import com.melmeza.cochat.newflow.activity.MindListActivity;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.cochat.ui.activity.GetLoginMsgActivity;
import com.melmeza.cochat.ui.activity.PreviewImagePlugin;
import com.melmeza.cochat.ui.activity.UserDetailActivity;
import com.melmeza.cochat.webview.PictureAndUpload;
import com.melmeza.cochat.webview.activity.MelmezaWebViewActivity;
import com.melmeza.cochat.webview.utils.WaterMarkerUtil;
import com.melmeza.function.app.service.AppDefMgr;
import com.melmeza.function.app.service.EMAppDef;
import com.melmeza.function.em.DemoHXSDKHelper;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.flow.utils.TodoUtils;
import com.melmeza.function.news.utils.LogUtil;
import com.melmeza.function.services.UserLoginInfo;
import com.melmeza.function.sso.TokenCreator;

import java.net.URLDecoder;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only works fully inside a MelmezaWebViewActivity: execute and the URL hooks look up that
 * activity type and do nothing, or report an error, when the host is a different activity.
 */
public class MelmezaWebviewPlugin extends CordovaPlugin {

    /**
     * Placeholder in a decoded redirect_uri that createRedirectUrl replaces with the configured
     * HTTP server string.
     */
    private static final String VAR_CURRENT_HOST = "#CURRENT_HOST#";
    /**
     * Fragment that marks an SSO listener page. Its redirect_uri query parameter is where the
     * WebView goes once a token has been obtained.
     */
    private static final String SSO_URL = "/melmeza_sso_listener.html?redirect_uri=";
    private static final String TAG = "MelmezaWebviewPlugin";

    /**
     * Always returns true, so Cordova counts every action as handled, unknown ones too. The real
     * result arrives later through callbackContext, because the work is posted to the UI thread.
     * Several actions that only open a screen or change the UI never call the callback at all.
     */
    @Override
    public boolean execute(final String action, final JSONArray args,
                           final CallbackContext callbackContext) {
        Log.i("melmeza", "action===" + action);
        Log.i("melmeza", "args===" + args.toString());
        EMLog.d(TAG, action);
        // Null when Cordova's activity is not a MelmezaWebViewActivity. The error is then reported
        // at once and nothing is posted to the UI thread.
        final MelmezaWebViewActivity activity = getActivity();


        if (activity == null) {
            callbackContext.error("context is null");
            return true;
        }

        // Posted to the UI thread because the handlers show dialogs, start activities and change
        // menus. Any exception thrown by a branch reaches the catch at the end and goes back to
        // the page as an error message.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only the app's own server pages and local pages reach the app through the bridge.
                    String page = activity.getUrl();
                    // A URL that starts with "http" (https too) must start with the configured
                    // server string, or the call is refused. A null URL or another scheme, such as
                    // a local file page, passes this check.
                    if (page != null && page.startsWith("http") && !page.startsWith(ServiceContext.getHttpServer())) {
                        callbackContext.error("Page not allowed:" + page);
                        return;
                    }
                    // The five storage actions are matched with endsWith, so a name with a prefix
                    // such as "x.saveData" also reaches them. The other actions need the exact
                    // name. Each storage action reads a table name string at index 0 and a JSON
                    // value at index 1.
                    if (action.endsWith("saveDataArray")) {
                        if (args.length() < 2) {
                            callbackContext.error(" invalid parameters ");
                        }
                        // The cast throws ClassCastException when index 0 is not a string. The
                        // outer catch turns that into an error callback.
                        String table = (String) args.get(0);
                        // saveDataArray needs a JSON array of records at index 1. A JSON object
                        // there makes valueOfList throw "Error Parameter Type.".
                        List<Bean> data = valueOfList(args.get(1));
                        WebLocalStoragePlugin.getInstance().saveDataArray(activity, table, data, callbackContext);
                    } else if (action.endsWith("saveData")) {
                        if (args.length() < 2) {
                            callbackContext.error(" invalid parameters ");
                        }
                        String table = (String) args.get(0);
                        // saveData takes one JSON object record, which valueOfBean converts.
                        Bean data = valueOfBean(args.get(1));
                        WebLocalStoragePlugin.getInstance().saveData(activity, table, data, callbackContext);
                    } else if (action.endsWith("getData")) {
                        if (args.length() < 2) {
                            callbackContext.error(" invalid parameters ");
                        }
                        String table = (String) args.get(0);
                        // The object at index 1 is passed as the condition Bean for the lookup.
                        // getDataCount and removeData below use the same shape.
                        Bean cond = valueOfBean(args.get(1));
                        WebLocalStoragePlugin.getInstance().getData(activity, table, cond, callbackContext);
                    } else if (action.endsWith("getDataCount")) {
                        if (args.length() < 2) {
                            callbackContext.error(" invalid parameters ");
                        }
                        String table = (String) args.get(0);
                        Bean cond = valueOfBean(args.get(1));

                        WebLocalStoragePlugin.getInstance().getDataCount(activity, table, cond, callbackContext);
                    } else if (action.endsWith("removeData")) {
                        if (args.length() < 2) {
                            callbackContext.error(" invalid parameters ");
                        }
                        String table = (String) args.get(0);
                        Bean cond = valueOfBean(args.get(1));
                        WebLocalStoragePlugin.getInstance().removeData(activity, table, cond, callbackContext);
                    } else if (action.equals("startRecord")) {
                        // convertToBean reads only the first argument, which must be a JSON
                        // object. Any later arguments are ignored by every branch that uses it.
                        Bean bean = convertToBean(args);
                        StartVoiceRecordPlugin.getInstance().startRecord(activity, bean, callbackContext);
                    } else if (action.equals("stopRecord")) {
                        Bean bean = convertToBean(args);
                        StartVoiceRecordPlugin.getInstance().stopRecord(activity, bean, callbackContext);
                    } else if (action.equals("playVoice")) {
                        Bean bean = convertToBean(args);
                        VoicePlugin.getInstance().playVoice(activity, bean, callbackContext);
                    } else if (action.equals("pauseVoice")) {
                        Bean bean = convertToBean(args);
                        VoicePlugin.getInstance().pauseVoice(bean, callbackContext);
                    } else if (action.equals("stopVoice")) {
                        Bean bean = convertToBean(args);
                        VoicePlugin.getInstance().stopVoice(bean, callbackContext);
                    } else if (action.equals("uploadVoice")) {
                        Bean bean = convertToBean(args);
                        VoicePlugin.getInstance().uploadVoice(bean, callbackContext);
                    } else if (action.equals("downloadVoice")) {
                        Bean bean = convertToBean(args);
                        VoicePlugin.getInstance().downLoadVoice(bean, callbackContext);
                    } else if (action.equals("clearRedFlag")) {
                        Bean bean = convertToBean(args);
                        RedFlagPlugin.instance().clearRedFlag(bean, callbackContext);
                    } else if (action.equals("addRedFlag")) {
                        Bean bean = convertToBean(args);
                        RedFlagPlugin.instance().addRedFlag(bean, callbackContext);
                    } else if (action.equals("datepicker")) {
                        Bean bean = convertToBean(args);
                        DateTimeDialogPlugin.instance().showTimeDialog(activity, bean, callbackContext);
                    } else if (action.equals("setRightTopMenu")) {
                        Bean bean = convertToBean(args);
                        // One MenuPlugin draws both the right-top and the bottom menu, and
                        // MenuPlugin.Type chooses which.
                        MenuPlugin.instance().renderMenu(activity, bean, MenuPlugin.Type.TOP, callbackContext);
                    } else if (action.equals("setBottomMenu")) {
                        Bean bean = convertToBean(args);
                        MenuPlugin.instance().renderMenu(activity, bean, MenuPlugin.Type.BOTTOM, callbackContext);
                    } else if (action.equals("enableRightBarButtonItem")) {
                        Bean bean = convertToBean(args);
                        // No callback is passed, so the page gets no reply for this action.
                        MenuPlugin.instance().saveClickable(activity, bean);
                    } else if (action.equals("startUserChat")) {
                        Bean bean = convertToBean(args);
                        ChatPlugin.instance().startUserChat(activity, bean, callbackContext);
                    } else if (action.equals("startGroupChat")) {
                        Bean bean = convertToBean(args);
                        ChatPlugin.instance().startGroupChat(activity, bean, callbackContext);
                    } else if (action.equals("closeWindow")) {
                        // Finishes the hosting activity without sending any reply.
                        activity.finish();
                    } else if (action.equals("scanQRCode")) {
                        Bean bean = convertToBean(args);
                        ZxingPlugin.instance().scanQRCode(activity, bean, callbackContext);
                    } else if (action.equals("previewImage")) {
                        Bean bean = convertToBean(args);
                        PreviewImagePlugin.instance().PreviewImage(activity, bean, callbackContext);
                    } else if (action.equals("saveServDef")) {
                        Bean bean = convertToBean(args);
                        ServDefPlugin.instance().saveServDef(bean, callbackContext);
                    } else if (action.equals("getServDefValue")) {
                        Bean bean = convertToBean(args);
                        ServDefPlugin.instance().getServDefValue(bean, callbackContext);
                    } else if (action.equals("getServDefDigest")) {
                        Bean bean = convertToBean(args);
                        ServDefPlugin.instance().getServDefDigest(bean, callbackContext);
                    } else if (action.equals("getLocation")) {
                        Bean bean = convertToBean(args);
                        GetLocationPlugin.instance().GetLocation(activity, bean, callbackContext);
                    } else if (action.equals("openLocation")) {
                        Bean bean = convertToBean(args);
                        OpenLocationPlugin.instance().openLocation(activity, bean, callbackContext);
                    } else if (action.equals("getDictTree")) {
                        Bean bean = convertToBean(args);
                        DicTreePlugin.instance().getDicTree(activity, bean, callbackContext);
                    } else if (action.equals("group_create")) {
                        Bean bean = convertToBean(args);
                        GroupPlugin.instance().group_create(activity, bean, callbackContext);
                    } else if (action.equals("group_addUsers")) {
                        Bean bean = convertToBean(args);
                        GroupPlugin.instance().group_addUsers(activity, bean, callbackContext);
                    } else if (action.equals("group_removeUsers")) {
                        Bean bean = convertToBean(args);
                        GroupPlugin.instance().group_removeUsers(activity, bean, callbackContext);
                    } else if (action.equals("removePrePageItem")) {
                        // Sends the broadcast and then answers success with no payload.
                        TodoUtils.sendRemovePreItemBroadcast();
                        callbackContext.success();
                    } else if (action.equals("group_setAdmins")) {
                        Bean bean = convertToBean(args);
                        GroupPlugin.instance().saveAdminsToRemote(activity, bean, callbackContext);
                    } else if (action.equals("group_del")) {
                        Bean bean = convertToBean(args);
                        GroupPlugin.instance().group_del(activity, bean, callbackContext);
                    } else if (action.equals("listdialog")) {
                        Bean bean = convertToBean(args);
                        ListDialogPlugin.instance().alertListDialog(activity, bean, callbackContext);
                    } else if (action.equals("showOrgAddressSection")) {
                        Bean bean = convertToBean(args);
                        ShowOrgAddressSectionPlugin.instance().SectionPlugin(activity, bean, callbackContext);
                    } else if (action.equals("displayMindInputDialog")) {
                        Bean bean = convertToBean(args);
                        DisplayMindInputDialogPlugin.instance().edit(activity, bean, callbackContext);
                    } else if (action.equals("showMindList")) {
                        Bean bean = convertToBean(args);
                        // The whole Bean is serialized to a JSON string in the "data" extra, where
                        // MindListActivity reads it.
                        Intent intent = new Intent(activity, MindListActivity.class);
                        intent.putExtra("data", JsonUtils.toJson(bean));
                        activity.startActivity(intent);
                    } else if (action.equals("displayWorkFlowHistory")) {
                        Bean bean = convertToBean(args);
                        DisplayWorkFlowHistoryPlugin.instance().edit(activity, bean, callbackContext);
                    } else if (action.equals("displayLoading")) {
                        Bean bean = convertToBean(args);
                        LoadingPlugin.instance().startLoading(activity, bean, callbackContext);
                    } else if (action.equals("hideLoading")) {
                        Bean bean = convertToBean(args);
                        LoadingPlugin.instance().cancelLoading(activity, bean, callbackContext);
                    } else if (action.equals("openFile")) {
                        Bean bean = convertToBean(args);
                        OpenFilePlugin.instance().OpenFile(activity, bean, callbackContext);
                    } else if (action.equals("downloadFile")) {
                        Bean bean = convertToBean(args);
                        // Handled by the local downloadFile below. No reply is sent.
                        downloadFile(activity, bean);
                    } else if (action.equals("openWebview")) {
                        Bean bean = convertToBean(args);
                        OpenFilePlugin.instance().OpenUrl(activity, bean);
                    } else if (action.equals("displayToast")) {
                        Bean bean = convertToBean(args);
                        // Shows the "text" key of the first argument. No reply is sent.
                        ToastUtils.shortMsg(bean.getStr("text"));
                    } else if (action.equals("getServer")) {
                        // These getters reply at once with a plain string: the server, the UUID or
                        // the chat SDK token.
                        callbackContext.success(ServiceContext.getHttpServer());
                    } else if (action.equals("getUuid")) {
                        callbackContext.success(ServiceContext.getUUID());
                    } else if (action.equals("getToken")) {
                        callbackContext.success(DemoHXSDKHelper.getInstance().getToken());
                    } else if (action.equals("getUserInfo")) {
                        // HTTP_SERVER and DEVICE are set on the login-info object before the login
                        // info is returned in its string form.
                        final UserLoginInfo info = EMSessionManager.getLoginInfo();
                        info.set("HTTP_SERVER", ServiceContext.getHttpServer());
                        info.set("DEVICE", DeviceUtils.getUUID(null));
                        callbackContext.success(EMSessionManager.getLoginInfo().toString());
                    } else if (action.equals("hideOptionMenu")) {
                        HideAndShowOptionMenuPlugin.getInstance().hideOptionMenu(activity, callbackContext);
                    } else if (action.equals("showOptionMenu")) {
                        HideAndShowOptionMenuPlugin.getInstance().showOptionMenu(activity, callbackContext);
                    } else if (action.equals("hideAllNonBaseMenuItem")) {
                        // The "AllNonBaseMenuItem" actions use the same hide and show calls as the
                        // whole option menu.
                        HideAndShowOptionMenuPlugin.getInstance().hideOptionMenu(activity, callbackContext);
                    } else if (action.equals("showAllNonBaseMenuItem")) {
                        HideAndShowOptionMenuPlugin.getInstance().showOptionMenu(activity, callbackContext);
                    } else if (action.equals("hideMenuItems")) {
                        // Menu item actions and chooseImage get the raw JSONArray, not a converted
                        // Bean.
                        HideAndShowOptionMenuPlugin.getInstance().hideMenuItems(activity,args , callbackContext);
                    } else if (action.equals("showMenuItems")) {
                        HideAndShowOptionMenuPlugin.getInstance().showMenuItems(activity,args , callbackContext);
                    } else if (action.equals("chooseImage")) {
                        PictureAndUpload.getInstance().Picture(activity, args, callbackContext);
                    } else if (action.equals("previewImage")) {

                    } else if (action.equals("playVideo")) {
                        Bean bean = convertToBean(args);
                        // hikStartPlay checks the player setup and the "groups" list before it
                        // opens the player. It reports problems as toasts, never through the
                        // callback.
                        hikStartPlay(activity, bean);
                    } else if (action.equals("uploadImage")) {
                        Bean bean = convertToBean(args);
                        PictureAndUpload.getInstance().UpLoad(activity, bean, callbackContext);
                    } else if (action.equals("downloadImage")) {
                        Bean bean = convertToBean(args);
                        PictureAndUpload.getInstance().DownImage(activity, bean, callbackContext);
                    } else if (action.equals("getNetworkType")) {
                        PictureAndUpload.getInstance().GetNetType(activity, callbackContext);
                    } else if (action.equals("canOpenURL")) {
                        Bean bean = convertToBean(args);
                        // The Bean is not read. The reply is "true" or "false" as a string, and it
                        // depends only on whether one fixed external package is installed.
                        boolean isExist = Lang.isAppInstalled("com.example.administrator.cebbank_poc");
                        callbackContext.success(isExist+"");
                    } else if (action.equals("openURL")) {
                        // When that package is present, an implicit intent with a custom action
                        // and the default category is sent. GetLoginMsgActivity.sendMsg is then
                        // posted 300 ms later through the app handler. Exceptions from starting
                        // the intent are swallowed, and no callback is made either way.
                        if (Lang.isAppInstalled("com.example.administrator.cebbank_poc")) {
                            try {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.THIRD_PARTY");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                activity.startActivity(intent);
                                EChatApp.getHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        GetLoginMsgActivity.sendMsg(activity);
                                    }
                                },300);
                            } catch (Exception e) {

                            }
                        } else {
                            // The toast tells the user that the required external app is not
                            // installed.
                            ToastUtils.shortMsg("抱歉，您尚未安装示例银行。");
                        }
                    } else if (action.equals("modifyWebViewTitle")) {
                        Bean bean = convertToBean(args);
                        activity.modifyWebViewTitle(bean.getStr("webTitle"));
                    } else if (action.equals("showActionSheet")) {
                        Bean data = convertToBean(args);
                        // "sheetNames" holds a JSON array encoded as a string inside the first
                        // argument. It is parsed again and then turned into Beans.
                        List<Bean> result = valueOfList(new JSONArray(data.getStr("sheetNames")));
                        FlowExchangePugin.getInstance().showSheet(activity, result, callbackContext);
                    } else if (action.equals("doTranmit")) {
                        Bean data = convertToBean(args);
                        FlowTransCreateMsgPlugin.getInstance().doTrans(activity, data, callbackContext);
                    } else if (action.equals("showFlowTrack")) {
                        Bean data = convertToBean(args);
                        FlowTrackMainActivity.toActivity(activity, data);
                    } else if (action.equals("saveRefreshIdentifier")) {
                        Bean data = convertToBean(args);
                        // parseBoolean gives false for anything other than "true" (case ignored),
                        // a null value included.
                        boolean isrefresh = Boolean.parseBoolean(data.getStr("refreshIdentifier"));
                        EChatApp.getInstance().setWebViewrefresh(isrefresh);
                    } else if(action.equals("hideRightBarButtonItem")){
                        Bean data = convertToBean(args);
                        // Hides the right bar button on the activity. No reply is sent.
                        activity.hideBarRight();
                    } else if(action.equals("displayFlowSetting")){
                        Bean data = convertToBean(args);
                        // The hosting activity's appId overwrites any APP_ID the page sent before
                        // the Bean is passed to DisplayFlowSettingActivity.
                        data.set("APP_ID",activity.appId);
                        Intent intent = new Intent(activity,DisplayFlowSettingActivity.class);
                        intent.putExtra("data", JsonUtils.toJson(data));
                        activity.startActivity(intent);
                    } else if(action.equals("showWaterView")){
                        Bean data = convertToBean(args);
                        boolean  showWater  = data.getBoolean("showWater");
                        String  content  = data.getStr("content");
                        // When the page sends no content, the default watermark text from
                        // WaterMarkerUtil is used. The fixed value 3 is passed on to
                        // renderWaterMarker unchanged.
                        if(StringUtils.isEmpty(content)){
                            content = WaterMarkerUtil.getWaterMarker();
                        }
                        activity.renderWaterMarker(content,3,showWater);
                    } else if(action.equals("getUserIconUrl")){
                        Bean data = convertToBean(args);
                        String userCodes  = data.getStr("userCodes");
                        // "userCodes" is a JSON array encoded as a string. Each code becomes one
                        // icon URL in the same order, so ["a","b"] gives a two-element array of
                        // URLs. A null or empty array gets an error saying the user code must not
                        // be empty.
                        JSONArray userCodesArray = JsonUtils.toJSONArray(userCodes);
                        if(userCodesArray!=null&& userCodesArray.length()>0) {
                            JSONArray jsonArray = new JSONArray();
                            for (int i = 0; i <userCodesArray.length() ; i++) {
                                String iconUrl = ImagebaseUtils.getUserIconUrl(userCodesArray.getString(i));
                                jsonArray.put(iconUrl);
                            }
                            callbackContext.success(jsonArray);
                        }else{
                            callbackContext.error("用户code不能为空");
                        }
                    } else if(action.equals("showUserDetail")) {
                        Bean data = convertToBean(args);
                        String user_code = data.getStr("USER_CODE");
                        String user_name = data.getStr("USER_NAME");
                        // Only USER_CODE is passed, as the "userId" extra.
                        activity.startActivity(new Intent(activity, UserDetailActivity.class).putExtra("userId", user_code));
                    } else if(action.equals("showAppDetail")){
                        Bean data = convertToBean(args);
                        String APP_ID = data.getStr("APP_ID");
                        // APP_ID goes through IDUtils.getId before the lookup. Message or
                        // subscription apps open the subscription detail screen, and every other
                        // app opens the service detail screen.
                        EMAppDef appDef = AppDefMgr.instance().getApp(IDUtils.getId(APP_ID));
                        if(appDef.isMsg()|| appDef.isSub()){
                            AppForSubDetailActivity.startActivity(activity,appDef.getId());
                        }else{
                            AppForServDetailActivity.startActivity(activity,appDef.getId());
                        }

                    } else {
                        // Any name not matched above gets this error, which includes the action
                        // name.
                        callbackContext.error("Invalid Action:" + action);
                    }
                } catch (Exception e) {
                    // Exceptions from JSON access, casts and handlers all end here, and the page
                    // receives the exception message as the error.
                    EMLog.e(TAG, e.getMessage(), e);
                    callbackContext.error(e.getMessage());
                }
            }
        });
        return true;
    }

    /**
     * Refuses to play, with a toast, while ArtemisConfig.host is empty. It starts PlayActivity
     * only when the "groups" list has at least one entry, and passes the whole param Bean as a
     * string in the "list" extra. Any exception in here becomes a generic toast, not an error
     * callback.
     */
    private void hikStartPlay(Activity mActivity, Bean param) {

        try {
            LogUtil.i("hik_play", "播放监控视频参数：param.json:" + JsonUtils.toJson(param));
            if (StringUtils.isEmpty(ArtemisConfig.host)) {
                ToastUtils.shortMsg("视频配置初始化失败!");
                return;
            }
            List<Bean> groups = param.getList("groups");
            if (groups.size() > 0) {

                Intent i = new Intent(mActivity, PlayActivity.class);
                i.putExtra("list", param.toString());
                mActivity.startActivity(i);
            } else {
                ToastUtils.shortMsg("播放地址id为空");
            }
        } catch (Exception e) {
            ToastUtils.shortMsg("插件返回参数有误");
        }
    }

    /**
     * A url starting with "/" (for example "/file/x") opens the file by its fileId. Any other url,
     * empty or missing included, is itself given to MailFileHelper as the file reference. The
     * title is passed in both cases.
     */
    private void downloadFile(MelmezaWebViewActivity activity, Bean bean) {
           String url= bean.getStr("url");
        if(StringUtils.isNotEmpty(url)&&url.startsWith("/")){
            MailFileHelper.openFileStandard(activity, bean.getStr("fileId"), bean.getStr("title"), null, null, null);

        }else{
            MailFileHelper.openFileStandard(activity,bean.getStr("url") , bean.getStr("title"), null, null, null);

        }
    }

    /**
     * Turns the first Cordova argument into a Bean. An empty array, an unreadable element or a
     * non-object value such as ["hi"] throws a RuntimeException, which execute's catch reports.
     * [{"text":"hi"}] gives a Bean with key "text".
     */
    public Bean convertToBean(JSONArray args) {
        if (args.length() == 0) {
            throw new RuntimeException("Invalid Parameter.");
        }
        Object obj = null;
        try {
            obj = args.get(0);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        if (obj instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) obj;
            return JsonUtils.toBean(jsonObject);
        } else {
            throw new RuntimeException("Error Parameter Type.");
        }
    }

    /**
     * Accepts only a JSONObject and converts it through JsonUtils.toBean. Any other type, strings
     * and arrays included, throws "Error Parameter Type.".
     */
    public Bean valueOfBean(Object obj) {
        if (obj instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) obj;
            return JsonUtils.toBean(jsonObject);
        } else {
            throw new RuntimeException("Error Parameter Type.");
        }
    }

    /**
     * Accepts only a JSONArray and converts it with JsonUtils.toBeanList. An object or string
     * throws "Error Parameter Type.".
     */
    public List<Bean> valueOfList(Object obj) {
        if (obj instanceof JSONArray) {
            JSONArray jsonObject = (JSONArray) obj;
            return JsonUtils.toBeanList(jsonObject);
        } else {
            throw new RuntimeException("Error Parameter Type.");
        }
    }


    /**
     * Returns Cordova's activity cast to the WebView activity type, or null when the host is
     * another activity, for example the H5 editor.
     */
    private MelmezaWebViewActivity getActivity() {
        if (cordova.getActivity() instanceof MelmezaWebViewActivity) {
            return (MelmezaWebViewActivity) cordova.getActivity();
        } else {
            return null;
        }
    }

    /**
     * Every navigation is allowed. Any filtering happens in onOverrideUrlLoading.
     */
    @Override
    public Boolean shouldAllowNavigation(String url) {
        return true;
    }

    /**
     * Every request is allowed. The bridge queue URL also triggers initData on the UI thread each
     * time it is requested, but only while an H5EditorActivity hosts the WebView.
     */
    @Override
    public Boolean shouldAllowRequest(String url) {
        Log.i("melmeza——Request", "url---" + url);
        if (url.equals("wvjbscheme://__WVJB_QUEUE_MESSAGE__")) {
            Activity activity = cordova.getActivity();
            final H5EditorActivity activity1 = activity instanceof H5EditorActivity ? (H5EditorActivity) activity : null;
            if (activity1 != null) {
                activity1.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity1.initData();
                    }
                });
            }
        }
        return true;
    }

    /**
     * Every URL may be opened externally.
     */
    @Override
    public Boolean shouldOpenExternalUrl(String url) {
        return true;
    }

    /**
     * Returning true stops the WebView from loading the URL itself. An SSO listener URL starts the
     * token flow, and a URL that contains the image-browser tag in any letter case goes to
     * imageClick. Returning false lets Cordova carry on normally.
     */
    @Override
    public boolean onOverrideUrlLoading(String url) {
        Log.i(TAG, "dev...onOverrideUrlLoading:" + url);
        //处理sso跳转
        if (url.indexOf(SSO_URL) > 0) {
            MelmezaWebViewActivity activity = getActivity();
            if (activity != null) {
                redirectToSsoUrl(activity, url);
            }
            return true;
        }
        String tag = "cochatimgbrowser";
        if (url.toLowerCase().contains(tag)) {
            if (getActivity() != null) {
                getActivity().imageClick(url);
            }
            return true;
        }
        return false;
    }

    /**
     * Chooses credentials from the activity's app definition when there is one. Otherwise both
     * values come from the client_id query parameter, and an empty value ends the flow silently.
     * CheckNumberLogin.check must then approve the id before TokenCreator.auth is called. onError
     * is empty, so a failed auth leaves the page on the listener URL.
     */
    private void redirectToSsoUrl(final MelmezaWebViewActivity activity, final String url) {
        Log.d(TAG, "woshidebugtiaoshi");
        final EMAppDef appDef = activity.getEmAppDef();
        String access_id    = null;
        String access_code  = null;
        boolean isExit =false;
        if(appDef!=null){
            access_id = appDef.getId();
            access_code = appDef.getCode();
        }else{
            access_id = Uri.parse(url).getQueryParameter("client_id");
            access_code = Uri.parse(url).getQueryParameter("client_id");
            if(TextUtils.isEmpty(access_id) || TextUtils.isEmpty(access_code)){
                return;
            }
        }

        isExit = CheckNumberLogin.check(access_id);
        if(!isExit){
            return;
        }
        TokenCreator creator = new TokenCreator(ServiceContext.getHttpServer());
        // The id is URI-encoded for the auth request, but access_code is passed as it is.
        creator.auth(Uri.encode(access_id), access_code, new CmdCallback() {
            @Override
            public void onSuccess(OutBean outBean) {
                LogUtil.i("dev", "creator auth() success");
                String accessToken = outBean.getStr("access_token");
                Log.i(TAG, "access_token received");
                System.out.println("accessToken-------received");
                String access_id = null;
                // The id is looked up again inside the callback, by the same rule as above, so the
                // redirect carries the same client id that was authenticated.
                if(appDef!=null){
                    access_id = appDef.getId();
                }else{
                    access_id = Uri.parse(url).getQueryParameter("client_id");
                }
                final String redirectUrl = createRedirectUrl(url, accessToken, access_id);
                // A null result from createRedirectUrl, for example when redirect_uri is missing,
                // means nothing is loaded.
                if (redirectUrl != null) {
                    // runOnUiThread runs the load right away if the callback is already on the UI
                    // thread, and posts it otherwise. A failed load is only logged.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EMLog.i(TAG, "====>redirect");
                            try {
                                activity.loadUrl(redirectUrl);
                            } catch (Exception e) {
                                EMLog.i("error", e.toString());
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(OutBean outBean) {
            }
        });

    }

    private String createRedirectUrl(String url, String accessToken, String appId) {
        StringBuilder result = new StringBuilder();
        try {
            String redirectUrl = Uri.parse(url).getQueryParameter("redirect_uri");
            redirectUrl = URLDecoder.decode(redirectUrl,"UTF-8");
            if(redirectUrl.contains(VAR_CURRENT_HOST)){
                redirectUrl = redirectUrl.replace(VAR_CURRENT_HOST, ServiceContext.getHttpServer());
            }
            result.append(redirectUrl);
            // A '?' after index 0 means a query already exists, so the token is added with '&'.
            // "p.html?a=1" becomes "p.html?a=1&access_token=T".
            if (result.indexOf("?") > 0) {
                result.append("&");
            } else {
                result.append("?");
            }
            result.append("access_token=");
            result.append(accessToken);
            // The text "client_id" anywhere in the string built so far stops the id from being
            // added, so a redirect that already carries it is not given a second one.
            if(result.indexOf("client_id")==-1){
                result.append("&client_id=");
                result.append(appId);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(),e);
            return null;
        }
        return result.toString();
    }
}

/*
 * Drives an HTML note editor loaded from the app's assets, talking to the page only through its
 * WebViewJavascriptBridge object. Outgoing commands are JSON message beans, turned into a quoted
 * JS string literal and run on the engine view given to setEngineView; until that view is set, no
 * script runs at all. Incoming requests are pulled by fetchQueue: the init-data request is
 * answered with the stored content, and clicks on image, voice or location items go to the
 * listener. getEditorBaseInfo exports the page's data and compares its html with content to set
 * isChanged, and a false isEditable flag is re-sent after each evaluated script.
 */
package com.melmeza.cochat.editor.htmleditor;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.webkit.ValueCallback;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.FileSizeUtil;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.AppCallBack;
import com.melmeza.cochat.webview.activity.CordovaActivity;
import com.melmeza.function.editor.TypeEnum;
import com.melmeza.function.gaodemap.Location;

import java.io.File;
import java.util.List;

import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.engine.SystemWebView;
import org.crosswalk.engine.XWalkCordovaView;

public class H5EditorHelper {

    public static final String FILE_INFO = "fileinfo";
    /**
     * Keys shared with the page's JSON payloads; VOICE_FILE_SRC and LOCAL_EDITOR_ID are also read
     * back from voice click data in fetchQueue.
     */
    private static final String LOCAL_EDITOR_ID = "localEditorId";
    private static final String TYPE = "type";
    public static final String VOICE_FILE_SRC = "voiceFileSrc";

    private final CordovaActivity cordovaActivity;
    /**
     * Html given to the page when it asks for init data, and the baseline that exported html is
     * compared with to decide whether the note changed.
     */
    private String content = "";
    /**
     * Null until setEngineView; while null or of another engine type, evaluateJs and
     * setHTMLEditable skip the script without error.
     */
    private CordovaWebViewEngine.EngineView engineView;
    private final OnEditorResourceClickListener listener;

    String[] typeMap = new String[]{
            "unknown",
            "text",
            "image",
            "local",
            "voice",
            "file"
    };

    /**
     * While false, the completion of every evaluateJs call sends editable=false to the page again,
     * so the state is reasserted after each bridge call rather than sent once.
     */
    private Boolean isEditable = true;

    /**
     * Loads the editor page at once, but scripts can only run after setEngineView supplies the
     * view.
     */
    public H5EditorHelper(CordovaActivity cordovaActivity, OnEditorResourceClickListener listener) {
        this.cordovaActivity = cordovaActivity;
        this.listener = listener;
        reLoadUrl();
    }

    public void setContent(String content) {
        this.content = content;
    }

    public interface OnNoteItemClickListener {
        void openLocation(Location location);

        void startPlayVoice(String filePath, String localEditorId) throws Exception;
    }

    public interface OnEditorResourceClickListener {
        void onImageClick(String[] fileUrls, int index);

        void onVoiceClick(String filePath, String localEditorId);

        void onMapClick(Location location);
    }

    /**
     * Exports the page's data and hands the callback null when the html equals content, or a
     * filled EditorBaseInfo when it differs; isChanged is updated either way before the callback
     * runs.
     */
    public void getEditorBaseInfo(AppCallBack callback) {
        getHTMLData(new ValueCallback() {
            @Override
            public void onReceiveValue(Object o) {

                Bean hmlDataBean = (Bean) o;
                H5EditorActivity.EditorBaseInfo editorBaseInfo = null;
                if (content == null) {
                    content = "";
                }
                // Missing html counts as empty, so equals cannot fail on null and an empty editor
                // with empty content is reported unchanged.
                if (hmlDataBean.getStr("html") == null) {
                     hmlDataBean.set("html","");
                }


                if (hmlDataBean.getStr("html").equals(content)) {
                     isChanged = false;
                } else {
                     isChanged = true;
                     editorBaseInfo = new H5EditorActivity.EditorBaseInfo();
                     editorBaseInfo.summary = hmlDataBean.getStr("summary");
                     editorBaseInfo.smallImg = hmlDataBean.getStr("smallPic");
                     editorBaseInfo.title = hmlDataBean.getStr("title");
                     String html = hmlDataBean.getStr("html").replaceAll(ServiceContext.getHttpServer(), "@CURRENT_HOST@");
                     editorBaseInfo.content = html;
                     editorBaseInfo.data = hmlDataBean.getList("data");
                }

                // The callback may be null, in which case the comparison still updates isChanged.
                if (callback != null) {
                    callback.onReceiveValue(editorBaseInfo);
                }
            }
        });
    }


    public void reLoadUrl() {
        cordovaActivity.loadUrl("file:///android_asset/WNNote/WNNote.html");
    }


    /**
     * Pulls the page's queued outgoing messages; only the first queued message is acted on per
     * call.
     */
    public void fetchQueue() {

        String js = "window.WebViewJavascriptBridge._fetchQueue();";
        evaluateJs(js, new ValueCallback() {
            @Override
            public void onReceiveValue(Object s) {
                Log.i("melmeza", s.toString());
                String json = s.toString();
                // The queue comes back as a JSON array, wrapped into an object so JsonUtils.toBean
                // can parse it, e.g. [{...}] becomes {"www":[{...}]}.
                String dealJson = "{\"www\":" + json + "}";
                Bean jsonBean = JsonUtils.toBean(dealJson);
                List<Object> www = jsonBean.getList("www");
                if (www.size() <= 0) {
                    return;
                }
                Bean resultBean = (Bean) www.get(0);
                String handlerName = resultBean.getStr("handlerName");
                if (StringUtils.isEmpty(handlerName)) {
                    return;
                }
                Bean bean;
                switch (handlerName) {
                    // The page asks for its starting content; the reply carries content and is
                    // routed back with the request's callbackId through setHtml.
                    case "WNNativeCallbackInitData":
                        bean = new Bean();
                        bean.set("html", content);
                        bean.set("isInsert", "true");
                        bean.set("isSave", "true");
                        bean.set("isSuccess", true);
                        bean.set("isWNNoteValueResult", true);

                        setHtml(resultBean, bean.toString());

                        break;

                    case "WNNativeCallbackOnClick":
                        // The message's data field is itself a JSON string, and its numeric type
                        // is mapped to a TypeEnum value.
                        Bean dataBean = JsonUtils.toBean(resultBean.getStr("data"));
                        int typeIndex = dataBean.getInt("type");
                        TypeEnum typeEnum = TypeEnum.valueOf(typeIndex);
                        switch (typeEnum) {

                            case image:
                                String src = dataBean.getStr("src");
                                String localPathsStr = dataBean.getStr("localBean");
                                // localBean holds every image path joined by commas; e.g.
                                // "a.jpg,b.jpg,c.jpg" with src "b.jpg" gives index 1, a src not in
                                // the list leaves index 0, and with duplicates the last match
                                // wins.
                                String[] paths = localPathsStr.split(",");
                                String[] noChangePaths = new String[paths.length];
                                int index = 0;
                                for (int i = 0; i < paths.length; i++) {
                                    noChangePaths[i] = paths[i];
                                    if (src.equals(paths[i])) {
                                        index = i;
                                    }
                                }
                                listener.onImageClick(noChangePaths, index);
                                break;

                            case voice:
                                try {
                                    listener.onVoiceClick(Uri.parse(dataBean.getStr(VOICE_FILE_SRC)).getPath(), dataBean.getStr(LOCAL_EDITOR_ID));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;

                            case local:
                                Location location = new Location();
                                // Latitude and longitude arrive as strings; a missing or
                                // non-numeric value makes parseDouble throw inside this callback
                                // before onMapClick is reached.
                                location.latitude = Double.parseDouble(dataBean.getStr("latitude"));
                                location.longitude = Double.parseDouble(dataBean.getStr("longitude"));
                                location.address = dataBean.getStr("address");
                                location.name = dataBean.getStr("localname");

                                listener.onMapClick(location);
                                break;
                        }


                        break;

                }

            }
        });
    }

    /**
     * Turns the page's request into its reply by moving callbackId to responseId and putting the
     * reply in responseData; resultBean itself is changed.
     */
    private void setHtml(Bean resultBean, String reponseDate) {
        Log.i("melmeza", "reponseDate---" + reponseDate);
        String callbackId = resultBean.getStr("callbackId");
        resultBean.remove("callbackId");
        resultBean.set("responseId", callbackId);
        resultBean.set("responseData", reponseDate);
        handleMessage(resultBean);
    }

    /**
     * Inserts an image node carrying the file's pixel height and width as read into the
     * BitmapFactory options.
     */
    public void insertImage(String path, String localEditorId) {
        BitmapFactory.Options options = ImagebaseUtils.getBitmapOptions(path);

        Bean paramsBean = new Bean();

        paramsBean.set(LOCAL_EDITOR_ID, localEditorId);
        paramsBean.set(TYPE, TypeEnum.image.ordinal());
        paramsBean.set("localPath", path);
        paramsBean.set("height", options.outHeight);
        paramsBean.set("width", options.outWidth);
        paramsBean.set("nodeHeight", "");

        insert(paramsBean);
    }

    /**
     * Sends the caller's bean to the page as an insert without adding any field.
     */
    public void updateRecoder(Bean paramsBean) {
        insert(paramsBean);
    }

    /**
     * Inserts a voice node marked not downloaded, with a fixed duration text and a recording
     * placeholder, before any audio exists.
     */
    public void startRecoder(String localEditorId, String localPath) {

        Bean paramsBean = new Bean();
        paramsBean.set(LOCAL_EDITOR_ID, localEditorId);
        paramsBean.set(TYPE, TypeEnum.voice.ordinal());
        paramsBean.set("length", "");

        paramsBean.set("downloaded", false);
        paramsBean.set("duration", "00：55");
        paramsBean.set(VOICE_FILE_SRC, localPath);
        paramsBean.set("placeHolder", "正在录音");

        insert(paramsBean);
    }

    /**
     * File size is only computed when the file at the URI's path exists and is non-empty;
     * otherwise an empty size is sent with the finished voice node.
     */
    public void stopRecoder(String localEditorId, String localPath, String RecoderDuration) {

        String size = "";
        File file = new File(Uri.parse(localPath).getPath());
        if (file.exists() && file.length() > 0) {
            size = FileSizeUtil.getAutoFileOrFilesSize(Uri.parse(localPath).getPath());
        }

        Bean paramsBean = new Bean();
        paramsBean.set(LOCAL_EDITOR_ID, localEditorId);
        paramsBean.set(TYPE, TypeEnum.voice.ordinal());
        paramsBean.set("length", "");
        paramsBean.set("downloaded", true);
        paramsBean.set("duration", RecoderDuration);
        paramsBean.set("title", "我是录音的标题");
        paramsBean.set("size", size);
        paramsBean.set(VOICE_FILE_SRC, localPath);
        insert(paramsBean);
    }

    /**
     * Inserts a location node from the given Location plus the path of its source image.
     */
    public void insertLocation(String localEditorId, Location location, String sourcePath) {
        Bean paramsBean = new Bean();
        paramsBean.set(LOCAL_EDITOR_ID, localEditorId);
        paramsBean.set(TYPE, TypeEnum.local.ordinal());
        paramsBean.set("latitude", location.latitude);
        paramsBean.set("longitude", location.longitude);
        paramsBean.set("address", location.address);
        paramsBean.set("localname", location.name);
        paramsBean.set("localPath", sourcePath);
        insert(paramsBean);
    }

    /**
     * The payload goes under data as a JSON string, not a nested object, and is sent without
     * waiting for a result.
     */
    public void insert(Bean paramsBean) {
        Bean dataBean = new Bean();
        dataBean.set("handlerName", "WNJSHandlerInsert");
        dataBean.set("data", JsonUtils.toJson(paramsBean));
        handleMessage(dataBean);
    }

    /**
     * Uses the synchronous bridge entry so the page's export comes back as the script's result,
     * which is parsed from a JSON string into a Bean.
     */
    private void getHTMLData(ValueCallback callBack) {
        Bean paramsBean = new Bean();
        paramsBean.set("isInsert", true);
        paramsBean.set("isSave", true);
        Bean dataBean = new Bean();
        dataBean.set("handlerName", "WNJSHandlerExportData");
        dataBean.set("data", JsonUtils.toJson(paramsBean));
        synHandleMessage(dataBean, new ValueCallback() {
            @Override
            public void onReceiveValue(final Object o) {
                Bean jsonBean = JsonUtils.toBean((String) o);
                callBack.onReceiveValue(jsonBean);
            }
        });
    }

    /**
     * Both values are turned into quoted JS literals by serializing a one-key bean and cutting off
     * the wrapper, e.g. {"handlerName":"X"} loses its first 15 characters and last brace, leaving
     * "X" with quotes and escapes.
     */
    private void callHandler(String handlerName, String json, ValueCallback callBack) {
        Bean bean = new Bean();
        bean.put("messageJson", json);
        String s = JsonUtils.toJson(bean);
        int length = "messageJson".length();
        s = s.substring(length + 4, s.length() - 1);
        Bean bean1 = new Bean();
        bean1.put("handlerName", handlerName);
        String json1 = JsonUtils.toJson(bean1);
        String handlerName1 = json1.substring("handlerName".length() + 4, json1.length() - 1);


        String js = "window.WebViewJavascriptBridge.callHandler(" + handlerName1 + "," + s + ");";
        Log.i("melmeza", js);
        evaluateJs(js, callBack);
    }

    private void synHandleMessage(Bean dataBean, ValueCallback callBack) {
        Bean bean3 = new Bean();
        bean3.put("messageJson", JsonUtils.toJson(dataBean));
        String s1 = JsonUtils.toJson(bean3);
        // Cut the {"messageJson": ... } wrapper off, leaving the escaped, quoted JS string literal
        String s2 = s1.substring("messageJson".length() + 4, s1.length() - 1);
        // The synchronous entry returns the page's answer as the script result, which reaches
        // callBack through evaluateJs.
        String js1 = "window.WebViewJavascriptBridge._synHandleMessageFromObjC(" + s2 + ");";
        Log.i("melmeza", js1);
        evaluateJs(js1, callBack);
    }

    private void handleMessage(Bean dataBean) {
        Bean bean3 = new Bean();
        bean3.put("messageJson", JsonUtils.toJson(dataBean));
        String s1 = JsonUtils.toJson(bean3);
        String s2 = s1.substring("messageJson".length() + 4, s1.length() - 1);
        // The asynchronous entry runs with no callback, so any answer from the page comes back
        // only through its message queue.
        String js1 = "window.WebViewJavascriptBridge._handleMessageFromObjC(" + s2 + ");";
        Log.i("melmeza", js1);
        evaluateJs(js1, null);
    }

    /**
     * Wraps the caller's callback so every completed script first reasserts a false editable state
     * and logs the result.
     */
    private void evaluateJs(String jsString, ValueCallback callBack) {
        ValueCallback<String> call = new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                if (!isEditable){
                    setHTMLEditable(isEditable);
                }
                EMLog.i("melmeza", value);
                if (callBack != null) {
                    callBack.onReceiveValue(value);
                }
            }
        };

        // Both engine types share the same call but no common interface is used here, so each is
        // cast separately; any other view type is ignored.
        if (engineView instanceof XWalkCordovaView) {
            ((XWalkCordovaView) engineView).evaluateJavascript(jsString, call);
        } else if (engineView instanceof SystemWebView) {
            ((SystemWebView) engineView).evaluateJavascript(jsString, call);
        }
    }

    public void setEngineView(CordovaWebViewEngine.EngineView view) {
        this.engineView = view;
    }

    /**
     * Tells the page whether editing is on; the page's answer is discarded.
     */
    public void setEditingState(Boolean boo) {

        Bean paramsBean = new Bean();
        paramsBean.set("editing", boo);

        Bean dataBean = new Bean();
        dataBean.set("handlerName", "WNJSHandlerEditingChange");
        dataBean.set("data", JsonUtils.toJson(paramsBean));

        synHandleMessage(dataBean, new ValueCallback() {
            @Override
            public void onReceiveValue(Object o) {
            }
        });
    }

    /**
     * Only stores the flag; the page sees a false value when the next evaluateJs call completes.
     */
    public void setEditable(Boolean isEditable) {
        this.isEditable = isEditable;
    }

    /**
     * Runs its script directly instead of through evaluateJs, so its own completion does not send
     * editable again and cannot start an endless loop of re-sends.
     */
    private void setHTMLEditable(Boolean isEditable) {
        Bean paramsBean = new Bean();
        paramsBean.set("editable", isEditable);

        Bean dataBean = new Bean();
        dataBean.set("handlerName", "WNJSHandlerEditableChange");
        dataBean.set("data", JsonUtils.toJson(paramsBean));

        Bean bean3 = new Bean();
        bean3.put("messageJson", JsonUtils.toJson(dataBean));
        String s1 = JsonUtils.toJson(bean3);
        String s2 = s1.substring("messageJson".length() + 4, s1.length() - 1);
        String js1 = "window.WebViewJavascriptBridge._synHandleMessageFromObjC(" + s2 + ");";
        Log.i("melmeza", js1);

        ValueCallback<String> call = new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {

            }
        };

        if (engineView instanceof XWalkCordovaView) {
            ((XWalkCordovaView) engineView).evaluateJavascript(js1, call);
        } else if (engineView instanceof SystemWebView) {
            ((SystemWebView) engineView).evaluateJavascript(js1, call);
        }
    }

    /**
     * True until the first getEditorBaseInfo result, so a note is treated as changed before any
     * comparison has run.
     */
    private boolean isChanged = true;
    public boolean isChanged() {
        return isChanged;
    }
}

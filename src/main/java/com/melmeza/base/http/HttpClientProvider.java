/*
 * Sends the app's HTTP requests through one shared OkHttp client, whose cookie jar and connection
 * pool all instances use. createHttpClient must run before any request method, since each request
 * uses the field it fills. Every request is built by newRequest, which adds the device header and,
 * for the app's own server, the XSRF token. It then goes through call, which runs it
 * asynchronously or in place depending on the thread. Parameter maps become a JSON body, multipart
 * fields, form fields or a query string, with nested values written as JSON.
 */
package com.melmeza.base.http;

import android.os.Looper;

import com.melmeza.base.db.HXSDKModel;
import com.melmeza.base.db.HxHelper;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * OkHttp客户端：服务调用(JSON)、GET、表单POST；会话cookie由RhCookieJar保存
 */
public class HttpClientProvider {

    private static final String LOG_TAG = "HttpClientProvider";

    /**
     * Content type of every JSON body sent by doPost and doBigDataPost.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Type given to every uploaded file part, whatever the file contains.
     */
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

    private static final int CONNECT_TIMEOUT = 15;// 秒
    private static final int READ_TIMEOUT = 30;// 秒
    private static final int BIG_DATA_TIMEOUT = 120;// 秒

    /**
     * One client for the whole app, so connections and the cookie jar are shared. clearHttpClient
     * drops it and the next createHttpClient builds a new one.
     */
    private static OkHttpClient sharedClient;

    /**
     * Null until createHttpClient runs, and every request method dereferences it. After
     * clearHttpClient it still holds the old client until createHttpClient runs again.
     */
    private OkHttpClient client;

    public void createHttpClient() {
        client = getSharedClient();
    }

    private static synchronized OkHttpClient getSharedClient() {
        if (sharedClient == null) {
            // The 15 s connect timeout and the 30 s read and write timeouts apply to every request
            // except doBigDataPost.
            sharedClient = new OkHttpClient.Builder()
                    .cookieJar(RhCookieJar.getInstance())
                    .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                    .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                    .writeTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                    .build();
        }
        return sharedClient;
    }

    /**
     * 退出登录时调用：关闭空闲连接并丢弃客户端，正在进行的请求不受影响
     */
    public static synchronized void clearHttpClient() {
        if (sharedClient != null) {
            // evictAll closes only idle connections; busy ones are closed when their calls finish.
            sharedClient.connectionPool().evictAll();
            sharedClient = null;
        }
    }

    /**
     * GET url?params，参数值做UTF-8编码
     */
    public void doGet(String url, Map<Object, Object> params, Callback callback) {
        // Example: url /a with {name: "a b"} becomes /a?name=a%20b.
        Request request = newRequest(createUrl(url, params, true)).get().build();
        call(client, request, callback);
    }

    /**
     * POST，参数以JSON对象作为请求体；有文件时改为multipart/form-data（参数为文本字段）
     */
    public void doPost(String url, Map<Object, Object> params, Map<String, File> files, Callback callback) {
        RequestBody body;
        // A null or empty file map keeps the JSON body. A null params map then sends {}.
        if (files == null || files.isEmpty()) {
            body = RequestBody.create(JSON, toJson(params));
        } else {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            if (params != null) {
                for (Map.Entry<Object, Object> entry : params.entrySet()) {
                    // Each parameter becomes a text part. Nested maps, lists and arrays are sent
                    // as JSON text, and null as an empty string.
                    builder.addFormDataPart(String.valueOf(entry.getKey()), toParamValue(entry.getValue()));
                }
            }
            for (Map.Entry<String, File> entry : files.entrySet()) {
                File file = entry.getValue();
                // The part's file name is the file's own name, and the file contents are read when
                // the request body is written.
                builder.addFormDataPart(entry.getKey(), file.getName(), RequestBody.create(OCTET_STREAM, file));
            }
            body = builder.build();
        }
        call(client, newRequest(url).post(body).build(), callback);
    }

    /**
     * POST application/x-www-form-urlencoded。此编码不能带文件，files不使用
     */
    public void doPostwww_form_urlencoded(String url, Map<Object, Object> params, Map<String, File> files, Callback callback) {
        FormBody.Builder builder = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<Object, Object> entry : params.entrySet()) {
                builder.add(String.valueOf(entry.getKey()), toParamValue(entry.getValue()));
            }
        }
        call(client, newRequest(url).post(builder.build()).build(), callback);
    }

    /**
     * 大数据量POST：与doPost相同的JSON请求体，读写超时更长
     */
    public void doBigDataPost(String url, Map<Object, Object> params, Callback callback) {
        // newBuilder shares the base client's pool, dispatcher and cookie jar, so only the
        // timeouts differ.
        OkHttpClient bigDataClient = client.newBuilder()
                .readTimeout(BIG_DATA_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(BIG_DATA_TIMEOUT, TimeUnit.SECONDS)
                .build();
        Request request = newRequest(url).post(RequestBody.create(JSON, toJson(params))).build();
        call(bigDataClient, request, callback);
    }

    /**
     * 把参数拼到url的查询串上：key=value以&连接；值为Map/List时写成JSON。encode为true时键和值按UTF-8做
     * 百分号编码（空格为%20）
     */
    public static String createUrl(String url, Map<?, ?> params, boolean encode) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        if (url.indexOf('?') < 0) {
            sb.append('?');
        } else if (!url.endsWith("?") && !url.endsWith("&")) {
            sb.append('&');
        }
        boolean first = true;
        for (Map.Entry<?, ?> entry : params.entrySet()) {
            if (!first) {
                sb.append('&');
            }
            first = false;
            String key = String.valueOf(entry.getKey());
            String value = toParamValue(entry.getValue());
            if (encode) {
                // Example: {q: "a&b c"} gives q=a%26b%20c. Unencoded, the raw & would split the
                // value into two parameters.
                sb.append(encode(key)).append('=').append(encode(value));
            } else {
                sb.append(key).append('=').append(value);
            }
        }
        return sb.toString();
    }

    /**
     * A literal plus sign in the input has already become %2B after URLEncoder, so the replace
     * touches only encoded spaces.
     */
    private static String encode(String s) {
        try {
            // URLEncoder writes a space as "+"; in a query "%20" is read the same by every server.
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 设备标识每次都带；XSRF令牌只发给本应用的服务器
     */
    private static Request.Builder newRequest(String url) {
        Request.Builder builder = new Request.Builder().url(url);
        // The header is left out when the UUID is empty.
        String uuid = ServiceContext.getUUID();
        if (StringUtils.isNotEmpty(uuid)) {
            builder.header("X-DEVICE-NAME", uuid);
        }
        HXSDKModel model = HxHelper.getInstance().getModel();
        String server = ServiceContext.getHttpServer();
        if (model != null && StringUtils.isNotEmpty(model.getToken())
                && StringUtils.isNotEmpty(server) && url.startsWith(server)) {
            builder.header("X-XSRF-TOKEN", model.getToken());
        }
        return builder;
    }

    /**
     * On the main thread the call is queued and the callback runs on an OkHttp thread. On any other
     * thread (the NetWorkThreadPool threads of ShortConnection) the call runs right here, so the
     * single-thread pool keeps its requests in order.
     */
    private static void call(OkHttpClient httpClient, Request request, Callback callback) {
        Call call = httpClient.newCall(request);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            call.enqueue(callback);
            return;
        }
        Response response;
        try {
            // execute blocks this thread until the response headers arrive or a timeout throws.
            response = call.execute();
        } catch (IOException e) {
            // Network and timeout failures reach onFailure, just as an enqueued call would report
            // them.
            callback.onFailure(call, e);
            return;
        }
        try {
            callback.onResponse(call, response);
        } catch (IOException e) {
            // As with enqueue, an exception thrown by onResponse is not turned into onFailure.
            EMLog.e(LOG_TAG, "callback failed: " + request.url(), e);
        } finally {
            // The response is closed here even if the callback already read the body, so the
            // connection returns to the pool. A callback must not keep the body for later use.
            response.close();
        }
    }

    private static String toJson(Map<Object, Object> params) {
        // A null map sends an empty JSON object rather than an empty body.
        return params == null ? "{}" : JsonUtils.toJson(params);
    }

    /**
     * 参数值的文本：Map/List/数组写成JSON，null为空串，其他取toString()
     */
    private static String toParamValue(Object value) {
        if (value == null) {
            return "";
        }
        // Arrays of any element type, primitive arrays included, are also handed to JsonUtils.
        if (value instanceof Map || value instanceof Collection || value.getClass().isArray()) {
            return JsonUtils.toJson(value);
        }
        // Numbers and booleans use their toString text; for example, 3 becomes "3".
        return String.valueOf(value);
    }
}

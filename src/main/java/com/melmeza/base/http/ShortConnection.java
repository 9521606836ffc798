/*
 * Sends the app's HTTP requests, both to its own service server and to outside URLs, and reports
 * results through ShortConnHandler or HttpPostProgressHandler callbacks that carry an OutBean.
 * Each public entry point first calls beforeConnect, which stops the call with onError when no
 * network is present. Service calls build a "servId.act.do" URL on ServiceContext.getHttpServer()
 * and pass the JSON reply through HttpClientProvider to the shared exits handlerSuccess and
 * handlerError; getRunnable wraps this for the NetWorkThreadPool threads. Uploads write a
 * hand-built multipart body over HttpURLConnection and turn the reply into an OutBean with
 * respToBean, while download streams a URL into a file on the single-thread pool. On the service
 * paths, an HTTP 401 also opens the login flow through gotoLoginActivity.
 */
package com.melmeza.base.http;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.melmeza.base.R;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.db.HxHelper;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.EasyUtils;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.NetUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.UploadTask;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * 短连接通信连接类
 *
 */
public class ShortConnection {

    /**
     * Action names that go between the service id and ".do" in request URLs. For example, servId
     * "SY_COMM_INFO" with ACT_QUERY gives a URL ending in "SY_COMM_INFO.query.do". The save,
     * query, finds, del and byId wrappers below use the first five.
     */
    public static final String ACT_SAVE = "save";// 保存
    public static final String ACT_QUERY = "query";// 翻页查询
    public static final String ACT_FINDS = "finds";// 查询全部
    public static final String ACT_DELETE = "delete";// 删除
    public static final String ACT_BYID = "byid";// 根据ID查询
    public static final String ACT_COUNT = "count";// 获取总数
    public static final String ACT_ADD = "add";// 新增
    public static final String ACT_BATCHSAVE = "batchSave";


    /**
     * Tag for the android Log calls and most EMLog calls here; batchUploadFile and getHtmlFromUrl
     * log under their own tags instead.
     */
    private static final String LOG_TAG = "ShortConnection";

    /******************************** 通用**************************************************/
    public static String boundary = "******ruaho137626396008162";
    /**
     * Multipart lines must end in CRLF. With twoHyphens this frames the file as "--boundary"
     * before the part and "--boundary--" after it. The boundary written into the body must match
     * the one sent in the Content-Type header.
     */
    private static String lineEnd = "\r\n";
    private static String twoHyphens = "--";
    /**
     * Chunk size in bytes for both copying upload data and reading downloads. A 2500-byte download
     * is read as 1024, 1024, then a 452-byte buffer.
     */
    private static int MAX_SIZE = 1024;

    /**
     * Counted both in the total and as already sent, so the first upload progress report is above
     * zero even before any file byte is written.
     */
    private static int HEADER_SIZE = 300;// 计算上传进度时估算的请求头大小

    /**
     * Logs the time since l, which is the start timestamp taken by the caller. It then logs the
     * bean and forwards it to onError. With a null handler only the timing line is written.
     */
    private static void handlerError(ShortConnHandler handler, OutBean returnBean, long l) {
        long t = System.currentTimeMillis();
        Log.d(LOG_TAG, "elapsed time：" + (t - l) + "ms");
        if (handler != null) {
            Log.e(LOG_TAG, returnBean.toString());
            handler.onError(returnBean);
        }
    }

    /**
     * 成功回调，带有_MSG_时使用其作为提示信息
     *
     * @param handler
     * @param returnBean
     * @param l
     */
    private static void handlerSuccess(ShortConnHandler handler, OutBean returnBean, long l) {
        long t = System.currentTimeMillis();
        EMLog.i(LOG_TAG, "elapsed time：" + (t - l) + "ms");
        if (handler != null) {
            // The server's "_MSG_" value is copied into the bean with setMsg; without that key the
            // bean is marked with setOk. In both cases onSuccess follows with the same bean.
            if (returnBean.contains("_MSG_")) {
                returnBean.setMsg(returnBean.getStr("_MSG_"));
            } else {
                returnBean.setOk();
            }
            handler.onSuccess(returnBean);
        }
    }

    /**
     * 网络请求之前处理函数，有可能会进行一些前置检查，若检查没通过则会调用handler的onError函数
     *
     * @param handler
     * @return 为true继续后续操作，为false不继续后续操作
     */
    public static boolean beforeConnect(ShortConnHandler handler) {
        // Only network availability is checked. When it fails, onError fires synchronously on the
        // caller's thread with the localized network_exception text and nothing is sent, so
        // callers must return as soon as this gives false.
        String errorDesc = null;
        if (!NetUtils.hasNetwork(EchatAppUtil.getAppContext())) {// 判断是否有网络
            errorDesc = EchatAppUtil.getAppContext().getString(R.string.network_exception);
        }
        if (TextUtils.isEmpty(errorDesc)) {
            return true;
        } else {
            if (null != handler) {
                handler.onError(new OutBean().setError(errorDesc));
            }
            return false;
        }
    }


    /**
     * 大数据量的post请求
     *
     * @param servId
     * @param act
     * @param params
     * @param handler
     */
    public static void doBigDataAct(final String servId, final String act,
                                    final Map<Object, Object> params, final ShortConnHandler handler) {

        if (!beforeConnect(handler)) {
            return;
        }

        // Taken before the client is built, so the elapsed time logged by handlerSuccess and
        // handlerError covers setup plus the full round trip.
        final long l = System.currentTimeMillis();
        try {
            final HttpClientProvider hp = new HttpClientProvider();
            // For example, servId "SY_COMM_INFO" and act "dict" give the server address followed
            // by "SY_COMM_INFO.dict.do". A fresh provider is built and createHttpClient is called
            // on it before the post, for every call.
            final String url = ServiceContext.getHttpServer() + servId + "." + act + ".do";
            hp.createHttpClient();
            hp.doBigDataPost(url, params, new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    EMLog.e(LOG_TAG, e.getMessage(), e);
                    OutBean returnBean = new OutBean();
                    returnBean.setError(e.getMessage());
                    handlerError(handler, returnBean, l);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // OkHttp's ResponseBody.string() can be consumed only once, so the body is
                    // read into a string before the status check and reused by both branches.
                    String result = response.body().string();
                    if (response.isSuccessful()) {
                        OutBean returnBean = new OutBean(JsonUtils.toBean(result));
                        // A 2xx reply can still carry an error flag in its JSON, which sends it to
                        // handlerError rather than handlerSuccess.
                        if (returnBean.isError()) {
                            handlerError(handler, returnBean, l);
                        } else {
                            handlerSuccess(handler, returnBean, l);
                        }
                    } else {
                        // On 401 the login flow opens first and the handler still receives onError
                        // afterwards. The raw body replaces any error text parsed from the JSON.
                        if (response.code() == 401) {
                            gotoLoginActivity(null, true, null, null);
                        }
                        OutBean returnBean = new OutBean(JsonUtils.toBean(result));
                        returnBean.setError(result);
                        handlerError(handler, returnBean, l);
                    }
                }
            });
        } catch (Exception e) {
            // Exceptions from building the client or starting the post land here and are reported
            // like network failures. Exceptions inside the callbacks above do not reach this
            // block.
            EMLog.e(LOG_TAG, e.getMessage(), e);
            OutBean returnBean = new OutBean();
            returnBean.setError(e.getMessage());
            handlerError(handler, returnBean, l);
        }
    }

    /**
     * 交由EchatAppUtil.gotoMain处理跳转
     *
     * @param obj
     * @param isLogin
     * @param errorDesc 错误描述
     * @param url
     */
    public static void gotoLoginActivity(Object obj, boolean isLogin, String errorDesc, String url) {
        // Passes isLogin and url to EchatAppUtil.gotoMain, with null in the other object slots and
        // false as the last flag.
        EchatAppUtil.gotoMain(null, isLogin, null, url, false);
    }

    /**
     * 根据http错误码获取错误描述
     *
     * @param errorCode
     * @return
     */
    public static String getErrorDescByHttpCode(int errorCode) {
        // Starts empty, so unmapped codes such as 400 or 403 return "". Callers then fall back to
        // the response body or to connect_failuer_toast.
        String errorDesc = "";
        switch (errorCode) {
            case 404:
                errorDesc = EchatAppUtil.getAppContext().getString(R.string.HTTP_NOT_FOUND);
                break;

            case 500:
                errorDesc = EchatAppUtil.getAppContext().getString(R.string.HTTP_INTERNAL_ERROR);
                break;

            case 408:
                errorDesc = EchatAppUtil.getAppContext().getString(R.string.HTTP_CLIENT_TIMEOUT);
                break;

            case 502:
                errorDesc = EchatAppUtil.getAppContext().getString(R.string.HTTP_BAD_GATEWAY);
                break;

            case 503:
                errorDesc = EchatAppUtil.getAppContext().getString(R.string.HTTP_UNAVAILABLE);
                break;

            case 504:
                errorDesc = EchatAppUtil.getAppContext().getString(R.string.HTTP_GATEWAY_TIMEOUT);
                break;

            case 401:// 未授权
                errorDesc = EchatAppUtil.getAppContext().getString(R.string.HTTP_UNAUTHORIZED);
                break;

            default:
                break;
        }
        return errorDesc;
    }


    /**
     * (单文件）post请求
     */
    public static void uploadFile(String fileName, Map<Object, Object> params, HttpPostProgressHandler progressHandler) {
        if (!beforeConnect(progressHandler)) {
            return;
        }

        // After the network check, the upload goes to UploadTask's shared instance, which reports
        // progress and the result through progressHandler.
        UploadTask.getInstance().uploadMultipart(fileName, params, progressHandler);
    }

    /**
     * 批量上传文件
     *
     * @param fileBeanList
     * @param handler
     */
    public static void batchUploadFile(final Collection<Bean> fileBeanList, final ShortConnHandler handler) {
        if (!beforeConnect(handler)) {
            return;
        }

        // One-element arrays let the anonymous callbacks change shared counters from inside the
        // loop. completeNum counts finished files, whether they succeeded or failed. hasHandle
        // lets the outer handler be called at most once per batch.
        final boolean[] hasHandle = new boolean[]{false};
        // With an empty collection the loop never runs, so neither onSuccess nor onError reaches
        // the handler.
        final int totalNum = fileBeanList.size();
        final int[] completeNum = new int[]{0};
        EMLog.d("batchUploadFile", "文件总数：" + totalNum);
        for (final Bean fileBean : fileBeanList) {
            // Files that already carry SERV_FILE_ID count as done without being sent again. For
            // example, with three files of which one already has an id, completeNum starts at 1
            // and the batch succeeds after two more uploads succeed.
            if (fileBean.isNotEmpty("SERV_FILE_ID")) {
                completeNum[0]++;
                EMLog.d("batchUploadFile", "上传成功：" + fileBean.toString());
                if ((completeNum[0] == totalNum) && (!hasHandle[0])) {
                    hasHandle[0] = true;
                    if (null != handler) {
                        EMLog.d("batchUploadFile", "全部上传成功1，回调");
                        handler.onSuccess(new OutBean());
                    }
                }
                continue;
            }

            String filePath = fileBean.getStr("FILE_PATH");
            // Each remaining file is sent through uploadFile with no extra params. Its callbacks
            // may arrive after this loop has finished.
            uploadFile(filePath, null, new HttpPostProgressHandler() {

                @Override
                public void onProgress(long progress) {
                    EMLog.i("batchUploadFile", "上传进度：" + progress);
                }

                @Override
                public void onSuccess(OutBean returnBean) {
                    EMLog.d("batchUploadFile", "上传成功：" + fileBean.toString());
                    completeNum[0]++;
                    // The FILE_ID of the first returned data row is stored on the caller's bean as
                    // SERV_FILE_ID, so a later batch call skips this file.
                    List<Bean> list = returnBean.getDataList();
                    if (list.size() > 0) {
                        String fileId = list.get(0).getStr("FILE_ID");
                        fileBean.set("SERV_FILE_ID", fileId);
                    }
                    if ((completeNum[0] == totalNum) && (!hasHandle[0])) {
                        hasHandle[0] = true;
                        if (null != handler) {
                            EMLog.d("batchUploadFile", "全部上传成功2，回调");
                            handler.onSuccess(new OutBean());
                        }
                    }
                }

                @Override
                public void onError(OutBean returnBean) {
                    EMLog.d("batchUploadFile", "上传失败：" + fileBean.toString());
                    // A failure still counts toward completeNum, and the first failure takes
                    // hasHandle. The batch therefore reports onError once, and later successes can
                    // no longer trigger onSuccess. The handler receives this file's own
                    // returnBean, not the text stored on the bean.
                    completeNum[0]++;
                    // 后台抛出的错误
                    String errorDesc = returnBean.getRealErrorMsg();
                    if (TextUtils.isEmpty(errorDesc)) {
                        // 客户端抛出错误
                        errorDesc = EchatAppUtil.getAppContext().getString(R.string.mail_upload_fail);// 上载失败
                    }
                    // The per-file reason stays on the caller's bean: the server's message when
                    // present, otherwise the localized mail_upload_fail text.
                    fileBean.set("UPLOAD_ERROR_MSG", errorDesc);

                    if (!hasHandle[0]) {
                        hasHandle[0] = true;
                        if (null != handler) {
                            EMLog.d("batchUploadFile", "上传失败，回调");
                            handler.onError(returnBean);
                        }
                    }
                }
            });
        }
    }

    /****************************** 上传到其他系统的函数 ***********************************/

    /**
     * (单文件）post请求,上传到其他系统
     */
    public static void uploadToOtherSys(String hoUrl, String fileName, Map<Object, Object> params, String cookie, HttpPostProgressHandler progressHandler) {
        if (!beforeConnect(progressHandler)) {
            return;
        }
        // The file is opened here, so a missing or unreadable path is reported through onError
        // before any worker thread is used. FilenameUtils.getName keeps the last path segment, for
        // example "/sdcard/a/b.jpg" gives "b.jpg", and File.length supplies the size used for
        // progress.
        File f = new File(fileName);
        FileInputStream inputStream;
        String name;
        // 文件名
        try {
            inputStream = new FileInputStream(f);
            name = FilenameUtils.getName(fileName);
        } catch (Exception e) {
            EMLog.e(LOG_TAG, "URL error: " + e.getMessage(), e);
            if (progressHandler != null) progressHandler.onError(new OutBean().setError(e.getMessage()));
            return;
        }
        uploadToOtherSys(hoUrl, inputStream, name, params, f.length(), cookie, progressHandler);
    }

    /**
     * (单文件）post请求,上传到服务器
     */
    public static void upload(InputStream inputStream, String fileName, Map<Object, Object> params, long fileSize, HttpPostProgressHandler progressHandler) {
        // Runs entirely on the calling thread and blocks through the send and the reply, so it
        // must be called off the main thread. Android's main-thread network guard throws a
        // RuntimeException, which the catch below reports as "Runtime error".
        OutBean out;
        HttpURLConnection conn = null;
        DataOutputStream dataOutStream = null;
        InputStream responseStream = null;
        try {
            // -------------------开始创建链接----------
            String hoUrl = ServiceContext.getHttpServer() + "file/";
            // params reach the request only through createUrl, which builds the URL string. The
            // body written below carries just the file part.
            hoUrl = HttpClientProvider.createUrl(hoUrl, params, false);
            EMLog.d(LOG_TAG, "Starting Http File Sending to URL. " + hoUrl);
            URL url = new URL(hoUrl);
            conn = (HttpURLConnection) url.openConnection();

            // For HTTPS, the socket factory from EasyUtils.getSSLContext replaces the default one
            // when that context is non-null; otherwise the platform default applies.
            if (conn instanceof HttpsURLConnection) {
                final SSLContext sslContext = EasyUtils.getSSLContext();
                if (sslContext != null) {
                    ((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
                }
            }
            conn.setDoInput(true);
            // setDoOutput must be true before getOutputStream is called. All request settings here
            // must come before the output stream is opened, because HttpURLConnection rejects
            // changes once it has connected.
            conn.setDoOutput(true);
            conn.setUseCaches(false);


            // Device id, plus the XSRF token when the model holds a non-empty one. The
            // other-system upload below sends neither header.
            conn.setRequestProperty("X-DEVICE-NAME", ServiceContext.getUUID());

            String xsrf_Token = HxHelper.getInstance().getModel().getToken();
            if (StringUtils.isNotEmpty(xsrf_Token)) {
                conn.setRequestProperty("X-XSRF-TOKEN", xsrf_Token);
            }

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");

            // The same boundary string is written into the body below. Changing one without the
            // other leaves the server unable to split the parts.
            conn.setRequestProperty("Content-Type", "multipart/form-data;charset=utf-8" + ";boundary=" + boundary);

            dataOutStream = new DataOutputStream(conn.getOutputStream());
            dataOutStream.writeBytes(twoHyphens + boundary + lineEnd);
            dataOutStream.write(("Content-Disposition: form-data;charset=utf-8;name=\"" + fileName + "\";filename=\"" + fileName + "\"" + lineEnd).getBytes());

            dataOutStream.writeBytes(lineEnd);

            // Progress treats the estimated header bytes as already sent. For a 2000-byte file,
            // total is 2300 and the first report is 100*300/2300 = 13. After one 1024-byte chunk
            // it is 100*1324/2300 = 57, and the last chunk brings it to 100.
            long total = fileSize + HEADER_SIZE;
            long current = HEADER_SIZE;
            createProgress(total, current, progressHandler);

            // create a buffer of maximum size
            int bytesAvailable = inputStream.available();
            // Each pass writes what was read, adds it to current and reports progress. The loop
            // ends when read returns 0 or -1.
            int bufferSize = Math.min(bytesAvailable, MAX_SIZE);
            byte[] buffer = new byte[bufferSize];

            // read file and write it into form...
            int bytesRead = inputStream.read(buffer, 0, bufferSize);
            while (bytesRead > 0) {
                dataOutStream.write(buffer, 0, bytesRead);
                current += bytesRead;
                createProgress(total, current, progressHandler);
                bytesAvailable = inputStream.available();
                bufferSize = Math.min(bytesAvailable, MAX_SIZE);
                bytesRead = inputStream.read(buffer, 0, bufferSize);
            }

            // send multipart form data necesssary after file data...
            dataOutStream.writeBytes(lineEnd);
            // The CRLF before it belongs to the closing delimiter under multipart rules, so the
            // server does not count it as file content.
            dataOutStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            // close streams
            inputStream.close();
            // Flushing and closing the output completes the request body. getResponseCode then
            // blocks until the server answers.
            dataOutStream.flush();

            dataOutStream.close();
            EMLog.d(LOG_TAG, "File Sent, Response: " + String.valueOf(conn.getResponseCode()));

            // HttpURLConnection.getInputStream throws for status 400 and above, so those replies
            // arrive through the IOException catch rather than through respToBean's non-200
            // branch.
            responseStream = conn.getInputStream();
            out = respToBean(conn.getResponseCode(), responseStream);

        } catch (MalformedURLException ex) {
            // Caught before IOException because it is a subclass; putting it after would not
            // compile. Each branch builds an error bean with its own message prefix.
            EMLog.e(LOG_TAG, "URL error: " + ex.getMessage(), ex);
            out = new OutBean();
            out.setError("URL error: " + ex.getMessage());
        } catch (IOException ioe) {
            EMLog.e(LOG_TAG, "IO error: " + ioe.getMessage(), ioe);
            out = new OutBean();
            out.setError("URL error: IO error: " + ioe.getMessage());
        } catch (RuntimeException e) {
            EMLog.e(LOG_TAG, "Runtime error: " + e.getMessage(), e);
            out = new OutBean();
            out.setError("Runtime error: " + e.getMessage());
        } catch (Exception e) {
            EMLog.e(LOG_TAG, e.getMessage(), e);
            out = new OutBean();
            out.setError(e.getMessage());
        } finally {
            // Every stream is closed here, even ones the success path already closed. closeQuietly
            // ignores nulls and repeated closes, so nothing escapes the finally block.
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(dataOutStream);
            IOUtils.closeQuietly(responseStream);
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                }
            }
        }

        // The result is sent only after cleanup, on this same thread, according to the bean's
        // error flag.
        if (progressHandler != null) {
            if (out.isError()) {
                progressHandler.onError(out);
            } else {
                progressHandler.onSuccess(out);
            }
        }
    }

    /**
     * 使用HttpURLConnection向其他系统上传文件
     *
     * @param hoUrl
     * @param inputStream
     * @param fileName
     * @param params
     * @param fileSize
     */
    public static void uploadToOtherSys(final String hoUrl, final InputStream inputStream, final String fileName, final Map<Object, Object> params, final long fileSize, final String cookie,
                                        final HttpPostProgressHandler progressHandler) {
        if (!beforeConnect(progressHandler)) {
            return;
        }
        // Unlike upload, the work runs on a NetWorkThreadPool worker. The caller returns at once,
        // and progressHandler is called from that worker thread.
        NetWorkThreadPool.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                OutBean out;
                HttpURLConnection conn = null;
                DataOutputStream dataOutStream = null;
                InputStream responseStream = null;
                try {
                    // -------------------开始创建链接----------
                    String url = HttpClientProvider.createUrl(hoUrl, params, false);
                    EMLog.d(LOG_TAG, "Starting Http File Sending to URL. " + url);
                    URL hoServUrl = new URL(url);
                    conn = (HttpURLConnection) hoServUrl.openConnection();
                    if (conn instanceof HttpsURLConnection) {
                        final SSLContext sslContext = EasyUtils.getSSLContext();
                        if (sslContext != null) {
                            ((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
                        }
                    }
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    // This Content-Type has no charset, and the only extra header is Cookie, sent
                    // when non-empty. No device id or XSRF token goes to this URL.
                    conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                    if (StringUtils.isNotEmpty(cookie)) {
                        conn.setRequestProperty("Cookie", cookie);
                    }

                    dataOutStream = new DataOutputStream(conn.getOutputStream());
                    dataOutStream.writeBytes(twoHyphens + boundary + lineEnd);
                    // The header line is written as UTF-8, so a filename with characters outside
                    // Latin-1 reaches the server whole.
                    dataOutStream.write(("Content-Disposition: form-data; name=\"" + fileName + "\";filename=\"" + fileName + "\"" + lineEnd).getBytes("UTF-8"));

                    dataOutStream.writeBytes(lineEnd);

                    // Same progress scheme as upload. For an empty file, total and current are
                    // both 300, so the first report is already 100.
                    long total = fileSize + HEADER_SIZE;
                    long current = HEADER_SIZE;
                    createProgress(total, current, progressHandler);

                    // create a buffer of maximum size
                    int bytesAvailable = inputStream.available();
                    int bufferSize = Math.min(bytesAvailable, MAX_SIZE);
                    byte[] buffer = new byte[bufferSize];

                    // read file and write it into form...
                    int bytesRead = inputStream.read(buffer, 0, bufferSize);
                    while (bytesRead > 0) {
                        dataOutStream.write(buffer, 0, bytesRead);
                        current += bytesRead;
                        createProgress(total, current, progressHandler);
                        bytesAvailable = inputStream.available();
                        bufferSize = Math.min(bytesAvailable, MAX_SIZE);
                        bytesRead = inputStream.read(buffer, 0, bufferSize);
                    }

                    // send multipart form data necesssary after file data...
                    dataOutStream.writeBytes(lineEnd);
                    dataOutStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

                    // close streams
                    inputStream.close();
                    dataOutStream.flush();

                    dataOutStream.close();
                    EMLog.d(LOG_TAG, "File Sent, Response: " + String.valueOf(conn.getResponseCode()));

                    // Replies of 400 and above throw here and are reported through the IOException
                    // catch with that prefix.
                    responseStream = conn.getInputStream();
                    out = respToBean(conn.getResponseCode(), responseStream);

                } catch (MalformedURLException ex) {
                    EMLog.e(LOG_TAG, "URL error: " + ex.getMessage(), ex);
                    out = new OutBean();
                    out.setError("URL error: " + ex.getMessage());
                } catch (IOException ioe) {
                    EMLog.e(LOG_TAG, "IO error: " + ioe.getMessage(), ioe);
                    out = new OutBean();
                    out.setError("URL error: IO error: " + ioe.getMessage());
                } catch (RuntimeException e) {
                    EMLog.e(LOG_TAG, "Runtime error: " + e.getMessage(), e);
                    out = new OutBean();
                    out.setError("Runtime error: " + e.getMessage());
                } finally {
                    IOUtils.closeQuietly(inputStream);
                    IOUtils.closeQuietly(dataOutStream);
                    IOUtils.closeQuietly(responseStream);
                    if (conn != null) {
                        try {
                            conn.disconnect();
                        } catch (Exception e) {
                        }
                    }
                }

                if (progressHandler != null) {
                    if (out.isError()) {
                        progressHandler.onError(out);
                    } else {
                        progressHandler.onSuccess(out);
                    }
                }
            }
        });
    }

    /**
     * 下载文件，在单线程池中执行
     *
     * @param strUrl          文件下载路径
     * @param file            文件所写入的文件
     * @param progressHandler
     */
    public static void download(final String strUrl, final File file, final HttpPostProgressHandler progressHandler) {
        if (!beforeConnect(progressHandler)) {
            return;
        }

        // Runs on NetWorkThreadPool.getSingleThread(). The anonymous Runnable keeps size,
        // downloaded and status as its own fields and resets them at the start of run, so each
        // download has its own state.
        NetWorkThreadPool.getSingleThread().execute(new Runnable() {
            private int size = -1;
            private int downloaded = 0;

            @Override
            public void run() {
                // The read loop runs only while status stays DOWNLOADING. Within this Runnable,
                // only the end of download moves it to COMPLETE.
                status = DOWNLOADING;
                size = -1;
                downloaded = 0;
                download();
            }

            private void download() {
                InputStream in = null;
                OutputStream out = null;
                try {
                    URL url = new URL(strUrl);
                    HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();

                    if (httpCon instanceof HttpsURLConnection) {
                        final SSLContext sslContext = EasyUtils.getSSLContext();
                        if (sslContext != null) {
                            ((HttpsURLConnection) httpCon).setSSLSocketFactory(sslContext.getSocketFactory());
                        }
                    }
                    // downloaded is always 0 at this point, so the header asks for "bytes=0-",
                    // meaning the whole file. FileOutputStream(file) then overwrites any existing
                    // content from the start.
                    httpCon.setRequestProperty("Range", "bytes=" + downloaded + "-");
                    httpCon.connect();
                    // Any 2xx status passes, so both 200 and a 206 partial reply are read into the
                    // file.
                    if (httpCon.getResponseCode() / 100 == 2) {
                        int contentLength = httpCon.getContentLength();
                        // getContentLength returns -1 when the length is unknown. That case, and
                        // zero, become Integer.MAX_VALUE, so the loop then ends only when read
                        // returns -1.
                        contentLength = (contentLength < 1 ? Integer.MAX_VALUE : contentLength);
                        out = new FileOutputStream(file);
                        // size is still -1 on the first pass, so it is set once here and a 0%
                        // progress report goes out before any bytes are read.
                        if (size == -1) {
                            size = contentLength;
                            progressChanged();
                        }
                        in = httpCon.getInputStream();
                        while (status == DOWNLOADING) {
                            // 已读满声明的长度，避免以空缓冲区反复读取
                            if (size - downloaded <= 0) {
                                break;
                            }
                            byte[] b;
                            // Each read asks for at most MAX_SIZE bytes and never more than
                            // remains of the declared length. For example, size 2500 after 2048
                            // bytes gives a 452-byte buffer.
                            if (size - downloaded > MAX_SIZE) {
                                b = new byte[MAX_SIZE];
                            } else {
                                b = new byte[size - downloaded];
                            }
                            int read = in.read(b);
                            if (read == -1) {
                                break;
                            }
                            out.write(b, 0, read);
                            downloaded += read;
                            progressChanged();
                        }
                        /** 下载状态和completed状态同步 **/
                        if (status == DOWNLOADING) {
                            // Reached whether the loop stopped at the declared length or at end of
                            // stream. Either way the download is marked COMPLETE, progressChanged
                            // reports 100, and success fires.
                            status = COMPLETE;
                            progressChanged();
                        }
                        success();
                    } else {
                        // Non-2xx codes map to localized text. Unmapped ones, such as 403, fall
                        // back to connect_failuer_toast.
                        String errorDesc = getErrorDescByHttpCode(httpCon.getResponseCode());
                        if (!TextUtils.isEmpty(errorDesc)) {
                            error(errorDesc);
                        } else {
                            error(EchatAppUtil.getAppContext().getString(R.string.connect_failuer_toast));// 网络异常，请检查网络
                        }
                    }
                    return;
                } catch (Exception e) {
                    // Any failure while connecting, reading or writing, including a malformed URL,
                    // becomes onError with the exception's message. The finally block then closes
                    // both streams quietly.
                    EMLog.e(LOG_TAG, e.getMessage(), e);
                    error(e.getMessage());
                    return;
                } finally {
                    IOUtils.closeQuietly(in);
                    IOUtils.closeQuietly(out);
                }
            }

            private void error(String msg) {
                if (progressHandler != null) {
                    progressHandler.onError(new OutBean().setError(msg));
                }
            }

            private void progressChanged() {
                // Once complete, downloaded is forced to size so the final report is exactly 100,
                // even when size was the Integer.MAX_VALUE placeholder.
                if (status == COMPLETE) {
                    downloaded = size;
                }
                // Progress is reported only after size is known and positive. With size 2500 and
                // 1024 bytes downloaded, 1024/2500*100 = 40.96, which rounds to 41.
                if (progressHandler != null && size > 0) {
                    Double pec = (downloaded / (size * 1.0)) * 100;
                    progressHandler.onProgress(Math.round(pec));
                }
            }

            private void success() {
                if (progressHandler != null) {
                    progressHandler.onSuccess(new OutBean().setOk());
                }
            }

            // DOWNLOADING equals the int default of the status field, so status already reads as
            // downloading before run assigns it.
            public static final int DOWNLOADING = 0;

            public static final int COMPLETE = 2;

            private int status;
        });
    }

    /**
     * Builds the OutBean for the multipart uploads from the status code and reply stream, and
     * records the status code in every branch.
     */
    private static OutBean respToBean(int statusCode, InputStream inputStream) {
        OutBean returnBean = new OutBean();
        // The body is read and the stream closed before any branch is chosen, so strResult is null
        // only when reading failed.
        String strResult = respToStr(inputStream);
        // A 200 with a readable body copies the parsed JSON into the bean. A 200 whose body could
        // not be read becomes the error "Invalid response content.".
        if (statusCode == 200 && strResult != null) {
            returnBean.setStatusCode(statusCode);// 设置状态码
            returnBean.copyFrom(JsonUtils.toBean(strResult));
        } else if (statusCode == 200) {
            returnBean.setStatusCode(statusCode);// 设置状态码
            returnBean.setError("Invalid response content.");
        } else {
            // Other codes use the mapped text, or connect_failuer_toast when unmapped, with the
            // body appended directly. For example, a 404 with body "x" yields the HTTP_NOT_FOUND
            // text immediately followed by "x".
            String errorDesc = getErrorDescByHttpCode(statusCode);
            if (TextUtils.isEmpty(errorDesc)) {
                errorDesc = EchatAppUtil.getAppContext().getString(R.string.connect_failuer_toast);// 网络异常，请检查网络

            }
            if (strResult != null) {
                errorDesc = errorDesc + strResult;
            }
            returnBean.setStatusCode(statusCode);// 设置状态码
            returnBean.setError(errorDesc);
        }
        return returnBean;
    }

    private static String respToStr(InputStream inputStream) {
        try {
            // Reads the whole stream as UTF-8 and closes it in finally. Any failure is logged and
            // returns null, which respToBean treats as an unreadable body.
            return IOUtils.toString(inputStream, "UTF-8");
        } catch (Exception e) {
            EMLog.e(LOG_TAG, e.getMessage(), e);
            return null;
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    private static long createProgress(long total, long current, HttpPostProgressHandler progressHandler) {
        if (progressHandler != null) {
            // Multiplying before dividing keeps integer precision. Callers pass total as fileSize
            // plus HEADER_SIZE, so with a non-negative size it is never zero. The returned value
            // is simply current.
            progressHandler.onProgress(100L * current / total);
        }
        return current;
    }

    /************************************** 公共单表操作 ******************************************************/

    /**
     * 执行保存操作
     *
     * @param servId
     * @param params
     * @param handler
     */
    public static void save(String servId, Map<Object, Object> params, ShortConnHandler handler) {
        // Thin wrapper: posts to the service URL ending in "servId.save.do" on the shared pool
        // through doAct. query, finds, del and byId below do the same with their own actions.
        doAct(servId, ACT_SAVE, params, handler);
    }

    /**
     * 翻页查询（带查询条件）
     *
     * @param servId
     * @param params  查询条件和分页参数
     * @param handler
     */
    public static void query(String servId, Map<Object, Object> params, ShortConnHandler handler) {
        doAct(servId, ACT_QUERY, params, handler);
    }

    /**
     * 查询全部
     *
     * @param servId
     * @param params
     * @param handler
     */
    public static void finds(String servId, Map<Object, Object> params, ShortConnHandler handler) {
        doAct(servId, ACT_FINDS, params, handler);
    }

    /**
     * 删除
     *
     * @param servId
     * @param params
     * @param handler
     */
    public static void del(String servId, Map<Object, Object> params, ShortConnHandler handler) {
        doAct(servId, ACT_DELETE, params, handler);
    }

    /**
     * 根据ID查找
     *
     * @param servId
     * @param id
     * @param handler
     */
    public static void byId(String servId, String id, ShortConnHandler handler) {
        // The id is wrapped in a Bean with its one-argument constructor and sent as the params of
        // the "byid" action.
        Bean params = new Bean(id);
        doAct(servId, ACT_BYID, params, handler);
    }

    /**
     * 获取字典信息
     *
     * @param dictId  字典的ID
     * @param params  其他查询条件，可为空
     * @param handler
     */
    public static void dict(String dictId, Map<Object, Object> params, ShortConnHandler handler) {
        // A null params is replaced with a fresh Bean. A non-null map is changed in place, so the
        // caller's map keeps the DICT_ID key afterwards.
        if (params == null) {
            params = new Bean();
        }
        params.put("DICT_ID", dictId);
        // Every dictionary request goes to "SY_COMM_INFO.dict.do"; dictId travels only as a
        // parameter.
        doAct("SY_COMM_INFO", "dict", params, handler);// dict保留字
    }

    /*************************** 异步短短连接普通服务调用方法*******************************************************/
    /**
     * 将json串转成Bean对象，然后交给回调函数handler处理
     *
     * @param servId
     * @param act
     * @param params
     * @param handler
     */
    public static void doAct(final String servId, final String act, final Map<Object, Object> params, final ShortConnHandler handler) {
        if (!beforeConnect(handler)) {
            return;
        }
        EMLog.i("haha", "我是http请求");
        // The network check runs on the caller's thread, so a missing network reports onError
        // before anything is queued. The request itself runs on NetWorkThreadPool.getInstance().
        NetWorkThreadPool.getInstance().execute(getRunnable(servId, act, params, handler));
    }

    /**
     * 在单线程池中执行短连接请求
     */
    public static void doActWithSingleThread(final String servId, final String act, final Map<Object, Object> params, final ShortConnHandler handler) {
        if (!beforeConnect(handler)) {
            return;
        }
        // Same as doAct, but the runnable is queued on getSingleThread(), the pool that download
        // also uses.
        NetWorkThreadPool.getSingleThread().execute(getRunnable(servId, act, params, handler));
    }

    @NonNull
    private static Runnable getRunnable(final String servId, final String act, final Map<Object, Object> params, final ShortConnHandler handler) {
        return new Runnable() {

            @Override
            public void run() {
                // Taken when the runnable starts, not when it was queued, so the logged elapsed
                // time leaves out time spent waiting in the pool.
                final long l = System.currentTimeMillis();// 记录开始时间
                try {
                    final HttpClientProvider hp = new HttpClientProvider();
                    final String url = ServiceContext.getHttpServer() + servId + "." + act + ".do";
                    hp.createHttpClient();
                    hp.doPost(url, params, null, new Callback() {

                        @Override
                        public void onFailure(Call call, IOException e) {
                            EMLog.e(LOG_TAG, e.getMessage(), e);
                            OutBean returnBean = new OutBean();
                            returnBean.setError(e.getMessage());
                            handlerError(handler, returnBean, l);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            try {
                                // The body is read once, before the status check, and reused by
                                // every branch below.
                                String content = response.body().string();
                                EMLog.i(LOG_TAG, "CONTENT_LENGTH:" + content.length() + ";" + (System.currentTimeMillis() - l));
                                if (response.isSuccessful()) {
                                    OutBean returnBean;
                                    try {
                                        returnBean = new OutBean(JsonUtils.toBean(content));
                                    } catch (Exception e) {
                                        returnBean = new OutBean(JsonUtils.toBean(content));
                                        returnBean.setError();
                                        handlerError(handler, returnBean, l);
                                        return;
                                    }
                                    if (returnBean.isError()) {
                                        handlerError(handler, returnBean, l);
                                    } else {
                                        handlerSuccess(handler, returnBean, l);
                                    }
                                } else {
                                    OutBean returnBean = new OutBean(JsonUtils.toBean(content));
                                    // The error text prefers the raw body; only an empty body
                                    // falls back to the mapped HTTP text. For example, a 500 with
                                    // an empty body gives HTTP_INTERNAL_ERROR. The chosen text
                                    // overrides any error reason in the parsed JSON.
                                    String errorDesc = content;
                                    if (TextUtils.isEmpty(errorDesc)) {
                                        errorDesc = getErrorDescByHttpCode(response.code());
                                    }
                                    if (!TextUtils.isEmpty(errorDesc)) {
                                        returnBean.setError(errorDesc);// 会覆盖掉返回数据的setError（）中的错误原因。
                                    } else {
                                        returnBean.setError(content);
                                    }
                                    // On 401 the login flow opens, and the handler then gets a
                                    // freshly parsed bean without the overriding text.
                                    if (response.code() == 401) {

                                        gotoLoginActivity(null, true, errorDesc, null);
                                        handlerError(handler, new OutBean(JsonUtils.toBean(content)), l);
                                    } else {
                                        handlerError(handler, returnBean, l);
                                    }
                                }
                            } catch (Exception e) {
                                // If anything in this callback throws, a 401 reply only opens the
                                // login flow and no handler callback follows. Other codes report
                                // the exception message through handlerError.
                                if (response.code() == 401) {
                                    gotoLoginActivity(null, true, null, null);
                                } else {
                                    EMLog.e(LOG_TAG, e.getMessage(), e);
                                    OutBean returnBean = new OutBean();
                                    returnBean.setError(e.getMessage());
                                    handlerError(handler, returnBean, l);
                                }
                            }
                        }
                    });

                } catch (Exception e) {
                    // Catches exceptions from building the client or starting the post. Exceptions
                    // inside the callbacks are handled within them and never reach here.
                    EMLog.e(LOG_TAG, e.getMessage(), e);
                    OutBean returnBean = new OutBean();
                    returnBean.setError(e.getMessage());
                    handlerError(handler, returnBean, l);
                }
            }
        };
    }

    /**
     * GETs a full URL instead of a service action. The provider is built and the request started
     * on the caller's thread, and the reply handling matches getRunnable except for failures.
     */
    public static void getHtmlFromUrl(final String url, Map<Object, Object> params, final ShortConnHandler handler) {
        if (!beforeConnect(handler)) {
            return;
        }

        final long l = System.currentTimeMillis();
        try {
            final HttpClientProvider hp = new HttpClientProvider();
            hp.createHttpClient();
            hp.doGet(url, params, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Network failures here skip handlerError, so no elapsed time is logged. The
                    // handler gets a fixed message naming the URL instead of the exception text.
                    EMLog.d("getHtmlFromUrl", e.toString());
                    if (handler != null) {
                        handler.onError(new OutBean().setError("获取网络资源：" + url + "失败"));
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String content = response.body().string();
                    EMLog.i(LOG_TAG, "CONTENT_LENGTH:" + content.length() + ";" + (System.currentTimeMillis() - l));
                    if (response.isSuccessful()) {
                        OutBean returnBean;
                        try {
                            returnBean = new OutBean(JsonUtils.toBean(content));
                        } catch (Exception e) {
                            returnBean = new OutBean(JsonUtils.toBean(content));
                            returnBean.setError();
                            handlerError(handler, returnBean, l);
                            return;
                        }
                        if (returnBean.isError()) {// 后台有异常
                            handlerError(handler, returnBean, l);
                        } else {
                            handlerSuccess(handler, returnBean, l);
                        }
                    } else {
                        // Same error rule as getRunnable: body text first, mapped HTTP text only
                        // for an empty body. This callback has no surrounding try, so an exception
                        // thrown here leaves onResponse without reaching the handler.
                        OutBean returnBean = new OutBean(JsonUtils.toBean(content));
                        String errorDesc = content;
                        if (TextUtils.isEmpty(errorDesc)) {
                            errorDesc = getErrorDescByHttpCode(response.code());// 根据http错误码获取错误描述
                        }
                        if (!TextUtils.isEmpty(errorDesc)) {
                            returnBean.setError(errorDesc);// 会覆盖掉返回数据的setError（）中的错误原因。
                        } else {
                            returnBean.setError(errorDesc);
                        }
                        // On 401 the login flow opens, and the handler receives a freshly parsed
                        // bean without the overriding text.
                        if (response.code() == 401) {
                            // 未授权
                            gotoLoginActivity(null, true, errorDesc, null);
                            handlerError(handler, new OutBean(JsonUtils.toBean(content)), l);
                        } else {
                            handlerError(handler, returnBean, l);
                        }
                    }

                }
            });
        } catch (Exception e) {
            EMLog.d("getHtmlFromUrl", e.toString());
            if (handler != null) {
                handler.onError(new OutBean().setError("获取网络资源：" + url + "失败"));
            }
        }

    }

    /**
     * 根据url地址取html。json串转成Bean对象，然后交给回调函数handler处理（用Post的方式调用接口）
     *
     * @param url
     * @param params
     * @param handler
     */
    public static void getHtmlFromUrlBydoPostwww_form_urlencoded(final String url, Map<Object, Object> params, final ShortConnHandler handler) {
        if (!beforeConnect(handler)) {
            return;
        }
        final long l = System.currentTimeMillis();
        try {
            final HttpClientProvider hp = new HttpClientProvider();
            hp.createHttpClient();
            // Uses the provider's doPostwww_form_urlencoded instead of doPost. Failures and error
            // replies are handled as in getHtmlFromUrlPost; only successful bodies differ.
            hp.doPostwww_form_urlencoded(url, params, null, new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    EMLog.e(LOG_TAG, e.getMessage(), e);
                    OutBean returnBean = new OutBean();
                    returnBean.setError(e.getMessage());
                    handlerError(handler, returnBean, l);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String content = response.body().string();
                    EMLog.i(LOG_TAG, "CONTENT_LENGTH:" + content.length() + ";" + (System.currentTimeMillis() - l));
                    if (response.isSuccessful()) {
                        OutBean returnBean;
                        try {
                            // A non-JSON body is not treated as an error here. For example, a
                            // plain "OK" body becomes the bean's data through setData and then
                            // goes through the same isError check as parsed JSON.
                            if (JsonUtils.isJson(content)) {
                                returnBean = new OutBean(JsonUtils.toBean(content));
                            } else {
                                returnBean = new OutBean();
                                returnBean.setData(content);
                            }
                        } catch (Exception e) {
                            returnBean = new OutBean(JsonUtils.toBean(content));
                            returnBean.setError();
                            handlerError(handler, returnBean, l);
                            return;
                        }
                        if (returnBean.isError()) {
                            handlerError(handler, returnBean, l);
                        } else {
                            handlerSuccess(handler, returnBean, l);
                        }
                    } else {
                        OutBean returnBean = new OutBean(JsonUtils.toBean(content));
                        String errorDesc = content;
                        if (TextUtils.isEmpty(errorDesc)) {
                            errorDesc = getErrorDescByHttpCode(response.code());
                        }
                        if (!TextUtils.isEmpty(errorDesc)) {
                            returnBean.setError(errorDesc);
                        } else {
                            returnBean.setError(errorDesc);
                        }
                        // On 401 the login flow opens first, and the handler still receives
                        // onError with a freshly parsed bean.
                        if (response.code() == 401) {
                            gotoLoginActivity(null, true, errorDesc, null);
                            handlerError(handler, new OutBean(JsonUtils.toBean(content)), l);
                        } else {
                            handlerError(handler, returnBean, l);
                        }
                    }
                }
            });
        } catch (Exception e) {
            EMLog.e(LOG_TAG, e.getMessage(), e);
            OutBean returnBean = new OutBean();
            returnBean.setError(e.getMessage());
            handlerError(handler, returnBean, l);
        }
    }

    /**
     * 根据url地址取html。json串转成Bean对象，然后交给回调函数handler处理（用Post的方式调用接口）
     *
     * @param url
     * @param params
     * @param handler
     */
    public static void getHtmlFromUrlPost(final String url, Map<Object, Object> params, final ShortConnHandler handler) {
        if (!beforeConnect(handler)) {
            return;
        }
        final long l = System.currentTimeMillis();
        try {
            // Same reply handling as getRunnable, but for a full URL and without the pool: the
            // provider is created and the post started on the caller's thread, and results arrive
            // through the Callback below.
            final HttpClientProvider hp = new HttpClientProvider();
            hp.createHttpClient();
            hp.doPost(url, params, null, new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    EMLog.e(LOG_TAG, e.getMessage(), e);
                    OutBean returnBean = new OutBean();
                    returnBean.setError(e.getMessage());
                    handlerError(handler, returnBean, l);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String content = response.body().string();
                    EMLog.i(LOG_TAG, "CONTENT_LENGTH:" + content.length() + ";" + (System.currentTimeMillis() - l));
                    if (response.isSuccessful()) {
                        OutBean returnBean;
                        try {
                            returnBean = new OutBean(JsonUtils.toBean(content));
                        } catch (Exception e) {
                            returnBean = new OutBean(JsonUtils.toBean(content));
                            returnBean.setError();
                            handlerError(handler, returnBean, l);
                            return;
                        }
                        if (returnBean.isError()) {
                            handlerError(handler, returnBean, l);
                        } else {
                            handlerSuccess(handler, returnBean, l);
                        }
                    } else {
                        OutBean returnBean = new OutBean(JsonUtils.toBean(content));
                        String errorDesc = content;
                        if (TextUtils.isEmpty(errorDesc)) {
                            errorDesc = getErrorDescByHttpCode(response.code());
                        }
                        if (!TextUtils.isEmpty(errorDesc)) {
                            returnBean.setError(errorDesc);
                        } else {
                            returnBean.setError(errorDesc);
                        }
                        if (response.code() == 401) {
                            gotoLoginActivity(null, true, errorDesc, null);
                            handlerError(handler, new OutBean(JsonUtils.toBean(content)), l);
                        } else {
                            handlerError(handler, returnBean, l);
                        }
                    }
                }
            });
        } catch (Exception e) {
            EMLog.e(LOG_TAG, e.getMessage(), e);
            OutBean returnBean = new OutBean();
            returnBean.setError(e.getMessage());
            handlerError(handler, returnBean, l);
        }
    }
}

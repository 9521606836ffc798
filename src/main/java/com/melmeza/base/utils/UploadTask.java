/*
 * Uploads one local file as a multipart POST to the server's file/ endpoint through the
 * android-upload-service library. Progress, errors and the parsed JSON reply are passed on to a
 * HttpPostProgressHandler. A single eager instance is shared. uploadMultipart builds the request,
 * adds device and token headers and starts it, then the delegate callbacks report each stage,
 * turning the reply body into an OutBean through respToStr.
 */
package com.melmeza.base.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.melmeza.base.bean.OutBean;
import com.melmeza.base.db.HxHelper;
import com.melmeza.base.http.HttpClientProvider;
import com.melmeza.base.http.HttpPostProgressHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.services.ServiceContext;

import java.io.IOException;
import java.util.Map;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.UploadStatusDelegate;
import net.gotev.uploadservice.okhttp.OkHttpStack;

import org.apache.commons.io.FilenameUtils;

public class UploadTask {
    private static UploadTask downLoadService = new UploadTask();
    private static final int MAX_RETRIES = 3;

    public static UploadTask getInstance() {
        return downLoadService;
    }

    private UploadTask() {
        // HTTP_STACK is a static library setting, so this switches every upload in the process to
        // OkHttp, and it runs once when the class loads.
        UploadService.HTTP_STACK = new OkHttpStack();
    }

    public void uploadMultipart(String localUrl, Map<Object, Object> params, final HttpPostProgressHandler handler) {
        String path = Uri.parse(localUrl).getPath();
        String fileName = FilenameUtils.getName(path);

        String url = HttpClientProvider.createUrl(ServiceContext.getHttpServer() + "file/", params, false);

        try {
            MultipartUploadRequest request = new MultipartUploadRequest(EchatAppUtil.getAppContext(), url);
            // Notifications are turned off and the library retries a failed upload up to twice
            // before the delegate's onError fires.
            request.addFileToUpload(path, fileName).setUtf8Charset().setNotificationConfig(null).setMaxRetries(2).setCustomUserAgent(getUserAgent()).setDelegate(new UploadStatusDelegate() {
                @Override
                public void onProgress(Context context, UploadInfo uploadInfo) {
                    handler.onProgress(uploadInfo.getProgressPercent());
                    Log.i("melmeza_onProgress", uploadInfo.toString());
                }

                @Override
                public void onError(Context context, UploadInfo uploadInfo, Exception exception) {
                    OutBean out = new OutBean();
                    out.setError("error: " + exception.getMessage());
                    handler.onError(out);

                    Log.i("melmeza_onError", exception.getMessage());
                }

                @Override
                public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
                    try {
                        byte[] bytes = serverResponse.getBody();
                        // Any exception while reading or parsing the body, or thrown by
                        // handler.onSuccess, becomes an error OutBean sent to handler.onError.
                        OutBean bean = respToStr(bytes);
                        Log.i("melmeza_onCompleted", bean.toString());
                        handler.onSuccess(bean);
                    } catch (Exception e) {
                        OutBean out = new OutBean();
                        out.setError("error: " + e.getMessage());
                        handler.onError(out);

                        Log.i("melmeza_onError", e.getMessage());
                    }
                }

                @Override
                public void onCancelled(Context context, UploadInfo uploadInfo) {
                    Log.i("melmeza_onCompleted", uploadInfo.toString());
                }
            });

            request.addHeader("X-DEVICE-NAME", ServiceContext.getUUID());

            String token = HxHelper.getInstance().getModel().getToken();
            if (StringUtils.isNotEmpty(token)) {
                // Added only when the stored model holds a non-empty token.
                request.addHeader("X-XSRF-TOKEN", token);
            }

            request.addHeader("Connection", "Keep-Alive");
            request.addHeader("Content-Type", "multipart/form-data;charset=utf-8;boundary=" + ShortConnection.boundary);

            // startUpload hands the request to the library's background service and returns at
            // once, so results arrive only through the delegate.
            request.startUpload();
        } catch (Exception exc) {
            // Any failure while building or starting the request is reported to handler as an
            // error OutBean rather than thrown.
            Log.e("AndroidUploadService", exc.getMessage(), exc);
            OutBean out = new OutBean();
            out.setError("error: " + exc.getMessage());
            handler.onError(out);
        }
    }

    public String getUserAgent() {
        return null;
    }

    private OutBean respToStr(byte[] responseByte) {
        // Decodes the body as UTF-8, parses it with JsonUtils.toBean and copies the result into a
        // new OutBean; if decoding fails, the OutBean carries only the error text.
        OutBean out = new OutBean();
        try {
            String content = org.apache.commons.io.IOUtils.toString(responseByte, "UTF-8");
            out.copyFrom(JsonUtils.toBean(content));
        } catch (IOException e) {
            out.setError("error: " + e.getMessage());
        }

        return out;
    }
}

/*
 * A single shared instance passes Cordova plugin calls from a web page to native image and network
 * work: picking an image source, uploading a local file, downloading a server image into local
 * storage, and reporting the network type. Picture stores its CallbackContext in an instance
 * field, and onSucced and Error reply through that field, so they answer the latest Picture
 * request. A newer Picture call replaces the stored callback. UpLoad, DownImage and GetNetType
 * reply through the callback passed to them instead.
 */
package com.melmeza.cochat.webview;

import android.app.Activity;
import android.content.Intent;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.http.HttpPostProgressHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.NetUtils;
import com.melmeza.cochat.ui.activity.SdkImageJumpActivity;
import com.melmeza.cochat.utils.CameraHelper;
import com.melmeza.cochat.webview.activity.MelmezaWebViewActivity;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PictureAndUpload {
    /**
     * Set only by Picture; onSucced and Error dereference it, so Picture must have run before
     * either is called.
     */
    private CallbackContext callbackContext;
    private static final String LOG_TAG = "ShortConnection";
    /**
     * Created eagerly when the class loads; getInstance always returns this same object.
     */
    private static PictureAndUpload instance = new PictureAndUpload();
    private static String boundary = "******sample137626396008162"; // 数据分隔线
    private static String lineEnd = "\r\n";
    private static String twoHyphens = "--";
    private static int MAX_SIZE = 1024 * 1;
    private static int HEADER_SIZE = 300;

    /**
     * The context must be a MelmezaWebViewActivity, or the casts below throw. Only the first element
     * of param is read.
     */
    public void Picture(Activity context, JSONArray param, CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        try {
            JSONObject options = param.getJSONObject(0);
            boolean albumSelected = false;
            boolean cameraSelected = false;
            // "sourceType" lists the allowed sources: "album" and/or "camera"
            for (int k = 0; k < options.length(); k++) {
                if (options.optJSONArray("sourceType") != null) {
                    JSONArray sourceArray = options.optJSONArray("sourceType");
                    for (int j = 0; j < sourceArray.length(); j++) {
                        if (sourceArray.get(j).equals("album")) {
                            albumSelected = true;
                        }
                        if (sourceArray.get(j).equals("camera")) {
                            cameraSelected = true;
                        }
                    }
                }
            }
            // ["album"] opens the album with request code 2, and ["camera"] opens the camera. Both
            // sources, or neither, open SdkImageJumpActivity with request code 6.
            if (albumSelected & !cameraSelected) {
                CameraHelper.openAlbum((MelmezaWebViewActivity) context, 2);
            } else if (cameraSelected & !albumSelected) {
                CameraHelper.openCamera((MelmezaWebViewActivity) context);
            } else {
                Intent intent = new Intent((MelmezaWebViewActivity) context, SdkImageJumpActivity.class);
                context.startActivityForResult(intent, 6);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads the file at the "localId" path. On success, callbackContext.success is called once
     * for each bean in the returned list, with its FILE_ID; an empty list sends no reply. On
     * failure, the server's error message is returned.
     */
    public void UpLoad(MelmezaWebViewActivity activity, Bean params, final CallbackContext callbackContext) {
        String path = params.getStr("localId");
        ShortConnection.uploadFile(path, null, new HttpPostProgressHandler() {
            @Override
            public void onProgress(long progress) {

            }

            @Override
            public void onSuccess(OutBean outBean) {
                List<Bean> ls = outBean.getDataList();
                Iterator its = ls.iterator();
                while (its.hasNext()) {
                    String fileid = ((Bean) its.next()).getStr("FILE_ID");
                    callbackContext.success(fileid);
                }
            }

            @Override
            public void onError(OutBean outBean) {
                callbackContext.error(outBean.getRealErrorMsg());
            }
        });
    }

    public void DownImage(Activity context, Bean params, final CallbackContext callbackContext) {
        String fileId = params.getStr("serverId");
        // The file name is built from the current time in milliseconds, for example
        // cochat_1700000000000.jpg in the camera directory, so separate downloads get distinct
        // names.
        final File file = new File(
                StorageHelper.getInstance().getRealCameraPath(),
                "cochat_" + System.currentTimeMillis() + ".jpg");

        ShortConnection.download(ImagebaseUtils.getImageUrl(fileId), file, new HttpPostProgressHandler() {
            @Override
            public void onProgress(long percent) {

            }

            @Override
            public void onSuccess(OutBean outBean) {
                // The page receives the absolute local path of the downloaded file rather than the
                // server id.
                callbackContext.success(file.getAbsolutePath());
            }

            @Override
            public void onError(OutBean outBean) {
                callbackContext.error(outBean.getRealErrorMsg());
            }
        });
    }

    public void GetNetType(Activity context, final CallbackContext callbackContext) {

        // Replies immediately with whatever NetUtils reports for the current connection.
        callbackContext.success(NetUtils.getCurrentNetType(context));
    }

    public void onSucced(String result) {
        callbackContext.success(result);
    }

    public void Error(String error) {
        callbackContext.error(error);
    }

    public static PictureAndUpload getInstance() {
        return instance;
    }
}

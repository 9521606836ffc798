/*
 * Draws QR codes and completes QR-code login. A scanned result URL is split into its query
 * parameters, and its r and client_id go to the server's CC_USER_AUTH token action; on success the
 * result URL opens in a web view. createQRImage fills an ImageView with a code, and toAuthActivity
 * builds on the scanLogin server call.
 */
package com.melmeza.cochat.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.hmsscankit.WriterException;
import com.huawei.hms.ml.scan.HmsBuildBitmapOption;
import com.huawei.hms.ml.scan.HmsScan;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.CommTypeUtils;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;

import java.net.URLDecoder;

public class ScanManager {
    /**
     * Prefix of an in-app user link; the user code follows it, and app_location_name introduces
     * the user name.
     */
    public static String app_location = "location://user_detail?USER_CODE=";

    public static String app_location_name = "&USER_NAME=";

    public static void createQRImage(String url, ImageView img) {
        try {
            // Null or empty text leaves the ImageView unchanged.
            if(url == null || "".equals(url) || url.length() <1)
            {
                return;
            }
            HmsBuildBitmapOption options = new HmsBuildBitmapOption.Creator().create();
            // Encodes as a 300 by 300 pixel QR bitmap with default options; on WriterException the
            // view keeps its old image.
            Bitmap bitmap = ScanUtil.buildBitmap(url, HmsScan.QRCODE_SCAN_TYPE, 300, 300, options);
            img.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }

    }

    public static void scanLogin(String r, String client_id, boolean success, CmdCallback cmdCallback) {
        Bean beanIn = new Bean();
        beanIn.put("r", r);
        beanIn.put("client_id", client_id);
        // success is added only when true; when false the key is left out rather than sent as
        // false.
        if (success) {
            beanIn.put("success", true);
        }
        ShortConnection.doAct("CC_USER_AUTH", "token", beanIn, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                cmdCallback.onSuccess(outBean);
            }

            @Override
            public void onError(OutBean outBean) {
                cmdCallback.onError(outBean);
            }
        });
    }

    public static void toAuthActivity(Activity activity, String result) {
        try {
            Bean resultParam = new Bean();
            int pos = result.indexOf("?");
            // Only text after the first "?" is parsed, and each "&" segment is split at its first
            // "=" with both sides URL-decoded. For example, "x?r=a%20b&client_id=c" gives r "a b"
            // and client_id "c". A segment without "=" makes substring throw, which the empty
            // catch swallows, so no login call is made.
            if (pos > 0) {
                String params = result.substring(pos + 1);
                String[] segments = params.split("&");
                for (String seg : segments) {
                    int idx = seg.indexOf("=");
                    resultParam.put(URLDecoder.decode(seg.substring(0, idx), "UTF-8"), URLDecoder.decode(seg.substring(idx + 1), "UTF-8"));
                }
            }
            // Always sends success true. On success the original, unparsed result opens in a web
            // view as a bar-code page; on error only a log line is written.
            scanLogin(resultParam.getStr("r"), resultParam.getStr("client_id"), true, new CmdCallback() {
                @Override
                public void onSuccess(OutBean outBean) {
                    WebviewParam params = new WebviewParam();
                    params.appId = "ERWEIMA";
                    params.type = CommTypeUtils.BAR_CODE;
                    params.url = result;
                    OpenUrlUtils.open(activity, params);
                }

                @Override
                public void onError(OutBean outBean) {
                    EMLog.e("ERROR,", outBean.getRealErrorMsg());
                }
            });
        } catch (Exception e) {
        }
    }
}

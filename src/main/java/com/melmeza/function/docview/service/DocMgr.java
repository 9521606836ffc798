/*
 * Loads a JSON document into a Bean, preferring the copy cached in a local file and otherwise
 * fetching it from a URL, then caching the response in that file on a separate thread. Results
 * reach the caller only through the CmdCallback, and every callback call is skipped when it is
 * null. queryDoc is a separate one-call request that passes a fixed service and action to
 * ShortConnection.
 */
package com.melmeza.function.docview.service;

import android.text.TextUtils;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.JsonUtils;

import java.io.File;
import java.io.FileWriter;

import org.apache.commons.io.IOUtils;

public class DocMgr {
    private static final String TAG = "DocMgr";

    /**
     * localFile is both the cache read here and the target written after a successful download, so
     * a later call with the same file skips the network.
     */
    public static void loadData(final File localFile, String url, final CmdCallback callBack) {
        // A non-empty local file short-circuits the network entirely; an empty one falls back to
        // the URL.
        String localResult = localFile.exists() && localFile.isFile() ? Lang.getContentFromLocalFile(localFile) : null;
        if (!TextUtils.isEmpty(localResult)) {
            Bean rtnBean = JsonUtils.toBean(localResult);
            if (callBack != null) {
                callBack.onSuccess(new OutBean().setData(rtnBean));
            }
        } else {
            ShortConnection.getHtmlFromUrl(url, null, new ShortConnHandler() {

                @Override
                public void onSuccess(OutBean outBean) {
                    String result = (String) outBean.getData();
                    if (!TextUtils.isEmpty(result)) {
                        // The write runs on its own thread and is not awaited, so the callback
                        // fires before the file is written, and a failed write is only logged.
                        saveFile(localFile, result);
                        Bean rtnBean = JsonUtils.toBean(result);
                        if (callBack != null) {
                            // The network OutBean is reused with its data replaced by the parsed
                            // Bean, whereas the cache path builds a fresh OutBean.
                            callBack.onSuccess(outBean.setData(rtnBean));
                        }
                    } else if (callBack != null) {
                        callBack.onError(outBean);
                    }
                }

                @Override
                public void onError(OutBean outBean) {
                    EMLog.e(TAG, outBean.getRealErrorMsg());
                    if (callBack != null) {
                        callBack.onError(outBean);
                    }
                }
            });
        }
    }

    private static void saveFile(final File file, final String content) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                FileWriter writer = null;
                try {
                    writer = new FileWriter(file);
                    writer.write(content);

                } catch (Exception e) {
                    EMLog.e(TAG, e.toString());
                } finally {
                    if (writer != null) {
                        IOUtils.closeQuietly(writer);
                    }
                }
            }
        }).start();

    }

    public static void queryDoc(ShortConnHandler handler) {
        ShortConnection.doAct("CC_OPEN_API_TEST", "queryDoc", null, handler);
    }
}

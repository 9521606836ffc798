/*
 * Prepares note HTML and its preview picture for saving to the server by swapping local attachment
 * paths for remote URLs. uploadHTMLEditorFile splits the elements via EditorHtmlHelper, replaces
 * already-known files at once, and uploads the rest with ShortConnection.batchUploadFile.
 * ReplaceHtmlToRemote does the text substitution and records each local-to-remote pair for the
 * editor. The handler gets onSuccess directly when nothing is left to upload; otherwise it gets
 * onStart, then onSuccess or onError from the upload callback.
 */
package com.melmeza.function.editor.manager;

import android.app.Activity;
import android.util.Log;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.editor.EditorUploadHandler;
import com.melmeza.function.editor.dao.RichEditorFile;
import com.melmeza.function.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class H5EditorServer {
    public static final String TAG = "H5Editor";

    public static void uploadHTMLEditorFile(final Activity activity, final String editorId, String srcHtml, List<Bean> list,
                                            String htmlPic, final EditorUploadHandler handler) {
        List<Bean> needUpLoadList = new ArrayList<>();
        List<Bean> noUpLoadList = new ArrayList<>();
        //过滤已上传的
        EditorHtmlHelper.getUploadFileFromHtml(editorId, list, needUpLoadList, noUpLoadList);
        // Known files are replaced first, so the upload callbacks start from HTML that already
        // contains those swaps.
        if (noUpLoadList.size() > 0) {
            ReplaceHtmlToRemote replaceHtmlToRemote = new ReplaceHtmlToRemote(htmlPic, srcHtml, noUpLoadList).invoke(editorId);
            srcHtml = replaceHtmlToRemote.getHtmlnew();
            htmlPic = replaceHtmlToRemote.getNewSmallPic();
        }
        // With nothing to upload, onStart is never called and the result goes straight to
        // onSuccess.
        if (needUpLoadList.size() == 0) {
            OutBean outBean1 = new OutBean();
            outBean1.set("content", srcHtml);
            outBean1.set("pic", htmlPic);
            handler.onSuccess(outBean1);
            return;
        }
        final String finalSrcHtml = srcHtml;
        final String finalHtmlPic = htmlPic;
        handler.onStart();
        ShortConnection.batchUploadFile(needUpLoadList, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                Log.i("uploadHTMLEditorFile", "文件上传成功====" + outBean.toString());
                // Only beans in needUpLoadList that carry SERV_FILE_ID at this point are replaced.
                // The rest keep their local path in the HTML.
                ReplaceHtmlToRemote replaceHtmlToRemote = new ReplaceHtmlToRemote(finalHtmlPic, finalSrcHtml, needUpLoadList).invoke(editorId);
                String htmlnew = replaceHtmlToRemote.getHtmlnew();
                String newSmallPic = replaceHtmlToRemote.getNewSmallPic();
                Log.i("uploadHTMLEditorFile", "html----" + finalSrcHtml);
                Log.i("uploadHTMLEditorFile", "htmlnew----" + htmlnew);
                OutBean outBean1 = new OutBean();
                outBean1.set("content", htmlnew);
                outBean1.set("pic", newSmallPic);
                handler.onSuccess(outBean1);

            }

            @Override
            public void onError(OutBean outBean) {
                Log.i("uploadHTMLEditorFile", "没有上传成功");
                // Even on error, beans that did get a server id are substituted. content and pic
                // go into the error bean only when the HTML actually changed; otherwise it is
                // empty.
                ReplaceHtmlToRemote replaceHtmlToRemote = new ReplaceHtmlToRemote(finalHtmlPic, finalSrcHtml, needUpLoadList).invoke(editorId);
                String htmlnew = replaceHtmlToRemote.getHtmlnew();
                String newSmallPic = replaceHtmlToRemote.getNewSmallPic();
                Log.i("uploadHTMLEditorFile", "html----" + finalSrcHtml);
                Log.i("uploadHTMLEditorFile", "htmlnew----" + htmlnew);
                OutBean outBean1 = new OutBean();
                if (!finalSrcHtml.equals(htmlnew)) {
                    outBean1.set("content", htmlnew);
                    outBean1.set("pic", newSmallPic);
                }
                handler.onError(outBean1);
            }
        });
    }

    /**
     * Holds one substitution pass. Construct it with the preview picture, the HTML and the beans,
     * call invoke, then read getHtmlnew and getNewSmallPic, which stay null until invoke runs.
     */
    public static class ReplaceHtmlToRemote {
        private String newSmallPic;
        private String smallPic;
        private String html;
        private List<Bean> list;
        private String htmlnew;

        public ReplaceHtmlToRemote(String smallPic, String html, List<Bean> list) {
            this.smallPic = smallPic;
            this.html = html;
            this.list = list;
        }

        public String getNewSmallPic() {
            return newSmallPic;
        }

        public String getHtmlnew() {
            return htmlnew;
        }

        public ReplaceHtmlToRemote invoke(String editorId) {
            newSmallPic = smallPic;
            htmlnew = html;
            // Each bean with a SERV_FILE_ID replaces every occurrence of its FILE_PATH with the
            // URL from getRemoteFileUrl2. The preview picture changes only when it equals that
            // path exactly.
            for (Bean bean : list) {
                String srcPath = bean.getStr("FILE_PATH");
                String servFileId = bean.getStr("SERV_FILE_ID");
                if (StringUtils.isEmpty(servFileId)) {
                    continue;
                }
                String remoteFileUrl = FileUtils.getRemoteFileUrl2(servFileId);
                htmlnew = htmlnew.replace(srcPath, remoteFileUrl);
                if (smallPic.equals(srcPath)) {
                    newSmallPic = remoteFileUrl;
                }
                // Also stores the pair for the editor, and saveEditorFile skips it if an identical
                // record is already in the loaded list. A new manager is built for each bean, so
                // the database is read again each time.
                RichEditorFileMgr fileMgr = RichEditorFileMgr.getInstance(editorId);
                RichEditorFile richEditorFile = new RichEditorFile();
                richEditorFile.remoteUrl = remoteFileUrl;
                richEditorFile.localPath = srcPath;
                fileMgr.saveEditorFile(richEditorFile);
            }
            return this;
        }

    }
}

/*
 * Turns stored note HTML into HTML that points at locally downloaded attachments, and sorts note
 * elements into those that still need upload and those already mapped to a server file.
 * getLocalHtml finds the remote URLs, checks them against the editor's RichEditorFileMgr records,
 * and either substitutes local paths at once or passes the missing ones to downLoadUrls. After a
 * download succeeds, the new records are saved and getLocalHtml runs again on the same content, so
 * the second pass can use the new records. Results go only through the CmdCallback.
 */
package com.melmeza.function.editor.manager;

import android.util.Log;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.editor.TypeEnum;
import com.melmeza.function.editor.dao.RichEditorFile;
import com.melmeza.function.task.FileDownLoad;
import com.melmeza.function.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditorHtmlHelper {

    public static void getLocalHtml(String noteContentSrc, String editorId, CmdCallback callback) {
        Log.i("H5Editor", "准备对HTML中的资源文件进行下载并将远端URL替换为本地路径+++EditorHtmlHelper-getLocalHtml");
        String noteContent = noteContentSrc;
        // The asset-folder prefix is stripped here, and this stripped text is what every later
        // replacement and callback receives.
        noteContent = noteContent.replace("file:///android_asset/WNNote/", "");
        //若内容中不包含远程的URL直接返回
        if (!noteContent.contains("@CURRENT_HOST@") && !noteContent.contains(ServiceContext.getHttpServer())) {
            OutBean outBean = new OutBean();
            outBean.setData(noteContent);
            callback.onSuccess(outBean);
            return;
        }
        // The @CURRENT_HOST@ placeholder is resolved only in this copy, which is used for URL
        // scanning. noteContent keeps the placeholder and is what gets replaced and passed on.
        String reponseDate = noteContent;
        if (StringUtils.isNotEmpty(reponseDate)) {
            reponseDate = (reponseDate.replaceAll("@CURRENT_HOST@" , ServiceContext.getHttpServer()));
        }
        //获取所有的URL
        ArrayList<String> urls = getAllUrlFromHtml(reponseDate);
        RichEditorFileMgr fileMgr = RichEditorFileMgr.getInstance(editorId);
        //获取数据库中所有的文件对应的URL地址，筛选出还需下载的文件
        //根据远端地址覆盖本地地址
        List<RichEditorFile> richEditorFileList = fileMgr.getAllRichEditorFile();
        ArrayList<String> noDownUrl = new ArrayList<>();//还未下载(数据库中不存在本地的地址)的资源文件的远端url
        noDownUrl.addAll(urls);
        // A URL leaves noDownUrl when any stored remoteUrl, normalized by
        // FileUtils.getRemoteFileUrl, equals it exactly. For example, two distinct URLs with one
        // of them recorded leaves one URL to download.
        for (String url : urls) {
            for (RichEditorFile richEditorFile : richEditorFileList) {
                if (FileUtils.getRemoteFileUrl(richEditorFile.remoteUrl).equals(url)) {
                    noDownUrl.remove(url);
                }
            }
        }
        // The replacement uses the raw stored remoteUrl, not its normalized form, so only text
        // that contains it literally is rewritten.
        if (noDownUrl.size() == 0) {
            for (RichEditorFile richEditorFile : richEditorFileList) {
                noteContent = noteContent.replace(richEditorFile.remoteUrl, richEditorFile.localPath);
            }
            OutBean outBean = new OutBean();
            outBean.setData(noteContent);
            callback.onSuccess(outBean);
        } else {
            downLoadUrls(noteContent, editorId, callback, fileMgr, noDownUrl);
        }

    }

    /**
     * The query string is cut only to name the file. For example, ".../abc?x=1" gives the local
     * path <files dir>/editor/file/<editorId>/<id of .../abc>, while the full URL is still the one
     * downloaded.
     */
    private static void downLoadUrls(String noteContent, String editorId, CmdCallback callback, RichEditorFileMgr fileMgr, ArrayList<String> noDownUrl) {
        ArrayList<FileDownLoad.DownFileInfo> downloadFiles = new ArrayList<>();
        for (String url : noDownUrl) {
            String newUrl = url;
            //若是带拼接参数的URL则拆分
            if (url.contains("?")) {
                int i = url.indexOf("?");
                newUrl = url.substring(0, i);
            }

            String remoteFileId = FileUtils.getRemoteFileId(newUrl);
            String localPath = StorageHelper.getInstance().getFilePath().getAbsolutePath() + "/editor/file/" + editorId
                    + "/" + remoteFileId;
            FileDownLoad.DownFileInfo downFileInfo = new FileDownLoad.DownFileInfo();
            downFileInfo.remoteUrl = url;
            downFileInfo.localPath = localPath;
            downloadFiles.add(downFileInfo);
        }
        FileDownLoad.getInstance().downLoad(downloadFiles, new FileDownLoad.RHFileDownLoadListener() {
            @Override
            public void onSuccess(BaseDownloadTask task) {
                ArrayList<RichEditorFile> richEditorFiles = new ArrayList<>();
                for (FileDownLoad.DownFileInfo downloadFile : downloadFiles) {
                    RichEditorFile richEditorFile = new RichEditorFile();
                    richEditorFile.editorId = editorId;
                    richEditorFile.localPath = downloadFile.localPath;
                    richEditorFile.remoteUrl = FileUtils.getRemoteFileUrl2(downloadFile.remoteUrl);
                    richEditorFiles.add(richEditorFile);
                }
                fileMgr.batchSaveEditorFiles(richEditorFiles);
                getLocalHtml(noteContent, editorId, callback);
            }

            @Override
            public void onProgress(BaseDownloadTask task, long percent) {

            }

            @Override
            public void onError(ArrayList<FileDownLoad.DownFileInfo> task, Throwable e) {
                callback.onError(new OutBean());
            }
        });

    }

    /**
     * 从html中获取URL
     *
     * @param reponseDate html内容
     * @return 返回所有的url地址
     */
    private static ArrayList<String> getAllUrlFromHtml(String reponseDate) {
        ArrayList<String> urls = new ArrayList<>();
        String reg = "((http[s]{0,1}|ftp)://[a-zA-Z0-9\\.\\-]+\\.([a-zA-Z]{2,4})(:\\d+)?(/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?)|(www.[a-zA-Z0-9\\.\\-]+\\.([a-zA-Z]{2,4})(:\\d+)?(/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?)";
        Pattern p = Pattern.compile(reg);
        Matcher m = p.matcher(reponseDate);
        while (m.find()) {
            boolean flag = false;
            String url = m.group();
            for (String s : urls) {
                if (url.equals(s)) {
                    flag = true;
                    break;
                }
            }
            if (!flag) {
                urls.add(url);
            }
        }
        return urls;
    }

    /**
     * 获取待上传的文件和已保存在数据库的文件列表
     *
     * @param editorId     笔记标识
     * @param srcData      Html原始数据
     * @param needUpLoadList 待上传列表
     * @param noUpLoadList 已保存的文件列表
     */
    public static void getUploadFileFromHtml(String editorId, List<Bean> srcData, List<Bean> needUpLoadList, List<Bean> noUpLoadList) {
        RichEditorFileMgr fileMgr = RichEditorFileMgr.getInstance(editorId);
        for (Bean bean : srcData) {
            // Only voice, image and local element types carry a file. Voice reads voiceFileSrc,
            // image and local read src, and every other type is skipped and lands in neither list.
            int type = bean.getInt("type");
            String localPath;
            switch (TypeEnum.valueOf(type)) {
                case voice:
                    localPath = bean.getStr("voiceFileSrc");
                    break;
                case image:
                case local:
                    localPath = bean.getStr("src");
                    break;
                default:
                    continue;
            }
            RichEditorFile remoteUrl = fileMgr.getAllInfoByLocalPath(localPath);
            // FILE_PATH is set on every kept bean. SERV_FILE_ID is copied from a matching stored
            // record, and ReplaceHtmlToRemote.invoke only substitutes beans that carry that value.
            bean.set("FILE_PATH", localPath);
            if (remoteUrl == null) {
                //附件想上传到服务器
                needUpLoadList.add(bean);
            } else {
                //有本地地址对应的远端地址
                bean.set("SERV_FILE_ID", remoteUrl.remoteUrl);
                noUpLoadList.add(bean);
            }
        }
    }
}

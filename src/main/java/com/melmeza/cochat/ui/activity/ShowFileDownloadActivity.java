/*
 * Downloads one remote file described by the launching intent, shows its percentage and opens it
 * when done. onCreate works out the local target path, then download() fetches into a "copy_"
 * sibling file. On success that file is renamed, its path is recorded and the file record is
 * saved. Progress lives in a static map keyed by file id, so a screen opened for a file already in
 * that map only shows the stored percentage and starts no second transfer. The static curActivity
 * points at the latest screen, and callbacks touch views only when that screen shows the same file
 * id.
 */
package com.melmeza.cochat.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.HttpPostProgressHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.bodyui.MailFileHelper;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.echat.R;
import com.melmeza.function.file.FileMgr;
import com.melmeza.function.file_cache.LocalFileBean;
import com.melmeza.function.jobTask.TaskUtils;
import com.melmeza.function.mail.service.MailFileMgr;
import com.melmeza.function.news.utils.LogUtil;
import com.melmeza.function.utils.FileUtils;

import java.io.File;
import java.util.HashMap;

public class ShowFileDownloadActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_file);
        LogUtil.i("dzw", "ShowFileDownloadActivity onCreate()...");

        curActivity = this;
        TextView percentText = (TextView) findViewById(R.id.current_progress);

        // The label starts as the downwaiting format filled with "0%"; the callbacks later refill
        // it with the current percentage.
        percentText.setText(getString(com.melmeza.base.R.string.downwaiting,"0%"));
        TextView load_filename=(TextView)findViewById(R.id.load_filename);
        ImageView load_fileicon=(ImageView)findViewById(R.id.load_fileicon);
        final String path;
        final String fileId_;
        // The file record arrives as a serializable HashMap under FIlE_BEAN. Its FILEID drives the
        // icon, the local name, the remote URL and the progress key. Its PATH, when set, is the
        // preferred local location.
        HashMap dataBean = (HashMap) getIntent().getSerializableExtra(FIlE_BEAN);
        localFileBean = new LocalFileBean(dataBean);
        final String fileId = localFileBean.getFILEID();
        currentFileId=localFileBean.getFILEID();
        path = localFileBean.getPATH();
        final String fileName=getIntent().getStringExtra(FILE_NAME);

        if(StringUtils.isNotEmpty(fileName)){
            load_filename.setText(fileName);
            String suffix = FileUtils.getFileSuffix(fileName);
            try {
                // The suffix is looked up in TaskUtils.fileType to pick an icon, and 0 falls back
                // to the unknown-file icon. For the picture icon, an image URL of size 200 for the
                // file id is loaded. A lookup exception is only logged.
                int res=TaskUtils.fileType.getInt(suffix);
                if(res==0)res=R.drawable.app_attach_file_icon_unknow;
                if(res== R.drawable.app_attach_file_icon_pic){
                    String url= ImagebaseUtils.getImageUrl(fileId,"200");
                    ImageLoaderService.getInstance().displayImage(url,load_fileicon,ImageLoaderParam.getDefaultImageParam());
                }else{
                    load_fileicon.setImageResource(res);
                }
                load_fileicon.setImageResource(res);
            } catch (Exception e) {
                EMLog.i("error",e.toString());
            }

        }
        final String filePath;
        // Without a stored PATH, the local name is built from the file id and file name. If none
        // can be built, a toast is shown and no download starts.
        if(TextUtils.isEmpty(path)){
            String localFileName=FileUtils.getLocalFileName(fileId,fileName);
            if(StringUtils.isEmpty(localFileName)){
                ToastUtils.shortMsg("\u6587\u4ef6\u65e0\u540e\u7f00\uff0c\u4e0b\u8f7d\u5931\u8d25\uff01");
                return;
            }
            filePath= FileUtils.getLocalFilePathFromFileId(localFileName);
        }else{
            // A stored PATH is kept only when its last segment has a dot, e.g. "/x/report.pdf". A
            // segment like "abc", or an empty one after a trailing slash, makes the code rebuild
            // the name from the file id. If that also fails, it returns silently.
            String aLocalFileName=path.substring(path.lastIndexOf("/")+1);
            if(StringUtils.isEmpty(aLocalFileName) || ! aLocalFileName.contains(".")){
                String localFileName=FileUtils.getLocalFileName(fileId,fileName);
                if(StringUtils.isEmpty(localFileName))return;
                filePath= FileUtils.getLocalFilePathFromFileId(localFileName);
            }else
                filePath = path;
        }
        final File localFile = new File(filePath);
        final String remoteUrl = FileUtils.getRemoteFileUrl(fileId);
        // download into a "copy_" temporary file; it is renamed once the download succeeds
        final File localFile_fu = new File(localFile.getParent(), "copy_"+localFile.getName());
        fileId_ = fileId;
        LogUtil.i("dzw", "ShowFileDownloadActivity download()...");
        download(fileId_, fileName, localFile_fu, remoteUrl);
    }

    public static String FIlE_BEAN = "FIlE_BEAN";
    public static final String FILE_NAME = "FILE_NAME";
    /**
     * Shared by all instances: it is set in onCreate and cleared in onDestroy. Callbacks of a
     * download started by an earlier screen therefore reach whichever screen is current, or none.
     */
    private static ShowFileDownloadActivity curActivity = null;
    /**
     * Maps a file id to its last reported percent. An entry exists only from the first progress
     * callback until success or error, and isExist() treats its presence as a running transfer.
     */
    public static HashMap<String, Integer> fileId_progress = new HashMap<String, Integer>();
    private String currentFileId;
    private LocalFileBean localFileBean;

    private void download(final String fileId, final String fileName, final File localFile, String remoteUrl){

        // A known id only restores the stored percentage here. The running transfer's callbacks
        // keep this screen updated because curActivity now points to it.
        if (this.isExist(fileId)) {
            ((ProgressBar) this.findViewById(R.id.load_progressBar)).setProgress(fileId_progress.get(fileId));
            ((TextView) this.findViewById(R.id.current_progress)).setText(getString(com.melmeza.base.R.string.downwaiting,String.valueOf(fileId_progress.get(fileId)) + "%"));
        }else{
            try {
                Thread.sleep(500);
            }catch (Exception e){

            }

            ShortConnection.download(remoteUrl, localFile, new HttpPostProgressHandler() {
                @Override
                public void onProgress(final long percent) {
                    // Progress is applied through the app's global handler. Removing before
                    // putting leaves the map holding only the latest percent as an int.
                    EChatApp.getInstance().getGlobalHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            fileId_progress.remove(fileId);
                            fileId_progress.put(fileId, (int)percent);
                            if (curActivity != null && fileId.equals(curActivity.currentFileId)) {
                                ((ProgressBar) curActivity.findViewById(R.id.load_progressBar))
                                        .setProgress(fileId_progress.get(fileId));
                                ((TextView) curActivity.findViewById(R.id.current_progress)).setText(getString(com.melmeza.base.R.string.downwaiting,String.valueOf(fileId_progress.get(fileId)) + "%"));
                            }
                        }
                    });
                }
                @Override
                public void onSuccess(OutBean outBean) {
                    // Strips the "copy_" prefix to get the final name in the same directory, e.g.
                    // "copy_report.pdf" becomes "report.pdf". That absolute path is then recorded
                    // with MailFileMgr.
                    File finalFile = new File(localFile.getParent(), localFile.getName().substring("copy_".length()));
                    localFile.renameTo(finalFile);
                    MailFileMgr.saveFilePath(fileId, finalFile.getAbsolutePath());
                    EChatApp.getInstance().getGlobalHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (curActivity != null && fileId.equals(curActivity.currentFileId)) {
                                ((TextView) curActivity.findViewById(R.id.current_progress)).setText(getString(com.melmeza.base.R.string.downwaiting,"100%"));
                            }
                            // Dropping the id means a later screen for this file starts a new
                            // download rather than showing old progress.
                            fileId_progress.remove(fileId);
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                            }
                            // The record is saved only while a screen is still alive; the file is
                            // opened only on a screen for this same file.
                            if (curActivity != null) {
                                //将下载好的文件存入localfilebean,保存到file集合
                                if (fileId.equals(curActivity.currentFileId)) {
                                    MailFileHelper.openFile(finalFile, fileName,curActivity);
                                }
                                // Size and path are written into the localFileBean of the screen
                                // that started the download, not that of curActivity, before
                                // FileMgr.save stores it.
                                localFileBean.set("FILE_SIZE", finalFile.length());
                                localFileBean.set("PATH", finalFile.getAbsolutePath());
                                FileMgr.save(localFileBean);
                            }
                        }
                    });
                }
                @Override
                public void onError(final OutBean outBean) {
                    // A failed transfer deletes the partial "copy_" file and its map entry, so a
                    // retry starts fresh. The message is shown on the UI thread, and finish()
                    // closes the screen that started the download.
                    if(localFile.exists() && localFile.isFile())localFile.delete();
                    final String errorMsg = getResources().getString(com.melmeza.base.R.string.Failed_to_download_file);
                    fileId_progress.remove(fileId);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LogUtil.i("dzw", "ShowFileDownloadActivity runOnUiThread()...showShortMsg()...");
                            showShortMsg(errorMsg);
                            EMLog.e(errorMsg, errorMsg + outBean.getRealErrorMsg() +"fileId"+fileId+"filename"+fileName);
                        }
                    });
                    finish();
                }
            });
        }

    }

    @Override
    protected void onDestroy() {
        curActivity = null;
        super.onDestroy();
    }
    /**
     * Returns true when fileId is a key of the progress map; an empty map gives false.
     */
    private boolean isExist(String fileId){
        boolean flag=false;
        if(fileId_progress.size()>0)
            for (String str: fileId_progress.keySet()) {
                if(str.equals(fileId)){
                    flag=true;
                }
            }
        return flag;
    }

}

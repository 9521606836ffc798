/*
 * Wraps the FileDownloader library to fetch one file, or a set of files started together, and
 * reports through RHFileDownLoadListener. Each task carries the caller's listener as its tag. One
 * DownloadListener counts completed and failed tasks, so success or failure is reported once, when
 * the counts reach the task total. A single download gets a new listener whose total stays at one.
 * The batch method sets the total to the list size.
 */
package com.melmeza.function.task;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileDownLoad {

    private  static FileDownLoad downLoadService = new FileDownLoad();

    public static FileDownLoad getInstance(){
      return downLoadService;
    }

    /**
     * Progress is a rounded percentage of bytes. onError receives every failed file but only one
     * Throwable.
     */
    public interface RHFileDownLoadListener {
        void onProgress(BaseDownloadTask downLoadEntity, long procent);
        void onSuccess(BaseDownloadTask baseDownloadTask);
        void onError(ArrayList<DownFileInfo> errorfiles, Throwable e);
    }

    /**
     * 供下载的文件信息：网址和指定本地保存位置
     */
    public static class DownFileInfo{
        public String remoteUrl;
        public String localPath;

    }
    /**
     * Builds one task that writes to localUrl's path, retries once and downloads again even if the
     * file already exists. The caller's listener goes in as the tag so the shared callbacks can
     * reach it.
     */
    public void downLoad(String remoteUrl, File localUrl, RHFileDownLoadListener rhFileDownLoadListener) {
        BaseDownloadTask url = FileDownloader.getImpl().create(remoteUrl);
        url.setPath(localUrl.getPath())
                .setCallbackProgressTimes(300)// 设置FileDownloadListener#progress的回调频率。该参数表示FileDownloadListener#progress回调的最多次数。
                .setMinIntervalUpdateSpeed(400) // 设置回调间的最小间隔，以至于速度下载速度可以更加平滑。
                .setAutoRetryTimes(1) // 自动重试
                .setForceReDownload(true) // 强制重新下载
                .setTag(rhFileDownLoadListener) // 错误的时候，返回的里面
                .setListener(new DownloadListener()) // 设置回调
                .start();

    }

    /**
     * 多文件下载回调
     * @param remoteUrl
     * @param rhFileDownLoadListener
     */
    public void downLoad( List<DownFileInfo> remoteUrl, RHFileDownLoadListener rhFileDownLoadListener) {
        // One listener serves the whole queue. Its total is the list size, so completed and error
        // can tell when every task has ended.
        DownloadListener downloadListener = new DownloadListener();
        downloadListener.setTotalTaskNum(remoteUrl.size());
        FileDownloadQueueSet queueSet = new FileDownloadQueueSet(downloadListener);
        List<BaseDownloadTask> tasks = new ArrayList<>();
        // Each task carries the same caller listener as its tag. With an empty list no task is
        // created, so no completed or error call reaches the listener.
        for (int i = 0; i < remoteUrl.size(); i++) {
            tasks.add(FileDownloader.getImpl().create(remoteUrl.get(i).remoteUrl)
                    .setTag(rhFileDownLoadListener)
                    .setPath(remoteUrl.get(i).localPath));
        }
        queueSet.disableCallbackProgressTimes(); // 队列任务不回调每个任务的`FileDownloadListener#progress`, 只关心每个任务是否完成
        queueSet.setAutoRetryTimes(1); // 所有任务在下载失败的时候都自动重试一次
        queueSet.downloadTogether(tasks); // 设置整体下载
        queueSet.start();

    }


    /**
     *下载回调
     */
    class DownloadListener extends FileDownloadListener {

        /**
         * Stays at one on the single-file path, where setTotalTaskNum is never called.
         */
        private  int totalTaskNum =1 ;  // 下载任务的总数。
        private  int completedTaskNum = 0; //完成的任务个数。
        private  int errorTaskNum = 0; //失败的任务个数。
        /**
         * Failed files, in the order their errors arrive, are passed whole to onError.
         */
        ArrayList<DownFileInfo> errorFiles = new ArrayList<>();
        private Throwable lastError; // 最近一次失败的异常。

        public void setTotalTaskNum(int totalTaskNum) {
            this.totalTaskNum = totalTaskNum;
        }

        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) { }

        @Override
        protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {}

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            // For example, 512 of 2048 bytes gives 25.0, which is rounded to 25 before it is
            // passed on.
            Double pec = soFarBytes / (totalBytes * 1.00d) *100;
            RHFileDownLoadListener downLoadListener = (RHFileDownLoadListener) task.getTag();
            if (downLoadListener != null){
                downLoadListener.onProgress(task,Math.round(pec));
            }
        }

        @Override
        protected void blockComplete(BaseDownloadTask task) { }

        @Override
        protected void retry(final BaseDownloadTask task, final Throwable ex, final int retryingTimes, final int soFarBytes) { }

        @Override
        protected void completed(BaseDownloadTask task) {
            // onSuccess fires only if every task completed; a single failure means this listener
            // never reports success.
            completedTaskNum++;
            if (totalTaskNum==completedTaskNum){
                RHFileDownLoadListener downLoadListener = (RHFileDownLoadListener) task.getTag();
                if (downLoadListener != null){
                    downLoadListener.onSuccess(task);
                }
            } else if ((errorTaskNum + completedTaskNum) == totalTaskNum && errorTaskNum > 0) {
                RHFileDownLoadListener downLoadListener = (RHFileDownLoadListener) task.getTag();
                if (downLoadListener != null) {
                    downLoadListener.onError(errorFiles, lastError);
                }
            }
        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) { }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            errorTaskNum++;
            lastError = e;
            // Copies the failed task's URL and path into a new DownFileInfo, so onError returns
            // the same pair the task was created with.
            DownFileInfo downFileInfo = new DownFileInfo();
            downFileInfo.localPath =task.getPath();
            downFileInfo.remoteUrl =task.getUrl();
            errorFiles.add(downFileInfo);
            // Fires once, when the last task to finish is a failure, with all failed files but
            // only that task's Throwable. If the last task completes after earlier errors, completed
            // fires onError with the most recent Throwable.
            if( (errorTaskNum+completedTaskNum)==totalTaskNum && errorTaskNum>0 ) {
                RHFileDownLoadListener downLoadListener = (RHFileDownLoadListener) task.getTag();
                if (downLoadListener != null) {
                    downLoadListener.onError(errorFiles, e);
                }
            }
        }

        @Override
        protected void warn(BaseDownloadTask task) { }
    }
}

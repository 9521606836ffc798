/*
 * One shared instance downloads a URL to a file in the temp folder. On success it copies that file
 * to the target and then deletes it. taskList holds the URLs in flight: it is filled in the
 * synchronized downLoad and emptied in the download callbacks. A repeat request for a URL that is
 * still downloading returns at once, and its handler gets no callback.
 */
package com.melmeza.function.task;

import android.util.Log;

import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.HttpPostProgressHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.function.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
*   类描述：下载服务，作用是，下载文件，先下载到临时文件夹，成功后复制到指定位置
*             现在在下载列表里面有的同一地址，就不在下载。
*/
public class DownLoadService implements DownLoadInte {
    private  static  DownLoadService downLoadService = new DownLoadService();
    public static DownLoadService getInstance(){
      return downLoadService;
    }
    // 正在下载的任务列表，下载成功或失败后移除。
    ArrayList<String> taskList = new ArrayList<>();


    /**
     * Read once when the singleton is built, so a later change to the temp folder path is not
     * picked up.
     */
    String temporaryDownLoadFolder=  FileUtils.getFileTempTUrl();

    /**
     *
     * @param remoteUrl 需要下载的文件的网址
     * @param localUrl 需要下载到下面的地址
     * @param progressHandler 其中的过程数据的回调
     * 本方法线程安全
     */
    @Override
    public synchronized  void downLoad(String remoteUrl,  File localUrl, HttpPostProgressHandler progressHandler) {

        // sb only gathers the current task list for the log line below; it has no effect on the
        // download.
        StringBuilder sb = new StringBuilder();
        for (String s:taskList
             ) {
            sb.append(s + "+");
        }
        // A duplicate request ends here silently, so its progressHandler never receives progress,
        // success or error.
        if(isExist(remoteUrl)){
            return;
        }
        //下载到临时路径同名文件唯一
        String path = (localUrl).getPath();
        // The temp file name is built from the whole target path, e.g. /a/b/c.apk becomes the temp
        // folder plus /_a_b_c.apk, so different targets never share a temp file.
        final File tempFile = new File(temporaryDownLoadFolder + "/" + path.replace("/", "_"));

        // Added before the network call so that a concurrent request for the same URL is rejected.
        // Each callback removes the URL again.
        taskList.add(remoteUrl);

        Log.i("DownLoadService","下载任务现在有："+sb.toString()+"--"+taskList.size()+"准备下载的是"+ remoteUrl);

        ShortConnection.download(remoteUrl, tempFile, new HttpPostProgressHandler() {
            @Override
            public void onProgress(long count) {
                if (progressHandler==null){
                    return ;
                }
                progressHandler.onProgress(count);
            }

            @Override
            public void onSuccess(OutBean outBean) {
                Log.i("DownLoadService","下载成功。。" + remoteUrl);
                // The URL is removed before copying, so a new request for it can start while this
                // copy is still running.
                taskList.remove(remoteUrl);
                // A failed copy is only printed. The temp file is still deleted and the caller
                // still gets onSuccess.
                try {
                    //下载结束后复制到目标位置，再删除临时文件
                    FileUtils.copyFile(tempFile,localUrl); //通过文件路径  复制
                } catch (IOException e) {
                    e.printStackTrace();
                }
                FileUtils.delFile( tempFile);
                taskList.remove(remoteUrl);
                if (progressHandler==null){
                    return;
                }
                progressHandler.onSuccess(outBean);

            }

            @Override
            public void onError(OutBean outBean) {
                Log.i("DownLoadService","下载失败。。" + remoteUrl);
                taskList.remove(remoteUrl);
                if (progressHandler==null){
                    return;
                }
                // With a handler, the failure is reported to the caller; without one it stops.
                progressHandler.onError(outBean);
            }
        });

    }


    /**
     * Matches by string equality against the in-flight list and returns a boxed Boolean.
     */
    public Boolean isExist(final String remoteUrl){
        // 校验是否在下载列表中
        if(taskList.contains(remoteUrl)){
            return true;
        }
       return false;
    }
}

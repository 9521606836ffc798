/*
 * Downloads a file through the system DownloadManager and, once it finishes, opens it with a
 * viewer chosen from its file suffix. downloadAPK first checks that the system downloads provider
 * is enabled. If it is not, downloadAPK sends the user to settings; otherwise it calls download,
 * which checks storage permission, enqueues the request and registers the completion receiver. The
 * receiver calls checkStatus, which looks up the stored downloadId and, on success, opens the file
 * through getViewIntent and unregisters itself. downloadManager and downloadId are shared state
 * written by download and read by checkStatus, so a second download call replaces the id that
 * later broadcasts check.
 */
package com.melmeza.cochat.utils;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.Toast;
import com.melmeza.cochat.ui.RHFileProvider;
import com.melmeza.echat.R;
import com.melmeza.function.news.utils.LogUtil;

import hei.permission.EasyPermissions;

import java.io.File;

public class DownLoadApkUtils {

    /**
     * Obtained in download just before enqueue; checkStatus queries it, so it is only valid after
     * a request has been enqueued.
     */
    private DownloadManager downloadManager;
    /**
     * Id returned by enqueue. The completion broadcast fires for any download, but checkStatus
     * filters its query on this id, so only this download's status is acted on.
     */
    private long downloadId;
    private Context mContext;
    private String fileName = "";
    private String url = "";


    /**
     * The context builds an AlertDialog, starts activities and registers the receiver, so it
     * should be an Activity; it is held for the life of this object.
     */
    public DownLoadApkUtils(Context context) {
        this.mContext = context;
    }

    /**
     * 下载APK
     *
     * @param url
     * @param name
     */
    public void downloadAPK(final String url, final String name) {
        PackageManager pm = mContext.getPackageManager();

        //该方法用于判断APP是否被禁用
        int state = pm.getApplicationEnabledSetting("com.android.providers.downloads");
        // Any of the three disabled states means DownloadManager cannot run, so nothing is
        // enqueued. The dialog only offers the settings page and does not retry the download
        // afterwards.
        if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED ||
                state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER ||
                state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
            //系统下载管理器被禁用，提示跳转到设置

            AlertDialog.Builder
                    builder = new AlertDialog.Builder(mContext)
                    .setTitle("温馨提示")
                    .setMessage("系统下载管理器被禁止，需手动打开")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Tries the downloads provider's own details page first; if no
                            // activity handles that intent, falls back to the general application
                            // list.
                            try {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.parse("package:com.android.providers.downloads"));
                                mContext.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                mContext.startActivity(intent);
                            }
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        } else {
            // Provider enabled or in its default state, so go on to the permission checks and
            // enqueue.
            download(url, name);
        }
    }

    /**
     * @param mContext
     * @description 跳转到系统设置界面，安装未知应用
     */
    private void startInstallPermissionSettingActivity(Context mContext) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        mContext.startActivity(intent);
    }

    /**
     * 下载APK
     *
     * @param url  下载链接
     * @param name 文件名
     */
    private void download(final String url, final String name) {

        this.url = url;
        this.fileName = name;

        // Without storage permission nothing is enqueued: the request is made with code 0 and the
        // method returns, so downloadAPK must be called again once permission is granted.
        if (!EasyPermissions.hasPermissions(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            EasyPermissions.requestPermissions(mContext, mContext.getString(R.string.WRITE_EXTERNAL_STORAGE), 0, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return;
        }


        if (!EasyPermissions.hasPermissions(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            EasyPermissions.requestPermissions(mContext, mContext.getString(R.string.READ_EXTERNAL_STORAGE), 0, Manifest.permission.READ_EXTERNAL_STORAGE);
            return;
        }


        // The file is saved in the public Downloads directory under name, so name should carry its
        // extension; checkStatus later takes the suffix from the local URI to pick a MIME type.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setAllowedOverRoaming(false);//漫游网络是否可以下载
        //在通知栏中显示，默认就是显示的
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        // The description depends only on whether url ends with .apk: for example, ".../app.apk"
        // gives "Apk Downloading", while ".../app.apk?v=2" does not end in .apk and gets "file
        // Downloading".
        request.setTitle(name);

        //设置description字样
        if (url.endsWith(".apk")) {
            request.setDescription("Apk Downloading");
        } else {
            request.setDescription("file Downloading");
        }

        request.setVisibleInDownloadsUi(true);
        Log.e("downloadAPK", "getAbsolutePath:" + mContext.getFilesDir().getAbsolutePath());
        //设置下载的路径
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);

        //获取DownloadManager
        downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);

        // enqueue returns the id at once, and the receiver is registered after it so the first
        // broadcast already has an id to query. The receiver is unregistered only in the success
        // branch of checkStatus.
        downloadId = downloadManager.enqueue(request);
        //注册下载广播
        mContext.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }


    //检查下载状态
    private void checkStatus() {
        // Filters on the single stored id, so the cursor holds at most one row; if no row matches,
        // nothing happens and the cursor is closed.
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);//筛选下载任务，传入任务ID，可变参数
        Cursor c = downloadManager.query(query);
        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            // Paused, pending and running do nothing, since the broadcast may have come from
            // another download finishing.
            switch (status) {
                case DownloadManager.STATUS_PAUSED:
                    break;
                case DownloadManager.STATUS_PENDING:
                    break;
                case DownloadManager.STATUS_RUNNING:
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    // 下载完成，打开下载的文件
                    String downLoadFileUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    LogUtil.i("dzw", "下载完成 downLoadFileUri=" + downLoadFileUri);
                    // COLUMN_LOCAL_URI is a file URI; its path becomes a File that getViewIntent
                    // can wrap for the viewer.
                    if (downLoadFileUri != null && StringUtils.isNotEmpty(downLoadFileUri)) {
                        Uri downloadFileUri = Uri.parse(downLoadFileUri);
                        if (downloadFileUri != null) {
                            // The suffix keeps its dot, e.g. ".../Download/app.apk" gives ".apk",
                            // which FileTypeUtil.getType turns into the MIME type for the intent.
                            int i = downLoadFileUri.lastIndexOf(".");
                            String suffix = downLoadFileUri.substring(i);
                            String type = FileTypeUtil.getType(suffix);

                            File file = new File(downloadFileUri.getPath());

                            Intent viewIntent = getViewIntent(type, file);
                            // The viewer starts before unregistering. The try guards against a
                            // repeated success broadcast finding the receiver already removed,
                            // since unregisterReceiver throws IllegalArgumentException in that
                            // case.
                            mContext.startActivity(viewIntent);
                            try {
                                //停止接收下载通知消息
                                mContext.unregisterReceiver(receiver);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    break;
                case DownloadManager.STATUS_FAILED:
                    // Failure only shows a message; the receiver stays registered.
                    Toast.makeText(mContext, "下载失败", 2000).show();
                    break;
            }
        }
        c.close();
    }

    //下载完成广播，检查下载状态
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkStatus();
        }
    };

    /**
     * @description 安装APK
     */
    private void installAPK(String downLoadFileUri) {
        // Same steps as the success branch of checkStatus, but with the fixed package-archive MIME
        // type instead of one derived from the suffix.
        Uri downloadFileUri = Uri.parse(downLoadFileUri);
        if (downloadFileUri != null) {
            String type = "application/vnd.android.package-archive";

            File file = new File(downloadFileUri.getPath());
            Intent viewIntent = getViewIntent(type, file);
            mContext.startActivity(viewIntent);
            //停止接收下载通知消息
            mContext.unregisterReceiver(receiver);
        }
    }

    /**
     * 获取查看文档的Intent
     *
     * @param type
     * @param localFile
     * @return
     */
    public Intent getViewIntent(String type, File localFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = RHFileProvider.getUriForFile(mContext, "com.chinabuild.oa.fileprovider", localFile);
            intent.setDataAndType(contentUri, type);
        } else {
            intent.setDataAndType(Uri.fromFile(localFile), type);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return intent;
    }
}

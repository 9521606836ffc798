/*
 * Gets images into a note's storage from the system camera or the gallery picker. openCamera asks
 * for the camera permission, then names a timestamped file in the camera directory and launches
 * the camera to write it. That file is held in one static field, so getCameraFilePath must come
 * after the camera returns: it tells the media scanner about the photo and copies it, unscaled and
 * under a fresh UUID name, into the note's folder. openAlbum launches a picker, and
 * getAlbumFilePath turns the returned URI into a path and stores a scaled copy through
 * scaledImg2Note. Each of these returns a bare file name, not a full path.
 */
package com.melmeza.cochat.note.adapter;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.melmeza.base.bean.Lang;
import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.utils.CameraHelper;
import com.melmeza.echat.R;
import com.melmeza.function.note.util.ConstantUtil;

import hei.permission.PermissionActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class NoteCameraHelper {

    public static final String TAG = "CameraHelper";

    /**
     * Request codes for startActivityForResult, so the calling activity can tell a camera result
     * from an album result.
     */
    public static final int RESULT_CODE_FROM_CAMERA = 1111;
    public static final int RESULT_CODE_FROM_ALBUM = 1112;
    public static final int RESULT_CODE_FROM_ALBUM_TWO = 1113;

    /**
     * Set only inside openCamera's permission callback and stays null until then. As one static
     * slot it holds only the latest launch, so a second openCamera before getCameraFilePath
     * replaces the first reference.
     */
    private static File cameraFile; // 拍照产生的临时文件

    public static void openCamera(final BaseActivity activity) {
        activity.checkPermission(new PermissionActivity.CheckPermListener() {
            @Override
            public void superPermission() {
                // 调起相机
                cameraFile = new File(StorageHelper.getInstance().getRealCameraPath(),
                        "IMG_" + DateUtils.getCurrentTime("yyyyMMdd_HHmmss") + ".jpg");// 用当前时间给取得的图片命名
                // The camera directory may not exist yet, and mkdirs also creates any missing
                // parents so the camera app has somewhere to write.
                if (!cameraFile.getParentFile().exists()) {
                    cameraFile.getParentFile().mkdirs();
                }
                // The result reaches the activity under RESULT_CODE_FROM_CAMERA, and the photo is
                // read back from cameraFile.
                CameraHelper.startSystemCamera(activity, cameraFile, RESULT_CODE_FROM_CAMERA);
            }
        }, R.string.camera, Manifest.permission.CAMERA);
    }

    /**
     * Returns null when no launch was set up or no file exists at cameraFile, for example when the
     * capture wrote nothing. Otherwise it returns the UUID-based name of the copy, even if the
     * copy failed, because copyImg2Note prints and swallows the IOException.
     */
    public static String getCameraFilePath(String type, String noteId) {
        String picIndex = null;
        if (cameraFile != null && cameraFile.exists()) {
            String rtnPath = cameraFile.getAbsolutePath();
            // 刷新相册
            refreshAlbum(cameraFile);

            picIndex = copyImg2Note(type, noteId, rtnPath);
        }
        return picIndex;
    }

    public static void openAlbum(BaseActivity activity) {
        openAlbum(activity, RESULT_CODE_FROM_ALBUM);
    }

    public static void openAlbum(BaseActivity activity, int requestCode) {
        Intent intent;
        if (Build.VERSION.SDK_INT < 19) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        } else {
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * data must not be null because getData is called on it. The result is whatever name
     * scaledImg2Note returns for the resolved path.
     */
    public static String getAlbumFilePath(BaseActivity activity, String type, Intent data,
            String noteId) {
        String picIndex = null;
        String rtnPath = "";

        Uri uri = data.getData();
        if (uri != null) {
            // The picked URI is resolved to a file path through the DATA column. If the query
            // returns no cursor, no row or no DATA column, the URI path is used as is. With no data URI at all, the empty
            // path is passed on.
            Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst() && columnIndex >= 0) {
                    rtnPath = cursor.getString(columnIndex);
                } else {
                    rtnPath = uri.getPath();
                }
                // The cursor is closed on both the DATA-column branch and the fallback branch
                // before scaling starts.
                cursor.close();
            } else {
                rtnPath = uri.getPath();

            }
        }

        picIndex = scaledImg2Note(type, noteId, rtnPath);
        return picIndex;
    }

    public static String scaledImg2Note(String type, String noteId, String rtnPath) {
        String imgUuid = Lang.getUUID();
        // The extension is the text after the last dot of the source file name. For IMG_1.jpg the
        // split gives [IMG_1, jpg], so format is .jpg. A name with no dot gives a one-element
        // array, so photo becomes .photo, and an empty path gives an empty name and format ".".
        String[] split = new File(rtnPath).getName().split("\\.");
        String format = "";
        if (split.length > 0) {
            format = "." + split[split.length - 1];
        }

        // The UUID keeps stored names unique within the note folder, whatever the source was
        // called.
        String picIndex = imgUuid + format;
        String toPath = ConstantUtil.getFilePath(type, noteId, picIndex);
        // ConstantUtil.getFilePath builds the full target path from type, noteId and name; its
        // parent folder is created before the image is written.
        File parentFile = new File(toPath).getParentFile();
        if (!parentFile.exists()) {
            try {
                parentFile.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The returned name is cut from the path getScaledImage reports, after its last '/', not
        // from picIndex. The result therefore follows whatever path that call writes to.
        toPath = ImagebaseUtils.getScaledImage(rtnPath, toPath, 800);

        return toPath.substring(toPath.lastIndexOf("/") + 1);
    }

    /**
     * Same naming as scaledImg2Note, but the bytes are copied unchanged and picIndex is returned
     * whether or not the copy succeeded.
     */
    private static String copyImg2Note(String type, String noteId, String rtnPath) {
        String imgUuid = Lang.getUUID();
        String[] split = new File(rtnPath).getName().split("\\.");
        String format = "";
        if (split.length > 0) {
            format = "." + split[split.length - 1];
        }

        String picIndex = imgUuid + format;
        File toPath = new File(ConstantUtil.getFilePath(type, noteId, picIndex));
        try {
            copyFile(rtnPath, toPath.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return picIndex;
    }

    /**
     * Makes the crop subfolder and returns a File named crop_<millis>.png inside it; the file
     * itself is not created here.
     */
    public static File getCropPhoto() {
        File mCurrentPhotoFile = new File(
                StorageHelper.getInstance().getRealCameraPath() + "/crop/",
                "crop_" + System.currentTimeMillis() + ".png");
        if (!mCurrentPhotoFile.getParentFile().exists()) {
            mCurrentPhotoFile.getParentFile().mkdirs();
        }
        return mCurrentPhotoFile;
    }

    /**
     * 发送消息通知多媒体进行扫描
     */
    public static void refreshAlbum(File imageFile) {
        // Android提供了一些专门用于更新媒体库的Broadcast Action,当用户手动
        // 向存储设备中放入多媒体文件，或从存储设备中删除多媒体文件时，都应该发送这些Broadcast
        // Broadcast Action
        Uri localUri = Uri.fromFile(imageFile);
        Intent localIntent = new Intent(
                "android.intent.action.MEDIA_SCANNER_SCAN_FILE",
                localUri);
        EChatApp.getInstance().getApplicationContext().sendBroadcast(localIntent);
    }

    /**
     * Copies in 1444-byte chunks after creating the folder taken from newPath up to its last
     * File.separator. newPath must contain that separator, or substring(0, -1) throws. A missing
     * oldPath copies nothing and raises no error, and any IOException is rethrown wrapped in a new
     * IOException.
     */
    public static void copyFile(String oldPath, String newPath) throws IOException {
        try {
            int bytesum = 0;
            int byteread = 0;
            String newPathFolder = newPath.substring(0, newPath.lastIndexOf(File.separator));
            File folder = new File(newPathFolder);
            if (!folder.exists()) {
                folder.mkdirs();
            }

            File oldfile = new File(oldPath);
            if (oldfile.exists()) { // 文件存在时
                InputStream inStream = new FileInputStream(oldPath); // 读入原文件
                FileOutputStream fs = new FileOutputStream(newPath);
                byte[] buffer = new byte[1444];
                // read returns -1 only at end of stream; each pass writes exactly the byteread
                // bytes it got, so a short last chunk is not padded.
                while ((byteread = inStream.read(buffer)) != -1) {
                    bytesum += byteread; // 字节数 文件大小
                    fs.write(buffer, 0, byteread);
                }
                inStream.close();
                fs.close();
            }
        } catch (IOException e) {
            throw new IOException(e);
        }

    }


}

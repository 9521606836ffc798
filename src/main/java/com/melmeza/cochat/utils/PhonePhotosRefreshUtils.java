/*
 * Registers a saved image or video file with the media store so it appears in the gallery, then
 * asks the media scanner to index it. It inserts a row pointing at the path, falls back to
 * insertImage for images when that insert returns no row, and finally runs both a scanner
 * connection and the scan broadcast.
 */
package com.melmeza.cochat.utils;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.function.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;

public class PhonePhotosRefreshUtils {

    public static boolean saveImgToGallery(Application application, String path) {
        // Returns false only when external storage is not mounted; any later failure is printed
        // and true is still returned.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return false;
        }
        try {
            boolean isVideo = ImagebaseUtils.isVideo(path);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATE_TAKEN, new Date().toString());
            if (isVideo) {
                // A video's MIME type is "video/" plus the suffix from FileUtils.getFileSuffix;
                // every non-video path is labelled image/jpg.
                values.put(MediaStore.Images.Media.MIME_TYPE, "video/" + FileUtils.getFileSuffix(path));
            } else {
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
            }
            values.put(MediaStore.Images.Media.DATA, path);
            ContentResolver cr = application.getContentResolver();
            Uri inserted = cr.insert(isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            File appDir = null;
            try {
                appDir = new File(path);
                // Only for images whose insert returned null: the file is added again by path
                // through insertImage. A missing file is printed and the method goes on.
                if (inserted == null && !isVideo) {
                    MediaStore.Images.Media.insertImage(application.getContentResolver(), appDir.getAbsolutePath(), appDir.getName(), null);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // Both the scanner connection and the scan broadcast run for every path, video or
            // image.
            MediaScannerConnection.scanFile(application
                    , new String[]{path}, null, null);
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path)));
            application.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }
}

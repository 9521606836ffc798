package com.melmeza.cochat.hikplayer;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Where the surveillance player writes its snapshots and recordings. */
public class FileUtils {

    private static String newPath(String dir, String ext) {
        File folder = new File(Environment.getExternalStorageDirectory(), "hikplayer/" + dir);
        folder.mkdirs();
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ext;
        return new File(folder, name).getAbsolutePath();
    }

    public static String getCaptureImagePath() {
        return newPath("capture", ".jpg");
    }

    public static String getLocalRecordPath() {
        return newPath("record", ".mp4");
    }
}

/*
 * Builds timestamped file paths for camera snapshots and recordings, creating the target folder
 * first.
 */
package com.melmeza.cochat.hikplayer;

import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.utils.DateUtils;

import java.io.File;

/**
 * Where the player writes a snapshot and a recording of the camera stream.
 */
public class FileUtils {

    public static String getCaptureImagePath() {
        return newFile(StorageHelper.getInstance().getRealCameraPath(), "HIK_", ".jpg");
    }

    public static String getLocalRecordPath() {
        return newFile(StorageHelper.getInstance().getVideoPath(), "HIK_", ".mp4");
    }

    /**
     * Names carry the time to the second, as HIK_ plus the stamp plus the suffix, so two calls
     * within one second give the same path.
     */
    private static String newFile(File dir, String prefix, String suffix) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, prefix + DateUtils.getCurrentTime("yyyyMMdd_HHmmss") + suffix).getPath();
    }
}

/*
 * Resolves a root storage folder once per helper and derives every app folder from it, creating
 * each folder when its getter is called. getInstance rebuilds the helper when the application
 * context changes. init re-resolves the root and creates the whole tree at once. The web app
 * folder index lives in SharedKeyValueMgr, so getCurrentWebappPath and changeWebappPath agree
 * across restarts. Sizes are measured by FileSizeUtil and formatted for display by getFormatSize.
 */
package com.melmeza.base.helper;

import android.content.Context;
import android.os.Environment;

import com.melmeza.base.services.SharedKeyValueMgr;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.base.utils.FileSizeUtil;

import java.io.File;
import java.util.Locale;

/**
 * The app's storage folders. Everything lives under "echat" in the app's external files folder
 * (internal files folder when there is no external storage); getters create their folder, so they
 * work before init(). The log files of DefaultLoggerListener go to "logs" beside the files folder,
 * the folder AppConfigHelper.outputDir names.
 */
public class StorageHelper {

    /**
     * The folder under the root that holds every app folder except the logs folder.
     */
    private static final String BASE_DIR = "echat";
    /**
     * The stored value is 0 or 1 and selects webapp0 or webapp1.
     */
    private static final String WEBAPP_INDEX_KEY = "WEBAPP_PATH_INDEX";

    private static StorageHelper instance = null;

    private final Context context;
    /**
     * Set by resolve: rootPath is the files folder, and basePath is rootPath/echat.
     */
    private File rootPath;
    private File basePath;

    private StorageHelper(Context context) {
        this.context = context;
        // Resolving here is what lets the getters work before init.
        resolve();
    }

    /**
     * The folders of the application context set in EchatAppUtil.
     */
    public static synchronized StorageHelper getInstance() {
        Context context = EchatAppUtil.getAppContext();
        if (instance == null || instance.context != context) {
            instance = new StorageHelper(context);
        }
        return instance;
    }

    /**
     * Resolves the folders again (storage may have been mounted since) and creates them all.
     */
    public void init() {
        // Re-resolving comes first because the getters below build on basePath, so the folders are
        // created under whatever storage is mounted now.
        resolve();
        getFilePath();
        getImagePath();
        getVideoPath();
        getVoicePath();
        getGifPath();
        getBackImagePath();
        getLogPath();
        getLogsPath();
        getZipLogPathDir();
        getCurrentWebappPath();
    }

    private void resolve() {
        File root = null;
        // getExternalFilesDir can still return null when storage is not ready; the internal files
        // folder is used then.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            root = context.getExternalFilesDir(null);
        }
        if (root == null) {
            root = context.getFilesDir();
        }
        rootPath = root;
        basePath = new File(root, BASE_DIR);
    }

    private static File dir(File file) {
        // mkdirs also creates missing parents. The File is returned whether or not mkdirs
        // succeeds.
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public File getBasePath() {
        return dir(basePath);
    }

    public File getFilePath() {
        // The path is built from basePath on each call, so after init re-resolves, later calls
        // follow the new root.
        return dir(new File(basePath, "file"));
    }

    public File getImagePath() {
        return dir(new File(basePath, "image"));
    }

    public File getVideoPath() {
        return dir(new File(basePath, "video"));
    }

    public File getVoicePath() {
        return dir(new File(basePath, "voice"));
    }

    /** Saved emoji gifs; callers build Files from the path string. */
    public String getGifPath() {
        return dir(new File(basePath, "gif")).getAbsolutePath();
    }

    /** Default chat background. */
    public File getBackImagePath() {
        return dir(new File(basePath, "background"));
    }

    /** Background of one conversation. */
    public File getChatImagePath(String conversationId) {
        // Example: conversation c1 gives echat/background/c1. getBackImagePath runs first, so the
        // parent folder exists.
        return dir(new File(getBackImagePath(), conversationId));
    }

    /** The phone's camera folder, where photos and videos taken or saved from the app go. */
    public File getRealCameraPath() {
        // This is the public DCIM/Camera folder, outside rootPath, so it does not follow resolve.
        return dir(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera"));
    }

    /** Crash and error logs (WriteErrorLogUtil). */
    public File getLogPath() {
        return dir(new File(basePath, "log"));
    }

    /** Daily logs of DefaultLoggerListener. */
    public File getLogsPath() {
        // Example: with root …/files, the logs go to the sibling folder …/logs, outside echat.
        return dir(new File(rootPath.getParentFile(), "logs"));
    }

    /** Zips waiting for upload (logs and database). */
    public File getZipLogPathDir() {
        return dir(new File(basePath, "zip"));
    }

    public File getZipLogPath(String date) {
        // Only builds the name, such as log_<date>.zip; the file itself is not created.
        return new File(getZipLogPathDir(), "log_" + date + ".zip");
    }

    public File getZipDbPath() {
        // The millisecond timestamp gives each database zip a distinct name.
        return new File(getZipLogPathDir(), "db_" + System.currentTimeMillis() + ".zip");
    }

    /**
     * The downloaded web app alternates between two folders, so a new bundle is unpacked beside the
     * one in use.
     */
    public File getCurrentWebappPath() {
        // Example: with a stored index of 1 this is echat/webapp1. With nothing stored yet it is
        // echat/webapp0.
        return dir(new File(basePath, "webapp" + SharedKeyValueMgr.getValue(WEBAPP_INDEX_KEY, 0)));
    }

    /**
     * reset: back to the first folder (new installation); otherwise switch to the other folder and
     * empty it for the bundle about to be unpacked.
     */
    public void changeWebappPath(boolean reset) {
        // Example: index 0 becomes 1 - 0 = 1, and 1 becomes 0. reset always stores 0 and keeps
        // that folder's contents.
        int index = reset ? 0 : 1 - SharedKeyValueMgr.getValue(WEBAPP_INDEX_KEY, 0);
        SharedKeyValueMgr.saveValue(WEBAPP_INDEX_KEY, index);
        if (!reset) {
            // Runs after the save, so getCurrentWebappPath already names the newly selected folder
            // that is emptied here.
            deleteContents(getCurrentWebappPath());
        }
    }

    /** Deletes everything in the folder, keeping the folder. */
    public static void deleteContents(File folder) {
        // listFiles returns null when the path is not a folder or cannot be read; nothing is
        // deleted then.
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Children are deleted first, because File.delete removes only empty folders.
                deleteContents(file);
            }
            file.delete();
        }
    }

    public long getFolderSize(File file) {
        return FileSizeUtil.sizeOf(file);
    }

    /**
     * Size as a number and a two-letter unit, e.g. "12.50MB"; GeneralClearActivity parses it back.
     */
    public String getFormatSize(long size) {
        // Example: 13107200 bytes is 12800 KB, then 12.5 MB, giving "12.50MB". Anything under 1 KB
        // still shows in KB, so 512 gives "0.50KB". Locale.US keeps the decimal separator a dot.
        double kb = size / 1024.0;
        if (kb < 1024) {
            return String.format(Locale.US, "%.2fKB", kb);
        }
        double mb = kb / 1024;
        if (mb < 1024) {
            return String.format(Locale.US, "%.2fMB", mb);
        }
        double gb = mb / 1024;
        if (gb < 1024) {
            return String.format(Locale.US, "%.2fGB", gb);
        }
        return String.format(Locale.US, "%.2fTB", gb / 1024);
    }
}

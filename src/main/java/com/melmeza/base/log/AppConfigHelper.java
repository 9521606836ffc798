/*
 * Holds logging and app-identity settings in static fields that DefaultLoggerListener reads on
 * every call. init copies the package name and version from the Android Context, points outputDir
 * at a logs folder under that package's data path and turns on file output. Until init runs, the
 * defaults below stay in force. Console output and logEnableLevel are not changed in this class.
 */
package com.melmeza.base.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 小助手，提供logsdir的位置
 */
public class AppConfigHelper {

    private static final String LOG_FILE_DIR = "/sdcard/Android/data/";

    /**
     * 客户端版本号
     */
    public static String mandatoryClientVersion = "1.0";

    /**
     * 客户端构建号
     */
    public static String buildNumber = "000";

    /**
     * 应用包名
     */
    public static String packageName = "melmeza_app";

    /**
     * 日志输出路径
     */
    public static String outputDir = "";
    /**
     * 是否将日志信息输出到控制台
     */
    public static boolean isOutputConsoleEnable = false;
    /**
     * 是否将日志信息输出到sd卡指定目录
     */
    public static boolean isOutputSdCardEnabled = false;
    /**
     * This is the lowest level DefaultLoggerListener writes; 0 equals Logger.INFO, so all four
     * Logger levels pass by default.
     */
    public static int logEnableLevel = 0;

    private AppConfigHelper() {
    }

    private static AppConfigHelper instance = null;

    public static AppConfigHelper getInstance() {
        if (null == instance) {
            instance = new AppConfigHelper();
        }
        return instance;
    }

    public void init(Context cxt){
        if (cxt != null) {
            packageName = cxt.getPackageName();
            // For package com.example.app this gives /sdcard/Android/data/com.example.app/logs/,
            // with a trailing slash because the listener appends the file name directly.
            outputDir = LOG_FILE_DIR + packageName + "/logs/";
            isOutputSdCardEnabled = true;
            setVersion(cxt);
        }
    }

    public void setVersion(Context context) {
        // If the lookup fails, the stack trace is printed and both version fields keep their
        // earlier values.
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            mandatoryClientVersion = info.versionName;
            buildNumber = info.versionCode + "";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

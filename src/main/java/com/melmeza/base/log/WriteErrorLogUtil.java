/*
 * Writes diagnostic log files into the directory given by StorageHelper's getLogPath. Both
 * writeErrorLog overloads begin with the same header block: system time, device name, device UUID,
 * Android release and the app version from getVersion. The Throwable overload then prints the
 * stack trace synchronously in append mode. The String overload builds the whole text first and
 * writes it from a new background thread, replacing any file of the same name. File names come
 * from getCurrentDateString, so each call normally gets its own file.
 */
package com.melmeza.base.log;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.DeviceUtils;
import com.melmeza.base.utils.EchatAppUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintStream;

import org.apache.commons.io.IOUtils;

public class WriteErrorLogUtil {

    public static final String TAG = "WriteErrorLogUtil";

    public static final String LOG_OTHER_NAME_PREFIX = "LOG_OTHER_NAME_PREFIX";

    /**
     * 需要保存的异常日志
     */
    public static void writeErrorLog(Throwable ex) {
        File dir = StorageHelper.getInstance().getLogPath();
        // The name is the time formatted as yyyyMMddHHmmssSSS plus .txt, so only errors in the
        // same millisecond share a file, and append mode then keeps both traces.
        File file = new File(dir, String.format("%s.txt", getCurrentDateString()));
        FileOutputStream fos = null;
        PrintStream ps = null;
        try {
            fos = new FileOutputStream(file, true);
            ps = new PrintStream(fos);
            ps.append("系统时间：").append(DateUtils.getCurrentTime("yyyy-MM-dd HH:mm:ss"));
            ps.append("\n设备类型：").append(DeviceUtils.getDeviceName());
            ps.append("\n设备号：").append(DeviceUtils.getUUID(EchatAppUtil.getAppContext()));
            ps.append("\nAndroid版本：").append(DeviceUtils.getReleaseVersion());
            ps.append("\nApp版本：").append(getVersion()).append("\n");
            ex.printStackTrace(ps);
            fos.close();
        } catch (Exception e) {
            EMLog.e(TAG, e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(ps);
            IOUtils.closeQuietly(fos);
        }
    }

    /**
     * 保存其他日志内容
     */
    public static void writeErrorLog(final String content) {
        new Thread() {
            @Override
            public void run() {
                File dir = StorageHelper.getInstance().getLogPath();
                // Starting the name with the literal text of LOG_OTHER_NAME_PREFIX keeps these
                // files apart from the stack-trace logs in the same directory.
                File file = new File(dir, String.format("%s_%s.txt", LOG_OTHER_NAME_PREFIX, getCurrentDateString()));
                Log.d(TAG, "======" + dir.getAbsolutePath());
                StringBuilder sb = new StringBuilder();
                sb.append("系统时间：").append(DateUtils.getCurrentTime("yyyy-MM-dd HH:mm:ss"));
                sb.append("\n设备类型：").append(DeviceUtils.getDeviceName());
                sb.append("\n设备号：").append(DeviceUtils.getUUID(EchatAppUtil.getAppContext()));
                sb.append("\nAndroid版本：").append(DeviceUtils.getReleaseVersion());
                sb.append("\nApp版本：").append(getVersion()).append("\n");
                sb.append(content);
                FileWriter fw = null;
                try {
                    // Unlike the FileOutputStream above, a FileWriter opened without an append
                    // flag truncates an existing file.
                    fw = new FileWriter(file);
                    fw.write(sb.toString());
                } catch (Exception e) {
                    EMLog.e(TAG, e.getMessage(), e);
                } finally {
                    IOUtils.closeQuietly(fw);
                }
            }
        }.start();
    }

    /**
     * 获取当前时间
     */
    private static String getCurrentDateString() {
        return DateUtils.getCurrentTime("yyyyMMddHHmmssSSS");
    }

    public static String getVersion() {
        // This text is returned unchanged when the package lookup throws NameNotFoundException, so
        // the header always gets some version text.
        String str = "版本号错误";
        PackageManager pm = EchatAppUtil.getAppContext().getPackageManager();
        PackageInfo packinfo = null;
        try {
            packinfo = pm.getPackageInfo(EchatAppUtil.getAppContext().getPackageName(), 0);
            str = packinfo.versionName;
        } catch (PackageManager.NameNotFoundException e1) {
        }
        return str;
    }
}

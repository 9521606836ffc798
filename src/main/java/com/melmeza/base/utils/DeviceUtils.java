/*
 * Collects device facts as plain strings and booleans from three sources: the installation UUID of
 * ServiceContext, Build fields and the app's package info, and files the kernel exposes. File
 * reads go through readFirstLine, which turns every I/O failure into null so that each caller can
 * map it to an empty string. No state is kept beyond the constant list of su locations.
 */
package com.melmeza.base.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import com.melmeza.base.services.ServiceContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Facts about the device sent with logins and logs: id, model, system and app version, root,
 * CPU and memory.
 */
public class DeviceUtils {

    /**
     * Fixed locations checked by isRoot; only whether a file exists there is tested, and nothing
     * is run.
     */
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su",
            "/data/local/xbin/su", "/su/bin/su"};

    /** Id of this installation (see ServiceContext.getUUID); the context is not needed. */
    public static String getUUID(Context context) {
        return ServiceContext.getUUID();
    }

    /** The first eight characters of the installation id. */
    public static String getShortDeviceId() {
        // Hyphens are removed first so that the eight characters come from the id itself and not
        // from its separators.
        String uuid = ServiceContext.getUUID().replace("-", "");
        // An id of eight characters or fewer comes back whole.
        return uuid.length() > 8 ? uuid.substring(0, 8) : uuid;
    }

    /** Maker and model, e.g. "Xiaomi MI 8". */
    public static String getDeviceName() {
        String model = Build.MODEL;
        // startsWith is case-sensitive: a model that already begins with the maker's exact name is
        // returned alone, otherwise the maker is put in front. A null field leaves just the model.
        if (model != null && Build.MANUFACTURER != null && !model.startsWith(Build.MANUFACTURER)) {
            return Build.MANUFACTURER + " " + model;
        }
        return model;
    }

    /** Android version, e.g. "Android 9". */
    public static String getReleaseVersion() {
        return "Android " + Build.VERSION.RELEASE;
    }

    /** versionName of the app, "" when unknown. */
    public static String getVersion() {
        // Uses the app context of EchatAppUtil instead of taking a Context, so it works from code
        // that has none.
        Context context = EchatAppUtil.getAppContext();
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** An su binary is present (the device is rooted). */
    public static boolean isRoot(Context context) {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /** Highest CPU frequency in kHz as the kernel reports it, "" when it cannot be read. */
    public static String getMaxCpuFreq() {
        String value = readFirstLine("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
        // A missing file (no cpufreq on the device) gives null and then ""; trim drops surrounding
        // spaces.
        return value == null ? "" : value.trim();
    }

    /** Total memory as /proc/meminfo reports it, e.g. "3809852 kB"; "" when it cannot be read. */
    public static String getTotalMemory() {
        String line = readFirstLine("/proc/meminfo");
        // Only the first line of /proc/meminfo is read, so a value is found only when MemTotal is
        // that first line. The label is cut off and the rest is kept, unit included.
        if (line == null || !line.startsWith("MemTotal:")) {
            return "";
        }
        return line.substring("MemTotal:".length()).trim();
    }

    /**
     * Returns the first line without its terminator, or null when the file is empty or cannot be
     * opened or read. The reader is closed in finally on every path; a failing close is ignored
     * because the line is already in hand.
     */
    private static String readFirstLine(String path) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            return reader.readLine();
        } catch (IOException e) {
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * The package manager throws NameNotFoundException for a package it does not know, and that
     * becomes false.
     */
    public static boolean isInstallAPK(Activity activity, String packageName) {
        try {
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The screen is turned to landscape. */
    public static boolean isScreenChange(Activity activity) {
        // Portrait, square and undefined orientations all give false.
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}

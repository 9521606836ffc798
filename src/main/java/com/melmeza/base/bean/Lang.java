package com.melmeza.base.bean;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.melmeza.base.utils.EchatAppUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Small static helpers: ids, joining, base64, reading text files and resources, classes and apps.
 */
public class Lang {

    private static final String TAG = "Lang";
    private static final String SEPARATOR = ",";
    private static final String UTF8 = "UTF-8";

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * The items joined by ",", e.g. [a, b] gives "a,b".
     */
    public static String arrayJoin(Collection<?> list) {
        return arrayJoin(list, SEPARATOR);
    }

    public static String arrayJoin(Collection<?> list, String separator) {
        StringBuilder text = new StringBuilder();
        if (list != null) {
            for (Object item : list) {
                if (text.length() > 0) {
                    text.append(separator);
                }
                text.append(item);
            }
        }
        return text.toString();
    }

    public static String arrayJoin(Object[] array) {
        return arrayJoin(array, SEPARATOR);
    }

    public static String arrayJoin(Object[] array, String separator) {
        return arrayJoin(array == null ? null : Arrays.asList(array), separator);
    }

    public static String listJoin(Collection<?> list, String separator) {
        return arrayJoin(list, separator);
    }

    /**
     * A modifiable list of the array's items.
     */
    public static <T> List<T> asList(T[] array) {
        return new ArrayList<T>(Arrays.asList(array));
    }

    public static String fileToBase64(File file) {
        try {
            return Base64.encodeToString(FileUtils.readFileToByteArray(file), Base64.NO_WRAP);
        } catch (IOException e) {
            Log.e(TAG, "fileToBase64 " + file + ": " + e.getMessage());
            return "";
        }
    }

    /**
     * Writes the decoded bytes to the file, making its folder when needed.
     */
    public static void base64ToFile(String base64, File file) {
        try {
            FileUtils.writeByteArrayToFile(file, Base64.decode(base64, Base64.DEFAULT));
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "base64ToFile " + file + ": " + e.getMessage());
        }
    }

    /**
     * The decoded image; null when the text holds no image.
     */
    public static Bitmap base64ToBitmap(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * The UTF-8 text of the file; "" when it cannot be read.
     */
    public static String getContentFromLocalFile(File file) {
        try {
            return FileUtils.readFileToString(file, UTF8);
        } catch (IOException e) {
            Log.e(TAG, "getContentFromLocalFile " + file + ": " + e.getMessage());
            return "";
        }
    }

    /**
     * The UTF-8 text of a res/raw resource; "" when it cannot be read.
     */
    public static String getContentFromRawFile(int rawId) {
        InputStream in = null;
        try {
            in = EchatAppUtil.getAppContext().getResources().openRawResource(rawId);
            return IOUtils.toString(in, UTF8);
        } catch (IOException e) {
            Log.e(TAG, "getContentFromRawFile " + rawId + ": " + e.getMessage());
            return "";
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * The id of the drawable with this file name; throws Resources.NotFoundException when there
     * is none.
     */
    public static int getDrawableFromFileName(String name) {
        Context context = EchatAppUtil.getAppContext();
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (id == 0) {
            throw new Resources.NotFoundException("drawable " + name);
        }
        return id;
    }

    public static Class<?> loadClass(String className) throws ClassNotFoundException {
        return Class.forName(className);
    }

    public static boolean isAppInstalled(String packageName) {
        try {
            EchatAppUtil.getAppContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}

/*
 * Builds note storage paths under a root fixed once from StorageHelper: ROOT/type/editorId is an
 * editor's folder, and picId is appended to it for a file.
 */
package com.melmeza.function.note.util;

import com.melmeza.base.helper.StorageHelper;

public class ConstantUtil {
    private static final String ROOT_PATH = StorageHelper.getInstance().getFilePath().getAbsolutePath();
    public static String EDITOR_PATH_NAME = "EDITOR";

    public static String getFilePath(String type, String editorId, String picId) {
        return getFileParentPath(type, editorId) + "/" + picId;
    }

    public static String getFileParentPath(String type, String editorId) {
        return ROOT_PATH + "/" + type + "/" + editorId;
    }

    public static String getJsonPath(String type, String editorId) {
        // Example: type EDITOR and id 7 give ROOT/EDITOR/file/7.json.
        return ROOT_PATH + "/" + type + "/file/" + editorId + ".json";
    }
}

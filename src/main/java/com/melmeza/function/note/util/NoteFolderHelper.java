/*
 * Holds one lazily created NoteFolderHelper, made on the first getInstance call, and declares no
 * other members.
 */
package com.melmeza.function.note.util;

public class NoteFolderHelper {
    private static NoteFolderHelper instance;

    private NoteFolderHelper(){}

    public static NoteFolderHelper getInstance() {
        if (instance==null) {
            instance = new NoteFolderHelper();
        }
        return instance;
    }


}

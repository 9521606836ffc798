/*
 * Enumerates the four display states used by the note feature; each constant's own comment gives
 * its meaning.
 */
package com.melmeza.function.note;

public enum NoteViewState {
    /**
     * 正常状态
     */
    NOMAL,
    /**
     * 切换文件夹状态
     */
    SELECT_FOLDER,
    /**
     * 切换移动的文件夹状态
     */
    SELECT_NOTE,
    /**
     * 多选删除状态
     */
    CHECK_BOX
}

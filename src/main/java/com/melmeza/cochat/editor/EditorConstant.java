package com.melmeza.cochat.editor;

/**
 * editor 使用的一些常量
 */

public class EditorConstant {
    public final static String OPEN_STYLE = "open_style";
    public final static String EDITORID = "editorId";
    public final static String EDITOR_CONTENT = "editor_content";
    public final static String NOTE_TITLE = "note_title";
    /**
     * OpenNoteEditHelper sends NEW_STYLE when creating a note and EDIT_STYLE when opening an
     * existing one.
     */
    public final static String NEW_STYLE = "new";
    public final static String EDIT_STYLE = "edit";
    public static final String SAVENOTECOMPLETED_RECEIVER_ACTION = "SAVENOTECOMPLETED";
    public static final String OPENSERV = "openserv://";

}

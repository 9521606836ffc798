/*
 * Maps one editor attachment record (editor id, local file path, remote URL) to and from a Bean
 * keyed by the column-name constants. The DAO stores it in that form, and the managers compare and
 * look up entries with it.
 */
package com.melmeza.function.editor.dao;

import com.melmeza.base.bean.Bean;

public class RichEditorFile {

    public static final String EDITOR_ID = "EDITOR_ID";
    public static final String LOCAL_PATH = "LOCAL_PATH";
    public static final String REMOTE_URL = "REMOTE_URL";


    public String editorId;
    public String localPath;
    public String remoteUrl;


    public static RichEditorFile getInstance(Bean bean) {
        RichEditorFile richEditorFile = new RichEditorFile();
        richEditorFile.editorId = bean.getStr(EDITOR_ID);
        richEditorFile.localPath = bean.getStr(LOCAL_PATH);
        richEditorFile.remoteUrl = bean.getStr(REMOTE_URL);
        return richEditorFile;
    }

    public Bean getBean() {
        Bean bean = new Bean();
        bean.set(EDITOR_ID, editorId);
        bean.set(LOCAL_PATH, localPath);
        bean.set(REMOTE_URL, remoteUrl);
        return bean;
    }

    /**
     * Compares remoteUrl, localPath and editorId field by field with String.equals. The same
     * instance returns true at once, without reading any field.
     */
    public boolean equals(RichEditorFile obj) {
        if (this == obj)
            return true;
        return remoteUrl.equals(obj.remoteUrl) && localPath.equals(obj.localPath) && editorId.equals(obj.editorId);
    }
}

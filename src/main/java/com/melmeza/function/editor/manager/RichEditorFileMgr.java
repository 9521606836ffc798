/*
 * Caches the attachment records of one editor. The constructor loads that editor's rows once, and
 * every lookup scans this in-memory list rather than the database. getInstance always builds a new
 * manager, so a caller that needs current data creates another one.
 */
package com.melmeza.function.editor.manager;

import android.text.TextUtils;

import com.melmeza.function.editor.dao.RichEditorFile;
import com.melmeza.function.editor.dao.RichEditorFileDao;

import java.util.ArrayList;
import java.util.List;

public class RichEditorFileMgr {
    private final String editorId;
    private final RichEditorFileDao richEditorFileDao;
    private final List<RichEditorFile> richEditorFiles;

    public RichEditorFileMgr(String editorId) {
        this.editorId = editorId;
        this.richEditorFileDao = RichEditorFileDao.newInstance();
        richEditorFiles = richEditorFileDao.getAllFileByEditorId(editorId);
    }

    public static RichEditorFileMgr getInstance(String editorId) {
        return new RichEditorFileMgr(editorId);
    }


    /**
     * 返回所有当前笔记的相关附件
     *
     * @return 返回RichEditorFile的实体类
     */

    public List<RichEditorFile> getAllRichEditorFile() {
        return richEditorFiles;
    }

    /**
     * Replaces the cached list with the given files instead of appending, then writes them in one
     * batch. Earlier records drop out of this instance's lookups.
     */
    public void batchSaveEditorFiles(ArrayList<RichEditorFile> richEditorFiles) {
        this.richEditorFiles.clear();
        this.richEditorFiles.addAll(richEditorFiles);
        richEditorFileDao.batchSave(richEditorFiles);
    }

    /**
     * Returns the first record whose localPath equals the argument exactly, or null when none
     * matches.
     */
    public RichEditorFile getAllInfoByLocalPath(String localPath) {
        for (RichEditorFile richEditorFile : richEditorFiles) {
            if (richEditorFile.localPath.equals(localPath)) {
                return richEditorFile;
            }
        }
        return null;
    }

    /**
     * Uses TextUtils.equals, so a null argument matches a record whose remoteUrl is also null.
     */
    public RichEditorFile getAllInfoByRemoteUrl(String remoteUrl) {
        for (RichEditorFile richEditorFile : richEditorFiles) {
            if (TextUtils.equals(richEditorFile.remoteUrl, remoteUrl)) {
                return richEditorFile;
            }
        }
        return null;
    }

    public void saveEditorFile(RichEditorFile richEditorFile) {
        // Stamps this manager's editorId before comparing, so equality includes the editor. Saved
        // entries are not added to the cached list that exists scans.
        richEditorFile.editorId = editorId;
        if (!exists(richEditorFile)) {
            richEditorFileDao.save(richEditorFile);
        }
    }

    public Boolean exists(RichEditorFile richEditorFile) {
        for (RichEditorFile editorFile : richEditorFiles) {
            if (richEditorFile.equals(editorFile)) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Data access for the note folder table, plus builders for the two built-in folders: the default
 * folder "笔记" under DEFAULT_FOLDER_ID and the recently deleted folder "最近删除" under
 * DEFAULT_DELETED_FOLDER_ID. The private builders write a row only when none exists for that id.
 * The public builders return in-memory beans and never save them. The public recently-deleted
 * builder also purges expired notes as a side effect, so every caller that builds the folder list
 * triggers that cleanup.
 */
package com.melmeza.function.note.dao;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.db.BaseDao;
import com.melmeza.function.note.manager.NoteFolderMgr;
import com.melmeza.function.note.manager.NoteMgr;
import com.melmeza.function.note.util.NoteDate;

public class NoteFolderDao extends BaseDao {

    public static final String TABLE_NAME = "CC_OPEN_NOTE_FOLDER";

    public static NoteFolderDao newInstance() {
        return new NoteFolderDao();
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Saves a new row only when find by DEFAULT_FOLDER_ID returns null, so repeated calls never
     * create a duplicate; the creation time comes from NoteDate.
     */
    private static void createDefaultFolder(NoteFolderDao noteFolderDao) {
        Bean bean = noteFolderDao.find(NoteFolderMgr.DEFAULT_FOLDER_ID);
        if (bean == null) {
            String folder_title = "笔记";
            String createTime = NoteDate.getCurrentTime();
            bean = new Bean();
            bean.set(NoteFolderMgr.FOLDER_ID, NoteFolderMgr.DEFAULT_FOLDER_ID);
            bean.set(NoteFolderMgr.FOLDER_NAME, folder_title);
            bean.set(NoteFolderMgr.S_ATIME, createTime);
            noteFolderDao.save(bean);
        }
    }

    /**
     * Same find-then-save pattern as the default folder, keyed by DEFAULT_DELETED_FOLDER_ID.
     */
    private static void createDefaultDeleteFolder(NoteFolderDao noteFolderDao) {
        Bean bean = noteFolderDao.find(NoteFolderMgr.DEFAULT_DELETED_FOLDER_ID);
        if (bean == null) {
            String folder_title = "最近删除";
            String createTime = NoteDate.getCurrentTime();
            bean = new Bean();
            bean.set(NoteFolderMgr.FOLDER_ID, NoteFolderMgr.DEFAULT_DELETED_FOLDER_ID);
            bean.set(NoteFolderMgr.FOLDER_NAME, folder_title);
            bean.set(NoteFolderMgr.S_ATIME, createTime);
            noteFolderDao.save(bean);
        }
    }

    /**
     * Builds the default folder bean with its id set both as the bean id and as FOLDER_ID, without
     * reading or writing the database; getAllFolderList puts it at the head of every folder list.
     */
    public static Bean createDefaultFolder() {
        Bean bean = null;
        String folder_title = "笔记";
        bean = new Bean(NoteFolderMgr.DEFAULT_FOLDER_ID);
        bean.set(NoteFolderMgr.FOLDER_ID, NoteFolderMgr.DEFAULT_FOLDER_ID);
        bean.set(NoteFolderMgr.FOLDER_NAME, folder_title);
        return bean;
    }

    /**
     * Builds the recently deleted folder bean without saving it, then runs the 30-day purge from
     * NoteMgr on every call.
     */
    public static Bean createDefaultDeleteFolder() {
        Bean bean = null;
        String folder_title = "最近删除";
        bean = new Bean(NoteFolderMgr.DEFAULT_DELETED_FOLDER_ID);
        bean.set(NoteFolderMgr.FOLDER_ID, NoteFolderMgr.DEFAULT_DELETED_FOLDER_ID);
        bean.set(NoteFolderMgr.FOLDER_NAME, folder_title);

        //删除过期笔记
        NoteMgr.getInstance().deleteTiemOutNote();
        return bean;
    }

}

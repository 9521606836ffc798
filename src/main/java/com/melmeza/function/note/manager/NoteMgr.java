/*
 * Singleton over NoteDao that manages note rows. Queries exclude logically deleted rows (S_FLAG 2)
 * and sort by client modification time. Saves and moves set HAS_SYNC to 1 and stamp CLIENT_SMTIME.
 * deleteNote either flags a note for a server-side delete or removes the row outright, depending
 * on whether S_MTIME is set, and always removes the note's editor files. deleteTiemOutNote
 * physically removes notes that have stayed in the recently deleted folder for more than 30 days
 * of client time.
 */
package com.melmeza.function.note.manager;

import android.util.Log;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.note.dao.NoteDao;
import com.melmeza.function.note.util.EditorFileUtils;
import com.melmeza.function.note.util.NoteDate;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class NoteMgr {

    /**
     * TABLE_NAME : 笔记
     */
    public static final String TABLE_NAME = "CC_OPEN_NOTE";

    /**
     * NOTE_ID : ID
     */
    public static final String NOTE_ID = "NOTE_ID";
    /**
     * NOTE_THUM_IMAGE : 笔记用图
     */
    public static final String NOTE_THUM_IMAGE = "NOTE_THUM_IMAGE";

    /**
     * NOTE_TITLE : 内容标题
     */
    public static final String NOTE_TITLE = "NOTE_TITLE";

    public static final String NOTE_SUMMARY = "NOTE_SUMMARY";

    /**
     * NOTE_CONTENT : 笔记内容
     */
    public static final String NOTE_CONTENT = "NOTE_CONTENT";

    /**
     * NOTE_CONTENT_HTML : 笔记内容
     */
    public static final String NOTE_CONTENT_HTML = "NOTE_CONTENT_HTML";

    /**
     * NOTE_DATA : 笔记数据,包括笔记内容+封面
     */
    public static final String NOTE_DATA = "NOTE_DATA";

    /**
     * S_USER : 用户
     */
    public static final String S_USER = "S_USER";

    /**
     * FOLDER_ID : 笔记文件夹ID
     */
    public static final String FOLDER_ID = "FOLDER_ID";

    /**
     * CLIENT_SMTIME : 客户端修改时间
     */
    public static final String CLIENT_SMTIME = "CLIENT_SMTIME";

    /**
     * S_MTIME : 修改时间
     */
    public static final String S_MTIME = "S_MTIME";

    /**
     * S_ATIME : 创建时间
     */
    public static final String S_ATIME = "S_ATIME";

    /**
     * S_FLAG : 状态，逻辑删除
     */
    public static final String S_FLAG = "S_FLAG";

    /**
     * VERSION : 版本
     */
    public static final String VERSION = "VERSION";

    /**
     * HAS_SYNC : 是否需要同步 1：需要 0：不需要
     */
    public static final String HAS_SYNC = "HAS_SYNC";

    private NoteMgr() {
    }

    private static NoteMgr instance;

    /**
     * Lazily creates the single instance on the first call, with no synchronization.
     */
    public static NoteMgr getInstance() {
        if (instance == null) {
            instance = new NoteMgr();
        }
        return instance;
    }

    /**
     * 获取笔记列表
     *
     * @param folder_id 文件夹ＩＤ
     */
    public List<Bean> getNoteList(String folder_id) {
        // Live notes of one folder, newest client modification first; a moved or saved note
        // therefore rises to the top.
        SqlBean sqlBean = new SqlBean().and(FOLDER_ID, folder_id);
        sqlBean.getWhere().append(" and (").append(S_FLAG).append(" ").append("<>").append(" ?")
                .append(" or S_FLAG is null)");
        sqlBean.getVars().add(2);
        sqlBean.desc(CLIENT_SMTIME);
        return NoteDao.newInstance().finds(sqlBean);
    }

    /**
     * 获取需要同步的笔记列表
     */
    public List<Bean> getSyncNoteList() {
        // Includes logically deleted notes, because no S_FLAG filter is added here.
        SqlBean sqlBean = new SqlBean().and(HAS_SYNC, "1");
        return NoteDao.newInstance().finds(sqlBean);
    }

    /**
     * 获取笔记数量
     * 
     * @param folder_id 文件夹ＩＤ
     */
    public int getNoteCount(String folder_id) {
        // Uses the same filter as getNoteList, so the count equals the size of that list for the
        // same folder.
        SqlBean sqlBean = new SqlBean().and(FOLDER_ID, folder_id);
        sqlBean.getWhere().append(" and (").append(S_FLAG).append(" ").append("<>").append(" ?")
                .append(" or S_FLAG is null)");
        sqlBean.getVars().add(2);
        return NoteDao.newInstance().count(sqlBean);
    }

    /**
     * 添加或更新笔记
     * 
     * @param bean 笔记对象
     */
    public void saveNote(Bean bean) {
        // Stamps the current user, the sync flag and the client time, then saves locally only;
        // unlike moveNote, no server call is made here.
        bean.set(S_USER, EMSessionManager.getUserCode());
        bean.set(HAS_SYNC, 1);
        bean.set(CLIENT_SMTIME, NoteDate.getCurrentTime());
        NoteDao.newInstance().save(bean);
    }

    /**
     * 逻辑删除笔记
     * 
     * @param bean 笔记对象
     */
    private void deleteNoteBean(Bean bean) {
        bean.getStr(NOTE_ID);
        // Logical delete: flag 2 hides the note from the list and count queries, and HAS_SYNC
        // keeps it in getSyncNoteList.
        bean.set(S_FLAG, 2);
        bean.set(HAS_SYNC, 1);
        NoteDao.newInstance().save(bean);

        ServerNoteMgr.deleteNote(bean, null);
    }

    /**
     * 删除笔记
     * 
     * @param bean 笔记对象
     */
    public void deleteNote(Bean bean) {
        String noteId = bean.getId();

        // A non-empty S_MTIME routes to the logical delete; an empty or missing one removes the
        // row outright.
        if (StringUtils.isNotEmpty(bean.getStr(S_MTIME)))
            //服务器端真正删除一个对象的时候  要先做逻辑删除
            deleteNoteBean(bean);
        else
            //本地真正删除的时候  直接从数据库中删除
            NoteDao.newInstance().delete(noteId);

        // Runs in both branches, removing the editor files stored under "CC_NOTE_NOTE" for this
        // note id.
        EditorFileUtils.deleteEditorFile("CC_NOTE_NOTE", noteId);
    }

    /**
     * 转移笔记
     * 
     * @param bean 笔记对象
     * @param folder_id 文件夹ID
     */
    public void moveNote(Bean bean, String folder_id) {
        // Stamping CLIENT_SMTIME restarts the 30-day clock when a note moves into the recently
        // deleted folder and puts the note first in the target folder.
        bean.set(FOLDER_ID, folder_id);
        bean.set(HAS_SYNC, 1);
        bean.set(CLIENT_SMTIME, NoteDate.getCurrentTime());
        NoteDao.newInstance().save(bean);

        ServerNoteMgr.updateNote(bean, null);
    }

    public Bean getNoteBean(String noteId) {
        return NoteDao.newInstance().find(noteId);
    }

    /**
     * 从数据库删除“最近删除”中修改时间超过30天的笔记
     */
    public void deleteTiemOutNote() {
        // The current time is captured once, so every note is compared against the same instant.
        Date now = new Date();

        // Only live notes of the recently deleted folder are checked.
        List<Bean> NoteList = getNoteList(NoteFolderMgr.DEFAULT_DELETED_FOLDER_ID);
        for (Bean note_Bean : NoteList) {

            String client_smtime = note_Bean.getStr(CLIENT_SMTIME);
            Date client_mtime = DateUtils.stringToDate(client_smtime);

            if (client_mtime != null) {
                // Example: a note last modified on day 1 gets a limit of day 31; a check on day 32
                // finds the limit before now and deletes the note, while a check on day 30 keeps
                // it.
                client_mtime = DateUtils.add(client_mtime, Calendar.DAY_OF_YEAR, 30);

                if (client_mtime.before(now)) {
                    // Removes the row only; unlike deleteNote, no editor file cleanup or server
                    // call happens here.
                    NoteDao.newInstance().delete(note_Bean.getId());
                }

            } else {
                // An empty or unparseable time is logged, and the note is kept.
                Log.e("H5Editor", "deleteTiemOutNote: " + client_smtime);
            }
        }
    }

}

/*
 * Singleton that manages note folders on top of NoteFolderDao and NoteMgr. Folder lists are built
 * from live database rows, with an in-memory default folder placed first and the recently deleted
 * folder appended last, and each folder is given its live note count. The filtering methods rely
 * on that last position, removing or checking the final element without searching. Saving or
 * deleting a folder sets HAS_SYNC to 1, writes locally and then forwards the bean to
 * ServerNoteMgr. Deleting a folder first moves its notes to another folder.
 */
package com.melmeza.function.note.manager;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.function.note.dao.NoteFolderDao;

import java.util.List;

public class NoteFolderMgr {

    /** FOLDER_ID : ID **/
    public static final String FOLDER_ID = "FOLDER_ID";

    /** FOLDER_NAME : FOLDER_NAME **/
    public static final String FOLDER_NAME = "FOLDER_NAME";

    /** S_USER : S_USER **/
    public static final String S_USER = "S_USER";

    /** PARENT_ID : 父节点ID **/
    public static final String PARENT_ID = "PARENT_ID";

    /** NOTES_NUM : 笔记数量 **/
    public static final String NOTES_NUM = "NOTES_NUM";

    /** CLIENT_SMTIME : 客户端修改时间 **/
    public static final String CLIENT_SMTIME = "CLIENT_SMTIME";

    /** S_MTIME : 修改时间 **/
    public static final String S_MTIME = "S_MTIME";

    /** S_ATIME : 创建时间 **/
    public static final String S_ATIME = "S_ATIME";

    /** S_FLAG : 状态，逻辑删除 **/
    public static final String S_FLAG = "S_FLAG";

    /** VERSION : 版本 **/
    public static final String VERSION = "VERSION";

    /** HAS_SYNC : 是否需要同步 1：需要 0：不需要 **/
    public static final String HAS_SYNC = "HAS_SYNC";

    /** 默认类型 */
    public static final String DEFAULT_FOLDER_ID = "DEFAULT";

    public static final int DEFAULT_SORT = 0;

    public static final int DEFAULT_NEW_SORT = 9998;

    /** 默认删除类型 */
    public static final String DEFAULT_DELETED_FOLDER_ID = "DELETE";

    public static final int DEFAULT_DELETED_SORT = 9999;

    private NoteFolderMgr() {
    }

    private static NoteFolderMgr instance;

    /**
     * Lazily creates the single instance on the first call, with no synchronization.
     */
    public static NoteFolderMgr getInstance() {
        if (instance == null) {
            instance = new NoteFolderMgr();
        }
        return instance;
    }

    /**
     * 获取文件夹列表
     */
    public List<Bean> getFolderList() {
        // getAllFolderList always ends with the recently deleted folder, so the last element is
        // the one checked.
        List<Bean> folderList = getAllFolderList();

        //最后删除的文件夹没有笔记则不显示
        if (isShowDelFolder(folderList)) {
            // isShowDelFolder returns true when the trailing folder has NOTES_NUM 0; for example,
            // with zero deleted notes the list loses its last element and that folder is hidden.
            folderList.remove(folderList.size() - 1);
        }

        return folderList;
    }

    /**
     * 获取所有文件夹列表
     */
    public List<Bean> getAllFolderList() {
        SqlBean sqlBean = new SqlBean();
        // Rows with S_FLAG 2 are logically deleted and excluded; the explicit IS NULL branch is
        // needed because a SQL comparison with NULL is never true, so rows with no flag would
        // otherwise be dropped.
        sqlBean.getWhere().append(" and (").append(S_FLAG).append(" ").append("<>").append(" ?")
                .append(" or S_FLAG is null)");
        sqlBean.getVars().add(2);
        sqlBean.orders(S_ATIME);
        List<Bean> beans = NoteFolderDao.newInstance().finds(sqlBean);
        // Both built-in folders are added in memory rather than read from the table, and building
        // the deleted folder also purges notes older than 30 days.
        Bean defaultFolderBean = NoteFolderDao.createDefaultFolder();
        beans.add(0, defaultFolderBean);
        Bean defaultDeletedFolderBean = NoteFolderDao.createDefaultDeleteFolder();
        beans.add(defaultDeletedFolderBean);

        // Runs one count query per folder; the count excludes logically deleted notes.
        for (Bean bean : beans) {
            String folder_id = bean.getStr(FOLDER_ID);
            bean.put(NOTES_NUM, NoteMgr.getInstance().getNoteCount(folder_id));
        }
        return beans;
    }

    /**
     * 获取需要同步的文件夹列表
     */
    public List<Bean> getSyncFolderList() {
        // Returns every row marked HAS_SYNC "1", including logically deleted folders, because
        // S_FLAG is not filtered here.
        SqlBean sqlBean = new SqlBean().and(HAS_SYNC, "1");
        return NoteFolderDao.newInstance().finds(sqlBean);
    }

    /**
     * Returns the folder list minus the current folder and, unless the current folder is the
     * recently deleted one, minus the trailing recently deleted folder; currentFolderId must be
     * non-null.
     */
    public List getSelectFolderList(String currentFolderId) {
        List<Bean> folderList = getAllFolderList();

        Bean currentfolderBean = null;
        //移除当前选中的文件夹
        for (Bean bean : folderList) {
            String folderId = bean.getStr(FOLDER_ID);
            if (folderId.equals(currentFolderId)) {
                currentfolderBean = bean;
            }
        }
        if (currentfolderBean != null) {
            folderList.remove(currentfolderBean);
        }

        //移除最后一条“最近删除”
        if (!currentFolderId.equals(DEFAULT_DELETED_FOLDER_ID)) {
            folderList.remove(folderList.size() - 1);
        }

        return folderList;
    }

    /**
     * 列表最后的“最近删除”文件夹是否没有笔记
     */
    public boolean isShowDelFolder(List<Bean> folderList) {
        // Reads the last element without checking its id, so it assumes the recently deleted
        // folder is last; the list must be non-empty, which getAllFolderList ensures by adding two
        // built-in folders.
        return folderList.get(folderList.size() - 1).getInt(NOTES_NUM) == 0;
    }

    /**
     * 列表最后一项是否是最近删除的文件夹
     */
    public boolean hasShowDelFolder(List<Bean> folderList) {
        // Unlike isShowDelFolder, this checks the id, which tells whether the trailing recently
        // deleted folder is still in the list.
        return folderList.get(folderList.size() - 1).getStr(FOLDER_ID).equals(DEFAULT_DELETED_FOLDER_ID);
    }

    /**
     * 添加或更新文件夹
     * 
     * @param bean 文件夹对象
     */
    public void saveFolderBean(Bean bean) {
        // The sync flag is set before the local save so the stored row is picked up by
        // getSyncFolderList even if the server call does not complete.
        bean.set(HAS_SYNC, 1);
        NoteFolderDao.newInstance().save(bean);

        ServerNoteMgr.saveFolder(bean, null);
    }

    /**
     * 删除文件夹
     * 
     * @param bean 文件夹对象
     */
    public void deleteFolderBean(Bean bean) {
        // S_FLAG 2 is the value the list and count queries exclude, so the folder disappears
        // locally but keeps its row for syncing.
        bean.set(S_FLAG, 2);
        bean.set(HAS_SYNC, 1);
        NoteFolderDao.newInstance().save(bean);

        ServerNoteMgr.deleteFolder(bean, null);
    }

    /**
     * 删除文件夹
     * 
     * @param selectFolderBean 选中的文件夹对象
     * @param movedToFolderId 移动的目标文件夹ID
     */
    public void deleteFolder(Bean selectFolderBean, String movedToFolderId) {
        // Notes are moved before the folder is flagged, so no live note is left pointing at a
        // hidden folder.
        String folderId = selectFolderBean.getStr(FOLDER_ID);
        //删除文件夹前将文件夹内的笔记转移到其他文件夹
        moveNote2otherFolder(folderId, movedToFolderId);
        //真正删除文件夹
        getInstance().deleteFolderBean(selectFolderBean);
    }

    public void moveNote2otherFolder(String folderId, String movedToFolderId) {
        // getNoteList skips logically deleted notes, so only live notes are moved, each with its
        // own save and server update.
        List<Bean> noteList = NoteMgr.getInstance().getNoteList(folderId);
        for (Bean bean : noteList) {
            //修改笔记的文件夹
            NoteMgr.getInstance().moveNote(bean, movedToFolderId);
        }

    }

}

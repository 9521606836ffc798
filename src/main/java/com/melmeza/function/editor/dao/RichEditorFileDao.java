/*
 * Reads and writes attachment rows in the rich_editor_file table through the BaseDao helpers.
 * RichEditorFile objects are converted to Beans on the way in and back on the way out.
 */
package com.melmeza.function.editor.dao;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.db.BaseDao;

import java.util.ArrayList;
import java.util.List;

/**
 * 富文本路径存储类
 */

public class RichEditorFileDao extends BaseDao {
    public static final String TABLE_NAME = "rich_editor_file";

    @Override
    public String getTableName() {
        return "rich_editor_file";
    }

    public static RichEditorFileDao newInstance() {
        return new RichEditorFileDao();
    }


    /**
     * Builds a single equality condition on EDITOR_ID and wraps each returned row as a
     * RichEditorFile. An editor with no rows yields an empty list, not null.
     */
    public List<RichEditorFile> getAllFileByEditorId(String id) {
        List<RichEditorFile> richEditorFiles = new ArrayList<>();
        SqlBean sqlBean = new SqlBean();
        sqlBean.and(RichEditorFile.EDITOR_ID, id);
        List<Bean> finds = finds(sqlBean);
        for (Bean find : finds) {
            RichEditorFile filemodel = RichEditorFile.getInstance(find);
            richEditorFiles.add(filemodel);
        }
        return richEditorFiles;
    }


    public void save(RichEditorFile richEditorFile) {
        save(richEditorFile.getBean());
    }

    /**
     * Converts every entry to a Bean first, so the whole list goes through one batchSaveEfficient
     * call instead of one save per file.
     */
    public void batchSave(ArrayList<RichEditorFile> richEditorFiles) {
        ArrayList<Bean> saveList = new ArrayList<>();
        for (RichEditorFile richEditorFile : richEditorFiles) {
            saveList.add(richEditorFile.getBean());
        }
        batchSaveEfficient(saveList);
    }


}

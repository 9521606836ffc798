/*
 * Stores mail folders and uses each folder's name as its FID, so saving a folder with the same
 * name targets the same id.
 */
package com.melmeza.function.mail.dao;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.db.BaseDao;

import java.util.List;

public class MailFolderDao extends BaseDao {
    private static final String TABLE_NAME = "cc_open_mail_folder";
    public static final String FOLDER_NAME = "FOLDER_NAME";
    public static final String FID = "FID";

    public static MailFolderDao newInstance() {
        return new MailFolderDao();
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public void save(Bean bean) {
        if(bean.isNotEmpty(FOLDER_NAME)){
            bean.set(FID, bean.getStr(FOLDER_NAME));

        }
        super.save(bean);
    }


    /**
     * 增加集合存储返回覆盖
     */
    @Override
    public void batchSave(final List<Bean> beans) {
        for (Bean bean : beans) {
            save(bean);
        }
    }
}

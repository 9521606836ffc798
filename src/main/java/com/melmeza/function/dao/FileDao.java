/*
 * Binds BaseDao to the "sy_comm_file" table; newInstance only returns a new FileDao.
 */
package com.melmeza.function.dao;

import com.melmeza.base.db.BaseDao;

public class FileDao extends BaseDao {

    private static final String TABLE_NAME = "sy_comm_file";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    public static FileDao newInstance() {
        return new FileDao();
    }

}

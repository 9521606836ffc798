/*
 * Binds the shared BaseDao machinery to the app category table; newInstance builds a fresh DAO on
 * every call.
 */
package com.melmeza.function.app.dao;

import com.melmeza.base.db.BaseDao;

public class AppCategoryDao extends BaseDao {
    public static final String TABLE_NAME = "cc_open_app_category";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    public static AppCategoryDao newInstance() {
        return new AppCategoryDao();
    }
}

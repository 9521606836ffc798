/*
 * Binds BaseDao to the news_channel table through getTableName; newInstance returns a new object
 * on every call.
 */
package com.melmeza.function.news.dao;

import com.melmeza.base.db.BaseDao;

public class NewsDao extends BaseDao {

    public static final String TABLE_NAME = "news_channel";

    public static NewsDao newInstance() {
        return new NewsDao();
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    
}

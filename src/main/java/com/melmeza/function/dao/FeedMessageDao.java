/*
 * Binds BaseDao to the "colleague_message" table with no behaviour of its own.
 */
package com.melmeza.function.dao;

import com.melmeza.base.db.BaseDao;

public class FeedMessageDao extends BaseDao {

    @Override
    public String getTableName() {
        return "colleague_message";
    }

}

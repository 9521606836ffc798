/*
 * Binds BaseDao's generic operations to the red_flag_event table.
 */
package com.melmeza.function.dao;

import com.melmeza.base.db.BaseDao;

/**
 * 红旗事件表
 */
public class RedFlagEventDao extends BaseDao {
    @Override
    public String getTableName() {
        return "red_flag_event";
    }
}

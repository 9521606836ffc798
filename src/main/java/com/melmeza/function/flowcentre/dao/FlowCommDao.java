/*
 * Data access for the flow_comm table, used only to name that table to BaseDao.
 */
package com.melmeza.function.flowcentre.dao;

import com.melmeza.base.db.BaseDao;

/**
 * Description: <流程中台 待办/在办 数量保存在table表里><br>
 */
public class FlowCommDao extends BaseDao {
    private static final String TABLE_NAME = "flow_comm";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}

/*
 * Reads the "flow_mind" table, adding a descending TIME_STAMP order to every finds query and
 * replacing a null query with an empty one so the order can be set.
 */
package com.melmeza.function.dao;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.db.BaseDao;

import java.util.List;

public class FlowMindDao extends BaseDao {

    private static final String TABLE_NAME = "flow_mind";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public List<Bean> finds(SqlBean queryBean) {
        if(queryBean==null){
            queryBean = new SqlBean();
        }
        queryBean.desc("TIME_STAMP");
        return super.finds(queryBean);
    }
}

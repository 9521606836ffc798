/*
 * Keeps cover entries in "colleague_cover"; each save copies the bean's id into its ID field, and
 * findByUserCode returns the first row for a user code, or a new empty bean when none match.
 */
package com.melmeza.function.dao;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.db.BaseDao;

import java.util.List;

public class FeedCoverDao extends BaseDao {

    @Override
    public String getTableName() {
        return "colleague_cover";
    }

    @Override
    public void save(Bean saveBean){
        saveBean.set("ID",saveBean.getId());
        super.save(saveBean);
    }

    public Bean findByUserCode(String userCode){
        SqlBean queryBean = new SqlBean();
        queryBean.and("USER_CODE",userCode);
        List<Bean> list = finds(queryBean);
        if(list.isEmpty()){
            return new Bean();
        }
        Bean bean = list.get(0);
        return bean;
    }

}

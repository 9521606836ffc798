/*
 * Data access for the "address_tags" table on top of BaseDao: rows are looked up by SERV_ID, and
 * deleted by TAG_ID, one delete call per bean when a list is given. Every query run through finds,
 * including the one built by findsByServerId, is sorted ascending by LAST_MODIFIED before the base
 * class runs it.
 */
package com.melmeza.function.dao;

import android.content.Context;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.db.BaseDao;

import java.util.List;

public class AddressTagsDao extends BaseDao {

    public AddressTagsDao(){

    }

    public AddressTagsDao(Context context){

    }

    private static final String TABLE_NAME = "address_tags";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * The condition is only TAG_ID, so all rows that share the bean's TAG_ID are deleted together.
     */
    public void deleteByBean(Bean TagBean) {
        SqlBean deleteBean = new SqlBean();
        deleteBean.and("TAG_ID",TagBean.getStr("TAG_ID"));
        delete(deleteBean);
    }


    public List<Bean> findsByServerId(String id) {
        SqlBean parmbean = new SqlBean();
        parmbean.and("SERV_ID", id);
        return finds(parmbean);
    }

    public void deleteListByBean(List<Bean> beans){
        for (Bean bean : beans){
            deleteByBean(bean);
        }
    }

    @Override
    public List<Bean> finds(SqlBean queryBean) {
        // A null query is replaced by an empty one so the sort order can still be added to it.
        if(queryBean==null){
            queryBean = new SqlBean();
        }
        queryBean.asc("LAST_MODIFIED");
        return super.finds(queryBean);
    }

}

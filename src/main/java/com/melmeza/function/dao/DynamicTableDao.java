/*
 * Stores beans in per-name tables called "dynamic_table_" plus the name given to the constructor,
 * shaping each table from the keys of the bean being saved. Reads and deletes first ask the shared
 * DbOpenHelper whether the table exists; if it does not, they return an empty bean, an empty list
 * or 0 without querying. Writes go through ensureTable, which gives the bean a _PK_ and builds a
 * table definition from its keys before the base save runs, so a table only appears after its
 * first save.
 */
package com.melmeza.function.dao;

import android.database.sqlite.SQLiteDatabase;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.db.BaseDao;
import com.melmeza.base.db.DbOpenHelper;
import com.melmeza.base.db.TableDef;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class DynamicTableDao extends BaseDao {

    /**
     * The name suffix; passing "orders" gives the table "dynamic_table_orders".
     */
    private String table = "";

    public DynamicTableDao(String table){
        this.table = table;
    }

    @Override
    public String getTableName() {
        return "dynamic_table_" + table;
    }

    /**
     * 通过表单id查询一条数据
     * @param id
     * @return
     */
    public Bean find(String id) {
        if(tableIsExist()){
            return super.find(id);
        }else{
            return new Bean();
        }
    }

    /**
     * 通过查询语句查询集合数据
     * @param queryBean
     * @return
     */
    public List<Bean> finds(SqlBean queryBean) {
        if(tableIsExist()){
            return super.finds(queryBean);
        }else{
            return new ArrayList<>();
        }
    }

    public void save(Bean saveBean)  {
        ensureTable(saveBean);
        super.save(saveBean);
    }

    public int delete(String id) {
        if(tableIsExist()){
            return super.delete(id);
        }
        return 0;
    }
    public int delete(SqlBean deleteQuery) {
        if(tableIsExist()){
            return super.delete(deleteQuery);
        }
        return 0;
    }

    public void batchSave(List<Bean> list) {
        // Only the first bean's keys shape the table definition, and an empty list fails at
        // get(0).
        Bean bean = list.get(0);
        ensureTable(bean);
        super.batchSave(list);
    }

    private void ensureTable(Bean saveBean) {
        // A missing _PK_ is filled with a random UUID, so the key list below always contains _PK_.
        if(saveBean.isEmpty("_PK_")){
            saveBean.set("_PK_", UUID.randomUUID());
        }
        Set<Object> dataKeys = saveBean.keySet();
        List<String> list = new ArrayList<String>();
        for(Object keyItem : dataKeys){
            list.add(keyItem.toString());
        }
        // Column names are the bean's key names as strings, handed to the helper to create the
        // table.
        TableDef tableDef = getDbOpenHelper().createTableDef(getTableName(),list);
        SQLiteDatabase db = getDbOpenHelper().getWritableDatabase();
        getDbOpenHelper().createTableWithDefine(db, tableDef);
    }

    private boolean tableIsExist() {
        boolean isExist = false;
        DbOpenHelper helper = getDbOpenHelper();
        if(helper!=null){
            SQLiteDatabase db = helper.getWritableDatabase();
            isExist = helper.tableIsExist(db, this.getTableName());
        }
        return isExist;
    }

    private DbOpenHelper getDbOpenHelper() {
        return DbOpenHelper.getInstance();
    }
}

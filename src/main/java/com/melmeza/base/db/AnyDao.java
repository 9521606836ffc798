/*
 * Lets BaseDao work on any table, named once in the constructor.
 */
package com.melmeza.base.db;

public class AnyDao extends BaseDao {

    private String tableName = null;

    public AnyDao(String tableName) {
        super();
        this.tableName = tableName;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

}

/*
 * Reads and writes single string values in the sy_key_value table through BaseDao's find and save.
 * ITEM_KEY is the table's primary key in DbOpenHelper.
 */
package com.melmeza.base.db;

import android.content.Context;

import com.melmeza.base.bean.Bean;

/**
 * The key/value table (ITEM_KEY, ITEM_VALUE) behind KeyValueMgr; screens also keep single values
 * in it directly, e.g. the flow chart bean under "ft_bean".
 */
public class KeyValueDao extends BaseDao {

    public static final String TABLE_NAME = "sy_key_value";
    public static final String KEY = "ITEM_KEY";
    public static final String VALUE = "ITEM_VALUE";

    /**
     * The context is not kept: the table lives in the app database of DbOpenHelper.
     */
    public KeyValueDao(Context context) {
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /** The stored value, "" when the key is absent. */
    public String getValue(String key) {
        // A missing key gives "", so callers cannot tell a missing key from a stored empty value.
        Bean bean = find(key);
        return bean == null ? "" : bean.getStr(VALUE);
    }

    public void save(String key, String value) {
        // Builds one row from the pair. Saving the same key again targets the same primary key.
        save(new Bean().set(KEY, key).set(VALUE, value));
    }
}

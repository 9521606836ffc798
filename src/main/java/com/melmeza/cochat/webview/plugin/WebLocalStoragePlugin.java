/*
 * Gives web pages a small local table store. Each call builds a DynamicTableDao for the named
 * table and, for queries, a SqlBean from the request fields. It then runs the DAO call on the
 * activity's UI thread and answers the callback from there. saveData adds a random _PK_ when none
 * is given. getData treats _ORDER_, _OFFSET_ and _LIMIT_ as paging controls and every other key as
 * a condition, while getDataCount and removeData use every key as a condition.
 */
package com.melmeza.cochat.webview.plugin;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.cochat.webview.activity.MelmezaWebViewActivity;
import com.melmeza.function.dao.DynamicTableDao;

import java.util.AbstractMap;
import java.util.List;
import java.util.UUID;

import org.apache.cordova.CallbackContext;

public class WebLocalStoragePlugin {


    private static WebLocalStoragePlugin instance = new WebLocalStoragePlugin();


    public static WebLocalStoragePlugin getInstance() {
        return instance;
    }

    public void saveDataArray(final MelmezaWebViewActivity activity,final String TABLE_CODE,final List<Bean> list, final CallbackContext callbackcontext ){
        final DynamicTableDao dao = new DynamicTableDao(TABLE_CODE);
        // The DAO work is posted to the UI thread, and the callback fires only after batchSave
        // returns.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dao.batchSave(list);
                callbackcontext.success();
            }
        });


    }


    public void saveData(final MelmezaWebViewActivity activity,final String TABLE_CODE,final Bean param ,final CallbackContext callbackcontext ) {
        // A missing or empty _PK_ gets a random UUID, so every saved row has a key, and the
        // returned JSON includes it.
        if (param.isEmpty("_PK_")) {
            param.set("_PK_",UUID.randomUUID());
        }

        final DynamicTableDao dao = new DynamicTableDao(TABLE_CODE);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dao.save(param);
                callbackcontext.success(JsonUtils.toJSONObject(param));
            }
        });


    }


    public void getData(final MelmezaWebViewActivity activity,final String TABLE_CODE, final Bean param , final CallbackContext callbackcontext) {
        final DynamicTableDao dao = new DynamicTableDao(TABLE_CODE);
        final SqlBean sqlBean = new SqlBean();
        // Walks the bean's keys through an AbstractMap cast. Each key either adjusts ordering or
        // paging or becomes a condition with its string value.
        for (Object v : ((AbstractMap) param).keySet()) {
            String key = v.toString();
            switch (key) {
                case "_ORDER_":
                    String order = param.getStr(key);
                    if (order.length() > 0) {
                        sqlBean.orders(order);
                    }
                    break;
                case "_OFFSET_":
                    // Missing or non-positive values are skipped: an _OFFSET_ of 0 adds no paging,
                    // while a _LIMIT_ of 20 is passed to limit as 20.
                    int offset = param.get(key, 0);
                    if (offset > 0) {
                        sqlBean.page(offset);
                    }
                    break;
                case "_LIMIT_":
                    int limit = param.get(key, 0);
                    if (limit > 0) {
                        sqlBean.limit(limit);
                    }
                    break;
                default:
                    sqlBean.putCondition(key, param.getStr(key));
                    break;
            }
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<Bean> list = dao.finds(sqlBean);
                // A null result sends no reply, so the page's call stays pending.
                if(list != null){
                    callbackcontext.success(JsonUtils.toJSONArray(list));
                }
            }
        });

    }


    public void getDataCount(final MelmezaWebViewActivity activity, final String TABLE_CODE, final Bean param, final CallbackContext callbackcontext ){
        final DynamicTableDao dao = new DynamicTableDao(TABLE_CODE);
        final SqlBean sqlBean = new SqlBean();
        // Unlike getData, any paging keys here are treated as plain conditions.
        for (Object v : ((AbstractMap) param).keySet()) {
            String key = v.toString();
            String value = param.getStr(key);
            sqlBean.putCondition(key, value);
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Counts by loading all matching rows and taking the list size.
                List<Bean> list = dao.finds(sqlBean);
                int count = list.size();
                callbackcontext.success(count);
            }
        });

    }

    public void removeData( final MelmezaWebViewActivity activity,final String TABLE_CODE,final Bean param, final CallbackContext callbackcontext )     {

        final SqlBean sqlBean = new SqlBean();
        for (Object v : ((AbstractMap) param).keySet()) {
            String key = v.toString();
            String value = param.getStr(key);
            sqlBean.putCondition(key, value);
        }

        final DynamicTableDao dao = new DynamicTableDao(TABLE_CODE);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Replies with the row count that delete returns.
                int count = dao.delete(sqlBean);
                callbackcontext.success(count);
            }
        });

    }

}

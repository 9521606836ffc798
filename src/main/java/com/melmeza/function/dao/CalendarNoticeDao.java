/*
 * Reads the "calendar_notice" table; getData passes a null query to the base finds and adds no
 * filter or order of its own.
 */
package com.melmeza.function.dao;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.db.BaseDao;

import java.util.List;

public class CalendarNoticeDao extends BaseDao {


    @Override
    public String getTableName() {
        return "calendar_notice";
    }

    public static CalendarNoticeDao newInstance() {
        return new CalendarNoticeDao();
    }

    public List<Bean> getData(){
        List<Bean> list = finds(null);
        return list;
    }
}

/*
 * Data access for the cc_video_conference table, with one query for unfinished rows.
 */
package com.melmeza.base.db;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.SqlBean;

import java.util.List;

public class VideoConferenceDao extends BaseDao {

    @Override
    public String getTableName() {
        return "cc_video_conference";
    }

    /**
     * 取出没有处理完的数据
     */
    public List<Bean> getNotFinish() {
        SqlBean sql = new SqlBean();
        // The only filter is LOCAL_FINISHED equal to false, so every other column is
        // unconstrained.
        sql.and("LOCAL_FINISHED", Boolean.valueOf(false));
        return finds(sql);
    }



}

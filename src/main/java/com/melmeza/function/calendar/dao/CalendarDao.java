/*
 * Data access for the "calendar" table, where each query builds a SqlBean of conditions and hands
 * it to the inherited finds. UF_FLAG marks a row live with 1; fakeDelete switches it to 2, so the
 * queries filtering on 1 skip the row and findDelAll picks it up. HAS_SYNC set to 2 marks a row
 * for the findByHasSync and findAddAll queries, while save defaults both flags to 1 on new rows.
 * Several queries also limit rows to the current session user through
 * EMSessionManager.getUserCode().
 */
package com.melmeza.function.calendar.dao;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.db.BaseDao;
import com.melmeza.function.calendar.manager.CalendarManager;
import com.melmeza.function.em.EMSessionManager;

import java.util.ArrayList;
import java.util.List;

public class CalendarDao extends BaseDao {
    @Override
    public String getTableName() {
        return "calendar";
    }

    public List<Bean> select() {
        SqlBean sqlBean = new SqlBean();
        sqlBean.and("S_FLAG", "1");
        return finds(sqlBean);
    }

    public List<Bean> findsAll() {
        SqlBean sqlBean = new SqlBean();
        sqlBean.and("UF_FLAG", 1);
        sqlBean.and("S_USER", EMSessionManager.getUserCode());
        return super.finds(sqlBean);
    }

    @Override
    public void save(Bean saveBean) {
        // Defaults are applied only when the key is empty, so a caller-supplied 2 survives; a
        // plain new row is saved with HAS_SYNC 1 and UF_FLAG 1.
        if (saveBean.isEmpty("HAS_SYNC")) {
            saveBean.set("HAS_SYNC", 1);// 是否同步
        }
        if (saveBean.isEmpty("UF_FLAG")) {
            saveBean.set("UF_FLAG", 1);
        }
        super.save(saveBean);
    }

    //根据时间查找
    public List<Bean> selectByTime(String startTime, String endTime) {
        // Selects events that overlap the range rather than ones fully inside it: start before
        // endTime and end after startTime. An event from 09:00 to 10:00 against a range from 09:30
        // to 11:00 passes both tests and is returned.
        SqlBean sqlBean = new SqlBean();
        sqlBean.and("UF_FLAG", 1);
        sqlBean.andLT("CAL_START_TIME", endTime);
        sqlBean.andGT("CAL_END_TIME", startTime);
        sqlBean.and("S_USER", EMSessionManager.getUserCode());

        return finds(sqlBean);
    }

    public List<Bean> selectByToday(String startTime) {
        SqlBean sqlBean = new SqlBean();
        sqlBean.andGT("CAL_START_TIME", startTime);
        return finds(sqlBean);
    }

    public List<Bean> findByHasSync() {
        SqlBean sqlBean = new SqlBean();
        sqlBean.and("HAS_SYNC", 2);
        return finds(sqlBean);
    }

    /**
     * Marks the row rather than deleting it. Only the first row matching CAL_ID is changed, and
     * when nothing matches the method does nothing. super.save is called directly, so the flag
     * defaulting in this class's save is skipped.
     */
    public void fakeDelete(String rowId) {
        SqlBean sqlBean = new SqlBean();
        sqlBean.and("CAL_ID", rowId);
        List<Bean> list = super.finds(sqlBean);
        if (list.size() > 0) {
            list.get(0).set("UF_FLAG", "2");
            list.get(0).set("HAS_SYNC", 2);
            super.save(list.get(0));
        }
    }

    public List<Bean> findDelAll() {
        SqlBean sqlBean = new SqlBean();
        sqlBean.and("UF_FLAG", 2);
        return finds(sqlBean);
    }

    public List<Bean> findAll() {
        SqlBean sqlBean = new SqlBean();
        sqlBean.and("UF_FLAG", 1);
        return finds(sqlBean);
    }

    public List<Bean> findAllTime() {
        SqlBean sqlBean = new SqlBean();
        sqlBean.and("UF_FLAG", 1);
        // Limits the query to the two time columns, so the returned Beans carry only start and end
        // times.
        sqlBean.selects("CAL_START_TIME", "CAL_END_TIME");
        return finds(sqlBean);
    }

    public List<String> findCalendar(String startTime, String endTime) {
        List<String> resultList = new ArrayList<>();
        SqlBean sqlBean = new SqlBean();
        sqlBean.and("UF_FLAG", 1);
        sqlBean.and("S_USER", EMSessionManager.getUserCode());
        sqlBean.andLT("CAL_START_TIME", endTime);
        sqlBean.andGT("CAL_END_TIME", startTime);

        // Uses the same overlap test as selectByTime. Each row and the shared resultList go to
        // CalendarManager.getResultList, which is the only call that fills the returned list.
        List<Bean> sqlReslutBean = finds(sqlBean);
        for (Bean bean : sqlReslutBean) {
            CalendarManager.getResultList(bean, resultList);
        }
        return resultList;
    }

    public List<Bean> findAddAll() {
        SqlBean sqlBean = new SqlBean();
        sqlBean.and("HAS_SYNC", 2);
        sqlBean.and("S_USER", EMSessionManager.getUserCode());
        return finds(sqlBean);
    }


}

/*
 * Records likes in "colleague_like", one row per feed and user: save builds a missing ID as
 * FEED_ID, underscore, USER_CODE, so feed "f1" liked by "u9" gets "f1_u9". Saves default HAS_SYNC
 * and S_FLAG to 1; findsByFeedId lists S_FLAG 1 rows, getDelList the S_FLAG 2 rows and getSaveList
 * the HAS_SYNC 2 rows. findsMeByFeedId and getID look up the current session user's like and
 * return null when there is none.
 */
package com.melmeza.function.dao;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.db.BaseDao;
import com.melmeza.function.em.EMSessionManager;

import java.util.List;

public class FeedLikeDao extends BaseDao {

    @Override
    public String getTableName() {
        return "colleague_like";
    }

    @Override
    public void save(Bean saveBean) {
        if(saveBean.isEmpty("ID")){
            saveBean.set("ID",saveBean.getStr("FEED_ID") + "_" + saveBean.getStr("USER_CODE"));
        }
        if(saveBean.isEmpty("HAS_SYNC")){
            saveBean.set("HAS_SYNC",1);
        }
        if(saveBean.isEmpty("S_FLAG")){
            saveBean.set("S_FLAG",1);
        }
        super.save(saveBean);
    }

    /**获取要删除的集合*/
    public List<Bean> getDelList() {
        return finds(new SqlBean().and("S_FLAG",2));
    }

    public void deleteByFeedId(String feedId) {
        SqlBean deleteParam = new SqlBean();
        deleteParam.and("FEED_ID", feedId);
        delete(deleteParam);
    }

    /**
     * Matches on both FEED_ID and USER_CODE, so only that user's like on that feed is removed.
     */
    public void deleteByBean(Bean bean) {
        SqlBean deleteParam = new SqlBean();
        deleteParam.and("FEED_ID", bean.getStr("FEED_ID"));
        deleteParam.and("USER_CODE", bean.getStr("USER_CODE"));
        delete(deleteParam);
    }

    public List<Bean> findsByFeedId(String feedId) {
        SqlBean listParam = new SqlBean();
        listParam.and("FEED_ID", feedId);
        listParam.and("S_FLAG",1);
        return finds(listParam);
    }

    public Bean findsMeByFeedId(String feedId) {
        SqlBean listParam = new SqlBean();
        listParam.and("FEED_ID", feedId);
        // The user code is read from EMSessionManager at call time, so results follow the current
        // session.
        listParam.and("USER_CODE",EMSessionManager.getUserCode());
        List<Bean> list = finds(listParam);
        if(list.size()==0){
            return null;
        }
        return list.get(0);
    }

    /**获取要同步的集合*/
    public List<Bean> getSaveList() {
        return finds(new SqlBean().and("HAS_SYNC","2"));
    }

    public String getID(String feedId) {
        SqlBean listParam = new SqlBean();
        listParam.and("USER_CODE",EMSessionManager.getUserCode());
        listParam.and("FEED_ID",feedId);
        List<Bean> list = finds(listParam);
        if(list.size()==0){
            return null;
        }
        return list.get(0).getStr("ID");
    }
}

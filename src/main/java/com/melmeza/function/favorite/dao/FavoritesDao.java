/*
 * Reads and writes the "favorites" table through BaseDao, with soft deletion kept in UF_FLAG (1
 * for live, 2 for deleted) and a HAS_SYNC marker. The overridden finds adds newest-first ordering
 * by LAST_MODIFIED and drops rows with null or empty CONTENT. Lookups that call finds get that
 * filter, while findIdIsNull and fakedeleteByClientId call super.finds and see every row. save
 * defaults both flags to 1, and update rewrites a row found by ID while keeping its CLIENT_ID.
 */
package com.melmeza.function.favorite.dao;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.db.BaseDao;
import com.melmeza.function.file.FileMgr;

import java.util.List;

public class FavoritesDao extends BaseDao {

    private static final String TABLE_NAME = "favorites";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public void save(Bean bean) {
        // Only empty values are defaulted, so a caller's UF_FLAG = 2 or HAS_SYNC = 2 is kept.
        if(bean.isEmpty("UF_FLAG")){
            bean.set("UF_FLAG", 1);
        }
        if(bean.isEmpty("HAS_SYNC")){
            bean.set("HAS_SYNC", 1);
        }
        super.save(bean);
    }

    public String getID(String CLIENT_ID) {

        SqlBean sqlBean = new SqlBean();
        sqlBean.and("CLIENT_ID", CLIENT_ID);
        // The query runs twice when a row exists. When there is no match, the method returns ""
        // instead of null.
        if(finds(sqlBean).size() > 0){
            return finds(sqlBean).get(0).getStr("ID");
        }else {
            return "";
        }
    }

    public List<Bean> findDelAll() {
        SqlBean sqlBean = new SqlBean();
        sqlBean.and("UF_FLAG",2);
        return finds(sqlBean);
    }

    /**
     * super.finds is used, so rows with empty CONTENT are included here.
     */
    public List<Bean> findIdIsNull() {
        SqlBean sqlBean = new SqlBean();
        sqlBean.andNull("ID");
        return super.finds(sqlBean);
    }

    @Override
    public List<Bean> finds(SqlBean sqlBean) {
        if (sqlBean == null)
            sqlBean = new SqlBean();
        
        // Every caller of this finds gets this ordering and the non-empty CONTENT filter added on
        // top of its own conditions.
        sqlBean.desc("LAST_MODIFIED");
        sqlBean.andNot("CONTENT", "");
        sqlBean.andNotNull("CONTENT");
        return super.finds(sqlBean);
    }

    public List<Bean> findData(String value) {
        SqlBean sqlBean = new SqlBean();
        sqlBean.andLike("OWNER_NAME", value);
        sqlBean.orLike("CONTENT", value);
        return finds(sqlBean);
    }

    /**
     * This marks the row deleted (UF_FLAG "2", HAS_SYNC 2) instead of removing it, and findDelAll
     * later picks it up. The method assumes at least one row with this CLIENT_ID exists, because
     * get(0) throws on an empty list.
     */
    public void fakedeleteByClientId(String CLIENT_ID) {
        SqlBean sqlBean = new SqlBean();
        sqlBean.and("CLIENT_ID",CLIENT_ID);
        List<Bean> list = super.finds(sqlBean);
        list.get(0).set("UF_FLAG","2");
        list.get(0).set("HAS_SYNC",2);

        super.save(list.get(0));
    }

    public int deleteByClientId(String CLIENT_ID)
    {
        SqlBean sqlBean = new SqlBean();
        sqlBean.and("CLIENT_ID", CLIENT_ID);
        // Files stored under "FAVORIT" for this CLIENT_ID are deleted before the database rows are
        // removed.
        FileMgr.delete("FAVORIT", CLIENT_ID);
        return delete(sqlBean);
    }

    public String getClientId(String ID){

        SqlBean sqlBean = new SqlBean();
        sqlBean.and("ID",ID);
        if(!finds(sqlBean).isEmpty()){
            List<Bean> list = finds(sqlBean);
            return list.get(0).getStr("CLIENT_ID");
        }else {
            return "";
        }
    }

    /**
     * Only live favorites (UF_FLAG 1) of the given TYPE are returned.
     */
    public List<Bean> getListByType(String type) {
        SqlBean sqlBean = new SqlBean();
        sqlBean.and("TYPE", type);
        sqlBean.and("UF_FLAG", 1);
        return finds(sqlBean);
    }

    public List<Bean> findAll(){

        SqlBean sqlBean = new SqlBean();
        sqlBean.and("UF_FLAG",1);
        return finds(sqlBean);
    }

    public List<Bean> findFavs(String CLIENT_ID){

        SqlBean sqlBean = new SqlBean();
        sqlBean.and("CLIENT_ID",CLIENT_ID);
        return finds(sqlBean);
    }



    @Override
    public void update(Bean bean) {
        // When no row has this ID the call returns without saving. Otherwise the stored CLIENT_ID
        // is copied into the bean before save applies the flag defaults.
        SqlBean sqlBean = new SqlBean();
        sqlBean.and("ID", bean.getStr("ID"));
        if(finds(sqlBean).size()==0){
            return;
        }
        String CLIENT_ID = finds(sqlBean).get(0).getStr("CLIENT_ID");
        bean.set("CLIENT_ID", CLIENT_ID);
        save(bean);

    }
}

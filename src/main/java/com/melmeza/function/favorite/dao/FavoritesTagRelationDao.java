/*
 * Serves the "favorites_tag_relation" table, which links favorites to tags. TAG_ACTION records
 * each link's state: feakDelete sets it to "2" to mark a link removed, and lookups can filter it
 * out or list tag names by action 1 or 2. deleteByFavoriteTagId removes link rows for good,
 * whereas feakDelete keeps the row.
 */
package com.melmeza.function.favorite.dao;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.db.BaseDao;

import java.util.ArrayList;
import java.util.List;

public class FavoritesTagRelationDao extends BaseDao {

    private static final String TABLE_NAME = "favorites_tag_relation";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    public List<Bean> findRelationByFavoriteId(String favoriteId){

        SqlBean sqlBean = new SqlBean();
        sqlBean.and("FAVORITES_ID",favoriteId);
        // Links marked removed (TAG_ACTION 2) are left out.
        sqlBean.andNot("TAG_ACTION",2);
        return finds(sqlBean);
    }


    public List<Bean> findRelationByFavoriteTagId(String favoriteTagId){
        SqlBean sqlBean = new SqlBean();
        sqlBean.and("FAVORITES_TAG_ID",favoriteTagId);
        return finds(sqlBean);
    }

    /**
     * The tag id comes first in the parameters. The method returns the first match, or null when
     * none exists.
     */
    public Bean findRelByFavIdAndFavTagId(String FAVORITES_TAG_ID,String FAVORITES_ID){
        SqlBean sqlBean = new SqlBean();
        sqlBean.and("FAVORITES_TAG_ID",FAVORITES_TAG_ID);
        sqlBean.and("FAVORITES_ID",FAVORITES_ID);

        List<Bean> list = super.finds(sqlBean);
        if(list.size()>0){
            return list.get(0);
        }else {
            return null;
        }


    }

    public void feakDelete(String FAVORITES_TAG_ID,String FAVORITES_ID){
        SqlBean sqlBean = new SqlBean();
        sqlBean.and("FAVORITES_TAG_ID",FAVORITES_TAG_ID);
        sqlBean.and("FAVORITES_ID",FAVORITES_ID);
        List<Bean> list = super.finds(sqlBean);
        // Only the first matching link is marked. When there is no match, nothing happens.
        if(list.size()>=1){
            list.get(0).set("TAG_ACTION","2");
            save(list.get(0));

        }
    }


    public void deleteByFavoriteTagId(String FAVORITES_TAG_ID,String FAVORITES_ID){

        SqlBean sqlBean = new SqlBean();
        sqlBean.and("FAVORITES_TAG_ID",FAVORITES_TAG_ID);
        sqlBean.and("FAVORITES_ID",FAVORITES_ID);
        delete(sqlBean);

    }

    /**
     * Returns true when any link of this favorite has a non-null TAG_ACTION, whatever its value.
     */
    public boolean findHasActivon(String FAVORITES_ID){
        SqlBean sqlBean = new SqlBean();
        sqlBean.and("FAVORITES_ID",FAVORITES_ID);
        sqlBean.andNotNull("TAG_ACTION");
        return super.finds(sqlBean).size()>0;
    }

    /**
     * Each link's FAVORITES_TAG_ID is looked up through FavoritesTagDao.find, and that tag's NAME
     * is collected. The names are then joined with Lang.arrayJoin and trimmed.
     */
    public String findTagActionIs1(String FAVORITES_ID){
        SqlBean sqlBean = new SqlBean();
        sqlBean.and("FAVORITES_ID",FAVORITES_ID);
        sqlBean.and("TAG_ACTION",1);
        List<Bean> list = super.finds(sqlBean);

        List<String> add = new ArrayList<String>();


        FavoritesTagDao tagDao = new FavoritesTagDao();

        for (Bean bean : list){

            add.add(tagDao.find(bean.getStr("FAVORITES_TAG_ID")).getStr("NAME"));
        }


        String str= Lang.arrayJoin(add);
        return str.trim();
    }

    /**
     * This works like findTagActionIs1, but lists the names of links marked removed (TAG_ACTION
     * 2).
     */
    public String findTagActionIs2(String FAVORITES_ID){
        SqlBean sqlBean = new SqlBean();
        sqlBean.and("FAVORITES_ID",FAVORITES_ID);
        sqlBean.and("TAG_ACTION",2);
        List<Bean> list = super.finds(sqlBean);

        List<String> add = new ArrayList<String>();


        FavoritesTagDao tagDao = new FavoritesTagDao();

        for (Bean bean : list){

            add.add(tagDao.find(bean.getStr("FAVORITES_TAG_ID")).getStr("NAME"));
        }


        String str= Lang.arrayJoin(add);
        return str.trim();
    }

    public List<Bean> findByFavoriteTagId(String FAVORITES_TAG_ID){

        SqlBean sqlBean = new SqlBean();
        sqlBean.and("FAVORITES_TAG_ID",FAVORITES_TAG_ID);
        return finds(sqlBean);
    }
}

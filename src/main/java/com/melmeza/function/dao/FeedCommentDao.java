/*
 * Reads and writes comments in "colleague_comment", renaming five text fields with a leading
 * underscore on the way in (CONTENT becomes _CONTENT) and back again for the sync list. S_FLAG and
 * HAS_SYNC act as state flags: saves default both to 1, findsByFeedId keeps S_FLAG 1, getdelList
 * picks S_FLAG 2 and getSaveList picks HAS_SYNC 2. formatBean and revertFormatBean work on copies,
 * while formatList and revertformatList replace the entries of the list they are given.
 */
package com.melmeza.function.dao;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.db.BaseDao;

import java.util.List;

public class FeedCommentDao extends BaseDao {


    @Override
    public String getTableName() {
        return "colleague_comment";
    }

    public List<Bean> findsByFeedId(String feedId) {
        SqlBean listParam = new SqlBean();
        listParam.and("FEED_ID", feedId);
        listParam.and("S_FLAG",1);
        return finds(listParam);
    }

    public void deleteByFeedId(String feedId) {
        SqlBean deleteParam = new SqlBean();
        deleteParam.and("FEED_ID", feedId);
        delete(deleteParam);
    }

    @Override
    public void save(Bean saveBean) {
        // Only empty flags get the default, so a caller's S_FLAG 2 or HAS_SYNC 2 survives the
        // save.
        if(saveBean.isEmpty("HAS_SYNC")){
            saveBean.set("HAS_SYNC",1);
        }
        if(saveBean.isEmpty("S_FLAG")){
            saveBean.set("S_FLAG",1);
        }
        super.save(formatBean(saveBean));
    }

    /** Stored as save() stores them: the readers look for the underscore names. */
    @Override
    public void batchSave(List<Bean> beans) {
        // The list is copied first so the caller's list keeps its original entries; formatBean
        // also hands back copies, so the flag defaults below land only on the stored beans.
        List<Bean> list = formatList(new java.util.ArrayList<>(beans));
        for(Bean bean : list){
            if(bean.isEmpty("HAS_SYNC")){
                bean.set("HAS_SYNC",1);
            }
            if(bean.isEmpty("S_FLAG")){
                bean.set("S_FLAG",1);
            }
        }
        super.batchSave(list);
    }

    public static Bean formatBean(Bean saveBean){
        saveBean = new Bean(saveBean);
        String[] keys = new String[]{
                "CONTENT",
                "TO_CODE",
                "TO_NAME",
                "USER_CODE",
                "USER_NAME"
        };
        for(String key : keys){
            // Each listed key is moved whether or not the bean holds it.
            saveBean.set("_"+key, saveBean.get(key));
            saveBean.remove(key);
        }
        return saveBean;
    }

    /**
     * Undoes formatBean on a copy, so _TO_NAME becomes TO_NAME again.
     */
    public static Bean revertFormatBean(Bean saveBean){
        saveBean = new Bean(saveBean);
        String[] keys = new String[]{
                "CONTENT",
                "TO_CODE",
                "TO_NAME",
                "USER_CODE",
                "USER_NAME"
        };
        for(String key : keys){
            saveBean.set(key, saveBean.get("_"+key));
            saveBean.remove("_"+key);
        }
        return saveBean;
    }

    public static List<Bean> formatList(List<Bean> feeds){
        if(!feeds.isEmpty()){
            for(int i=0;i<feeds.size();i++){
                Bean bean = feeds.get(i);
                bean = formatBean(bean);
                feeds.set(i, bean);
            }
        }
        return feeds;
    }

    /**查询要删除id的集合*/
    public static List<Bean> getdelList(){
        SqlBean query = new SqlBean();
        query.and("S_FLAG",2);
        List<Bean> list = new FeedCommentDao().finds(query);
        return list;
    }

    public static List<Bean> revertformatList(List<Bean> feeds){
        if(!feeds.isEmpty()){
            for(int i=0;i<feeds.size();i++){
                Bean bean = feeds.get(i);
                bean = revertFormatBean(bean);
                feeds.set(i, bean);
            }
        }
        return feeds;
    }
    /**查询要同步id的集合*/
    public static List<Bean> getSaveList(){
        SqlBean query = new SqlBean();
        query.and("HAS_SYNC",2);
        List<Bean> list = new FeedCommentDao().finds(query);
        // Stored rows carry the underscore names, so they are turned back before the list is
        // returned.
        List<Bean> newList = revertformatList(list);
        return newList;
    }
}

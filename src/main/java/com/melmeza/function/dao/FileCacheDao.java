/*
 * Records cached files in "FILE_CACHE", found by server file id, SERV_ID, DATA_ID, PATH or ID.
 * save stamps missing S_ATIME and S_MTIME with the current time in milliseconds and shortens PATH
 * before storing; finds and count shorten a PATH condition the same way so it matches stored rows,
 * and finds and find lengthen PATH again on each result. findCache and findDataInCache wrap the
 * first matching row in a LocalFileBean, or return an empty one when nothing matches.
 */
package com.melmeza.function.dao;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.db.BaseDao;
import com.melmeza.base.helper.StorageHelper;
import com.melmeza.function.file_cache.LocalFileBean;

import java.io.File;
import java.util.List;

/**
 * PATH is stored relative to the storage base path and handed back absolute. With base
 * "/sdcard/app", "/sdcard/app/img/a.png" is stored as "img/a.png"; a path outside the base
 * path is stored and handed back as it is.
 */
public class FileCacheDao extends BaseDao {

    @Override
    public String getTableName() {
        return "FILE_CACHE";
    }


    public void save(Bean saveBean) {
        if(saveBean.isEmpty("S_ATIME")){
            saveBean.set("S_ATIME",System.currentTimeMillis());
        }
        if(saveBean.isEmpty("S_MTIME")){
            saveBean.set("S_MTIME",System.currentTimeMillis());
        }

        if(saveBean.isNotEmpty("PATH")){
            String abposition = saveBean.getStr("PATH");
            // The trailing slash in the prefix test keeps a sibling such as
            // "/sdcard/application/x" from being taken as inside "/sdcard/app".
            if(abposition.startsWith(StorageHelper.getInstance().getBasePath().getPath() + "/")){
                // The shortened PATH goes on a new bean, so the caller's bean still holds the
                // absolute path.
                Bean b = new Bean();
                b.copyFrom(saveBean);
                // The cut skips the base length plus one for the slash: "/sdcard/app" has 11
                // characters, so substring(12) of "/sdcard/app/img/a.png" is "img/a.png".
                b.set("PATH", abposition.substring(StorageHelper.getInstance().getBasePath().getPath().length() + 1));
                super.save(b);
                return;
            }
        }

        super.save(saveBean);
    }
    public LocalFileBean findCache(Bean param) {
        List<Bean> cacheList = findCacheList(param);
        if(cacheList .size()>0){
            return new LocalFileBean( cacheList.get(0));
        }
        return new LocalFileBean();
    }
    public List<Bean> findCacheList(Bean param) {
        SqlBean sqlBean = new SqlBean();
        // Only non-empty fields of param become conditions, so an empty param adds none.
        if(param.isNotEmpty("SERVER_FILEID")){
            sqlBean.and("SERVER_FILEID",param.getStr("SERVER_FILEID"));
        }

        if(param.isNotEmpty("SERV_ID")){
            sqlBean.and("SERV_ID",param.getStr("SERV_ID"));
        }

        if(param.isNotEmpty("DATA_ID")){
            sqlBean.and("DATA_ID",param.getStr("DATA_ID"));
        }

        if(param.isNotEmpty("PATH")){
            sqlBean.and("PATH",param.getStr("PATH"));
        }
        if(param.isNotEmpty("ID")){
            sqlBean.and("ID",param.getStr("ID"));
        }
        List<Bean> cacheList = finds(sqlBean);
        return cacheList;
    }
    @Override
    public List<Bean> finds(SqlBean queryBean) {

        // The caller's query bean is changed in place, so after the call its PATH holds the
        // relative form.
        if(queryBean.isNotEmpty("PATH")){
            String abposition = queryBean.getStr("PATH");
            if(abposition.startsWith(StorageHelper.getInstance().getBasePath().getPath() + "/")){
                queryBean.set("PATH", abposition.substring(StorageHelper.getInstance().getBasePath().getPath().length() + 1));
            }
        }
        List<Bean> list = super.finds(queryBean);
        for(Bean m: list){
            String path = m.getStr("PATH");
            // A relative stored PATH gets the base path put in front; an absolute one stays.
            m.set("PATH",new File(path).isAbsolute() ? path : new File(StorageHelper.getInstance().getBasePath(), path).getPath());
        }
        return list;
    }

    @Override
    public Bean find(String id) {

        Bean bean = super.find(id);
        // A null result is handed back as it is.
        if(bean!=null) {

            String path = bean.getStr("PATH");
            bean.set("PATH", new File(path).isAbsolute() ? path : new File(StorageHelper.getInstance().getBasePath(), path).getPath());
        }
        return bean;
    }

    @Override
    public int count(SqlBean sqlBean) {
        if(sqlBean.isNotEmpty("PATH")){
            String abposition = sqlBean.getStr("PATH");
            if(abposition.startsWith(StorageHelper.getInstance().getBasePath().getPath() + "/")){
                sqlBean.set("PATH", abposition.substring(StorageHelper.getInstance().getBasePath().getPath().length() + 1));
            }
        }
        return super.count(sqlBean);
    }

    /**
     * Unlike findCacheList, all three conditions are added even when a value is empty.
     */
    public LocalFileBean findDataInCache(String severId, String dataId, String fileId) {
        SqlBean param = new SqlBean();
        param.and("SERV_ID",severId);
        param.and("DATA_ID",dataId);
        param.and("SERVER_FILEID",fileId);
        List<Bean> cacheList = finds(param);
        if(cacheList .size()>0){
            return new LocalFileBean( cacheList.get(0));
        }
        return new LocalFileBean();
    }
}

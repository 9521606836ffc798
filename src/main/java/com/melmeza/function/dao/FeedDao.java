/*
 * Stores feed posts in "colleague_feed", converting fields on save and converting them back on
 * every read through find and finds. formatBean moves TEXT to _TEXT and turns the nested richtext
 * and POSITION beans into JSON strings under RICHTEXT and POSITION; reformatBean copies _TEXT back
 * to TEXT and parses both JSON strings back into beans. SEND_STATE and VISIBLE_RANGE hold the
 * integer codes for sending state and for who may see a post.
 */
package com.melmeza.function.dao;

import android.text.TextUtils;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.db.BaseDao;
import com.melmeza.base.utils.JsonUtils;

import java.util.List;

public class FeedDao extends BaseDao {

    @Override
    public String getTableName() {
        return "colleague_feed";
    }

    @Override
    public void save(Bean saveBean){
        super.save(formatBean(saveBean));
    }

    @Override
    public List<Bean> finds(SqlBean queryBean) {
        List<Bean> list = super.finds(queryBean);
        if(!list.isEmpty()){
            for(int i=0;i<list.size();i++){
                Bean bean = list.get(i);
                bean = reformatBean(bean);
                list.set(i,bean);
            }
        }
        return list;
    }

    @Override
    public Bean find(String id) {
        Bean bean = super.find(id);
        bean = reformatBean(bean);
        return bean;
    }

    /**
     * Works on the given bean in place, so after save the caller's bean is left in its stored
     * form.
     */
    public static Bean formatBean(Bean saveBean){
        String[] keys = new String[]{
                "TEXT"
        };
        for(String key : keys){
            saveBean.set("_"+key, saveBean.get(key));
            saveBean.remove(key);
        }
        Bean richtext = saveBean.getBean("richtext");
        // An empty richtext drops both richtext and RICHTEXT, so no earlier JSON string is kept.
        if(!richtext.isEmpty()){
            saveBean.set("RICHTEXT", JsonUtils.mapsToJson(richtext));
            saveBean.remove("richtext");
        }else{
            saveBean.remove("richtext");
            saveBean.remove("RICHTEXT");
        }

        // Any exception while reading or converting POSITION drops the field instead of failing
        // the save.
        try {
            Bean pos = saveBean.getBean("POSITION");
            if(!pos.isEmpty()){
                saveBean.set("POSITION", JsonUtils.mapsToJson(pos));
            }else{
                saveBean.remove("POSITION");
            }
        } catch (Exception e) {
            saveBean.remove("POSITION");
        }
        return saveBean;
    }
    public static Bean reformatBean(Bean saveBean){
        // A null bean is handed back as null.
        if(saveBean==null)return null;
        // An empty _TEXT leaves TEXT as stored; _TEXT itself stays on the bean.
        if(saveBean.isNotEmpty("_TEXT")) {
            String newTEXT = saveBean.getStr("_TEXT");
            saveBean.set("TEXT", newTEXT);
        }
        String richtext = saveBean.getStr("RICHTEXT");
        if(!TextUtils.isEmpty(richtext)){
            saveBean.set("RICHTEXT", JsonUtils.toBean(richtext));
        }
        String position = saveBean.getStr("POSITION");
        if(!TextUtils.isEmpty(position)){
            saveBean.set("POSITION", JsonUtils.toBean(position));
        }
        return saveBean;
    }

    public static List<Bean> reformatList(List<Bean> list){
        if(!list.isEmpty()){
            for(int i=0;i<list.size();i++){
                Bean bean = list.get(i);
                bean = reformatBean(bean);
                list.set(i,bean);
            }
        }
        return list;
    }

    public static class SEND_STATE{

        /**
         * 发送成功
         */
        public static final int SUCCESS = 1;

        /**
         * 发送中...
         */
        public static final int SENDING = 2;

        /**
         * 发送失败
         */
        public static final int FAILURE = 3;

    }

    public static class VISIBLE_RANGE{

        /**
         * 公开可见
         */
        public static final int PUBLIC = 1;

        /**
         * 仅自己可见
         */
        public static final int PRIVATE = 2;

        /**
         * 仅部分群组可见
         */
        public static final int GROUP = 3;
    }
}

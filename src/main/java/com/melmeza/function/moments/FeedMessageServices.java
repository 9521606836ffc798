/*
 * Keeps a local store of moments notification messages through FeedMessageDao. Incoming events are
 * flattened by formatBean into column-style keys, then saved. They are later read back newest
 * first by ID. save and checkExists share that flattening, so a duplicate check compares exactly
 * the fields that were stored. Reads build a SqlBean query and return Beans from the DAO.
 */
package com.melmeza.function.moments;

import android.content.Context;
import android.text.TextUtils;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.dao.FeedMessageDao;

import java.util.List;

public class FeedMessageServices {
    private Context context;
    private FeedMessageDao feedMessageDao;

    public FeedMessageServices(Context context) {
        this.context = context;
        feedMessageDao = new FeedMessageDao();
    }

    /**
     * 分页查询消息列表
     *
     * @param previous 上一页最后一条的id,空值差第一页
     * @param count    每页大小
     * @return 消息列表
     */
    public List<Bean> getMessageList(String previous, int count) {
        SqlBean sqlBean = new SqlBean();
        // Descending ID order plus an ID upper bound gives keyset paging: with previous "500" and
        // count 20, the query returns up to 20 messages whose ID is below 500, newest first.
        sqlBean.desc("ID");
        if (previous != null && !TextUtils.isEmpty(previous)) {
            sqlBean.andLT("ID", previous);
        }
        // A count of zero or less falls back to 10 rows, so count -1 yields limit 10.
        sqlBean.limit(count <= 0 ? 10 : count);
        return feedMessageDao.finds(sqlBean);
    }

    public Bean getTopOneMessage() {
        SqlBean sqlBean = new SqlBean();
        sqlBean.desc("ID");
        sqlBean.limit(1);
        List<Bean> beans = feedMessageDao.finds(sqlBean);
        // An empty Bean, not null, signals that nothing is stored, so callers test its contents
        // rather than checking for null.
        if (beans.isEmpty()) {
            return new Bean();
        } else {
            return beans.get(0);
        }
    }

    public Bean save(Bean messageBean) {
        // The flattened bean, not the raw event, is stored and returned, so callers get the same
        // keys that queries return.
        Bean saveBean = formatBean(messageBean);
        feedMessageDao.save(saveBean);
        return saveBean;
    }

    /**
     * 清除缓存
     */
    public void clear() {
        feedMessageDao.clear();
    }

    /**
     * 根据id删除消息
     *
     * @param id 消息id
     */
    public void delete(String id) {
        feedMessageDao.delete(id);
    }


    public boolean checkExists(Bean event) {
        SqlBean sqlBean = new SqlBean();
        Bean data = formatBean(event);
        //如果是点赞
        if( data.get("ACTION").equals("like")) {
            sqlBean.and("ACTION", "like");
            sqlBean.and("FEED_ID", data.getStr("FEED_ID"));
            sqlBean.and("FROM_CODE", data.getStr("FROM_CODE"));
            List<Bean> beans = feedMessageDao.finds(sqlBean);
            return beans.size() != 0;
        }else{
            return false;
        }
    }

    private Bean formatBean(Bean event) {
        Bean saveBean = new Bean();

        // The event must carry a datas bean and a from bean; the sender code comes from from.id
        // while the name comes from datas.fromName.
        Bean dataBean = event.getBean("datas");
        long time = event.getLong("timeMillis");
        String id = event.getStr("id");
        String userCode = event.getBean("from").getStr("id");
        String userName = dataBean.getStr("fromName");

        saveBean.set("TIME", time);
        saveBean.set("ID", id);
        saveBean.set("FROM_CODE", userCode);
        saveBean.set("FROM_NAME", userName);
        saveBean.set("ACTION", dataBean.getStr("action"));
        saveBean.set("FEED_ID", dataBean.getStr("feedId"));
        saveBean.set("FEED_IMAGE", dataBean.getStr("feed_image"));
        saveBean.set("FEED_TEXT", dataBean.getStr("feed_text"));
        saveBean.set("COMMENT_TEXT", dataBean.getStr("comment_content"));
        saveBean.set("COMMENT_ID", dataBean.getStr("comment_id"));
        // type is stored under a lowercase key, unlike the other columns, and it also selects the
        // overrides below.
        saveBean.set("type", dataBean.getStr("type"));

        String feed_files = dataBean.getStr("feed_files");
        // For video posts that have files, FEED_IMAGE is replaced by FIRST_IMAGE_ID of the first
        // entry in the feed_files JSON list.
        if(dataBean.getStr("type").equals("video")  &&  StringUtils.isNotEmpty(feed_files)){
            saveBean.set("FEED_IMAGE",(JsonUtils.toBeanList(feed_files).get(0)).getStr("FIRST_IMAGE_ID"));
        }
        if(dataBean.getStr("type").equals("link")){
            // For link posts, FEED_TEXT is replaced by the title field parsed from the
            // feed_richtext JSON.
            saveBean.set("FEED_TEXT",JsonUtils.toBean(dataBean.getStr("feed_richtext")).getStr("title"));
        }
        return saveBean;
    }


}

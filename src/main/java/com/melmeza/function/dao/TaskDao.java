/*
 * Keeps task rows and cascades task deletion to their feeds and members. save defaults S_FLAG to
 * 1, and the last-modified setters write beans holding only the key and one column through that
 * same save.
 */
package com.melmeza.function.dao;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.db.BaseDao;
import com.melmeza.function.jobTask.bean.TaskBean;

import java.util.List;

public class TaskDao extends BaseDao {
    private static final String LAST_MODIFIED="LAST_MODIFIED";
    public static final String LAST_FEED_MODIFIED="LAST_FEED_MODIFIED";
	public String getTableName() {
		return "tasks";
	}
	public void save(Bean b) {
		if(b.isEmpty("S_FLAG"))
			b.set("S_FLAG", 1);
		super.save(b);
	};
	
	public int delete(String pk) {
		//先删除相关联的feed,member
		TaskFeedDao taskFeedDao=new TaskFeedDao(pk);
		List<Bean> tbs=taskFeedDao.finds(new SqlBean().and("TASK_ID", pk));
		for(Bean tb:tbs){
			taskFeedDao.delete(tb.getStr("ID"));
		}
		TaskMemberDao taskMemberDao=new TaskMemberDao();
		taskMemberDao.delete(new SqlBean().and("TASK_ID", pk));
		return super.delete(pk);
	};
	
	public void setFeedLastModify(String taskId,String value){
		Bean b=new Bean().set(TaskBean.KEY, taskId).set(LAST_FEED_MODIFIED, value);
		this.save(b);
	}
	public void setLastModify(String taskId,Long value){
		Bean b=new Bean().set(TaskBean.KEY, taskId).set(LAST_MODIFIED, value);
		this.save(b);
	}
	public String getLastFeedModified(String taskId){
		Bean b=this.find(taskId);
		// A missing row or column gives "" here and 0L below, so callers need no null check.
		if(b!=null&&b.isNotEmpty(LAST_FEED_MODIFIED))return b.getStr(LAST_FEED_MODIFIED);
		return "";
	}
	public Long getLastModified(String taskId){
		Bean b=this.find(taskId);
		if(b!=null&&b.isNotEmpty(LAST_MODIFIED))return b.getLong(LAST_MODIFIED);
		return 0L;
	}
}

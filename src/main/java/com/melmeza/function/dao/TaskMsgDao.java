/*
 * Binds BaseDao to task_message; TaskFeedDao.delete removes these rows by FEED_ID.
 */
package com.melmeza.function.dao;

import com.melmeza.base.db.BaseDao;

public class TaskMsgDao extends BaseDao {
	
	@Override
	public String getTableName() {
		return "task_message";
	}
	
}

/*
 * Binds BaseDao to task_member; TaskDao.delete removes these rows by TASK_ID.
 */
package com.melmeza.function.dao;

import com.melmeza.base.db.BaseDao;

public class TaskMemberDao extends BaseDao {
	
	@Override
	public String getTableName() {
		return "task_member";
	}
	
}

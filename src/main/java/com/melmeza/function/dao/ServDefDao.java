/*
 * Binds BaseDao's generic operations to the serv_def table.
 */
package com.melmeza.function.dao;

import com.melmeza.base.db.BaseDao;

public class ServDefDao extends BaseDao {
	private static final String ServDef="serv_def";
	@Override
	public String getTableName() {
		return ServDef;
	}
}

/*
 * Binds the base DAO to the search_full_text_history table, which holds full-text search history.
 */
package com.melmeza.cochat.souyisou.dao;

import com.melmeza.base.db.BaseDao;

public class SearchAllDao extends BaseDao {
	
	private static String tab_name = "search_full_text_history";

	@Override
	public String getTableName() {
		return tab_name;
	}
}

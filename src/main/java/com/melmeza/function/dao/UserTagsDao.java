/*
 * Reads user_tags rows; findsByServerId returns those whose SERV_ID equals the given id. Both
 * constructors do nothing, and the Context is unused.
 */
package com.melmeza.function.dao;

import android.content.Context;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.db.BaseDao;

import java.util.List;

public class UserTagsDao extends BaseDao {

	private static final String TABLE_NAME = "user_tags";

	public String getTableName() {
		return TABLE_NAME;
	}

	public UserTagsDao(Context c) {

	}
	
	public UserTagsDao() {

	}
	
	public List<Bean> findsByServerId(String chatId){
		SqlBean parmbean=new SqlBean();
		parmbean.and("SERV_ID", chatId);
		return finds(parmbean);
	}
}

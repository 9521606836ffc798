package com.melmeza.function.newflow;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.db.BaseDao;

import java.util.List;

public class TodoNoticeDao extends BaseDao{

	@Override
	public String getTableName() {
		return "todo_notice";
	}

	public static TodoNoticeDao newInstance(){
		return new TodoNoticeDao();
	}


	/**
	 * Queries with a null SqlBean, and sets no ordering of its own.
	 */
	public List<Bean> getData(){
		return finds(null);

	}



}

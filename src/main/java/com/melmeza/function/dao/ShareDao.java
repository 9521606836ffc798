/*
 * Reads share_feed rows and converts each from stored form with TaskFeedDao.reformatBean: _CONTENT
 * becomes CONTENT, and the RICHTEXT and POSITION JSON strings become beans.
 */
package com.melmeza.function.dao;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.db.BaseDao;

import java.util.List;

public class ShareDao extends BaseDao {
	@Override
	public String getTableName() {
		return "share_feed";
	}
	@Override
	public List<Bean> finds(SqlBean parmbean) {
		List<Bean> feedList = super.finds(parmbean);
		if (!feedList.isEmpty()) {
			for (int i = 0; i < feedList.size(); i++) {
				Bean feedBean = feedList.get(i);
				feedList.set(i, TaskFeedDao.reformatBean(feedBean));
			}
		}
		return feedList;
	};
}

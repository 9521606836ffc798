/*
 * Reads and writes the task message rows of one task through TaskMsgDao, using the taskId fixed at
 * construction. Incoming message beans are flattened by formatBean before they are saved or
 * checked. Reads page by descending ID. checkExists reports whether a like from the same sender on
 * the same feed is already stored, so that duplicates can be spotted.
 */
package com.melmeza.function.jobTask.services;

import android.text.TextUtils;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.function.dao.TaskMsgDao;

import java.util.List;

public class TaskMsgServices {
	private TaskMsgDao taskMsgDao;
	private String     taskId;

	public TaskMsgServices(String taskId) {
		this.taskId = taskId;
		taskMsgDao = new TaskMsgDao();
	}

	/**
	 * Returns one page, newest first. For example, last "50" with pageSize 0 gives up to 10 rows
	 * of this task with ID below "50".
	 */
	public List<Bean> getMessageList(String last, int pageSize) {
		SqlBean sqlBean = new SqlBean();
		sqlBean.desc("ID");
		// A null or empty last skips the ID bound and returns the first page.
		if ((last != null) && !TextUtils.isEmpty(last)) {
			sqlBean.andLT("ID", last);
		}
		// A pageSize of zero or less falls back to 10.
		sqlBean.limit(pageSize <= 0 ? 10 : pageSize).and("TASK_ID", taskId);
		return taskMsgDao.finds(sqlBean);
	}

	public Bean getTopOneMessage() {
		SqlBean sqlBean = new SqlBean();
		sqlBean.desc("ID");
		sqlBean.limit(1);
		sqlBean.and("TASK_ID", taskId);
		List<Bean> datas = taskMsgDao.finds(sqlBean);
		// When there are no messages, an empty Bean is returned instead of null.
		if (datas.isEmpty()) {
			return new Bean();
		} else {
			return datas.get(0);
		}
	}

	public Bean save(Bean data) {
		Bean formatBean = formatBean(data);
		taskMsgDao.save(formatBean);
		return formatBean;
	}

	public void clear() {
		taskMsgDao.clear();
	}

	public void delete(String id) {
		taskMsgDao.delete(id);
	}

	public boolean checkExists(Bean data) {
		SqlBean sqlBean = new SqlBean();
		Bean formatBean = formatBean(data);
		// Any action other than like returns false without a query.
		if (!formatBean.get("ACTION").equals("like")) {
			return false;
		}
		// The query does not filter on TASK_ID, so a matching like stored under any task counts.
		sqlBean.and("ACTION", "like");
		sqlBean.and("FEED_ID", formatBean.getStr("FEED_ID"));
		sqlBean.and("FROM_CODE", formatBean.getStr("FROM_CODE"));
		List<Bean> finds = taskMsgDao.finds(sqlBean);
		return (finds.size() != 0);

	}

	/**
	 * Copies fields from the raw message into flat column keys. The id, timeMillis and the
	 * sender's id come from the top level and from the "from" sub-bean. Everything else comes from
	 * the "datas" sub-bean.
	 */
	private Bean formatBean(Bean bean) {
		Bean formatBean = new Bean();
		Bean dataBean = bean.getBean("datas");
		long timeMillis = bean.getLong("timeMillis");
		String id = bean.getStr("id");
		String from_Code = bean.getBean("from").getStr("id");
		String fromName = dataBean.getStr("fromName");
		formatBean.set("TIME", timeMillis);
		formatBean.set("ID", id);
		formatBean.set("FROM_CODE", from_Code);
		formatBean.set("FROM_NAME", fromName);
		formatBean.set("ACTION", dataBean.getStr("action"));
		formatBean.set("FEED_ID", dataBean.getStr("feedId"));
		formatBean.set("TASK_ID", dataBean.getStr("dataId"));
		formatBean.set("SERV_ID", dataBean.getStr("servId"));
		formatBean.set("FEED_IMAGE", dataBean.getStr("feed_image"));
		formatBean.set("FEED_TEXT", dataBean.getStr("feed_text"));
		formatBean.set("COMMENT_TEXT", dataBean.getStr("comment_content"));
		formatBean.set("COMMENT_ID", dataBean.getStr("comment_id"));
		return formatBean;
	}

}

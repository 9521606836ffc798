/*
 * Stores feed posts in task_feed, scoped to the task id given at construction: save stamps that
 * TASK_ID, and finds filters by it and by S_FLAG 1. formatBean turns a bean into its stored form,
 * and reformatBean restores it on read in find, finds and ShareDao. A physical delete cascades to
 * comments, likes, messages and files, while fakeDelete sets S_FLAG 2 so the row leaves finds.
 * TASK_ID CC_COMM_MOMENT marks moments posts.
 */
package com.melmeza.function.dao;

import android.text.TextUtils;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.db.BaseDao;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.function.file.FileMgr;

import java.util.List;

public class TaskFeedDao extends BaseDao {
	/**
	 * 可见范围
	 */
	public static class VISIBLE_RANGE {
		/** 公开 **/
		public static final int PUBLIC = 1;
		/** 仅自己可见 **/
		public static final int PRIVATE = 2;
		/** 部分可见 **/
		public static final int GROUP = 3;
	}

	/**
	 * 发送状态
	 */
	public static class SEND_STATE {
		/** 发送成功 **/
		public static final int SUCCESS = 1;
		/** 发送中 **/
		public static final int SENDING = 2;
		/** 发送失败 **/
		public static final int FAILURE = 3;
	}

	private String taskId;

	public TaskFeedDao(String taskId) {
		this.taskId = taskId;
	}

	@Override
	public String getTableName() {
		return "task_feed";
	}

	public int delete(String pk) {
		FeedCommentDao feedCommentDao = new FeedCommentDao();
		feedCommentDao.delete(new SqlBean().and("FEED_ID", pk));
		FeedLikeDao feedLikeDao = new FeedLikeDao();
		feedLikeDao.delete(new SqlBean().and("FEED_ID", pk));
		TaskMsgDao taskMsgDao = new TaskMsgDao();
		taskMsgDao.delete(new SqlBean().and("FEED_ID", pk));
		// Reads the row with super.finds so the task scope and S_FLAG cannot hide it, and before
		// deleting, since its TASK_ID chooses MOMENTS or TASK files.
		List<Bean> feeds = super.finds(new SqlBean().and("ID", pk));
		if (feeds.size() > 0) {
			Bean feed = feeds.get(0);
			FileMgr.delete(feed.getStr("TASK_ID").equals("CC_COMM_MOMENT") ? "MOMENTS" : "TASK", feed.getStr("ID"));
		}
		return super.delete(pk);
	}

	public void save(Bean b) {
		// SERV_ID and TASK_ID are always overwritten, so every feed saved here belongs to this
		// DAO's task.
		b.set("SERV_ID", "CC_OPEN_TASK_FEED").set("TASK_ID", taskId);
		if (b.isEmpty("S_FLAG"))
			b.put("S_FLAG", 1);
		super.save(formatBean(b));
	}

	;

	public List<Bean> finds(SqlBean parmbean) {
		// The conditions are added to the caller's SqlBean itself.
		parmbean.and("TASK_ID", taskId);
		parmbean.and("S_FLAG", 1);
		List<Bean> feedList = super.finds(parmbean);
		if (!feedList.isEmpty()) {
			for (int i = 0; i < feedList.size(); i++) {
				Bean feedBean = feedList.get(i);
				feedList.set(i, reformatBean(feedBean));
			}
		}
		return feedList;
	}

	;

	/**
	 * 查询已经删除的朋友圈数据
	 */
	public List<Bean> findsMomentsDelete() {
		SqlBean sql = new SqlBean();
		sql.and("S_FLAG", 2);
		sql.and("TASK_ID", "CC_COMM_MOMENT");
		return super.finds(sql);
	}
	/**
	 * 查询任务中心已经删除的数据
	 */
	public List<Bean> findsTaskDelete() {
		SqlBean sql = new SqlBean();
		sql.and("S_FLAG", 2);
		sql.andNot("TASK_ID", "CC_COMM_MOMENT");
		return super.finds(sql);
	}

	public boolean isTaskData(String id) {
		SqlBean sqlBean = new SqlBean().and("ID",id);
		List<Bean> bean = super.finds(sqlBean);
		if(bean.size() > 0 ){
			// True only for an existing row whose TASK_ID is not CC_COMM_MOMENT.
			return bean.get(0).equals("TASK_ID", "CC_COMM_MOMENT") ? false :true;
		}
		return false;
	}

	public Bean find(String pk) {
		return reformatBean(super.find(pk));
	}

	public static Bean formatBean(Bean b) {
		b = new Bean(b);
		// CONTENT "hi" is stored as _CONTENT "hi"; a non-empty richtext bean becomes a JSON string
		// under RICHTEXT, and POSITION becomes JSON or is removed when empty or unreadable.
		String[] tags = { "CONTENT" };
		for (String tag : tags) {
			b.set("_" + tag, b.get(tag));
			b.remove(tag);
		}
		Bean richText = b.getBean("richtext");
		if (!richText.isEmpty()) {
			b.set("RICHTEXT", JsonUtils.mapsToJson(richText));
			b.remove("richtext");
		} else {
			b.remove("richtext");
			b.remove("RICHTEXT");
		}
		try {
			Bean potision = b.getBean("POSITION");
			if (!potision.isEmpty()) {
				b.set("POSITION", JsonUtils.mapsToJson(potision));
			} else {
				b.remove("POSITION");
			}
		} catch (Exception e) {
			b.remove("POSITION");
		}
		return b;
	}

	/**
	 * 假删除记录(设置S_FLAG为2)
	 * @param pk 记录ID
	 */
	public void fakeDelete(String pk) {
		SqlBean sql = new SqlBean().and("ID",pk);
		// Looked up without this DAO's filter, and the stored row is saved back as it is.
		List<Bean> list = super.finds(sql);
		if(list.size() > 0) {
			Bean bean = list.get(0);
			bean.set("S_FLAG",2);
			super.save(bean);
		}
	}

	public static Bean reformatBean(Bean b) {
		if(b == null) {
			return null;
		}
		String[] tags = { "CONTENT" };
		for (String tag : tags) {
			if (b.containsKey("_" + tag)) {
				b.set(tag, b.get("_" + tag));
				b.remove("_" + tag);
			}
		}
		// Parses RICHTEXT and POSITION back into beans, but only when they are non-empty strings.
		String richText = b.getStr("RICHTEXT");
		if (!TextUtils.isEmpty(richText)) {
			b.set("RICHTEXT", JsonUtils.toBean(richText));
		}
		String potision = b.getStr("POSITION");
		if (!TextUtils.isEmpty(potision)) {
			b.set("POSITION", JsonUtils.toBean(potision));
		}
		return b;
	}

	public static List<Bean> reformatList(List<Bean> list) {
		// Each entry is replaced in place, so the list must support set, and the same list is
		// returned.
		if (!list.isEmpty()) {
			for (int i = 0; i < list.size(); i++) {
				Bean feedBean = list.get(i);
				list.set(i, reformatBean(feedBean));
			}
		}
		return list;
	}

	public static List<Bean> formatList(List<Bean> list) {
		if (!list.isEmpty()) {
			for (int i = 0; i < list.size(); i++) {
				Bean feedBean = list.get(i);
				list.set(i, formatBean(feedBean));
			}
		}
		return list;
	}

	public String findLastModifyed() {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT S_MTIME FROM ");
		sb.append(getTableName());
		sb.append(" WHERE ");
		sb.append(" TASK_ID = 'CC_COMM_MOMENT' ");
		sb.append(" order by S_MTIME desc ");
		// limit 0,1 takes the newest S_MTIME of any moments row, ignoring this DAO's task id and
		// S_FLAG; no rows gives "".
		sb.append(" limit 0,1 ");
		List<Bean> list = rawQueryForResult(sb);
		if (list.isEmpty()) {
			return "";
		}
		return list.get(0).getStr("S_MTIME");
	}
}

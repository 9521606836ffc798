/*
 * Static wrappers that send CC_OPEN_TASK_FEED actions through ShortConnection.doAct. Most build a
 * parameter Bean from their arguments and hand the caller's handler straight through. Three also
 * touch local stores. feedCommentDelete flags the comment in FeedCommentDao and removes it after
 * the server confirms. unlike reads the server-side like ID from FeedLikeDao. sendFeed saves the
 * feed into TaskFeedDao with SEND_STATE 3 before the request.
 */
package com.melmeza.function.jobTask.services;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.dao.FeedCommentDao;
import com.melmeza.function.dao.FeedLikeDao;
import com.melmeza.function.dao.TaskFeedDao;

public class TaskMomentsNetServices {

	public static void getTaskFeedsIncrements(String last, String taskId, ShortConnHandler handler) {
		// VERSION carries the caller's last sync cursor, and SERV_ID repeats the service name
		// inside the parameters.
		Bean paramBean = new Bean().set("VERSION", last).set("DATA_ID", taskId).set("SERV_ID", TaskNetService.CC_OPEN_TASK_FEED);
		ShortConnection.doAct(TaskNetService.CC_OPEN_TASK_FEED,	"querySync", paramBean, handler);
	}

	public static void getTaskFeedById(String id, ShortConnHandler handler) {
		Bean paramBean = new Bean().set("ID", id);
		ShortConnection.doAct(TaskNetService.CC_OPEN_TASK_FEED, "getFeed", paramBean, handler);
	}

	public static void getTaskFeeds(String id, int count, String version,
			String TaskId, ShortConnHandler handler) {
		Bean param = new Bean().set("ID", id).set("COUNT", count)
				.set("DATA_ID", TaskId);
		// VERSION is sent only when non-empty, so a null or empty version leaves it out entirely.
		if (StringUtils.isNotEmpty(version)) {
			param.set("VERSION", version);
		}
		ShortConnection.doAct(TaskNetService.CC_OPEN_TASK_FEED, "getMoreFeeds",
				param, handler);
	}
	public static void getUserFeeds(String user, String last, int count, ShortConnHandler handler) {
		Bean param = new Bean();
		param.put("OWNER", user);
		param.put("INDEX", last);
		param.put("COUNT", count);
		ShortConnection.doAct(TaskNetService.CC_OPEN_TASK_FEED, "getUserFeeds", param, handler);
	}

	public static void feedDelete(String id, ShortConnHandler handler) {
		Bean param = new Bean().set("ID", id);
		ShortConnection.doAct(TaskNetService.CC_OPEN_TASK_FEED, "deleteFeed", param, handler);
	}

	/**
	 * A comment already flagged S_FLAG 2 is not saved again and its request is sent once more.
	 * Otherwise it is flagged S_FLAG 2. In both cases onSuccess is called before the server
	 * replies. A server success then
	 * removes the local row. A server error reaches the same handler after its onSuccess.
	 */
	public static void feedCommentDelete(final String id, final ShortConnHandler handler) {
		FeedCommentDao feedCommentDao = new FeedCommentDao();
		Bean bean = feedCommentDao.find(id);
		// A comment that is not stored locally counts as not pending, so a row holding only ID and
		// S_FLAG 2 gets saved for it.
		boolean pending = bean != null && bean.getStr("S_FLAG").equals("2");
		Bean param = new Bean().set("ID", id);
		param.set("S_FLAG", 2);
		if (!pending) {
			feedCommentDao.save(param);
		}
		handler.onSuccess(new OutBean());
		ShortConnection.doAct(TaskNetService.CC_OPEN_TASK_FEED, "deleteComment", param, new ShortConnHandler() {

			@Override
			public void onSuccess(OutBean outBean) {
				// The local row is removed only in this success callback, so after an error it
				// stays flagged S_FLAG 2.
				FeedCommentDao feedCommentDao = new FeedCommentDao();
				feedCommentDao.delete(id);
			}

			@Override
			public void onError(OutBean outBean) {
				handler.onError(outBean);
			}
		});
	}

	public static void like(String id, String feed_id, ShortConnHandler handler) {
		doLikeOrUnLike(id, feed_id, "like", handler);
	}

	/**
	 * The ID sent is the one FeedLikeDao holds for this feed, not an ID supplied by the caller.
	 */
	public static void unlike(String feedId, ShortConnHandler handler) {
		Bean param = new Bean();
		FeedLikeDao likeDao = new FeedLikeDao();
		//删除取云端ID
		String ID = likeDao.getID(feedId);
		param.set("ID", ID);
		param.set( "FEED_ID", feedId);
		ShortConnection.doAct(TaskNetService.CC_OPEN_TASK_FEED, "unlike", param, handler);
	}

	/**
	 * act is sent as the action name, and like passes "like". The ID and FEED_ID are sent as
	 * given.
	 */
	public static void doLikeOrUnLike(String id , String feed_id,	String act, ShortConnHandler handler) {
		Bean param = new Bean();
		param.set("ID", id);
		param.set("FEED_ID", feed_id);
		ShortConnection.doAct(TaskNetService.CC_OPEN_TASK_FEED, act, param, handler);
	}

	public static void addComment(Bean param, ShortConnHandler handler) {
		ShortConnection.doAct(TaskNetService.CC_OPEN_TASK_FEED, "addComment", param, handler);
	}

	public static void changeCover(String file, ShortConnHandler handler) {
		Bean param = new Bean().put("IMAGE", file);
		ShortConnection.doAct(TaskNetService.CC_OPEN_TASK_FEED, "updateMyFeedsIndex", param, handler);
	}

	public static void linkPreview(String text, ShortConnHandler handler) {
		Bean param = new Bean().put("LINK", text);
		ShortConnection.doAct(TaskNetService.CC_OPEN_TASK_FEED, "linkPreview", param, handler);
	}

	/**
	 * 发送动态前先把数据保存到本地
	 */
	public static void sendFeedBeforeSave(Bean map, String TaskID, ShortConnHandler handler) {
		// An existing ID is kept, so saving the same map again overwrites one local row. A new
		// UUID is written into the map itself, so sendFeed sends the same ID that was stored.
		if (map.isEmpty("ID")) {
			map.set("ID", Lang.getUUID());
		}
		map.set("DATA_ID", TaskID);
		// When CONTENT is present, any TEXT key is dropped. When CONTENT is empty, TEXT stays in
		// the map.
		if (map.isNotEmpty("CONTENT")) {
			map.set("CONTENT", map.getStr("CONTENT"));
			map.remove("TEXT");
		}
		TaskFeedDao dao = new TaskFeedDao(TaskID);
		// The local row is saved with SEND_STATE 3 before any request is made.
		map.set("SEND_STATE", 3);
		dao.save(map);
		// A non-null handler always gets an error OutBean right after the local save. sendFeed
		// passes null here, so it gets none.
		if (handler != null) {
			handler.onError(new OutBean().setError("图片上传失败"));
		}
	}

	/**
	 * 发布新动态
	 *
	 * @param map       数据参数
	 * @param TaskID   所属任务ID
	 * @param handler   网络请求回调接口
	 */
	public static void sendFeed(final Bean map, String TaskID, ShortConnHandler handler) {
		// 先处理本地数据
		sendFeedBeforeSave(map, TaskID, null);
		// 执行网络请求
		map.remove("S_MTIME");
		// S_MTIME is removed after the local save and only from the request map. The same map
		// object was saved earlier, so the local row was written before the removal.
		ShortConnection.doAct(TaskNetService.CC_OPEN_TASK_FEED, "addFeed", map, handler);
	}

}

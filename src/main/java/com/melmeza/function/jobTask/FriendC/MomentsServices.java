/*
 * Keeps a local cache of moments feeds, with their likes and comments, in step with the server,
 * and drives posting new feeds. Reads are served from the local DAOs. Network calls go through
 * MomentsNetServices and ShortConnection, and their results are written back into the DAOs around
 * the caller's handler callbacks. Likes and comments are saved locally first with HAS_SYNC set to
 * 3, then 1 after the server accepts them or 2 after a failure, so the caller gets an immediate
 * answer; syncLocalTaskData later replays unsynced deletes, likes and comments. Posting branches
 * on TYPE: image and video files are uploaded first, their server file IDs are written into the
 * feed bean, and only then is the feed itself sent. A last-modified cursor stored in KeyValueMgr
 * under MOMENTS_LASTMODIFIED is shared by getIncrements and the network getFeeds.
 */
package com.melmeza.function.jobTask.FriendC;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.db.HxHelper;
import com.melmeza.base.http.HttpPostProgressHandler;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.function.dao.FeedCommentDao;
import com.melmeza.function.dao.FeedCoverDao;
import com.melmeza.function.dao.FeedLikeDao;
import com.melmeza.function.dao.TaskFeedDao;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.file.FileMgr;
import com.melmeza.function.file_cache.LocalFileBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

// 朋友圈
@SuppressWarnings("rawtypes")
public class MomentsServices {

	/**
	 * Serves both as the key the feed DAO is built with and as the service name passed to the feed
	 * network calls; changeCover and checkImagesAndSend use the same literal directly.
	 */
	private String					taskId		= "CC_COMM_MOMENT";
	private TaskFeedDao				feedDao		= new TaskFeedDao(taskId);
	private FeedLikeDao				feedLikeDao	= new FeedLikeDao();
	private FeedCommentDao			feedCommentDao	= new FeedCommentDao();

	private FeedCoverDao			feedCoverDao	= new FeedCoverDao();

	/**
	 * SERV_ID values in increment records; each one selects which DAO a change record is applied
	 * to.
	 */
	public static final String		CC_OPEN_FEED			= "CC_OPEN_FEED";
	public static final String		CC_OPEN_FEED_COMMENT	= "CC_OPEN_FEED_COMMENT";
	public static final String		CC_OPEN_FEED_LIKE		= "CC_OPEN_FEED_LIKE";

	/**
	 * Applies each change record in the order received: ADD saves the inner DATA bean and DELETE
	 * removes it by ID. Records with any other SERV_ID or ACTION are skipped. After a non-empty
	 * batch, the S_MTIME of the last record becomes the new cursor, and the caller receives up to
	 * count feeds rebuilt from the local store rather than the raw records. For an empty batch the
	 * cursor is left as it was and the caller receives an empty list.
	 */
	public void getIncrements(String startModify, final int count, final ShortConnHandler shortConnHandler) {
		MomentsNetServices.getTaskFeedsIncrements(startModify, taskId, new ShortConnHandler() {
			public void onSuccess(OutBean outBean) {
				List<Bean> datas = outBean.getDataList();
				for (Bean data : datas) {
					String serverId = data.getStr("SERV_ID");
					String action = data.getStr("ACTION");
					// SERV_ID and ACTION come from the outer record; from here on, data is the
					// inner payload that the DAOs store.
					data = data.getBean("DATA");
					if (serverId.equals(CC_OPEN_FEED)) {
						if (action.equals("ADD")) {
							feedDao.save(data);
						} else if (action.equals("DELETE")) {
							feedDao.delete(data.getStr("ID"));
						}
					} else if (serverId.equals(CC_OPEN_FEED_COMMENT)) {
						if (action.equals("ADD")) {
							feedCommentDao.save(data);
						} else if (action.equals("DELETE")) {
							feedCommentDao.delete(data.getStr("ID"));
						}
					} else if (serverId.equals(CC_OPEN_FEED_LIKE)) {
						if (action.equals("ADD")) {
							feedLikeDao.deleteByBean(data); // 避免重复数据
							feedLikeDao.save(data);
						} else if (action.equals("DELETE")) {
							feedLikeDao.deleteByBean(data); // 取消点赞
						}
					}
				}
				if (datas.size() > 0) {
					// The cursor is read from the inner DATA of the last record, so that record is
					// expected to carry S_MTIME there.
					KeyValueMgr.saveValue(KeyValueMgr.MOMENTS_LASTMODIFIED, datas.get(datas.size() - 1).getBean("DATA").getStr("S_MTIME"));
					// Passing count straight through means a count of zero or less yields a page
					// of 10 feeds.
					datas = getFeeds("", count);
				} else {
					datas = new ArrayList<>();
				}
				shortConnHandler.onSuccess(new OutBean().setOk().setData(datas));
			}

			public void onError(OutBean outBean) {
				shortConnHandler.onError(outBean);
			}
		});
	}

	/**
	 * Fetches a link preview for subject and posts it as a link feed owned by the logged-in user.
	 * The only feedback is a toast. A failed preview does nothing, and no handler is called.
	 * context must be an Activity, because it is cast to one to run UI work.
	 */
	public void share(final String subject, final Context context) {
		MomentsNetServices.linkPreview(subject, new ShortConnHandler() {

			@Override
			public void onError(final OutBean outBean) {

			}

			@Override
			public void onSuccess(final OutBean outBean) {
				((Activity) context).runOnUiThread(new Runnable() {

					@Override
					public void run() {

						Bean data = (Bean) outBean.getData();
						data.set("TEXT", subject);
						data.set("LINK", subject);
						data.set("TYPE", "link");
						data.set("OWNER", EMSessionManager.getLoginInfo().getCode());
						// With TYPE set to link, sendFeed goes straight to doSendFeed and no files
						// are uploaded.
						new MomentsServices().sendFeed(data, new ShortConnHandler() {

							@Override
							public void onError(OutBean outBean) {
								((Activity) context).runOnUiThread(new Runnable() {

									public void run() {
										ToastUtils.shortMsg("分享失败");
									};

								});
							}

							@Override
							public void onSuccess(OutBean outBean) {
								((Activity) context).runOnUiThread(new Runnable() {

									public void run() {
										ToastUtils.shortMsg("分享成功");
									};

								});
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Same flow as the two-argument share, but every outcome is also reported to handler, and a
	 * failed preview shows a toast too. msg is stored as CONTENT only when it is non-empty. Each
	 * handler is called before its toast is queued on the UI thread.
	 */
	public void share(final String subject, final String msg, final Context context, final ShortConnHandler handler) {
		MomentsNetServices.linkPreview(subject, new ShortConnHandler() {

			@Override
			public void onError(final OutBean outBean) {
				handler.onError(outBean);
				((Activity) context).runOnUiThread(new Runnable() {

					public void run() {
						ToastUtils.shortMsg("分享失败");
					};

				});
			}

			@Override
			public void onSuccess(final OutBean outBean) {
				((Activity) context).runOnUiThread(new Runnable() {

					@Override
					public void run() {

						Bean data = (Bean) outBean.getData();
						data.set("TEXT", subject);
						data.set("LINK", subject);
						data.set("TYPE", "link");
						if (StringUtils.isNotEmpty(msg)) {
							data.set("CONTENT", msg);
						}
						
						data.set("OWNER", EMSessionManager.getLoginInfo().getCode());
						new MomentsServices().sendFeed(data, new ShortConnHandler() {

							@Override
							public void onError(OutBean outBean) {
								handler.onError(outBean);
								((Activity) context).runOnUiThread(new Runnable() {

									public void run() {
										ToastUtils.shortMsg("分享失败");
									};

								});
							}

							@Override
							public void onSuccess(OutBean outBean) {

								handler.onSuccess(outBean);
								((Activity) context).runOnUiThread(new Runnable() {

									public void run() {
										ToastUtils.shortMsg("分享成功");
									};

								});
							}
						});
					}
				});
			}
		});
	}

	/********************** 动态封面 ********************************************/

	public String getCoverFile(String userCode) {
		// Returns the cached cover IMAGE for the user, or an empty string when no cover row is
		// stored.
		Bean b = feedCoverDao.findByUserCode(userCode);
		if (b.isEmpty())
			return "";
		return b.getStr("IMAGE");
	}

	/**
	 * Sends the new cover image with the current user's code to updateMyFeedsCover. The local
	 * cover table is not updated here.
	 */
	public static void changeCover(String imageFile, ShortConnHandler handler) {
		String act = "updateMyFeedsCover";
		Bean params = new Bean();
		params.put("IMAGE", imageFile);
		params.put("USER_CODE", EMSessionManager.getUserCode());
		ShortConnection.doAct("CC_COMM_MOMENT", act, params, handler);
	}

	/********************** 获取动态详情 ********************************************/

	// 获取动态详情
	public void getFeedById(final String id, final ShortConnHandler shortConnHandler) {
		// Fetches one feed from the server and stores its LIKE_USERS, its COMMENTS and the feed
		// itself locally before handing the bean to the caller. An empty result is still passed
		// on, but nothing is stored.
		MomentsNetServices.getTaskFeedById(id, new ShortConnHandler() {
			public void onSuccess(OutBean outBean) {
				Bean bean = (Bean) outBean.getData();
				if (!bean.isEmpty()) {
					String feedId = bean.getStr("ID");

					// 点赞by
					List<Bean> likeByList = bean.getList("LIKE_USERS");
					feedLikeDao.batchSave(likeByList);

					List<Bean> comments = bean.getList("COMMENTS");
					// 批量存储
					feedCommentDao.batchSave(comments);

					feedDao.save(bean);
				}
				shortConnHandler.onSuccess(new OutBean().setOk().setData(bean));
			}

			public void onError(OutBean outBean) {
				shortConnHandler.onError(outBean);
			};
		});
	}

	/**
	 * Local counterpart of the network lookup: it rebuilds the same shape by attaching LIKE_USERS
	 * and COMMENTS read from their own tables. When the feed is not stored, the empty bean is
	 * returned as is.
	 */
	public Bean getFeedById(String id) {
		Bean ret = feedDao.find(id);
		if (!ret.isEmpty()) {
			String feedId = id;

			// 点赞by
			List<Bean> likeByList = feedLikeDao.findsByFeedId(feedId);
			ret.set("LIKE_USERS", likeByList);

			List<Bean> comments = feedCommentDao.findsByFeedId(feedId);

			ret.set("COMMENTS", comments);
		}

		return ret;
	}

	/********************** 获取动态列表 ********************************************/
	public void getFeeds(final String previous, final int count, final String startModify, final ShortConnHandler handler) {
		// The server answers with one of two shapes. A single Bean carries no feeds, so only its
		// DELETE flag is forwarded. A list of feeds is stored together with their likes and
		// comments and returned through TaskFeedDao.reformatList. In both cases the shared cursor
		// is set only while it is still empty, so this call seeds the cursor once and
		// getIncrements advances it after that.
		MomentsNetServices.getTaskFeeds(previous, count, startModify, taskId, new ShortConnHandler() {
			@Override
			public void onError(OutBean outBean) {
				handler.onError(outBean);
			}

			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(OutBean outBean) {
				if (outBean.getData() instanceof Bean) {
					Bean newStartModifyBean = (Bean) outBean.getData();
					handler.onSuccess(outBean.set("DELETE", newStartModifyBean.getBoolean("DELETE")));
				} else if (outBean.getData() instanceof List) {
					final List<Bean> feedList = outBean.getDataList();
					for (Bean feed : feedList) {
						String feedId = feed.getStr("ID");

						// 点赞by
						List<Bean> likeByList = feed.getList("LIKE_USERS");
						feedLikeDao.batchSave(likeByList);

						List<Bean> comments = feed.getList("COMMENTS");
						// 批量存储
						try {
							feedCommentDao.batchSave(comments);
						} catch (Exception e) {
							EMLog.d("feedCommentDao.batchSave", "" + e);
						}

						String modifyTime = feed.getStr("S_MTIME");
						// Only the first feed with a non-empty S_MTIME can set the cursor; once it
						// is stored, the isEmpty check is false for the rest.
						if (StringUtils.isNotEmpty(modifyTime) && StringUtils.isEmpty(getLastMoidfy())) {
							setLastMoidfy(modifyTime);
						}

					}
					// Feeds are saved in one batch after all their likes and comments have been
					// written.
					feedDao.batchSave(feedList);

					handler.onSuccess(new OutBean().setOk().setData(TaskFeedDao.reformatList(feedList)));
				}
				// Runs after either branch, and after the handler has already been called; it
				// falls back to a top-level S_MTIME on the response.
				String modifyTime = outBean.getStr("S_MTIME");
				if (StringUtils.isNotEmpty(modifyTime) && StringUtils.isEmpty(getLastMoidfy())) {
					setLastMoidfy(modifyTime);
				}
			}
		});
	}

	/**
	 * Same key that getIncrements writes, so both paths share one cursor.
	 */
	private static String getLastMoidfy() {
		return KeyValueMgr.getValue(KeyValueMgr.MOMENTS_LASTMODIFIED);
	}

	private static void setLastMoidfy(String lastMoidfy) {
		KeyValueMgr.saveValue(KeyValueMgr.MOMENTS_LASTMODIFIED, lastMoidfy);
	}

	/**
	 * Builds one page from the local store, newest first by S_MTIME. A non-empty previous is an
	 * exclusive upper bound, so passing the S_MTIME of the last feed shown returns the next older
	 * page. A count of 0 gives 10 rows and a count of 5 gives 5. Each feed gets its LIKE_USERS and
	 * COMMENTS attached from their tables.
	 */
	public List<Bean> getFeeds(final String previous, final int count) {
		SqlBean sqlBean = new SqlBean().desc("S_MTIME");
		if (previous != null && !TextUtils.isEmpty(previous)) {
			sqlBean.andLT("S_MTIME", previous);
		}
		if (count <= 0) {
			sqlBean.limit(10);
		} else {
			sqlBean.limit(count);
		}
		List<Bean> feedList = feedDao.finds(sqlBean);

		for (Bean feed : feedList) {
			String feedId = feed.getStr("ID");

			// 点赞by
			List<Bean> likeByList = feedLikeDao.findsByFeedId(feedId);
			feed.set("LIKE_USERS", likeByList);

			List<Bean> comments = feedCommentDao.findsByFeedId(feedId);

			feed.set("COMMENTS", comments);
		}

		return feedList;
	}

	/**
	 * Pure pass-through; user feeds are not cached locally.
	 */
	public void getUserFeeds(String userCode, String previous, int count, ShortConnHandler shortConnHandler) {
		MomentsNetServices.getUserFeeds(userCode, previous, count, shortConnHandler);
	}

	/**
	 * Requests getUserFeedsCover for the given user; the result goes straight to the handler and
	 * is not stored.
	 */
	public static void getUserFeedsIndex(String userCode, ShortConnHandler shortConnHandler) {
		String act = "getUserFeedsCover";
		Bean params = new Bean();
		params.put("USER_CODE", userCode);
		ShortConnection.doAct("CC_COMM_MOMENT", act, params, shortConnHandler);
	}

	/********************** 删除动态 ********************************************/
	public void feedDelete(final String feedId, final ShortConnHandler shortConnHandler) {
		// The feed is fake-deleted locally before the server is asked, and the row is physically
		// removed only after the server confirms the delete.
		feedDao.fakeDelete(feedId);
		MomentsNetServices.feedDelete(feedId, new ShortConnHandler() {

			@Override
			public void onError(OutBean outBean) {
				shortConnHandler.onSuccess(outBean);
			}

			@Override
			public void onSuccess(OutBean outBean) {
				shortConnHandler.onSuccess(outBean);
				// After confirmation, the feed's like and comment rows are cleared along with the
				// feed itself.
				feedDao.delete(feedId);
				feedLikeDao.deleteByFeedId(feedId);
				feedCommentDao.deleteByFeedId(feedId);
			}
		});
	}

	/********************** 删除谈论动态 ********************************************/
	// 删除谈论
	public void feedCommentDelete(String id, final ShortConnHandler shortConnHandler) {
		// Forwards the server result only; no local comment row is changed here.
		MomentsNetServices.feedCommentDelete(id, new ShortConnHandler() {

			@Override
			public void onError(OutBean outBean) {
				shortConnHandler.onError(outBean);
			}

			@Override
			public void onSuccess(OutBean outBean) {
				shortConnHandler.onSuccess(outBean);
			}
		});
	}

	/********************** 点赞 ********************************************/
	public void like(final String feedId, final ShortConnHandler shortConnHandler) {

		// The like ID is generated locally and also sent to the server, so the local row and the
		// server row share one ID.
		final String id = Lang.getUUID();

		final Bean likeBean = new Bean();
		likeBean.set("ID", id);
		likeBean.set("FEED_ID", feedId);
		likeBean.set("USER_CODE", HxHelper.getInstance().getModel().getUserCode());
		likeBean.set("USER_NAME", HxHelper.getInstance().getModel().getLoginName());
		likeBean.set("TIME_MILLIS", DateUtils.getTimestampStr());
		// The row is marked 3 while the request is in flight; the callbacks below overwrite this
		// with 1 or 2.
		likeBean.set("HAS_SYNC", 3);

		feedLikeDao.save(likeBean);

		// The caller is told the like succeeded before the request is sent; a later failure only
		// shows up as HAS_SYNC 2 on the local row.
		shortConnHandler.onSuccess(new OutBean());

		// 发送至服务器
		MomentsNetServices.like(id, feedId, new ShortConnHandler() {

			@Override
			public void onError(OutBean outBean) {
				likeBean.set("HAS_SYNC", 2);
				feedLikeDao.save(likeBean);
			}

			@Override
			public void onSuccess(OutBean outBean) {
				likeBean.set("HAS_SYNC", 1);
				feedLikeDao.save(likeBean);
			}
		});
	}

	/**
	 * Static, so it builds its own DAO; syncLocalLikeData relies on this. It looks up the current
	 * user's like on the feed, and the caller's onSuccess fires before any server request.
	 */
	public static void unlike(final String feedId, final ShortConnHandler shortConnHandler) {

		final FeedLikeDao feedLikeDao = new FeedLikeDao();
		Bean unLikeBean = feedLikeDao.findsMeByFeedId(feedId);

		// A row with S_FLAG 2 and HAS_SYNC 2 never reached the server, so it is only removed
		// locally and no server request is made.
		if (unLikeBean != null && unLikeBean.getStr("S_FLAG").equals("2") && unLikeBean.getStr("HAS_SYNC").equals("2")) {
			// 之前点赞失败
			SqlBean deleteBean = new SqlBean();
			deleteBean.and("FEED_ID", feedId);
			deleteBean.and("USER_CODE", HxHelper.getInstance().getModel().getUserCode());
			feedLikeDao.delete(deleteBean);
			shortConnHandler.onSuccess(new OutBean());
			return;
		} else if (unLikeBean != null) {
			// S_FLAG 2 keeps the row in place while the server call runs, and the row is deleted
			// only after that call succeeds.
			unLikeBean.set("S_FLAG", 2);
			feedLikeDao.save(unLikeBean);
		}

		shortConnHandler.onSuccess(new OutBean());

		// 发送至服务器
		MomentsNetServices.unlike(feedId, new ShortConnHandler() {

			@Override
			public void onError(OutBean outBean) {
				shortConnHandler.onError(outBean);
			}

			@Override
			public void onSuccess(OutBean outBean) {
				// The row is deleted by feed and current user rather than by row ID, which also
				// removes any duplicate likes from that user on that feed.
				SqlBean deleteBean = new SqlBean();
				deleteBean.and("FEED_ID", feedId);
				deleteBean.and("USER_CODE", HxHelper.getInstance().getModel().getUserCode());
				feedLikeDao.delete(deleteBean);
			}
		});
	}

	/********************** 添加评论 ********************************************/
	// 添加评论
	public void addComment(final Bean bean, final ShortConnHandler shortConnHandler) {

		// The bean must already carry its ID, because the stored row is read back by that ID and
		// returned to the caller at once. On success the server's copy replaces the row with
		// HAS_SYNC 1. On failure the original bean is saved again with HAS_SYNC 2.
		bean.set("HAS_SYNC", 3);
		feedCommentDao.save(bean);

		shortConnHandler.onSuccess(new OutBean().setData(feedCommentDao.find(bean.getStr("ID"))));

		// 发送至服务器
		MomentsNetServices.addComment(bean, new ShortConnHandler() {

			@Override
			public void onError(OutBean outBean) {
				bean.set("HAS_SYNC", 2);
				feedCommentDao.save(bean);
			}

			@Override
			public void onSuccess(OutBean outBean) {
				Bean _DATA = (Bean) outBean.getData();
				_DATA.set("HAS_SYNC", 1);
				feedCommentDao.save(_DATA);
			}
		});
	}

	// 链接预览
	public void linkPreview(String url, final ShortConnHandler shortConnHandler) {
		// Thin wrapper that forwards both outcomes unchanged.
		MomentsNetServices.linkPreview(url, new ShortConnHandler() {

			@Override
			public void onError(OutBean outBean) {
				shortConnHandler.onError(outBean);
			}

			@Override
			public void onSuccess(OutBean outBean) {
				shortConnHandler.onSuccess(outBean);
			}
		});
	}

	/********************** 发送动态 ********************************************/
	// 发送动态，视频和图片先上传文件
	public void sendFeed(final Bean paramBean, final ShortConnHandler shortConnHandler) {

		// Only video and image need uploads first; any other TYPE, including link or an empty
		// value, is sent directly.
		String sendType = paramBean.getStr("TYPE");
		if (sendType.equals("video")) {
			doSendFeedVideo(paramBean, shortConnHandler);
		} else if (sendType.equals("image")) {
			doSendFeedImages(paramBean, shortConnHandler);
		} else {
			doSendFeed(paramBean, shortConnHandler);
		}

	}

	/**
	 * LOCAL_VIDEO_BEAN is a JSON string that holds the local video path and its cover image path.
	 * The cover image is uploaded first and its file ID is stored as FIRST_IMAGE_ID on the first
	 * FILES entry. Then the video is uploaded, its file ID is stored as VIDEO_ID, and the feed is
	 * sent. A failed cover upload still posts the feed without a cover ID, but a failed video
	 * upload reports an error and posts nothing.
	 */
	private void doSendFeedVideo(final Bean paramBean, final ShortConnHandler shortConnHandler) {

		final Bean b = new Bean();
		Bean videoB = JsonUtils.toBean(paramBean.getStr("LOCAL_VIDEO_BEAN"));

		final String videoFile = videoB.getStr("LOCAL_VIDEO_PATH");
		final String localImagesStr = videoB.getStr("LOCAL_IMAGE");

		ShortConnection.uploadFile(localImagesStr, null, new HttpPostProgressHandler() {

			@Override
			public void onProgress(long progress) {
			}

			synchronized public void onSuccess(OutBean oBean) {
				Bean resultBean = oBean.getDataList().get(0);

				// Reuses the ID of an existing file row with the same data ID and path, so a retry
				// updates that row instead of adding another.
				LocalFileBean oldFileBean = FileMgr.findByDataIdAndPath(paramBean.getStr("ID"), localImagesStr);

				if (oldFileBean != null) {

					LocalFileBean fileBean = new LocalFileBean();
					fileBean.put("ID", oldFileBean.getStr("ID"));
					fileBean.put("SERVER_FILEID", resultBean.getStr("FILE_ID"));
					fileBean.put("SERV_ID", "MOMENTS");
					fileBean.put("DATA_ID", paramBean.getStr("ID"));
					fileBean.put("FILE_SIZE", new File(localImagesStr).length());
					fileBean.put("PATH", localImagesStr);
					FileMgr.save(fileBean);

				} else {

					LocalFileBean fileBean = new LocalFileBean();
					fileBean.put("ID", Lang.getUUID());
					fileBean.put("SERVER_FILEID", resultBean.getStr("FILE_ID"));
					fileBean.put("SERV_ID", "MOMENTS");
					fileBean.put("DATA_ID", paramBean.getStr("ID"));
					fileBean.put("FILE_SIZE", new File(localImagesStr).length());
					fileBean.put("PATH", localImagesStr);
					FileMgr.save(fileBean);

				}

				// FILES is replaced by a one-entry list, so only the first file entry from the
				// JSON survives.
				Bean videobean = JsonUtils.toBeanList(paramBean.getStr("FILES")).get(0);
				List<Bean> fileList = new ArrayList<>();
				videobean.set("FIRST_IMAGE_ID", resultBean.getStr("FILE_ID"));
				fileList.add(videobean);
				paramBean.set("FILES", fileList);

				ShortConnection.uploadFile(videoFile, null, new HttpPostProgressHandler() {

					@Override
					public void onSuccess(OutBean oBean) {
						Bean resultBean = oBean.getDataList().get(0);
						b.set(0, resultBean.getStr("FILE_ID"));

						LocalFileBean oldFileBean = FileMgr.findByDataIdAndPath(paramBean.getStr("ID"), videoFile);

						if (oldFileBean != null) {

							LocalFileBean fileBean = new LocalFileBean();
							fileBean.put("ID", oldFileBean.getStr("ID"));
							fileBean.put("SERVER_FILEID", resultBean.getStr("FILE_ID"));
							fileBean.put("SERV_ID", "MOMENTS");
							fileBean.put("DATA_ID", paramBean.getStr("ID"));
							fileBean.put("FILE_SIZE", new File(videoFile).length());
							fileBean.put("PATH", videoFile);
							FileMgr.save(fileBean);

						} else {

							LocalFileBean fileBean = new LocalFileBean();
							fileBean.put("ID", Lang.getUUID());
							fileBean.put("SERVER_FILEID", resultBean.getStr("FILE_ID"));
							fileBean.put("SERV_ID", "MOMENTS");
							fileBean.put("DATA_ID", paramBean.getStr("ID"));
							fileBean.put("FILE_SIZE", new File(videoFile).length());
							fileBean.put("PATH", videoFile);
							FileMgr.save(fileBean);

						}

						Bean videobean = JsonUtils.toBeanList(paramBean.getStr("FILES")).get(0);
						List<Bean> fileList = new ArrayList<>();
						videobean.set("VIDEO_ID", resultBean.getStr("FILE_ID"));
						fileList.add(videobean);
						paramBean.set("FILES", fileList);
						doSendFeed(paramBean, shortConnHandler);
					}

					@Override
					public void onError(OutBean oBean) {

						// A failure is recorded as a fresh file row with an empty SERVER_FILEID,
						// and the post is abandoned.
						LocalFileBean fileBean = new LocalFileBean();
						fileBean.put("ID", Lang.getUUID());
						fileBean.put("SERVER_FILEID", "");
						fileBean.put("SERV_ID", "MOMENTS");
						fileBean.put("DATA_ID", paramBean.getStr("ID"));
						fileBean.put("FILE_SIZE", new File(videoFile).length());
						fileBean.put("PATH", videoFile);
						FileMgr.save(fileBean);
						shortConnHandler.onError(oBean);
					}

					@Override
					public void onProgress(long progress) {
					}
				});

			}

			synchronized public void onError(OutBean outBean) {

				LocalFileBean fileBean = new LocalFileBean();
				fileBean.put("ID", Lang.getUUID());
				fileBean.put("SERVER_FILEID", "");
				fileBean.put("SERV_ID", "MOMENTS");
				fileBean.put("DATA_ID", paramBean.getStr("ID"));
				fileBean.put("FILE_SIZE", new File(localImagesStr).length());
				fileBean.put("PATH", localImagesStr);
				FileMgr.save(fileBean);

				// A failed cover upload does not stop the post.
				doSendFeed(paramBean, shortConnHandler);
			}
		});

	}

	/**
	 * LOCAL_IMAGES holds comma-separated local paths. Each path is scaled and uploaded at the same
	 * time as the others, and each result is written into b at the image's index. After the last
	 * callback, whether it succeeded or failed, checkImagesAndSend builds the feed. With three
	 * paths, remaining counts 3, 2, 1, 0, and the callback that reaches 0 triggers the send.
	 */
	private void doSendFeedImages(final Bean paramBean, final ShortConnHandler shortConnHandler) {

		String localImagesStr = paramBean.getStr("LOCAL_IMAGES");

		final Bean b = new Bean();
		final String[] srcPathList = localImagesStr.split(",");
		// The count of outstanding uploads is local to this call, so one instance may drive
		// several image feeds at a time.
		final AtomicInteger remaining = new AtomicInteger(srcPathList.length);
		for (int i = 0; i < srcPathList.length; i++) {

			// The scaled copy is what gets uploaded, so the file rows below record the scaled
			// path, not the original.
			final String file = ImagebaseUtils.getScaledImage(srcPathList[i]);

			final int index = i;
			ShortConnection.uploadFile(file, null, new HttpPostProgressHandler() {

				@Override
				public void onProgress(long progress) {
				}

				synchronized public void onSuccess(OutBean oBean) {

					Bean resultBean = oBean.getDataList().get(0);
					// Each callback is synchronized only on its own handler instance, so the
					// shared bean b needs its own lock.
					synchronized (b) {
						b.set(index, resultBean.getStr("FILE_ID"));
					}

					LocalFileBean oldFileBean = FileMgr.findByDataIdAndPath(paramBean.getStr("ID"), file);

					if (oldFileBean != null) {

						LocalFileBean fileBean = new LocalFileBean();
						fileBean.put("ID", oldFileBean.getStr("ID"));
						fileBean.put("SERVER_FILEID", resultBean.getStr("FILE_ID"));
						fileBean.put("SERV_ID", "MOMENTS");
						fileBean.put("DATA_ID", paramBean.getStr("ID"));
						fileBean.put("FILE_SIZE", new File(file).length());
						fileBean.put("PATH", file);
						FileMgr.save(fileBean);

					} else {

						LocalFileBean fileBean = new LocalFileBean();
						fileBean.put("ID", Lang.getUUID());
						fileBean.put("SERVER_FILEID", resultBean.getStr("FILE_ID"));
						fileBean.put("SERV_ID", "MOMENTS");
						fileBean.put("DATA_ID", paramBean.getStr("ID"));
						fileBean.put("FILE_SIZE", new File(file).length());
						fileBean.put("PATH", file);
						FileMgr.save(fileBean);

					}

					// Copies the local file into the image loader under the server image URL, so
					// showing the posted image does not download it again.
					ImagebaseUtils.copyFileToImageLoader(ImagebaseUtils.getImageUrl(resultBean.getStr("FILE_ID")), file, ImageLoaderParam.getTaskImageParam());

					if (remaining.decrementAndGet() == 0) {
						checkImagesAndSend(paramBean, shortConnHandler, b, srcPathList);
					}
				}

				synchronized public void onError(OutBean outBean) {

					synchronized (b) {
						// A failed image still fills its index with an empty string, so b ends up
						// with one entry per path.
						b.set(index, "");
					}

					LocalFileBean fileBean = new LocalFileBean();
					fileBean.put("ID", Lang.getUUID());
					fileBean.put("SERVER_FILEID", "");
					fileBean.put("SERV_ID", "MOMENTS");
					fileBean.put("DATA_ID", paramBean.getStr("ID"));
					fileBean.put("FILE_SIZE", new File(file).length());
					fileBean.put("PATH", file);
					FileMgr.save(fileBean);

					if (remaining.decrementAndGet() == 0) {
						checkImagesAndSend(paramBean, shortConnHandler, b, srcPathList);
					}
				}
			});
		}
	}

	/**
	 * Joins the non-empty file IDs in index order into IMAGES, then sends the feed; for example,
	 * IDs a, empty and c give "a,c". When every upload failed, the feed is passed to
	 * sendFeedBeforeSave with SEND_STATE 3 instead of doSendFeed.
	 */
	private void checkImagesAndSend(final Bean paramBean, final ShortConnHandler shortConnHandler, final Bean b, final String[] srcPathList) {
		// Each callback writes exactly one index, so this holds once every upload has reported.
		if (b.size() == srcPathList.length) {
			String imageIdString = "";
			for (int k = 0; k < b.size(); k++) {
				String imageId = b.getStr(k);
				if (!TextUtils.isEmpty(imageId)) {
					imageIdString += imageId + ",";
				}
			}

			// A non-empty list always ends with the comma added in the loop, which is stripped
			// here.
			if (!TextUtils.isEmpty(imageIdString) && imageIdString.lastIndexOf(",") == imageIdString.length() - 1) {
				imageIdString = imageIdString.substring(0, imageIdString.length() - 1);
				paramBean.set("IMAGES", imageIdString);
				doSendFeed(paramBean, shortConnHandler);
			} else {
				String id = paramBean.getStr("ID");
				paramBean.set("SEND_STATE", 3);
				MomentsNetServices.sendFeedBeforeSave(paramBean, "CC_COMM_MOMENT", shortConnHandler);
			}

		}
	}

	private void doSendFeed(final Bean paramBean, final ShortConnHandler shortConnHandler) {
		// The ID is kept before the request so the local draft can be removed once the server copy
		// arrives.
		final String id = paramBean.getStr("ID");
		// These keys are stripped from the caller's own bean before it is sent.
		String[] temp = { "_PK_", "SEND_STATE", "RICHTEXT" };
		for (String key : temp) {
			paramBean.remove(key);
		}
		MomentsNetServices.sendFeed(paramBean, taskId, new ShortConnHandler() {

			@Override
			public void onError(OutBean outBean) {
				shortConnHandler.onError(outBean);
			}

			@Override
			public void onSuccess(OutBean outBean) {
				// The local draft is replaced by the server's _DATA_ copy, marked SEND_STATE 1 and
				// without the local path keys. On error the draft is left as it was.
				feedDao.delete(id);
				Bean bean = outBean.getBean("_DATA_");
				bean.set("SEND_STATE", 1);
				bean.remove("LOCAL_IMAGES");
				bean.remove("LOCAL_VIDEO_BEAN");
				feedDao.save(bean);

				shortConnHandler.onSuccess(new OutBean().setData(TaskFeedDao.reformatBean(bean)));

			}
		});
	}

	int	atomicInteger	= 0;

	/**
	 * Replay pass for local changes. Pending feed deletes are issued first, then
	 * syncLocalLikeData, which chains to syncLocalCommentData. Every request is asynchronous and
	 * none is awaited, so this fixes the order in which requests are issued, not the order in
	 * which they complete.
	 */
	public static void syncLocalTaskData() {
		TaskFeedDao dao = new TaskFeedDao(null);

		List<Bean> dels = dao.findsMomentsDelete();
		for (Bean bean : dels) {

			// Results are ignored here; feedDelete removes the local rows itself once the server
			// confirms.
			new MomentsServices().feedDelete(bean.getStr("ID"), new ShortConnHandler() {

				@Override
				public void onError(OutBean outBean) {
				}

				@Override
				public void onSuccess(OutBean outBean) {

				}
			});
		}

		syncLocalLikeData();
	}

	/**
	 * Replays likes in two passes. Rows from getDelList go through unlike. Rows from getSaveList
	 * are sent again with their stored ID and marked HAS_SYNC 1 on success. Feeds for which
	 * isTaskData is true are skipped, and failures leave rows unchanged for the next pass.
	 */
	private static void syncLocalLikeData() {
		final FeedLikeDao likeDao = new FeedLikeDao();
		TaskFeedDao dao = new TaskFeedDao(null);

		List<Bean> dels = likeDao.getDelList();

		for (Bean bean : dels) {
			String feedId = bean.getStr("FEED_ID");
			if (dao.isTaskData(feedId)) {
				continue;
			} else {
				// 取消点赞
				unlike(bean.getStr("FEED_ID"), new ShortConnHandler() {
					@Override
					public void onError(OutBean outBean) {

					}

					@Override
					public void onSuccess(OutBean outBean) {

					}
				});
			}
		}

		List<Bean> laves = likeDao.getSaveList();
		for (final Bean bean : laves) {
			String feedId = bean.getStr("FEED_ID");
			if (dao.isTaskData(feedId)) {
				continue;
			} else {
				// 点赞
				MomentsNetServices.like(bean.getStr("ID"), bean.getStr("FEED_ID"), new ShortConnHandler() {
					@Override
					public void onError(OutBean outBean) {
					}

					@Override
					public void onSuccess(OutBean outBean) {

						bean.set("HAS_SYNC", 1);
						likeDao.save(bean);
					}
				});
			}
		}
		syncLocalCommentData();

	}

	/**
	 * Replays comments in two passes. Deleted comments are sent to the server, and the local rows
	 * are not changed afterward. Unsynced comments are sent again: on success the server copy is
	 * saved with HAS_SYNC 1, and on failure the row is saved with HAS_SYNC 2. As with likes, feeds
	 * for which isTaskData is true are skipped.
	 */
	private static void syncLocalCommentData() {
		final FeedCommentDao dao = new FeedCommentDao();
		TaskFeedDao taskFeedDao = new TaskFeedDao(null);

		// 已删除，但是未同步到服务器的数据
		List<Bean> delList = FeedCommentDao.getdelList();
		for (Bean delBean : delList) {
			String feedId = delBean.getStr("FEED_ID");
			if (taskFeedDao.isTaskData(feedId)) {
				continue;
			} else {
				// 删除评论
				MomentsNetServices.feedCommentDelete(delBean.getStr("ID"), new ShortConnHandler() {

					@Override
					public void onError(OutBean outBean) {

					}

					@Override
					public void onSuccess(OutBean outBean) {

					}
				});
			}
		}

		// 完全没有同步的数据
		List<Bean> comments = FeedCommentDao.getSaveList();
		for (final Bean saveBean : comments) {
			String feedId = saveBean.getStr("FEED_ID");
			if (taskFeedDao.isTaskData(feedId)) {
				continue;
			} else {
				// 新增评论
				MomentsNetServices.addComment(saveBean, new ShortConnHandler() {

					@Override
					public void onError(OutBean outBean) {
						saveBean.set("HAS_SYNC", 2);
						dao.save(saveBean);
					}

					@Override
					public void onSuccess(OutBean outBean) {
						// The server's copy is saved in place of the local bean, as in addComment.
						Bean bean = (Bean) outBean.getData();
						bean.set("HAS_SYNC", 1);
						dao.save(bean);

					}
				});
			}
		}
	}
}

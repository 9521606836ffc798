/*
 * Keeps a local copy of one task's moments feed in step with the server, and sends new posts,
 * likes and comments. Reads come either from the local feed, like and comment tables or from
 * TaskMomentsNetServices. Server replies are written into those tables before the caller's handler
 * runs. Likes and comments are saved locally first with a HAS_SYNC marker, the caller is told at
 * once, and the marker is updated when the server answers. Posting routes on TYPE: video and image
 * posts upload their files first and record each file locally, then the feed goes out through
 * doSendFeed.
 */
package com.melmeza.function.jobTask.services;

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
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.function.R;
import com.melmeza.function.dao.FeedCommentDao;
import com.melmeza.function.dao.FeedCoverDao;
import com.melmeza.function.dao.FeedLikeDao;
import com.melmeza.function.dao.TaskDao;
import com.melmeza.function.dao.TaskFeedDao;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.file.FileMgr;
import com.melmeza.function.file_cache.LocalFileBean;
import com.melmeza.function.jobTask.FriendC.MomentsNetServices;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskMomentsServices {
    /**
     * feedDao is built with the task ID and scoped to it; the like, comment and cover DAOs are
     * not, and are looked up by feed ID instead.
     */
    private TaskFeedDao feedDao;
    private FeedLikeDao feedLikeDao;
    private FeedCommentDao feedCommentDao;
    private FeedCoverDao feedCoverDao;

    /**
     * Scopes the server feed requests, the posts sent by doSendFeed, the local page query and the
     * stored feed-modify marker to one task.
     */
    private String taskId;
    /**
     * Values of SERV_ID in the increment records that getIncrements dispatches on: feed rows,
     * comment rows and like rows.
     */
    public static final String CC_OPEN_FEED = "CC_OPEN_FEED";
    public static final String CC_OPEN_FEED_COMMENT = "CC_OPEN_FEED_COMMENT";
    public static final String CC_OPEN_FEED_LIKE = "CC_OPEN_FEED_LIKE";

    /**
     * Not used by doSendFeedImages, which counts its pending uploads in a counter local to each
     * call; the callback that brings that counter to 0 assembles and sends the feed.
     */
    int atomicInteger = 0;

    /**
     * All DAOs are made here, so an instance stays bound to one task for its whole life; share
     * makes a second instance with the same taskId rather than reusing this one.
     */
    public TaskMomentsServices(String taskId) {
        this.taskId = taskId;
        feedDao = new TaskFeedDao(taskId);
        feedLikeDao = new FeedLikeDao();
        feedCommentDao = new FeedCommentDao();
        feedCoverDao = new FeedCoverDao();
    }

    /**
     * Asks the server for changes after serverLogTime and applies each ADD or DELETE record to the
     * matching local table. Records with an unknown SERV_ID or ACTION are skipped. The reply's
     * VERSION is then stored as the task's feed marker, and the caller gets the newest count feeds
     * read back from local storage rather than the raw records.
     */
    public void getIncrements(String serverLogTime, int count, final ShortConnHandler shortConnHandler) {
        TaskMomentsNetServices.getTaskFeedsIncrements(serverLogTime, taskId, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                List<Bean> datas = outBean.getDataList();
                for (Bean data : datas) {
                    String serv_id = data.getStr("SERV_ID");
                    String action = data.getStr("ACTION");
                    Bean beanData = data.getBean("DATA");
                    if (serv_id.equals(CC_OPEN_FEED)) {
                        if (action.equals("ADD")) {
                            // The DATA bean is saved whole, so a record must carry every column
                            // the feed table needs.
                            feedDao.save(beanData);
                        } else if (action.equals("DELETE")) {
                            feedDao.delete(beanData.getStr("ID"));
                        }
                    } else if (serv_id.equals(CC_OPEN_FEED_COMMENT)) {
                        if (action.equals("ADD")) {
                            feedCommentDao.save(beanData);
                        } else if (action.equals("DELETE")) {
                            feedCommentDao.delete(beanData.getStr("ID"));
                        }
                    } else if (serv_id.equals(CC_OPEN_FEED_LIKE)) {
                        if (action.equals("ADD")) {
                            // An ADD first removes whatever deleteByBean matches, the same removal
                            // a DELETE does alone, so the new row replaces an earlier one instead
                            // of sitting beside it.
                            feedLikeDao.deleteByBean(beanData);
                            feedLikeDao.save(beanData);
                        } else if (action.equals("DELETE")) {
                            feedLikeDao.deleteByBean(beanData);
                        }
                    }
                }
                // Stored only when non-empty, so a reply without VERSION keeps the previous marker
                // and the next call resumes from it.
                String version = outBean.getStr("VERSION");
                if (StringUtils.isNotEmpty(version)) {
                    TaskDao taskDao = new TaskDao();
                    taskDao.setFeedLastModify(taskId, version);
                }
                // When no records came back the caller gets an empty list, which means no change,
                // not an empty feed. Otherwise getFeeds("", count) rereads the newest page, since
                // an empty bound adds no time limit.
                List<Bean> returnList = null;
                if (datas.size() > 0) {
                    returnList = getFeeds("", count);
                } else {
                    returnList = new ArrayList<>();
                }
                shortConnHandler.onSuccess(new OutBean().setOk().setData(returnList));
            }

            @Override
            public void onError(OutBean outBean) {
                shortConnHandler.onError(outBean);
            }
        });
    }

    /**
     * Fetches one feed and stores its LIKE_USERS, COMMENTS and the feed row itself locally. The
     * fetched bean is passed on unchanged. An empty reply saves nothing but still reaches the
     * caller as success.
     */
    public void getFeedById(String feedId, final ShortConnHandler shortConnHandler) {
        TaskMomentsNetServices.getTaskFeedById(feedId, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                Bean item = (Bean) outBean.getData();
                if (!item.isEmpty()) {
                    String feedId = item.getStr("ID");

                    List<Bean> likeUsers = item.getList("LIKE_USERS");
                    // Likes and comments are saved before the feed row, the same order getFeeds
                    // uses for a page.
                    feedLikeDao.batchSave(likeUsers);

                    List<Bean> commentList = item.getList("COMMENTS");
                    feedCommentDao.batchSave(commentList);

                    feedDao.save(item);
                }
                shortConnHandler.onSuccess(new OutBean().setOk().setData(item));
            }

            @Override
            public void onError(OutBean outBean) {
                shortConnHandler.onError(outBean);
            }
        });
    }

    /**
     * Local counterpart of the fetch above: it reads the feed row and attaches LIKE_USERS and
     * COMMENTS from the like and comment tables. The result has the same shape as the server bean,
     * so callers can use either. An empty row is returned without those lists.
     */
    public Bean getFeedById(String feedId) {
        Bean item = feedDao.find(feedId);
        if (!item.isEmpty()) {

            List<Bean> likeUsers = feedLikeDao.findsByFeedId(feedId);
            item.set("LIKE_USERS", likeUsers);

            List<Bean> commentList = feedCommentDao.findsByFeedId(feedId);
            item.set("COMMENTS", commentList);
        }
        return item;
    }

    /**
     * The server reply is either a Bean holding a DELETE flag or a list of feeds. For a list, each
     * feed's likes and comments are saved, then all feeds in one batch. The caller gets the list
     * after FeedCommentDao.formatList.
     */
    public void getFeeds(String feedId, int count, String type, final ShortConnHandler shortConnHandler) {
        TaskMomentsNetServices.getTaskFeeds(feedId, count, type, taskId, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                if (outBean.getData() instanceof Bean) {// 结果是删除标识
                    Bean data = (Bean) outBean.getData();
                    // The DELETE flag is copied onto the original reply, which is passed on as is,
                    // so the caller reads DELETE from the reply instead of a data list.
                    shortConnHandler.onSuccess(outBean.set("DELETE", data.getBoolean("DELETE")));
                } else if (outBean.getData() instanceof List) {// 结果是列表
                    List<Bean> beanList = outBean.getDataList();
                    for (Bean item : beanList) {
                        String feedId = item.getStr("ID");

                        List<Bean> likeUsers = item.getList("LIKE_USERS");
                        feedLikeDao.batchSave(likeUsers);

                        List<Bean> commentList = item.getList("COMMENTS");
                        // A failing comment batch is logged and skipped, so the feed rows and
                        // later feeds are still saved; the like batch above has no such guard.
                        try {
                            feedCommentDao.batchSave(commentList);
                        } catch (Exception e) {
                            EMLog.d("feedCommentDao.batchSave", "" + e);
                        }
                    }
                    // 保存信息流数据
                    feedDao.batchSave(beanList);
                    shortConnHandler.onSuccess(new OutBean().setOk().setData(FeedCommentDao.formatList(beanList)));
                }
            }

            @Override
            public void onError(OutBean outBean) {
                shortConnHandler.onError(outBean);
            }
        });
    }

    /**
     * Local page, newest first by S_MTIME within this task. The feedId value is compared with
     * S_MTIME, so it must be a modify time, such as the S_MTIME of the last row of the previous
     * page; null or empty starts at the newest. A count of 0 or less falls back to 10, so
     * getFeeds("", 0) returns at most the 10 newest feeds, each with LIKE_USERS and COMMENTS
     * attached.
     */
    public List<Bean> getFeeds(String feedId, int count) {
        SqlBean sqlBean = new SqlBean().desc("S_MTIME").and("TASK_ID", taskId);
        if (feedId != null)
            if (!TextUtils.isEmpty(feedId)) {
                sqlBean.andLT("S_MTIME", feedId);
            }
        sqlBean.limit(count <= 0 ? 10 : count);
        List<Bean> beanList = feedDao.finds(sqlBean);
        for (Bean item : beanList) {
            String _feedId = item.getStr("ID");
            List<Bean> likeUsers = feedLikeDao.findsByFeedId(_feedId);
            item.set("LIKE_USERS", likeUsers);

            List<Bean> commentList = feedCommentDao.findsByFeedId(_feedId);
            item.set("COMMENTS", commentList);
        }
        return beanList;
    }

    /**
     * Passes the handler straight to the network layer; nothing from another user's feeds is
     * stored locally.
     */
    public void getUserFeeds(String userCode, String feedId, int count, final ShortConnHandler shortConnHandler) {
        TaskMomentsNetServices.getUserFeeds(userCode, feedId, count, shortConnHandler);
    }

    /**
     * fakeDelete is applied before the request is sent. After the server confirms, the caller's
     * onSuccess runs first and then the feed row and its likes and comments are removed locally.
     */
    public void feedDelete(String feedId, final ShortConnHandler shortConnHandler) {
        feedDao.fakeDelete(feedId);
        TaskMomentsNetServices.feedDelete(feedId, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                shortConnHandler.onSuccess(outBean);
                feedDao.delete(feedId);
                feedLikeDao.deleteByFeedId(feedId);
                feedCommentDao.deleteByFeedId(feedId);
            }

            @Override
            public void onError(OutBean outBean) {
                shortConnHandler.onSuccess(outBean);
            }
        });
    }

    /**
     * Only the server is asked; no local comment row is removed here. getIncrements removes
     * comments when the server later reports a DELETE for them.
     */
    public void feedCommentDelete(String id, final ShortConnHandler shortConnHandler) {
        TaskMomentsNetServices.feedCommentDelete(id, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                shortConnHandler.onSuccess(outBean);
            }

            @Override
            public void onError(OutBean outBean) {
                shortConnHandler.onError(outBean);
            }
        });
    }

    /**
     * Optimistic like: a row with a fresh UUID is saved and the caller is told at once, before the
     * request goes out. The same bean is saved again when the server answers, so only its HAS_SYNC
     * marker changes. A failure is recorded locally and the caller is not told of it.
     */
    public void like(String feedId, final ShortConnHandler shortConnHandler) {
        String id = Lang.getUUID();
        final Bean likeBean = new Bean();
        likeBean.set("ID", id);
        likeBean.set("FEED_ID", feedId);
        likeBean.set("USER_CODE", HxHelper.getInstance().getModel().getUserCode());
        likeBean.set("USER_NAME", HxHelper.getInstance().getModel().getLoginName());
        likeBean.set("TIME_MILLIS", DateUtils.getTimestampStr());
        // HAS_SYNC as used in this class: 3 while the request is pending, 1 after the server
        // accepted it, 2 after it failed.
        likeBean.set("HAS_SYNC", 3);

        feedLikeDao.save(likeBean);
        shortConnHandler.onSuccess(new OutBean());
        TaskMomentsNetServices.like(id, feedId, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                likeBean.set("HAS_SYNC", 1);
                feedLikeDao.save(likeBean);
            }

            @Override
            public void onError(OutBean outBean) {
                likeBean.set("HAS_SYNC", 2);
                feedLikeDao.save(likeBean);
            }
        });
    }

    /**
     * Static, with its own FeedLikeDao, so it can run without an instance. If the current user's
     * like is already flagged S_FLAG 2 and never reached the server (HAS_SYNC 2), it is only
     * deleted locally. Otherwise any row is flagged S_FLAG 2 and the caller is told success at
     * once. The row is deleted once the server confirms; on a server error the flagged row stays
     * and the caller's onError is also called.
     */
    public static void unlike(final String feedId, final ShortConnHandler shortConnHandler) {
        final FeedLikeDao feedLikeDao = new FeedLikeDao();
        Bean bean = feedLikeDao.findsMeByFeedId(feedId);

        if (bean != null && "2".equals(bean.getStr("S_FLAG")) && "2".equals(bean.getStr("HAS_SYNC"))) {
            SqlBean deleteBean = new SqlBean();
            // Deletion matches on feed and current user, not on row ID, so every like row of this
            // user on the feed goes.
            deleteBean.and("FEED_ID", feedId);
            deleteBean.and("USER_CODE", HxHelper.getInstance().getModel().getUserCode());
            feedLikeDao.delete(deleteBean);
            shortConnHandler.onSuccess(new OutBean());
        } else {
            if (bean != null) {
                bean.set("S_FLAG", 2);// 有数据就会逻辑删除
                feedLikeDao.save(bean);
            }
            shortConnHandler.onSuccess(new OutBean());
            TaskMomentsNetServices.unlike(feedId, new ShortConnHandler() {
                @Override
                public void onSuccess(OutBean outBean) {
                    SqlBean deleteBean = new SqlBean();
                    deleteBean.and("FEED_ID", feedId);
                    deleteBean.and("USER_CODE", HxHelper.getInstance().getModel().getUserCode());
                    feedLikeDao.delete(deleteBean);
                }

                @Override
                public void onError(OutBean outBean) {
                    shortConnHandler.onError(outBean);
                }
            });
        }
    }

    /**
     * param must carry its own ID, because the saved row is read back by that ID for the immediate
     * reply. The markers follow the like flow: HAS_SYNC 3 while pending; then the server's bean is
     * saved with 1, or param is saved with 2 and the caller's onError is called after the earlier
     * onSuccess.
     */
    public void addComment(final Bean param, final ShortConnHandler shortConnHandler) {
        param.set("HAS_SYNC", 3);
        feedCommentDao.save(param);
        shortConnHandler.onSuccess(new OutBean().setData(feedCommentDao.find(param.getStr("ID"))));
        TaskMomentsNetServices.addComment(param, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                // The row saved on success is the server's returned bean, not param, so fields the
                // server fills in end up in the local table.
                Bean bean = (Bean) outBean.getData();
                bean.set("HAS_SYNC", 1);
                feedCommentDao.save(bean);
            }

            @Override
            public void onError(OutBean outBean) {
                param.set("HAS_SYNC", 2);
                feedCommentDao.save(param);
                shortConnHandler.onError(outBean);
            }
        });
    }

    /**
     * Forwards to the network layer without storing anything; share takes its preview from
     * MomentsNetServices.linkPreview, not from this method.
     */
    public void linkPreview(String linkUrl, final ShortConnHandler shortConnHandler) {
        TaskMomentsNetServices.linkPreview(linkUrl, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                shortConnHandler.onSuccess(outBean);
            }

            @Override
            public void onError(OutBean outBean) {
                shortConnHandler.onError(outBean);
            }
        });
    }

    public void sendFeed(final Bean paramBean, final ShortConnHandler shortConnHandler) {
        // TYPE must be present, since equals is called on it. "video" and "image" upload files
        // first; any other type, such as "link" from share, goes straight to doSendFeed.
        String type = paramBean.getStr("TYPE");
        if (type.equals("video")) {// 视频
            doSendFeedVideo(paramBean, shortConnHandler);
        } else if (type.equals("image")) {// 上传图片
            doSendFeedImages(paramBean, shortConnHandler);
        } else {
            doSendFeed(paramBean, shortConnHandler);
        }
    }

    /**
     * The cover image (LOCAL_IMAGE) is uploaded first and its file ID becomes FIRST_IMAGE_ID. Only
     * then is the video uploaded, and its ID becomes VIDEO_ID. The feed is sent after the video
     * upload succeeds. If the cover upload fails, the feed is sent at once and the video is not
     * uploaded. If the video upload fails, a local file record without SERVER_FILEID is kept and
     * the caller's onError is called.
     */
    private void doSendFeedVideo(final Bean paramBean, final ShortConnHandler shortConnHandler) {
        final Bean imageBean = new Bean();
        // LOCAL_VIDEO_BEAN is a JSON string holding the local video path and the local cover image
        // path.
        Bean videoBean = JsonUtils.toBean(paramBean.getStr("LOCAL_VIDEO_BEAN"));
        final String videoPath = videoBean.getStr("LOCAL_VIDEO_PATH");
        final String localImage = videoBean.getStr("LOCAL_IMAGE");
        // The video upload is started from inside this callback's onSuccess, so the cover always
        // finishes before the video begins and the two never run at once.
        ShortConnection.uploadFile(localImage, null, new HttpPostProgressHandler() {
            @Override
            public synchronized void onSuccess(OutBean outBean) {
                Bean fileBean = outBean.getDataList().get(0);
                //需要更新本地文件记录
                LocalFileBean localRecord = FileMgr.findByDataIdAndPath(paramBean.getStr("ID"), localImage);
                if (localRecord != null) {
                    LocalFileBean newRecord = new LocalFileBean();
                    newRecord.put("ID", localRecord.getStr("ID"));// 用原来文件ID
                    newRecord.put("SERVER_FILEID", fileBean.getStr("FILE_ID"));
                    newRecord.put("SERV_ID", "MOMENTS");
                    newRecord.put("DATA_ID", paramBean.getStr("ID"));
                    newRecord.put("FILE_SIZE", new File(localImage).length());
                    newRecord.put("PATH", localImage);
                    FileMgr.save(newRecord);
                } else {//不需要更新本地文件
                    LocalFileBean localFileBean = new LocalFileBean();
                    localFileBean.put("ID", Lang.getUUID());
                    localFileBean.put("SERVER_FILEID", fileBean.getStr("FILE_ID"));
                    localFileBean.put("SERV_ID", "MOMENTS");
                    localFileBean.put("DATA_ID", paramBean.getStr("ID"));
                    localFileBean.put("FILE_SIZE", new File(localImage).length());
                    localFileBean.put("PATH", localImage);
                    FileMgr.save(localFileBean);
                }

                // 把图片第一帧(FIRST_IMAGE_ID)
                Bean bean = JsonUtils.toBeanList(paramBean.getStr("FILES")).get(0);
                List<Bean> list = new ArrayList<>();
                bean.set("FIRST_IMAGE_ID", fileBean.getStr("FILE_ID"));
                list.add(bean);
                paramBean.set("FILES", list);
                //服务端上传视频文件
                ShortConnection.uploadFile(videoPath, null, new HttpPostProgressHandler() {
                    @Override
                    public void onSuccess(OutBean outBean) {
                        Bean fileBean = outBean.getDataList().get(0);

                        imageBean.set(0, fileBean.getStr("FILE_ID"));

                        //视频文件上传成功之后更新本地文件记录
                        LocalFileBean localRecord = FileMgr.findByDataIdAndPath(paramBean.getStr("ID"), videoPath);
                        if (localRecord != null) {
                            LocalFileBean newRecord = new LocalFileBean();
                            newRecord.put("ID", localRecord.getStr("ID"));// 用原来文件ID
                            newRecord.put("SERVER_FILEID", fileBean.getStr("FILE_ID"));
                            newRecord.put("SERV_ID", "MOMENTS");
                            newRecord.put("DATA_ID", paramBean.getStr("ID"));
                            newRecord.put("FILE_SIZE", new File(videoPath).length());
                            newRecord.put("PATH", videoPath);
                            FileMgr.save(newRecord);
                        } else {//不需要更新本地文件
                            LocalFileBean localFileBean = new LocalFileBean();
                            localFileBean.put("ID", Lang.getUUID());
                            localFileBean.put("SERVER_FILEID", fileBean.getStr("FILE_ID"));
                            localFileBean.put("SERV_ID", "MOMENTS");
                            localFileBean.put("DATA_ID", paramBean.getStr("ID"));
                            localFileBean.put("FILE_SIZE", new File(videoPath).length());
                            localFileBean.put("PATH", videoPath);
                            FileMgr.save(localFileBean);
                        }

                        // 视频文件(VIDEO_ID)
                        Bean bean = JsonUtils.toBeanList(paramBean.getStr("FILES")).get(0);
                        List<Bean> list = new ArrayList<>();
                        bean.set("VIDEO_ID", fileBean.getStr("FILE_ID"));
                        list.add(bean);
                        paramBean.set("FILES", list);
                        doSendFeed(paramBean, shortConnHandler);
                    }

                    @Override
                    public void onError(OutBean outBean) {
                        //视频文件上传失败, 记录本地文件
                        LocalFileBean localFileBean = new LocalFileBean();
                        localFileBean.put("ID", Lang.getUUID());
                        localFileBean.put("SERVER_FILEID", "");
                        localFileBean.put("SERV_ID", "MOMENTS");
                        localFileBean.put("DATA_ID", paramBean.getStr("ID"));
                        localFileBean.put("FILE_SIZE", new File(videoPath).length());
                        localFileBean.put("PATH", videoPath);
                        FileMgr.save(localFileBean);
                        shortConnHandler.onError(outBean);
                    }

                    @Override
                    public void onProgress(long curProgress) {
                    }
                });
            }

            @Override
            public synchronized void onError(OutBean outBean) {
                //封面上传失败
                LocalFileBean localFileBean = new LocalFileBean();
                localFileBean.put("ID", Lang.getUUID());
                localFileBean.put("SERVER_FILEID", "");
                localFileBean.put("SERV_ID", "MOMENTS");
                localFileBean.put("DATA_ID", paramBean.getStr("ID"));
                localFileBean.put("FILE_SIZE", new File(localImage).length());
                localFileBean.put("PATH", localImage);
                FileMgr.save(localFileBean);
                doSendFeed(paramBean, shortConnHandler);
            }

            @Override
            public void onProgress(long curProgress) {
            }
        });
    }

    /**
     * LOCAL_IMAGES is a comma-separated list of paths; each one is scaled and uploaded in
     * parallel. Results go into imageBean keyed by position, so the final order matches
     * LOCAL_IMAGES whichever upload ends first. remaining starts at the file count and each
     * success or failure lowers it once, so only the callback that brings it to 0 calls
     * checkImagesAndSend. For example, with three images where the second fails, positions 0 and 2
     * hold file IDs and position 1 holds an empty string.
     */
    private void doSendFeedImages(final Bean paramBean, final ShortConnHandler shortConnHandler) {
        String localImages = paramBean.getStr("LOCAL_IMAGES");
        final Bean imageBean = new Bean();
        // An empty LOCAL_IMAGES still splits into one element, so one upload is attempted and
        // remaining starts at 1.
        final String[] files = localImages.split(",");
        final AtomicInteger remaining = new AtomicInteger(files.length);
        for (int i = 0; i < files.length; i++) {
            // The scaled copy, not the original path, is uploaded and recorded, so PATH in the
            // file record points at the scaled file.
            final String file = ImagebaseUtils.getScaledImage(files[i]);
            final int index = i;
            ShortConnection.uploadFile(file, null, new HttpPostProgressHandler() {
                @Override
                public synchronized void onSuccess(OutBean outBean) {
                    Bean fileBean = outBean.getDataList().get(0);

                    //图片上传成功之后更新本地文件记录
                    LocalFileBean localRecord = FileMgr.findByDataIdAndPath(paramBean.getStr("ID"), file);
                    if (localRecord != null) {
                        LocalFileBean newRecord = new LocalFileBean();
                        newRecord.put("ID", localRecord.getStr("ID"));// 用原来文件ID
                        newRecord.put("SERVER_FILEID", fileBean.getStr("FILE_ID"));
                        // Image records use SERV_ID TASK, while the video flow uses MOMENTS.
                        newRecord.put("SERV_ID", "TASK");
                        newRecord.put("DATA_ID", paramBean.getStr("ID"));
                        newRecord.put("FILE_SIZE", new File(file).length());
                        newRecord.put("PATH", file);
                        FileMgr.save(newRecord);
                    } else {//不需要更新本地文件
                        LocalFileBean localFileBean = new LocalFileBean();
                        localFileBean.put("ID", Lang.getUUID());
                        localFileBean.put("SERVER_FILEID", fileBean.getStr("FILE_ID"));
                        localFileBean.put("SERV_ID", "TASK");
                        localFileBean.put("DATA_ID", paramBean.getStr("ID"));
                        localFileBean.put("FILE_SIZE", new File(file).length());
                        localFileBean.put("PATH", file);
                        FileMgr.save(localFileBean);
                    }
                    // Each callback's synchronized modifier locks only its own handler object, so
                    // writes to the imageBean shared by all uploads lock imageBean itself.
                    synchronized (imageBean) {
                        imageBean.set(index, fileBean.getStr("FILE_ID"));
                    }
                    // Copies the local file into the image loader under the server image URL, so
                    // the image shows without being downloaded again.
                    ImagebaseUtils.copyFileToImageLoader(ImagebaseUtils.getImageUrl(fileBean.getStr("FILE_ID")), file, ImageLoaderParam.getTaskImageParam());

                    if (remaining.decrementAndGet() == 0) {
                        checkImagesAndSend(paramBean, shortConnHandler, imageBean, files);
                    }


                }

                @Override
                public synchronized void onError(OutBean outBean) {
                    synchronized (imageBean) {
                        // A failed image still takes its position with an empty string, so
                        // imageBean reaches files.length entries; checkImagesAndSend skips the
                        // empties.
                        imageBean.set(index, "");
                    }
                    //图片上传失败
                    LocalFileBean localFileBean = new LocalFileBean();
                    localFileBean.put("ID", Lang.getUUID());
                    localFileBean.put("SERVER_FILEID", "");
                    localFileBean.put("SERV_ID", "TASK");
                    localFileBean.put("DATA_ID", paramBean.getStr("ID"));
                    localFileBean.put("FILE_SIZE", new File(file).length());
                    localFileBean.put("PATH", file);
                    FileMgr.save(localFileBean);

                    if (remaining.decrementAndGet() == 0) {
                        checkImagesAndSend(paramBean, shortConnHandler, imageBean, files);
                    }
                }

                @Override
                public void onProgress(long curProgress) {
                }
            });
        }
    }

    /**
     * Acts only when every position has an entry. Non-empty IDs are joined with commas: ["a", "",
     * "c"] gives "a,c,", which is trimmed to "a,c" and set as IMAGES before doSendFeed. If every
     * upload failed the string stays empty, and the post goes to sendFeedBeforeSave with
     * SEND_STATE 3 under CC_COMM_MOMENT, using the caller's handler.
     */
    private void checkImagesAndSend(Bean paramBean, ShortConnHandler shortConnHandler, Bean imageBean, String[] files) {
        if (imageBean.size() == files.length) {
            String imagesStr = "";
            for (int j = 0; j < imageBean.size(); j++) {
                String imageName = imageBean.getStr(j);
                if (!TextUtils.isEmpty(imageName)) {
                    imagesStr += imageName + ",";
                }
            }

            // Every non-empty string built above ends with a comma, so for those the
            // trailing-comma test always passes and only the empty case reaches the else branch.
            if (!TextUtils.isEmpty(imagesStr) && imagesStr.lastIndexOf(",") == imagesStr.length() - 1) {
                imagesStr = imagesStr.substring(0, imagesStr.length() - 1);
                paramBean.set("IMAGES", imagesStr);
                doSendFeed(paramBean, shortConnHandler);
            } else {
                String id = paramBean.getStr("ID");
                paramBean.set("SEND_STATE", 3);
                TaskMomentsNetServices.sendFeedBeforeSave(paramBean, "CC_COMM_MOMENT", shortConnHandler);
            }
        }
    }

    /**
     * _PK_, SEND_STATE and RICHTEXT are removed from paramBean before sending. On success the
     * local row under the client ID is replaced by the server's _DATA_ copy, marked SEND_STATE 1
     * and stripped of the local path keys, and the caller gets TaskFeedDao.reformatBean of it. On
     * error no local row is touched.
     */
    private void doSendFeed(Bean paramBean, final ShortConnHandler shortConnHandler) {
        final String id = paramBean.getStr("ID");
        String[] keys = {"_PK_", "SEND_STATE", "RICHTEXT"};
        for (String key : keys) {
            paramBean.remove(key);
        }
        TaskMomentsNetServices.sendFeed(paramBean, taskId, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                // Deleting by the client ID first means no pending row remains under that ID, even
                // when the server's bean carries another ID.
                feedDao.delete(id);
                Bean bean = outBean.getBean("_DATA_");
                bean.set("SEND_STATE", 1);
                bean.remove("LOCAL_IMAGES");
                bean.remove("LOCAL_VIDEO_BEAN");
                feedDao.save(bean);
                shortConnHandler.onSuccess(new OutBean().setData(TaskFeedDao.reformatBean(bean)));
            }

            @Override
            public void onError(OutBean outBean) {
                shortConnHandler.onError(outBean);
            }
        });

    }


    /**
     * Builds a link post from the server preview, with the preview bean as RICHTEXT, and sends it
     * through a new instance for the same task. context must be an Activity, because the result
     * toasts are posted through runOnUiThread on it. A failed preview sends nothing and shows no
     * toast.
     */
    public void share(final Context context, String url) {
        MomentsNetServices.linkPreview(url, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                final Bean linkBean = new Bean();
                final Bean bean = (Bean) outBean.getData();
                linkBean.set("LINK", url);
                linkBean.set("RICHTEXT", bean);
                linkBean.set("TYPE", "link");
                // The new instance takes the same taskId, so the post lands in this task through
                // its own DAOs.
                TaskMomentsServices momentsServices = new TaskMomentsServices(taskId);
                momentsServices.sendFeed(linkBean, new ShortConnHandler() {
                    @Override
                    public void onSuccess(OutBean outBean) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.shortMsg(context.getString(R.string.task_share_success));
                            }
                        });
                    }

                    @Override
                    public void onError(OutBean outBean) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.shortMsg(context.getString(R.string.task_share_fail));
                            }
                        });
                    }
                });

            }

            @Override
            public void onError(OutBean outBean) {

            }
        });
    }



    /**
     * Same as share(context, url), adding CONTENT when non-empty and OWNER as the logged-in user.
     * The handler is called before the toast is queued; a failed preview also reaches it.
     */
    public void share(final Context context, String url, final String content, final ShortConnHandler shortConnHandler) {
        MomentsNetServices.linkPreview(url, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                final Bean linkBean = new Bean();
                final Bean bean = (Bean) outBean.getData();
                linkBean.set("LINK", url);
                linkBean.set("RICHTEXT", bean);
                linkBean.set("TYPE", "link");
                if (StringUtils.isNotEmpty(content)) {
                    linkBean.set("CONTENT", content);
                }
                // OWNER comes from the EMSessionManager login, while like and unlike take the user
                // code from HxHelper's model.
                linkBean.set("OWNER", EMSessionManager.getLoginInfo().getCode());

                TaskMomentsServices momentsServices = new TaskMomentsServices(taskId);
                momentsServices.sendFeed(linkBean, new ShortConnHandler() {
                    @Override
                    public void onSuccess(OutBean outBean) {
                        shortConnHandler.onSuccess(outBean);
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.shortMsg(context.getString(R.string.task_share_success));
                            }
                        });
                    }

                    @Override
                    public void onError(OutBean outBean) {
                        shortConnHandler.onError(outBean);
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.shortMsg(context.getString(R.string.task_share_fail));
                            }
                        });
                    }
                });

            }

            @Override
            public void onError(OutBean outBean) {
                shortConnHandler.onError(outBean);
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.shortMsg(context.getString(R.string.task_share_fail));
                    }
                });
            }
        });
    }
}

/*
 * Keeps a local cache of moments feeds, likes, comments and cover images in step with the server.
 * Most public methods call MomentsNetServices through a wrapping ShortConnHandler that writes the
 * server's answer into FeedDao, FeedLikeDao, FeedCommentDao or FeedCoverDao and then hands the
 * result to the caller's handler. The synchronous getFeeds and getFeedById read those tables back
 * and attach LIKE_USERS and COMMENTS lists to each feed. A last-modified cursor in KeyValueMgr is
 * set when the first page of feeds is loaded and advanced by getIncrements. Posting goes from
 * sendFeed through per-image uploads and checkImagesAndSend to doSendFeed, which replaces the
 * local draft row with the server's copy.
 */
package com.melmeza.function.moments;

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
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.function.dao.FeedCommentDao;
import com.melmeza.function.dao.FeedCoverDao;
import com.melmeza.function.dao.FeedDao;
import com.melmeza.function.dao.FeedLikeDao;
import com.melmeza.function.dis.RedFlagEventMgr;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.file.FileMgr;
import com.melmeza.function.file_cache.LocalFileBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MomentsServices {

    /**
     * Each instance owns its own DAO objects for the feed, like, comment and cover tables; the
     * callbacks below capture this instance to reach them.
     */
    private FeedDao feedDao = new FeedDao();

    private FeedLikeDao feedLikeDao = new FeedLikeDao();

    private FeedCommentDao feedCommentDao = new FeedCommentDao();

    private FeedCoverDao feedCoverDao = new FeedCoverDao();

    /**
     * The context is accepted but not stored, so creating an instance only builds the four DAOs.
     */
    public MomentsServices(Context context) {
    }

    /**
     * Pulls the server's change log since lastModify, replays each entry against the local tables,
     * then answers with a fresh first page read from the database rather than the raw change list;
     * count only limits that local page.
     */
    public void getIncrements(Long lastModify, int count, final ShortConnHandler shortConnHandler) {

        MomentsNetServices.getIncrements(lastModify, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean bean) {
                // Each entry carries ACTION, DATA_ID and a DATA bean; an action not matched below
                // is skipped without error.
                List<Bean> list = bean.getDataList();
                for (Bean model : list) {
                    String id = model.getStr("DATA_ID");
                    Bean data = model.getBean("DATA");
                    if ("ADD".equals(model.getStr("ACTION"))) {
                        // 根据返回消息把数据更新到数据库
                        feedDao.save(data);
                    } else if ("DELETE".equals(model.getStr("ACTION"))) {
                        feedDao.delete(id);
                    } else if ("LIKE".equals(model.getStr("ACTION"))) {
                        feedLikeDao.save(data);
                    } else if ("UNLIKE".equals(model.getStr("ACTION"))) {
                        feedLikeDao.deleteByBean(data);
                    } else if ("ADD_COMMENT".equals(model.getStr("ACTION"))) {
                        feedCommentDao.save(data);
                    } else if ("DELETE_COMMENT".equals(model.getStr("ACTION"))) {
                        feedCommentDao.delete(data.getStr("ID"));
                    }
                }
                // The LAST_MODIFIED of the final entry becomes the new cursor, so entries are
                // expected in ascending modification order; with an empty change list the cursor
                // and the red flag stay untouched.
                if (list.size() > 0) {
                    Bean last = list.get(list.size() - 1);
                    KeyValueMgr.saveValue(KeyValueMgr.MOMENTS_LASTMODIFIED, last.getStr("LAST_MODIFIED"));
                    // Reloads up to count newest feeds from the now-updated tables, so the caller
                    // sees merged local state including likes and comments.
                    list = getFeeds("", count);
                    RedFlagEventMgr.instance().clearRedFlagAndUserCode(RedFlagEventMgr.MOMENTS_CODE);
                } else {
                    list = new ArrayList<>();
                }
                // When nothing changed the caller still gets an OK result, carrying an empty list.
                shortConnHandler.onSuccess(new OutBean().setOk().setData(list));
            }

            @Override
            public void onError(OutBean bean) {
                shortConnHandler.onError(bean);
            }
        });
    }

    /**
     * Fetches one feed with its LIKE_USERS and COMMENTS lists and caches all three parts locally
     * before reporting back.
     */
    public void getFeedById(final String feedId, final ShortConnHandler shortConnHandler) {

        MomentsNetServices.getFeedById(feedId, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean bean) {
                // An empty bean means the server has no such feed; nothing is cached, but the
                // empty bean is still passed to onSuccess.
                Bean feedBean = (Bean) bean.getData();
                if (!feedBean.isEmpty()) {
                    String feedId = feedBean.getStr("ID");
                    // 点赞 用户
                    List<Bean> likeList = feedBean.getList("LIKE_USERS");
                    feedLikeDao.batchSave(likeList);
                    // 评论
                    List<Bean> commentList = feedBean.getList("COMMENTS");
                    feedCommentDao.batchSave(commentList);

                    feedDao.save(feedBean);
                }
                shortConnHandler.onSuccess(new OutBean().setOk().setData(feedBean));
            }

            @Override
            public void onError(OutBean bean) {
                shortConnHandler.onError(bean);
            }
        });
    }

    /**
     * Offline counterpart of the call above: assembles a feed from the three local tables and
     * returns the feed row as found, possibly empty, without attaching lists when it is empty.
     */
    public Bean getFeedById(final String feedId) {
        Bean feed = feedDao.find(feedId);
        if (!feed.isEmpty()) {
            List<Bean> likeList = feedLikeDao.findsByFeedId(feedId);
            feed.set("LIKE_USERS", likeList);
            List<Bean> commentList = feedCommentDao.findsByFeedId(feedId);
            feed.set("COMMENTS", commentList);
        }
        return feed;
    }

    /**
     * Loads one page of feeds from the server, caches feeds, likes and comments, and returns the
     * list reformatted by FeedDao; previous is the paging cursor and an empty value requests the
     * newest page.
     */
    public void getFeeds(final String previous, int count, final ShortConnHandler shortConnHandler) {

        MomentsNetServices.getFomartFeeds(previous, count, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean bean) {
                List<Bean> feedList = bean.getDataList();
                // Only the newest page sets the increment cursor, taken from its first feed; for
                // example a first page whose top feed has LAST_MODIFIED 1700 stores 1700, while
                // older pages leave the cursor alone.
                if (TextUtils.isEmpty(previous) && feedList.size() > 0) {
                    Bean feed = feedList.get(0);
                    setLastMoidfy(feed.getStr("LAST_MODIFIED"));
                }

                for (Bean dt : feedList) {
                    String feedId = dt.getStr("ID");
                    // 点赞 用户
                    List<Bean> likeList = dt.getList("LIKE_USERS");
                    feedLikeDao.batchSave(likeList);
                    // 评论
                    List<Bean> commentList = dt.getList("COMMENTS");
                    // A failing comment save is logged and swallowed so the remaining feeds and
                    // the batch save below still run; like saves have no such guard.
                    try {
                        feedCommentDao.batchSave(commentList);
                    } catch (Exception ee) {
                        EMLog.d("feedCommentDao.batchSave", ee + "");
                    }
                }
                // Feeds are saved in one batch after all their likes and comments have been
                // written.
                feedDao.batchSave(feedList);
                shortConnHandler.onSuccess(new OutBean().setOk().setData(FeedDao.reformatList(feedList)));
            }

            @Override
            public void onError(OutBean bean) {
                shortConnHandler.onError(bean);
            }
        });
    }

    /**
     * Static so callers can reset the increment cursor without an instance; it shares the key that
     * getIncrements writes.
     */
    public static void setLastMoidfy(String runTime) {
        KeyValueMgr.saveValue(KeyValueMgr.MOMENTS_LASTMODIFIED, runTime);
    }

    /**
     * Reads a page from the local feed table ordered by S_MTIME descending, newest first, and
     * attaches likes and comments per feed with two extra queries each.
     */
    public List<Bean> getFeeds(String previous, int count) {

        SqlBean query = new SqlBean();

        query.desc("S_MTIME");
        // A non-empty previous is an S_MTIME value; only strictly older rows are returned, so
        // passing the last row's S_MTIME of one page yields the next page without repeats.
        if (previous != null && !TextUtils.isEmpty(previous)) {
            query.andLT("S_MTIME", previous);
        }
        // A count of zero or below falls back to a page of 10.
        query.limit(count <= 0 ? 10 : count);

        List<Bean> feedList = feedDao.finds(query);
        for (Bean dt : feedList) {
            String feedId = dt.getStr("ID");
            // 点赞 用户
            List<Bean> likeList = feedLikeDao.findsByFeedId(feedId);
            dt.set("LIKE_USERS", likeList);
            // 评论
            List<Bean> commentList = feedCommentDao.findsByFeedId(feedId);
            dt.set("COMMENTS", commentList);
        }
        return feedList;
    }

    /**
     * Passes the request straight to the network layer; another user's feeds are not written to
     * the local tables.
     */
    public void getUserFeeds(String userCode, String previous, int count, final ShortConnHandler handler) {

        MomentsNetServices.getUserFeeds(userCode, previous, count, handler);
    }

    /**
     * The caller's handler runs first and the local feed, like and comment rows are removed
     * afterwards, so code inside that handler still finds the deleted feed locally.
     */
    public void feedDelete(final String feedId, final ShortConnHandler shortConnHandler) {

        MomentsNetServices.feedDelete(feedId, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean bean) {
                shortConnHandler.onSuccess(bean);
                feedDao.delete(feedId);
                feedLikeDao.deleteByFeedId(feedId);
                feedCommentDao.deleteByFeedId(feedId);
            }

            @Override
            public void onError(OutBean bean) {
                shortConnHandler.onError(bean);
            }
        });
    }

    /**
     * Deletes one comment on the server, then removes its local row by the same id after notifying
     * the caller.
     */
    public void feedCommentDelete(final String id, final ShortConnHandler shortConnHandler) {

        MomentsNetServices.feedCommentDelete(id, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean bean) {
                shortConnHandler.onSuccess(bean);
                feedCommentDao.delete(id);
            }

            @Override
            public void onError(OutBean bean) {
                shortConnHandler.onError(bean);
            }
        });
    }

    /**
     * After the server accepts the like, a like row for the logged-in user is built locally
     * instead of being read back from the server response.
     */
    public void like(final String feedId, final ShortConnHandler shortConnHandler) {

        MomentsNetServices.like(feedId, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean bean) {
                shortConnHandler.onSuccess(bean);
                Bean like = new Bean();
                like.set("FEED_ID", feedId);
                like.set("USER_CODE", HxHelper.getInstance().getModel().getUserCode());
                like.set("USER_NAME", HxHelper.getInstance().getModel().getLoginName());
                like.set("TIME_MILLIS ", DateUtils.getTimestampStr());
                feedLikeDao.save(like);
            }

            @Override
            public void onError(OutBean bean) {
                shortConnHandler.onError(bean);
            }
        });
    }

    /**
     * Removes only the logged-in user's like on this feed locally, matched on both FEED_ID and
     * USER_CODE, so other users' likes stay.
     */
    public void unlike(final String feedId, final ShortConnHandler shortConnHandler) {

        MomentsNetServices.unlike(feedId, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean bean) {
                shortConnHandler.onSuccess(bean);
                // 删除点赞 用户
                SqlBean query = new SqlBean();
                query.and("FEED_ID", feedId);
                query.and("USER_CODE", HxHelper.getInstance().getModel().getUserCode());
                feedLikeDao.delete(query);
            }

            @Override
            public void onError(OutBean bean) {
                shortConnHandler.onError(bean);
            }
        });
    }



    /**
     * The comment saved locally is the one returned by the server, not the comment passed in.
     */
    public void addComment(Bean comment, final ShortConnHandler shortConnHandler) {

        MomentsNetServices.addComment(comment, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean bean) {
                shortConnHandler.onSuccess(bean);
                Bean rtnBean = (Bean) bean.getData();
                feedCommentDao.save(rtnBean);
            }

            @Override
            public void onError(OutBean bean) {
                shortConnHandler.onError(bean);
            }
        });
    }

    /**
     * A non-empty result is stored as the user's cover record, which getCoverFile later reads by
     * user code.
     */
    public void getUserFeedsIndex(String userCode, final ShortConnHandler shortConnHandler) {

        MomentsNetServices.getUserFeedsIndex(userCode, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean bean) {
                Bean rtnBean = (Bean) bean.getData();
                if (rtnBean == null) return;
                if (!rtnBean.isEmpty()) {
                    feedCoverDao.save(rtnBean);
                }
                shortConnHandler.onSuccess(bean);
            }

            @Override
            public void onError(OutBean bean) {
                shortConnHandler.onError(bean);
            }
        });
    }

    /**
     * Thin relay; group data is not cached locally.
     */
    public void getMyGroups(final ShortConnHandler handler) {
        MomentsNetServices.getMyGroups(new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean bean) {
                handler.onSuccess(bean);
            }

            @Override
            public void onError(OutBean bean) {
                handler.onError(bean);
            }
        });
    }

    /**
     * Static relay for deleting a group; no local table is touched.
     */
    public static void deleteMyGroups(String groupId, final ShortConnHandler handler) {
        MomentsNetServices.deleteMyGroups(groupId, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean bean) {
                handler.onSuccess(bean);
            }

            @Override
            public void onError(OutBean bean) {
                handler.onError(bean);
            }
        });
    }

    /**
     * Returns an empty string when no cover row exists for the user, otherwise its IMAGE value.
     */
    public String getCoverFile(String userCode) {
        Bean feedCover = feedCoverDao.findByUserCode(userCode);
        if (feedCover.isEmpty()) return "";
        return feedCover.getStr("IMAGE");
    }

    /**
     * Caches the returned cover when it is non-empty; handler may be null, and both outcomes check
     * for that before calling it.
     */
    public void changeCover(String file, final ShortConnHandler handler) {
        MomentsNetServices.changeCover(file, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean bean) {
                Bean rtnBean = (Bean) bean.getData();
                if (!rtnBean.isEmpty()) {
                    feedCoverDao.save(rtnBean);
                }

                if (handler != null)
                    handler.onSuccess(bean);
            }

            @Override
            public void onError(OutBean bean) {
                if (handler != null)
                    handler.onError(bean);
            }
        });
    }

    /**
     * Plain relay of a link-preview request with no caching.
     */
    public void linkPreview(String url, final ShortConnHandler handler) {
        MomentsNetServices.linkPreview(url, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean bean) {
                handler.onSuccess(bean);
            }

            @Override
            public void onError(OutBean bean) {
                handler.onError(bean);
            }
        });
    }

    /**
     * 业务处理流程：
     * <pre>
     * 1、图片发送（如果有本地图片）：先上传图片到服务器
     * 2、图片全部处理后，消息内容添加上传成功的图片fileid，然后发送动态消息；如果图片全部上传失败，则不发送
     * 3、无图片时直接发送动态消息
     * </pre>
     */
    public void sendFeed(final Bean paramBean, final ShortConnHandler shortConnHandler) {
        // LOCAL_IMAGES holds comma-separated local file paths; any non-empty value sends the
        // upload path first.
        if (!TextUtils.isEmpty(paramBean.getStr("LOCAL_IMAGES"))) {
            doSendFeedImages(paramBean, shortConnHandler);
        } else {
            doSendFeed(paramBean, shortConnHandler);
        }
    }

    /**
     * Shares a URL as a new feed: the preview result becomes the feed body, and context must be an
     * Activity because it is cast for UI-thread posting and for building a new service instance.
     */
    public void share(String url, final Context context) {
        MomentsNetServices.linkPreview(url, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The preview bean is reused as the feed payload, with the URL as both
                        // TEXT and LINK and the current login code as OWNER.
                        Bean bean = (Bean) outBean.getData();
                        bean.set("TEXT", url);
                        bean.set("LINK", url);
                        bean.set("OWNER", EMSessionManager.getLoginInfo().getCode());
                        MomentsServices momentsServices = new MomentsServices((Activity) context);
                        momentsServices.sendFeed(bean, new ShortConnHandler() {
                            @Override
                            public void onSuccess(OutBean bean) {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtils.shortMsg("分享成功");
                                    }
                                });
                            }

                            @Override
                            public void onError(OutBean bean) {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtils.shortMsg("分享失败");
                                    }
                                });
                            }
                        });
                    }
                });
            }

            @Override
            public void onError(OutBean bean) {
            }
        });
    }

    /**
     * Starts one upload per local image without waiting for earlier ones; completion is detected
     * by counting results in imageBean rather than by callback order.
     */
    private void doSendFeedImages(final Bean paramBean, final ShortConnHandler shortConnHandler) {
        String images = paramBean.getStr("LOCAL_IMAGES");
        final Bean imageBean = new Bean();
        // Paths are split on commas, so a value like "a.jpg,b.jpg" produces two uploads, each of a
        // scaled copy from ImagebaseUtils.getScaledImage.
        String[] imagefiles = images.split(",");
        for (int ix = 0; ix < imagefiles.length; ix++) {
            final String file = ImagebaseUtils.getScaledImage(imagefiles[ix]);
            // The loop index is copied into a final local so each callback records its result at
            // the position of its own image, keeping server ids in the same order as LOCAL_IMAGES.
            final int index = ix;
            ShortConnection.uploadFile(file, null, new HttpPostProgressHandler() {
                @Override
                public void onProgress(long progress) {
                }

                @Override
                public void onSuccess(OutBean bean) {
                    // The first entry of the upload response carries the server FILE_ID for this
                    // image.
                    Bean fileBean = bean.getDataList().get(0);

                    // If FileMgr.findByDataIdAndPath returns an existing record, its ID is reused so
                    // the local file row is overwritten rather than duplicated.
                    LocalFileBean old = FileMgr.findByDataIdAndPath(paramBean.getStr("ID"), file);
                    if (old != null) {
                        LocalFileBean nf = new LocalFileBean();
                        nf.put("ID", old.getStr("ID"));
                        nf.put("SERVER_FILEID", fileBean.getStr("FILE_ID"));
                        nf.put("SERV_ID", "MOMENTS");
                        nf.put("DATA_ID", paramBean.getStr("ID"));
                        nf.put("FILE_SIZE", new File(file).length());
                        nf.put("PATH", file);
                        FileMgr.save(nf);
                    } else {
                        LocalFileBean locFile = new LocalFileBean();
                        locFile.put("ID", Lang.getUUID());
                        locFile.put("SERVER_FILEID", fileBean.getStr("FILE_ID"));
                        locFile.put("SERV_ID", "MOMENTS");
                        locFile.put("DATA_ID", paramBean.getStr("ID"));
                        locFile.put("FILE_SIZE", new File(file).length());
                        locFile.put("PATH", file);
                        FileMgr.save(locFile);
                    }
                    // Recording the id at this index is what moves imageBean's size toward the
                    // image count checked in checkImagesAndSend.
                    imageBean.set(index, fileBean.getStr("FILE_ID"));

                    // 将图片本地路径放置到客户端图片缓存
                    ImagebaseUtils.copyFileToImageLoader(ImagebaseUtils.getImageUrl(fileBean.getStr("FILE_ID")), file, ImageLoaderParam.getMomentsImageParam());

                    // Every callback, success or failure, calls the check, and only the call that
                    // sees the last missing index goes on to send.
                    checkImagesAndSend(paramBean, shortConnHandler, imageBean, imagefiles);
                }

                // A failed upload still fills its index with an empty id so the count completes;
                // the feed is later sent with the remaining images.
                @Override
                public void onError(OutBean bean) {
                    // goon
                    imageBean.set(index, "");

                    // A local file row is kept with an empty SERVER_FILEID, tying the local path
                    // to the feed's ID even though no server copy exists.
                    LocalFileBean locFile = new LocalFileBean();
                    locFile.put("ID", Lang.getUUID());
                    locFile.put("SERVER_FILEID", "");
                    locFile.put("SERV_ID", "MOMENTS");
                    locFile.put("DATA_ID", paramBean.getStr("ID"));
                    locFile.put("FILE_SIZE", new File(file).length());
                    locFile.put("PATH", file);
                    FileMgr.save(locFile);

                    checkImagesAndSend(paramBean, shortConnHandler, imageBean, imagefiles);
                }
            });
        }
    }

    /**
     * 检查图片是否全部上传：如果是就发送；
     */
    private void checkImagesAndSend(Bean paramBean, ShortConnHandler shortConnHandler, Bean imageBean, String[] imagesFile) {
        // Proceeds only when every image has reported; for example with three images, the first
        // two callbacks see size 1 and 2 and return without effect.
        if (imageBean.size() == imagesFile.length) {
            // Builds a comma-joined list of non-empty ids in index order; results "f1", "" and
            // "f3" give "f1,f3," before trimming.
            String images = "";
            for (int ix = 0; ix < imageBean.size(); ix++) {
                String fileid = imageBean.getStr(Integer.valueOf(ix));
                if (!TextUtils.isEmpty(fileid)) images += fileid + ",";
            }
            // Each id is appended with a trailing comma, so a non-empty string always ends in one
            // and is trimmed here; an empty string means every upload failed.
            if (!TextUtils.isEmpty(images) && images.lastIndexOf(",") == images.length() - 1) {
                images = images.substring(0, images.length() - 1);
            } else {
                // With no uploaded image the feed is not sent: the local draft is marked with
                // SEND_STATE 3 and the caller gets an error with an empty OutBean.
                String id = paramBean.getStr("ID");
                Bean feedBean = feedDao.find(id);
                feedBean.set("SEND_STATE", 3);
                feedDao.save(feedBean);
                shortConnHandler.onError(new OutBean());
                return;
            }
            // IMAGES carries the server ids, for example "f1,f3", while LOCAL_IMAGES is removed
            // before sending.
            paramBean.set("IMAGES", images);
            doSendFeed(paramBean, shortConnHandler);
        }
    }

    private void doSendFeed(final Bean paramBean, final ShortConnHandler shortConnHandler) {
        // The local draft's ID is read before the field is stripped, since the callbacks need it
        // to delete or update that draft row.
        final String id = paramBean.getStr("ID");
        paramBean.remove("ID");
        paramBean.remove("_PK_");
        paramBean.set("SEND_STATE", 3);

        // Local-only fields are stripped so the server assigns its own ID and never receives draft
        // paths or rich text.
        String[] removeField = new String[]{"ID", "_PK_", "SEND_STATE", "LOCAL_IMAGES", "RICHTEXT"};
        for (String column : removeField) {
            paramBean.remove(column);
        }
        // On success the draft row is deleted and replaced by the server's copy from _DATA_, so
        // the feed ends up stored under the server's ID.
        MomentsNetServices.sendFeed(paramBean, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean bean) {
                // 向moments表中插入该数据
                feedDao.delete(id);

                // SEND_STATE and LOCAL_IMAGES are removed from the server copy before saving, so
                // the stored feed carries no send state.
                Bean feed = bean.getBean("_DATA_");
                feed.remove("SEND_STATE");
                feed.remove("LOCAL_IMAGES");
                feedDao.save(feed);

                shortConnHandler.onSuccess(new OutBean().setData(FeedDao.reformatBean(feed)));
            }

            @Override
            public void onError(OutBean bean) {
                // On failure the draft row is kept and marked with SEND_STATE 3, the same mark
                // used when every image upload fails, and the server error is passed on unchanged.
                Bean feedBean1 = feedDao.find(id);
                feedBean1.set("SEND_STATE", 3);
                feedDao.save(feedBean1);
                shortConnHandler.onError(bean);
            }
        });
    }
}

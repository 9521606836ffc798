/*
 * Pushes locally recorded task-feed changes to the server in a fixed chain. First come feed
 * deletions, then like removals and like additions, then comment deletions and comment additions.
 * Each step calls the next one directly after issuing its own requests, so no step waits on the
 * outcome of the one before it. Likes and comments are sent only when TaskFeedDao reports their
 * FEED_ID as task data. Only the like-add and comment-add callbacks write back locally, through a
 * HAS_SYNC value on the saved row.
 */
package com.melmeza.function.jobTask.manager;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.function.dao.FeedCommentDao;
import com.melmeza.function.dao.FeedLikeDao;
import com.melmeza.function.dao.TaskFeedDao;
import com.melmeza.function.jobTask.services.TaskMomentsNetServices;
import com.melmeza.function.jobTask.services.TaskMomentsServices;

import java.util.List;

public class TaskManager {

    // 把本地尚未下发的动态删除、点赞和评论操作同步到云端
    public static void syncLocalTaskData() {
        // The DAO is built with a null argument here, and findsTaskDelete supplies the feeds whose
        // deletion has not yet been sent.
        TaskFeedDao taskFeedDao = new TaskFeedDao(null);
        List<Bean> list = taskFeedDao.findsTaskDelete();
        for (Bean bean : list) {
            // A service is built per row from that row's TASK_ID, so each deletion goes through
            // the service of its own task.
            TaskMomentsServices taskMomentsServices = new TaskMomentsServices(bean.getStr("TASK_ID"));
            taskMomentsServices.feedDelete(bean.getStr("ID"), new ShortConnHandler() {
                // Both callbacks are empty, so nothing is changed locally whether the deletion
                // succeeds or fails.
                @Override
                public void onSuccess(OutBean outBean) {

                }

                @Override
                public void onError(OutBean outBean) {

                }
            });
        }
        //同步本地点赞记录
        syncLocalLikeData();
    }

    /**
     * Sends pending like removals first and pending like additions second, then hands over to the
     * comment sync.
     */
    private static void syncLocalLikeData() {
        final FeedLikeDao likeDao = new FeedLikeDao();
        TaskFeedDao taskFeedDao = new TaskFeedDao(null);
        List<Bean> beanList = likeDao.getDelList();
        for (Bean bean : beanList) {
            // A like whose feed is not task data is skipped and left as it is in FeedLikeDao.
            if (!taskFeedDao.isTaskData(bean.getStr("FEED_ID"))) continue;
            // unlike looks up the server-side like ID from FeedLikeDao by feed ID, so the row's
            // own ID is not sent here.
            TaskMomentsServices.unlike(bean.getStr("FEED_ID"), new ShortConnHandler() {
                @Override
                public void onSuccess(OutBean outBean) {
                }

                @Override
                public void onError(OutBean outBean) {
                }
            });
        }
        List<Bean> saveList = likeDao.getSaveList();
        // The bean is final so that the success callback can mark and save this same row.
        for (final Bean bean : saveList) {
            if (!taskFeedDao.isTaskData(bean.getStr("FEED_ID"))) continue;
            TaskMomentsNetServices.like(bean.getStr("ID"), bean.getStr("FEED_ID"), new ShortConnHandler() {
                @Override
                public void onSuccess(OutBean outBean) {
                    // HAS_SYNC 1 records that the server accepted the like. A failed like stays
                    // unchanged.
                    bean.set("HAS_SYNC", 1);
                    likeDao.save(bean);
                }

                @Override
                public void onError(OutBean outBean) {
                }
            });
        }
        // Comment sync is chained from here instead of from syncLocalTaskData.
        syncLocalCommentData();
    }

    private static void syncLocalCommentData() {
        final FeedCommentDao dao = new FeedCommentDao();
        TaskFeedDao taskFeedDao = new TaskFeedDao(null);
        // The delete and save lists come from static getters. The dao instance is used only to
        // write results back.
        List<Bean> delList = FeedCommentDao.getdelList();
        for (Bean delBean : delList) {
            if (!taskFeedDao.isTaskData(delBean.getStr("FEED_ID"))) continue;
            TaskMomentsNetServices.feedCommentDelete(delBean.getStr("ID"), new ShortConnHandler() {
                @Override
                public void onSuccess(OutBean outBean) {
                }
                @Override
                public void onError(OutBean outBean) {
                }
            });
        }
        List<Bean> saveList = FeedCommentDao.getSaveList();
        for (final Bean saveBean : saveList) {
            if (!taskFeedDao.isTaskData(saveBean.getStr("FEED_ID"))) continue;
            TaskMomentsNetServices.addComment(saveBean, new ShortConnHandler() {
                @Override
                public void onSuccess(OutBean outBean) {
                    // On success, the bean returned by the server is saved in place of the local
                    // one, so the local row takes the server's fields, marked HAS_SYNC 1.
                    Bean bean = (Bean) outBean.getData();
                    bean.set("HAS_SYNC", 1);
                    dao.save(bean);
                }

                @Override
                public void onError(OutBean outBean) {
                    // On failure, the local bean is kept but marked HAS_SYNC 2, which sets it
                    // apart from rows that were never tried.
                    saveBean.set("HAS_SYNC", 2);
                    dao.save(saveBean);
                }
            });
        }
    }
}

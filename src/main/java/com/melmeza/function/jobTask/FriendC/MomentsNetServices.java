/*
 * Builds request beans and sends each one through ShortConnection.doAct. All calls go to the
 * moment service, except the two blacklist calls, which go to "CC_USER_FRIENDS". Most methods pass
 * the caller's handler straight through. feedCommentDelete, unlike and sendFeed read or write
 * local DAOs before sending. feedCommentDelete marks the comment locally and answers the caller
 * first, then deletes the row only once the server confirms. sendFeed saves the feed locally,
 * through sendFeedBeforeSave, and then posts the same bean.
 */
package com.melmeza.function.jobTask.FriendC;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.dao.FeedCommentDao;
import com.melmeza.function.dao.FeedLikeDao;
import com.melmeza.function.dao.TaskFeedDao;

public class MomentsNetServices {
    /**
     * Service id for every call in this class except findBlackList and saveBlackList.
     */
    public static final String SeverId = "CC_COMM_MOMENT";

    /**
     * Only this request also carries SERV_ID in its body. VERSION holds lastModify and DATA_ID
     * holds taskId.
     */
    public static void getTaskFeedsIncrements(String lastModify, String taskId, ShortConnHandler handler) {
        Bean b = new Bean().set("VERSION", lastModify).set("DATA_ID", taskId).set("SERV_ID",SeverId);
        ShortConnection.doAct(SeverId, "querySync", b, handler);
    }

    public static void getTaskFeedById(String feedId, ShortConnHandler handler){
        Bean b = new Bean().set("ID", feedId);
        ShortConnection.doAct(SeverId, "getFeed", b, handler);
    }

    /**
     * VERSION is added only when non-empty, so null or "" sends a request without it. ID, COUNT
     * and DATA_ID are set every time.
     */
    public static void getTaskFeeds(String ID, int count, String version, String dataId, ShortConnHandler handler) {
        Bean b = new Bean().set("ID", ID).set("COUNT", count).set("DATA_ID", dataId);
        if (StringUtils.isNotEmpty(version)) {
            b.set("VERSION", version);
        }
        ShortConnection.doAct(SeverId, "getMoreFeeds", b, handler);
    }

    /**
     * Unlike getTaskFeeds, VERSION is put here with no empty check.
     */
    public static void getUserFeeds(String userCode, String VERSION, int count, ShortConnHandler handler) {
        Bean bean = new Bean();
        bean.put("USER_CODE", userCode);
        bean.put("VERSION", VERSION);
        bean.put("COUNT", count);
        ShortConnection.doAct(SeverId, "getUserFeeds", bean, handler);
    }

    public static void feedDelete(String id, ShortConnHandler handler) {
        Bean b = new Bean().set("ID", id);
        ShortConnection.doAct(SeverId, "deleteFeed", b, handler);
    }

    public static void feedCommentDelete(String id, ShortConnHandler handler) {
        FeedCommentDao fcd  = new FeedCommentDao();
        Bean comment = fcd.find(id);
        // A comment already flagged 2 locally is not saved again and its request is sent once
        // more. Otherwise it is flagged 2. Either way the caller gets onSuccess at once, before the
        // server replies. If the server then fails, the same handler also gets onError, so callers
        // can receive both.
        Bean bean = new Bean().set("ID",id);
        // The same bean is both saved locally and sent as the deleteComment request, so the server
        // also receives S_FLAG 2.
        bean.set("S_FLAG", 2);
        // The null test runs first, so a comment with no local row skips getStr and is saved as a
        // new row flagged 2.
        if(comment==null || !comment.getStr("S_FLAG").equals("2")){
            fcd.save(bean);//本地先标记为删除
        }
        handler.onSuccess(new OutBean());
        // The server reply goes through this wrapper. Success is not passed on, because the caller
        // already got onSuccess above. Errors are passed on.
        ShortConnection.doAct(SeverId, "deleteComment", bean, new ShortConnHandler() {

            @Override
            public void onSuccess(OutBean out) {
                FeedCommentDao fcd = new FeedCommentDao();
                // The local row is removed only after the server confirms. Until then it stays
                // flagged 2, so the next sync sends the deletion again.
                fcd.delete(id);
            }

            @Override
            public void onError(OutBean out) {
                handler.onError(out);
            }
        });
    }

    public static void like(String id, String feedId, ShortConnHandler handler) {
        doLikeOrUnLike(id, feedId, "like", handler);
    }

    /**
     * The like record's ID is looked up in the local like table by feedId, so the caller needs
     * only the feed id. The bean matches the one doLikeOrUnLike builds.
     */
    public static void unlike(String feedId, ShortConnHandler handler) {
        Bean b = new Bean();
        FeedLikeDao fld =  new FeedLikeDao();
        String id = fld.getID(feedId);
        b.set("ID", id);
        b.set("FEED_ID", feedId);
        ShortConnection.doAct(SeverId, "unlike", b, handler);
    }

    /**
     * act is used directly as the server action name; like passes "like".
     */
    public static void doLikeOrUnLike(String id, String feedId, String act, ShortConnHandler handler) {
        Bean b = new Bean();
        b.set("ID", id);
        b.set("FEED_ID", feedId);
        ShortConnection.doAct(SeverId, act, b, handler);
    }

    /**
     * paramBean is sent exactly as given, with no keys added.
     */
    public static void addComment(Bean paramBean, ShortConnHandler handler) {
        ShortConnection.doAct(SeverId, "addComment", paramBean, handler);
    }

    public static void changeCover(String base64Image, ShortConnHandler handler){
        Bean paramBean = new Bean().put("IMAGE", base64Image);
        ShortConnection.doAct(SeverId, "updateMyFeedsIndex", paramBean, handler);
    }

    public static void linkPreview(String url, ShortConnHandler handler){
        Bean paramBean = new Bean().put("LINK", url);
        ShortConnection.doAct(SeverId, "linkPreview", paramBean, handler);
    }

    //发送动态
    public static void sendFeed(Bean paramBean,String dataId,ShortConnHandler handler){
        // A null handler means no error callback fires. The save also sets ID, DATA_ID and
        // SEND_STATE on paramBean, and all three then go to the server in this same bean.
        sendFeedBeforeSave(paramBean,dataId,null);
        // Removed only after the local save, so an S_MTIME present in the bean is stored locally
        // but not sent.
        paramBean.remove("S_MTIME");
        ShortConnection.doAct(SeverId, "addFeed", paramBean,handler);
    }

    //发送动态之前先保存
    public static void sendFeedBeforeSave(Bean paramBean,String dataId,ShortConnHandler handler){
        //需要保存到数据库的bean
        if(paramBean.isEmpty("ID")){
            paramBean.set("ID", Lang.getUUID());//改变内存中 发送给服务器的bean
        }
        // DATA_ID is always overwritten with the argument, which also picks the TaskFeedDao below.
        paramBean.set("DATA_ID", dataId);
        // CONTENT is rewritten as its string value. TEXT is dropped only when CONTENT is present,
        // so a bean that has only TEXT keeps it.
        if(paramBean.isNotEmpty("CONTENT")){
            paramBean.set("CONTENT", paramBean.getStr("CONTENT"));
            paramBean.remove("TEXT");
        }
        TaskFeedDao feedDao = new TaskFeedDao(dataId);
        paramBean.set("SEND_STATE", 3);
        feedDao.save(paramBean);
        // A non-null handler always gets onError with an "image upload failed" message after the
        // save, and never gets onSuccess from this method.
        if(handler!=null){
            handler.onError(new OutBean().setError("图片上传失败"));
        }
    }

    public static void getMyGroups(ShortConnHandler shortConnHandler){
        String act = "getMyGroups";
        ShortConnection.doAct(SeverId, act, new Bean(), shortConnHandler);
    }

    public static void deleteMyGroups(String groupId,ShortConnHandler shortConnHandler){
        String act = "deleteMyGroups";
        Bean bean = new Bean();
        bean.put("GROUP_ID", groupId);
        ShortConnection.doAct(SeverId, act, bean, shortConnHandler);
    }

    /**
     * Each argument is added only when non-empty, so an empty groupId sends no GROUP_ID at all.
     * The action name is the singular "saveMyGroup".
     */
    public static void saveMyGroups(String groupId, String groupName, String addMembers,String removeMembers,ShortConnHandler shortConnHandler){
        String act = "saveMyGroup";
        Bean bean = new Bean();
        if(StringUtils.isNotEmpty(groupId)) {
            bean.put("GROUP_ID", groupId);
        }
        if(StringUtils.isNotEmpty(groupName)) {
            bean.put("GROUP_NAME", groupName);
        }
        if(StringUtils.isNotEmpty(addMembers)) {
            bean.put("ADD_MEMBERS", addMembers);
        }
        if(StringUtils.isNotEmpty(removeMembers)) {
            bean.put("REMOVE_MEMBERS", removeMembers);
        }
        ShortConnection.doAct(SeverId, act, bean, shortConnHandler);
    }

    /**
     * Asks the friends service for the user codes that have the HIDE_MY_MSG setting item.
     */
    public static void findBlackList(ShortConnHandler shortConnHandler){
        String servId = "CC_USER_FRIENDS";
        String act = "findUserCodes";
        Bean bean = new Bean();
        bean.put("SETTING_ITEM", "HIDE_MY_MSG");
        ShortConnection.doAct(servId, act, bean, shortConnHandler);
    }

    /**
     * Always sets HIDE_MY_MSG to "1" for the given userCodes string; this method has no path that
     * sends another value.
     */
    public static void saveBlackList(String userCodes,ShortConnHandler shortConnHandler){
        String servId = "CC_USER_FRIENDS";
        String act = "batchUpdateUserSetting";
        Bean bean = new Bean();
        bean.put("HIDE_MY_MSG", "1");
        bean.put("friendUsers", userCodes);
        ShortConnection.doAct(servId, act, bean, shortConnHandler);
    }
}

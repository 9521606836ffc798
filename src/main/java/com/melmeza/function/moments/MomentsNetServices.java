/*
 * Thin static wrappers that turn moments actions into remote calls. Each builds a small parameter
 * bean and hands it, with the caller's handler, to ShortConnection.doAct, so every result arrives
 * asynchronously on that handler untouched. Feed, comment, like, cover and group operations all go
 * to the CC_COMM_FEEDS service named by SERV_ID. The block-list calls use CC_USER_FRIENDS, and
 * link previews are delegated to TaskMomentsNetServices. No state is kept between calls, so they
 * can be made in any order.
 */
package com.melmeza.function.moments;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.jobTask.services.TaskMomentsNetServices;

public class MomentsNetServices {
    /**
     * Service id shared by every feed call below; changing it redirects all of them but not the
     * CC_USER_FRIENDS calls.
     */
    private static final String SERV_ID = "CC_COMM_FEEDS";

    /**
     * 获取增量朋友圈
     *
     * @param lastModify       起始时间
     * @param shortConnHandler 回调服务
     */
    public static void getIncrements(Long lastModify, ShortConnHandler shortConnHandler) {
        String act = "getIncrements";
        Bean params = new Bean();
        // lastModify goes out as START_TIME, asking for feed changes since that time; the Long is
        // sent as given.
        params.put("START_TIME", lastModify);
        ShortConnection.doAct(SERV_ID, act, params, shortConnHandler);
    }

    /**
     * 根据ID获取朋友圈
     *
     * @param feedId           feedId
     * @param shortConnHandler 回调服务
     */
    public static void getFeedById(String feedId, ShortConnHandler shortConnHandler) {
        String act = "getFeed";
        Bean params = new Bean();
        params.put("ID", feedId);
        ShortConnection.doAct(SERV_ID, act, params, shortConnHandler);
    }

    /**
     * 分页获取朋友圈
     *
     * @param previous         上一页的最后一个index
     * @param count            查询条数
     * @param shortConnHandler 回调服务
     */
    public static void getFomartFeeds(String previous, int count, ShortConnHandler shortConnHandler) {
        String act = "getFeeds";
        Bean params = new Bean();
        // INDEX is the cursor from the previous page and COUNT the page size; both are sent as
        // given, with no default applied here for an empty cursor or a count of zero.
        params.put("INDEX", previous);
        params.put("COUNT", count);
        ShortConnection.doAct(SERV_ID, act, params, shortConnHandler);
    }

    /**
     * 获取某一个人的朋友圈
     *
     * @param userCode         被查看人的userCode
     * @param previous         上一页的最后一个INDEX
     * @param count            查询条数
     * @param shortConnHandler 回调服务
     */
    public static void getUserFeeds(String userCode, String previous, int count, ShortConnHandler shortConnHandler) {
        String act = "getUserFeeds";
        Bean params = new Bean();
        // Same paging fields as getFomartFeeds plus OWNER, which names the user whose posts are
        // requested.
        params.put("OWNER", userCode);
        params.put("INDEX", previous);
        params.put("COUNT", count);
        ShortConnection.doAct(SERV_ID, act, params, shortConnHandler);
    }

    /**
     * 删除朋友圈
     *
     * @param feedId           朋友圈ID
     * @param shortConnHandler 回调服务
     */
    public static void feedDelete(String feedId, ShortConnHandler shortConnHandler) {
        Bean params = new Bean();
        params.set("ID", feedId);
        // Feed and comment deletion both send the id as ID; only the action name tells the service
        // which kind of id it is.
        ShortConnection.doAct(SERV_ID, "delete", params, shortConnHandler);
    }

    /**
     * 删除朋友圈评论
     *
     * @param id               评论ID
     * @param shortConnHandler 回调服务
     */
    public static void feedCommentDelete(String id, ShortConnHandler shortConnHandler) {
        Bean params = new Bean();
        params.set("ID", id);
        ShortConnection.doAct(SERV_ID, "deleteComment", params, shortConnHandler);
    }

    /**
     * 贊
     *
     * @param feedId           feedId
     * @param shortConnHandler 回调服务
     */
    public static void like(String feedId, ShortConnHandler shortConnHandler) {
        // like and unlike differ only in the action string passed to doLikeOrUnLike, which sends
        // the feed id as ID.
        doLikeOrUnLike(feedId, "like", shortConnHandler);
    }

    /**
     * 取消赞
     *
     * @param feedId           feedId
     * @param shortConnHandler 回调服务
     */
    public static void unlike(String feedId, ShortConnHandler shortConnHandler) {
        doLikeOrUnLike(feedId, "unlike", shortConnHandler);
    }

    /**
     * 执行点赞/取消点赞操作
     *
     * @param feedId           feedId
     * @param act              点赞或取消点赞标识
     * @param shortConnHandler 回调服务
     */
    public static void doLikeOrUnLike(String feedId, String act, ShortConnHandler shortConnHandler) {
        // act is used verbatim as the remote action name, so it must be one the service accepts,
        // such as like or unlike.
        Bean params = new Bean();
        params.set("ID", feedId);
        ShortConnection.doAct(SERV_ID, act, params, shortConnHandler);
    }

    /**
     * 执行评论
     *
     * @param shortConnHandler 回调服务
     */
    public static void addComment(Bean param, ShortConnHandler shortConnHandler) {
        // The caller builds the whole comment bean; nothing is added or checked before it is sent.
        ShortConnection.doAct(SERV_ID, "addComment", param, shortConnHandler);
    }

    /**
     * 获取用户的朋友圈封面
     *
     * @param shortConnHandler 回调服务
     * @param userCode         被查看人的userCode
     */
    public static void getUserFeedsIndex(String userCode, ShortConnHandler shortConnHandler) {
        String act = "getUserFeedsIndex";
        Bean params = new Bean();
        params.put("USER_CODE", userCode);
        ShortConnection.doAct(SERV_ID, act, params, shortConnHandler);
    }

    /**
     * 修改朋友圈封面
     *
     * @param file             图片ID
     * @param shortConnHandler 回调服务
     */
    public static void changeCover(String file, ShortConnHandler shortConnHandler) {
        String act = "updateMyFeedsIndex";
        Bean params = new Bean();
        // IMAGE carries the image id given in file, not the image data itself.
        params.put("IMAGE", file);
        ShortConnection.doAct(SERV_ID, act, params, shortConnHandler);
    }

    /**
     * 发送链接前获取链接预览
     */
    public static void linkPreview(String url, ShortConnHandler shortConnHandler) {
        // Link previews go through TaskMomentsNetServices instead of SERV_ID, so their service and
        // parameters are defined there.
        TaskMomentsNetServices.linkPreview(url, shortConnHandler);
    }

    /**
     * 发送朋友圈
     */
    public static void sendFeed(Bean paramBean, ShortConnHandler shortConnHandler) {
        String act = "save";
        // Posting a feed uses the service's save action, with the caller's bean sent as is.
        ShortConnection.doAct(SERV_ID, act, paramBean, shortConnHandler);
    }

    public static void getMyGroups(ShortConnHandler shortConnHandler) {
        String act = "getMyGroups";
        // Sends no parameters; the group list comes back only through the handler.
        ShortConnection.doAct(SERV_ID, act, new Bean(), shortConnHandler);
    }

    public static void deleteMyGroups(String groupId, ShortConnHandler shortConnHandler) {
        String act = "deleteMyGroups";
        Bean paramBean = new Bean();
        paramBean.put("GROUP_ID", groupId);
        ShortConnection.doAct(SERV_ID, act, paramBean, shortConnHandler);
    }

    /**
     * 保存我的分组（新增、编辑）
     *
     * @param groupId       分组ID
     * @param groupName     分组名称
     * @param addMembers    添加成员
     * @param removeMembers 移除成员
     */
    public static void saveMyGroups(String groupId, String groupName, String addMembers, String removeMembers, ShortConnHandler shortConnHandler) {
        String act = "saveMyGroup";
        Bean paramBean = new Bean();

        // Only non-empty values are sent, so one call covers both create and edit: groupId "" with
        // groupName "Team" sends just GROUP_NAME, while groupId "g1" with addMembers "u2" sends
        // GROUP_ID and ADD_MEMBERS and leaves the name out.
        if (StringUtils.isNotEmpty(groupId))
            paramBean.put("GROUP_ID", groupId);
        if (StringUtils.isNotEmpty(groupName))
            paramBean.put("GROUP_NAME", groupName);
        if (StringUtils.isNotEmpty(addMembers))
            paramBean.put("ADD_MEMBERS", addMembers);
        if (StringUtils.isNotEmpty(removeMembers))
            paramBean.put("REMOVE_MEMBERS", removeMembers);

        ShortConnection.doAct(SERV_ID, act, paramBean, shortConnHandler);
    }

    /**
     * 黑名单列表
     */
    public static void findBlackList(ShortConnHandler shortConnHandler) {
        String servId = "CC_USER_FRIENDS";
        String act = "findUserCodes";
        Bean paramBean = new Bean();
        // The block list is read as the users carrying the HIDE_MY_MSG setting item, looked up
        // through findUserCodes.
        paramBean.put("SETTING_ITEM", "HIDE_MY_MSG");
        ShortConnection.doAct(servId, act, paramBean, shortConnHandler);
    }

    /**
     * 保存黑名单
     */
    public static void saveBlackList(String userCodes, ShortConnHandler shortConnHandler) {
        String servId = "CC_USER_FRIENDS";
        String act = "batchUpdateUserSetting";
        Bean paramBean = new Bean();
        // Marks the users in userCodes with HIDE_MY_MSG set to 1 in one batch request; userCodes
        // goes out as a single string under friendUsers.
        paramBean.put("HIDE_MY_MSG", "1");
        paramBean.put("friendUsers", userCodes);
        ShortConnection.doAct(servId, act, paramBean, shortConnHandler);
    }
}

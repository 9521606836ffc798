/*
 * Routes task and feed push events by type. Payloads whose datas.servId is CC_COMM_MOMENT go to
 * the moments listeners; all others store timeMillis and, when the work-circle module is shown,
 * dispatch to doTask, doFeed or doFeedPM. Those helpers update unread counts, red-dot flags and
 * the last notice through the TaskService singleton, then send refresh broadcasts through
 * TaskUtils. timeMillis is kept in a field set before dispatch because every helper passes it to
 * saveToOutRedFlag.
 */
package com.melmeza.function.eventlistener.listener;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.db.HxHelper;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.function.jobTask.TaskUtils;
import com.melmeza.function.jobTask.services.TaskMsgServices;
import com.melmeza.function.jobTask.services.TaskService;
import com.melmeza.function.utils.FunctionModuleIsShowUtils;

public class TaskEventListener implements RhEventListener {

    private long timeMillis = 0;

    public static final String CC_COMM_TASKS = "CC_COMM_TASKS";
    public static final String CC_COMM_TASK_FEEDS = "CC_COMM_TASK_FEEDS";
    public static final String CC_COMM_TASK_FEEDS_PM = "CC_COMM_TASK_FEEDS_PM";

    @Override
    public void onEvent(String type, Bean datas) {
        EMLog.d("event", datas.toString());
        Bean data = datas.getBean("datas");
        // Moment events return here before timeMillis is set or the work-circle check runs; moment
        // types other than the two below are dropped.
        if (data.getStr("servId").equals("CC_COMM_MOMENT")) {

            if (type.equals("CC_OPEN_FEED")) {
                new MomentsEventListener().onEvent(type,datas);

            } else if (type.equals("CC_OPEN_FEED_PM")) {
                new MomentsLCEventListener().onEvent(type,datas);
            }
            return;
        }
        // Read from the outer bean, not datas.datas; it timestamps each saveToOutRedFlag call
        // below.
        timeMillis = datas.getLong("timeMillis");
        if (!FunctionModuleIsShowUtils.isShowWorkCircle()){
            return ;
        }
        // Other types are ignored after timeMillis has already been stored.
        if ("CC_OPEN_TASK".equals(type)) {
            doTask(data);
        } else if ("CC_OPEN_FEED".equals(type)) {
            doFeed(data);
        } else if ("CC_OPEN_FEED_PM".equals(type)) {
            doFeedPM(datas, data);
        }
    }

    /**
     * 处理个人动态的变化
     *
     * @param datas 事件消息体
     * @param data  消息data内容
     */
    private void doFeedPM(Bean datas, Bean data) {
        TaskService taskService = TaskService.instance();
        String dataId = data.getStr("dataId");
        TaskMsgServices taskMsgServices = new TaskMsgServices(dataId);
        // 判断该event是否已经处理过，如果是的话直接返回
        if (taskMsgServices.checkExists(datas)) {
            return;
        }
        // 如果不是本人操作，设置红点
        if (!datas.getBean("from").equals("id",HxHelper.getInstance().getModel().getUserCode())) {
            taskService.addUnread(dataId);
            // 设置外红点
            taskService.saveToOutRedFlag(timeMillis,null);
        }
        // Stored whatever the sender; both broadcasts are sent only for events that passed the
        // existence check.
        taskMsgServices.save(datas);
        TaskUtils.sendTaskFeedBroadcast();
        TaskUtils.sendTaskRefreshBroadcast();

    }

    /**
     * 处理评论内容变化
     *
     * @param data
     */
    private void doFeed(Bean data) {
        TaskService taskService = TaskService.instance();
        String from = data.getStr("from");
        Bean notice = new Bean().set("USER_CODE", from);
        String operatorName = data.getStr("operatorName");
        String dataId = data.getStr("dataId");
        // Only other users' comments raise the feed unread count; the sender's own comments still
        // update the red flag and last notice below.
        if (!from.equals(HxHelper.getInstance().getModel().getUserCode())) {
            taskService.addNewFeedUnread(dataId);
        }
        String msg = data.getStr("TEXT");
        String messageType = data.getStr("TYPE");
        // Builds the preview: text and image prefix the body, file replaces it, and link uses
        // title when present, so TYPE link with title Docs gives [链接]Docs. Other types keep the
        // raw TEXT.
        switch (messageType) {
            case "text":
                msg = "[文本]" + msg;
                break;
            case "image":
                msg = "[图片]" + msg;
                break;
            case "file":
                msg = "[文件]";
                break;
            case "link":
                if(data.isNotEmpty("title")){
                    msg = data.getStr("title");
                }
                msg = "[链接]" + msg;
                break;
        }
        // The operator name is prefixed only for other users, e.g. operatorName A with msg [文本]hi
        // gives A：[文本]hi.
        if (from.equals(HxHelper.getInstance().getModel()
                .getUserCode())) {
            taskService.saveToOutRedFlag(timeMillis, msg);
            notice.set("MESSAGE", msg);
        } else {
            taskService.saveToOutRedFlag(timeMillis,
                    operatorName + "：" + msg);
            notice.set("MESSAGE", operatorName
                    + "："
                    + msg);
        }
        // The notice is stored as the Bean's string form holding USER_CODE and MESSAGE.
        taskService.setLastNotice(dataId, notice.toString());
        TaskUtils.sendTaskRefreshBroadcast();
    }

    /**
     * 任务相关操作
     *
     * @param data
     */
    private void doTask(Bean data) {
        TaskService taskService = TaskService.instance();
        final String from = data.getStr("from");

        final String operatorName = data.getStr("operatorName");
        String action = data.getStr("action");
        final String dataId = data.getStr("dataId");
        // Only taskMemberModified and taskModified are handled; other actions do nothing.
        switch (action) {
            case "taskMemberModified":
                // 修改了任务成员
                String removetask_members = data.getStr("REMOVE_MEMBERS");
                // 判断自己是否被移除
                if (("," + removetask_members + ",").contains("," + HxHelper.getInstance()
                        .getModel().getUserCode() + ",")) {
                    taskService.delete(dataId);
                    taskService.saveToOutRedFlag(timeMillis, "");
                    // The delete message is shown by posting to the app handler rather than from
                    // this thread.
                    EchatAppUtil.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            TaskUtils.showDeleteMsg(dataId);
                        }
                    });
                }
                // The list refresh is sent whether or not the current user was removed.
                TaskUtils.sendTaskRefreshBroadcast();
                break;
            case "taskModified":
                // 修改了任务详情
                if (TaskUtils.taskExist(dataId)) {
                    // Only tasks already stored locally get the detail flag, notice and detail
                    // broadcast; otherwise just the list refreshes.
                    Bean taskNotice = new Bean().set("USER_CODE", from);
                    taskService.setRedDetailFlag(dataId, true);
                    // 设置外红点
                    if (from.equals(HxHelper.getInstance().getModel()
                            .getUserCode())) {
                        taskService.saveToOutRedFlag(timeMillis, "修改了任务详情");
                        taskNotice.set("MESSAGE", "修改了任务详情");
                    } else {
                        taskService.saveToOutRedFlag(timeMillis,
                                operatorName + "：修改了任务详情");
                        taskNotice.set("MESSAGE", operatorName + "：修改了任务详情");
                    }
                    taskService.setLastNotice(dataId, taskNotice.toString());
                    TaskUtils.sendTaskRefreshBroadcast();
                    TaskUtils.sendTaskDetailBroadcast();
                } else {
                    TaskUtils.sendTaskRefreshBroadcast();
                }
                break;
        }


    }
}

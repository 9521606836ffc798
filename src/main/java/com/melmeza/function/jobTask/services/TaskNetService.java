/*
 * Task-level server calls and local sync. saveTask and quitTask send CC_OPEN_TASK actions.
 * getTaskIncrements asks CC_COMM_TASK_SERV for changes since the version stored in KeyValueMgr
 * under TASK_LAST_MODIFIED. It applies ADD and DELETE records to TaskDao or TaskMemberDao
 * according to the SERV_ID suffix, then advances the stored version. saveDataToLocal writes a
 * single task and replaces its member list. getTaskChangeLog forwards the server result to the
 * handler, which may be null.
 */
package com.melmeza.function.jobTask.services;

import android.app.Activity;
import android.util.Log;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.dao.TaskDao;
import com.melmeza.function.dao.TaskMemberDao;

import java.util.List;

public class TaskNetService {

    public static final String CC_COMM_TASK_SERV = "CC_COMM_TASK_SERV";
    public static final String CC_OPEN_TASK      = "CC_OPEN_TASK";
    public static final String CC_OPEN_TASK_USER = "CC_OPEN_TASK_USER";
    public static final String CC_OPEN_TASK_FEED = "CC_OPEN_TASK_FEED";
    public static final String TASK_LAST_MODIFIED   = "TASK_LAST_MODIFIED";
    public static final String S_MTIME              = "S_MTIME";



    /**
     * 创建或保存任务
     */
    public static void saveTask(Bean bean, ShortConnHandler handler) {
        // A member field containing "[]" stops the save with a RuntimeException before any request
        // is sent. The checks are on ADD_MEMBERS and REMOVE_MEMBERS.
        if (bean.getStr("ADD_MEMBERS").contains("[]")) {
            throw new RuntimeException("添加成员参数不合法");
        }
        if (bean.getStr("REMOVE_MEMBERS").contains("[]")) {
            throw new RuntimeException("添加成员参数不合法");
        }
        Log.i("CC_OPEN_TASK", "saveTask: " + bean.toString());
        ShortConnection.doAct(CC_OPEN_TASK, "save", bean, handler);

    }

    /**
     * 退出任务
     */
    public static void quitTask(String taskId, ShortConnHandler handler) {
        Bean params = new Bean().set("ID", taskId);
        ShortConnection.doAct(CC_OPEN_TASK, "quitTask", params, handler);
    }


    public static String getLastModified() {
        return KeyValueMgr.getValue(TASK_LAST_MODIFIED);
    }
    public static void setLastModified(String lastModified) {
        KeyValueMgr.saveValue(TASK_LAST_MODIFIED, lastModified);
    }


    /**
     * 从云端增量更新
     * @param handler 网络请求回调接口
     */
    public static void updateFromRemote(Activity ctx, ShortConnHandler handler) {
        // Both branches end in getTaskIncrements. With no stored version, the VERSION parameter is
        // whatever KeyValueMgr returns for the missing key.
        if (StringUtils.isEmpty(getLastModified())) {
            getMyAllTasks(ctx, handler);
        } else {
            getTaskIncrements(handler);
        }
    }

    /**
     * 获取同步过所有任务（全量）
     */
    public static void getMyAllTasks(Activity ctx,ShortConnHandler handler) {
        getTaskIncrements(handler);
    }

    /**
     * 获取任务数据增量
     */
    public static void getTaskIncrements(final ShortConnHandler handler) {
        Bean params = new Bean();
        params.set("VERSION", KeyValueMgr.getValue(TASK_LAST_MODIFIED));
        ShortConnection.doAct(CC_COMM_TASK_SERV, "querySync", params, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                List<Bean> datas = outBean.getDataList();
                if (!datas.isEmpty()) {
                    TaskDao taskDao = new TaskDao();
                    List<Bean> list = outBean.getDataList();
                    for (Bean listData : list) {
                        // 任务数据
                        if (listData.getStr("SERV_ID").endsWith(CC_OPEN_TASK)) {
                            // An ADD saves the record's DATA bean with SEND_STATE 1 written into
                            // it.
                            if (listData.equals("ACTION","ADD")) {
                                //新增需要将状态置为通信成功
                                taskDao.save(listData.getBean("DATA").set("SEND_STATE",1));
                            } else if (listData.equals("ACTION", "DELETE")) {
                                // The find runs before the delete, so a DELETE for an ID that is
                                // not stored locally is skipped.
                                Bean bean = taskDao.find(listData.getBean("DATA").getStr("ID"));
                                if (bean != null) {
                                    taskDao.delete(listData.getBean("DATA").getStr("ID"));
                                }
                            }
                        } else if (listData.getStr("SERV_ID").endsWith(CC_OPEN_TASK_USER)) {
                            TaskMemberDao taskMemberDao = new TaskMemberDao();
                            if (listData.equals("ACTION","ADD")) {
                                taskMemberDao.save(listData.getBean("DATA"));
                            } else if (listData.equals("ACTION", "DELETE")) {
                                Bean bean = taskMemberDao.find(listData.getBean("DATA").getStr("ID"));
                                if (bean != null) {
                                    taskMemberDao.delete(listData.getBean("DATA").getStr("ID"));
                                }
                            }
                        }
                    }
                    // The version advances only when records arrived and the response carries a
                    // non-empty VERSION. An empty result keeps the old cursor for the next call.
                    if (StringUtils.isNotEmpty(outBean.getStr("VERSION"))) {
                        setLastModified(outBean.getStr("VERSION"));
                    }
                }
                // The caller's handler runs after all local writes and gets the same OutBean. A
                // null handler is allowed.
                if (handler != null) {
                    handler.onSuccess(outBean);
                }
            }

            @Override
            public void onError(OutBean outBean) {
                if (handler != null) {
                    handler.onError(outBean);
                }
            }
        });
    }


    public static void saveListToLocal(List<Bean> list) {
        TaskDao taskDao = new TaskDao();
        TaskMemberDao memberDao = new TaskMemberDao();
        for (Bean data : list) {
            saveDataToLocal(data, taskDao, memberDao);
        }
    }

    /**
     * Writes one task record. Null DAOs are replaced with new instances, and a null or empty
     * record is ignored.
     */
    public static void saveDataToLocal(Bean data, TaskDao taskService, TaskMemberDao memberService) {
        if (data == null || data.isEmpty()) {
            return;
        }
        if (taskService == null) {
            taskService = new TaskDao();
        }
        if (memberService == null) {
            memberService =new TaskMemberDao();
        }
        // A DELETE goes through TaskService.instance() rather than the passed DAO, and it returns
        // before any member rows are touched.
        if (data.equals("ACTION", "DELETE")) {
            TaskService.instance().delete(data.getStr("ID"));
            return;
        }
        List<Bean> groupMembers = data.getList("MEMBERS");
        // When MEMBERS is non-empty, all member rows whose TASK_ID matches this task are deleted,
        // then each listed member is saved. An empty MEMBERS list leaves the existing members in
        // place.
        if (!groupMembers.isEmpty()) {
            memberService.delete(new SqlBean().and("TASK_ID", data.getStr("ID")));
            for (Bean bean : groupMembers) {
                memberService.save(bean);
            }
        }

        // MEMBERS is removed so that the list is not stored on the task row, which is saved with
        // SEND_STATE 1.
        data.remove("MEMBERS");
        data.set("SEND_STATE", 1);
        EMLog.d("-----------", JsonUtils.toJson(data));
        taskService.save(data);
    }

    public static void getTaskChangeLog(String TaskId, String id, int count, final ShortConnHandler handler) {
        // The id argument is sent as LAST_MODIFIED, and COUNT limits how many change-log entries
        // are requested.
        Bean params = new Bean().set("TASK_ID", TaskId).set("LAST_MODIFIED", id).set("COUNT", count);
        ShortConnection.doAct(CC_OPEN_TASK, "getTaskChangelog", params, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean bean) {
                if (handler != null) {
                    handler.onSuccess(bean);
                }
            }

            @Override
            public void onError(OutBean outBean) {
                if (handler != null) {
                    handler.onError(outBean);
                }
            }
        });
    }

}

/*
 * Keeps the local task and task-member tables in step with the server and maintains the per-task
 * unread, red-flag and last-notice columns. A single shared instance owns one TaskDao and one
 * TaskMemberDao. To create a task, createLocal gives it a fresh UUID and stores it, then
 * submitRemote sends it and, on success, replaces that local row with the server's copy. The
 * counter updates read the current row, add to it and write back only the key and the changed
 * column. saveToOutRedFlag totals those counters across the visible task list into one summary
 * event.
 */
package com.melmeza.function.jobTask.services;

import android.text.TextUtils;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.db.HxHelper;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.function.dao.TaskDao;
import com.melmeza.function.dao.TaskMemberDao;
import com.melmeza.function.dis.RedFlagEventMgr;
import com.melmeza.function.jobTask.bean.MemberBean;
import com.melmeza.function.jobTask.bean.TaskBean;

import java.util.List;

public class TaskService {
    public static final String TASK_CHAT_SHOW_FLAG = "TASK_CHAT_SHOW_FLAG";
    private TaskDao taskDao;
    private TaskMemberDao taskMemberDao;
    
    /**
     * Lazily created on the first instance() call and reused after that, so every caller shares
     * the same DAOs.
     */
    private static TaskService taskService;
    public static TaskService instance(){
        if(taskService == null){
            taskService = new TaskService();
        }
        return taskService;
    }
    
    private TaskService(){
        taskDao = new TaskDao();
        taskMemberDao = new TaskMemberDao();
        
    }
    
    /**
     * Writes to the local table only after the server accepts the save. On error the local row is
     * left as it was and the handler, if any, gets the error.
     */
    public void save(final Bean saveBean, final ShortConnHandler handler){
        TaskNetService.saveTask(saveBean, new ShortConnHandler() {
            
            @Override
            public void onSuccess(OutBean outBean) {
                taskDao.save(saveBean);
                if(handler != null){
                    handler.onSuccess(outBean);
                }
            }
            
            @Override
            public void onError(OutBean outBean) {
                if(handler != null){
                    handler.onError(outBean);
                }
            }
        });
    }
    
    public void delete(String taskId){
        // Marks the task with S_FLAG 2 instead of removing the row. getMyTaskList filters out
        // exactly that value.
        Bean saveBean = new Bean().set("ID", taskId).set("S_FLAG", 2);
        taskDao.save(saveBean);
    }
    
    public void create(final Bean data, final ShortConnHandler handler){
        // The local insert comes first because createLocal sets the key that submitRemote later
        // uses to delete the placeholder row.
        createLocal(data);
        submitRemote(data, handler);
    }
    
    public void submitRemote(final Bean data, final ShortConnHandler handler){
        TaskNetService.saveTask(data, new ShortConnHandler() {
            
            @Override
            public void onSuccess(OutBean outBean) {
                // Removes the row stored under the locally generated key before the server's
                // version is merged into data and saved. This keeps the old placeholder from
                // staying beside the server copy.
                taskDao.delete(data.getStr(TaskBean.KEY));
                data.copyFrom((Bean) outBean.getData());
                TaskNetService.saveDataToLocal(data, null, null);
                // Records the server's S_MTIME as the last-modified mark so later syncs can start
                // from this change.
                TaskNetService.setLastModified(data.getStr("S_MTIME"));
                if(handler != null){
                    handler.onSuccess(outBean);
                }
            }
            
            @Override
            public void onError(OutBean outBean) {
                if(handler != null){
                    handler.onError(outBean);
                }
            }
        });
    }
    
    private void createLocal(Bean data){
        // Lang.getUUID gives the task a client-side key until the server copy replaces it.
        // SEND_STATE 3 is stored with the row.
        data.set(TaskBean.KEY, Lang.getUUID()).set("SEND_STATE", 3);
        taskDao.save(data);
    }
    
    private void deleteByClientId(String clientId){
        taskDao.delete(new SqlBean().and(TaskBean.CLIENT_ID, clientId));
    }
    
    public List<Bean> getMyTaskList(){
        // Skips rows with S_FLAG 2 and rows without a name, newest modification first.
        SqlBean searchBean = new SqlBean()
            .andNot("S_FLAG", 2)
            .andNotNull(TaskBean.NAME)
            .desc("S_MTIME");
        return taskDao.finds(searchBean);
    }

    public void addNewFeedUnread(String id){
        addNewFeedUnread(id, 1);
    }

    public void addNewFeedUnread(String id, int unread){
        // Adds only when the row already exists, so an unknown id is ignored. For example, a
        // stored RED_FLAG of 2 plus the default 1 saves 3.
        Bean oldBean = taskDao.find(id);
        if(oldBean != null){
            int sum = oldBean.getInt("RED_FLAG") + unread;
            Bean saveBean = new Bean().set(TaskBean.KEY, id).set("RED_FLAG", sum);
            taskDao.save(saveBean);
        }
    }

    public void clearNewFeedUnread(String taskId) {
        Bean saveBean = new Bean().set(TaskBean.KEY, taskId).set("RED_FLAG", 0);
        taskDao.save(saveBean);
    }

    public void setRedDetailFlag(String id, boolean flag){
        int iFlag = 0;
        if(flag){
            iFlag = 1;
        }
        Bean saveBean = new Bean().set(TaskBean.KEY, id).set("RED_DETAIL_FLAG", iFlag);
        taskDao.save(saveBean);
    }

    public void setLastNotice(String id, String notice){
        // Writes nothing when the task row is missing.
        Bean oldBean = taskDao.find(id);
        if(oldBean != null){
            Bean saveBean = new Bean().set(TaskBean.KEY, id).set("LAST_NOTICE", notice);
            taskDao.save(saveBean);
        }
    }

    public Bean getLastNoticeBean(String id){
        Bean taskBean = taskDao.find(id);
        if(taskBean == null || !taskBean.isNotEmpty("LAST_NOTICE")){
            return null;
        }
        String allInfo = taskBean.getStr("LAST_NOTICE");
        // A value wrapped in braces is parsed as a JSON object. Any other text, such as "hello",
        // becomes a bean whose MESSAGE is that text.
        if(allInfo.startsWith("{") && allInfo.endsWith("}")){
            return JsonUtils.toBean(allInfo);
        }
        return new Bean().set("MESSAGE", allInfo);
    }

    public String getLastNoticeMessage(String id) {
        Bean allInfo = getLastNoticeBean(id);
        if(allInfo != null) {
            return allInfo.getStr("MESSAGE");
        }
        return "";
    }

    public String getLastNoticeFrom(String id) {
        Bean allInfo = getLastNoticeBean(id);
        if(allInfo != null) {
            return allInfo.getStr("USER_CODE");
        }
        return "";
    }

    public void addUnread(String id, int count){
        // Same read-add-write pattern as addNewFeedUnread, but on UNREAD. For example, UNREAD 4
        // plus a count of 2 saves 6.
        Bean oldBean = taskDao.find(id);
        if(oldBean != null){
            int sumCount = oldBean.getInt("UNREAD") + count;
            Bean saveBean = new Bean().set(TaskBean.KEY, id).set("UNREAD", sumCount);
            taskDao.save(saveBean);
        }
    }

    public void addUnread(String id){
        addUnread(id, 1);
    }

    public void clearUnread(String id){
        Bean saveBean = new Bean().set(TaskBean.KEY, id).set("UNREAD", 0);
        taskDao.save(saveBean);
    }


    public void saveToOutRedFlag(long time, String info){
        int sum = 0;
        int redDetailFlag = 0;
        Bean saveBean = new Bean().set("APP_CODE", "TASK")
                .set("TIME", time)
                .set("CONTENT", info);
        // Each visible task adds both its UNREAD and RED_FLAG to the sum. Tasks with UNREAD 3,
        // RED_FLAG 1 and UNREAD 0, RED_FLAG 2 give 6.
        List<Bean> taskList = instance().getMyTaskList();
        for (Bean m : taskList) {
            sum += m.getInt("UNREAD") + m.getInt("RED_FLAG");
            if(m.getInt("RED_DETAIL_FLAG") == 1){
                redDetailFlag = 1;
            }
        }
        // The summary RED_FLAG is 1 when at least one task has RED_DETAIL_FLAG 1, and 2 otherwise,
        // including when the list is empty.
        saveBean.set("UNREAD", sum).set("RED_FLAG", redDetailFlag == 0 ? 2 : 1);
        RedFlagEventMgr.instance().save(saveBean, "discovery");
        KeyValueMgr.saveValue(TASK_CHAT_SHOW_FLAG, "true");
    }
    
    public void changeCover(String taskId, String coverId, final ShortConnHandler handler) {
        Bean saveBean = new Bean().set("ID", taskId)
            .set("COVER_IMAGE", coverId);
        // Stores the new cover locally first, then sends the same partial bean through
        // submitRemote.
        taskDao.save(saveBean);
        submitRemote(saveBean, handler);
    }
    
    /**
     * 查询项目的成员
     */
    public List<Bean> getMembers(String taskId) {
        // Ordering by MEMBER_TYPE and then MEMBER_CODE keeps the member list in a stable order.
        SqlBean sqlBean = new SqlBean()
            .and("TASK_ID", taskId)
            .orders("MEMBER_TYPE,MEMBER_CODE");
        return taskMemberDao.finds(sqlBean);
    }
    
    /**
     * 查询项目系统用户
     */
    public Bean getSystem(String taskId){
        // Returns an empty Bean rather than null, both for a blank id and when no system member
        // exists. This lets ifSystem call equals without a null check.
        if(TextUtils.isEmpty(taskId)){
            return new Bean();
        }
        SqlBean sqlBean = new SqlBean()
            .and("TASK_ID", taskId)
            .and(MemberBean.MEMBER_TYPE, MemberBean.TYPE_SYSTEM);
        List<Bean> list = taskMemberDao.finds(sqlBean);
        if(!list.isEmpty()){
            return list.get(0);
        }
        return new Bean();
    }
    
    public boolean ifSystem(String taskId){
        Bean systemBean = getSystem(taskId);
        // True only when the system member's MEMBER value matches the current user's code from the
        // HxHelper model.
        return systemBean.equals(MemberBean.MEMBER, HxHelper.getInstance().getModel().getUserCode());
    }
}

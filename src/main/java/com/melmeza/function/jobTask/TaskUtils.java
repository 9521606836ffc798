/*
 * Shared helpers for task screens. A static map links file extensions to attachment icon drawable
 * ids, and getType reads it with a fallback to the unknown icon. The map is filled once in the
 * static initializer when the class loads. Other helpers check or delete local tasks through
 * TaskDao. Three methods send bare broadcasts on the app context with fixed action strings, which
 * receivers must register for by the same constants.
 */
package com.melmeza.function.jobTask;

import android.content.Intent;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.function.R;
import com.melmeza.function.dao.TaskDao;

public class TaskUtils {
    public static final String ACTION_NAME_TASK_FEED_MESSAGE = "ACTION_NAME_TASK_FEED_MESSAGE";
    public static final String ACTION_NAME_TASK_REFRESH = "ACTION_NAME_TASK_REFRESH";
    public static final String ACTION_NAME_TASK_DETAIL_MESSAGE = "ACTION_NAME_TASK_DETAIL_MESSAGE";
    /**
     * Hex 0x5E is result code 94.
     */
    public static final int RESULT_CODE_FROM_CHANGECOVER = 0x5E;
    /**
     * Maps extension to drawable resource id. It is public and its contents can be changed by any
     * caller, so every user of getType shares those changes.
     */
    public static final Bean fileType = new Bean();

    static {
        fileType.set("png", R.drawable.app_attach_file_icon_pic);
        fileType.set("jpg", R.drawable.app_attach_file_icon_pic);
        fileType.set("jpeg", R.drawable.app_attach_file_icon_pic);
        fileType.set("bmp", R.drawable.app_attach_file_icon_pic);
        fileType.set("gif", R.drawable.app_attach_file_icon_pic);

        fileType.set("doc", R.drawable.app_attach_file_icon_word);
        fileType.set("docx", R.drawable.app_attach_file_icon_word);

        fileType.set("xls", R.drawable.app_attach_file_icon_excel);
        fileType.set("xlsx", R.drawable.app_attach_file_icon_excel);

        fileType.set("ppt", R.drawable.app_attach_file_icon_ppt);
        fileType.set("pptx", R.drawable.app_attach_file_icon_ppt);

        fileType.set("pdf", R.drawable.app_attach_file_icon_pdf);
        fileType.set("txt", R.drawable.app_attach_file_icon_txt);
        fileType.set("avi", R.drawable.app_attach_file_icon_video);
        fileType.set("mp4", R.drawable.app_attach_file_icon_video);
        fileType.set("3gp", R.drawable.app_attach_file_icon_video);
        fileType.set("flv", R.drawable.app_attach_file_icon_video);
        fileType.set("swf", R.drawable.app_attach_file_icon_video);
        fileType.set("rmvb", R.drawable.app_attach_file_icon_video);
        fileType.set("wmv", R.drawable.app_attach_file_icon_video);
        fileType.set("mkv", R.drawable.app_attach_file_icon_video);

        fileType.set("aac", R.drawable.app_attach_file_icon_voice);
        fileType.set("aiff", R.drawable.app_attach_file_icon_voice);
        fileType.set("au", R.drawable.app_attach_file_icon_voice);

        fileType.set("mp3", R.drawable.app_attach_file_icon_music);
        fileType.set("wav", R.drawable.app_attach_file_icon_music);
        fileType.set("midi", R.drawable.app_attach_file_icon_music);

        fileType.set("epub", R.drawable.app_attach_file_icon_epub);
        fileType.set("location", R.drawable.app_attach_file_icon_location);

        fileType.set("rar", R.drawable.app_attach_file_icon_rar);
        fileType.set("zip", R.drawable.app_attach_file_icon_rar);
        fileType.set("tar", R.drawable.app_attach_file_icon_rar);
        fileType.set("gzip", R.drawable.app_attach_file_icon_rar);

        fileType.set("webpage", R.drawable.app_attach_file_icon_webpage);

        // Only this extension is registered in both cases. All others are lowercase only, so
        // getType("PNG") returns the unknown icon.
        fileType.set("dsm", R.drawable.app_attach_file_icon_dsm);
        fileType.set("DSM", R.drawable.app_attach_file_icon_dsm);
        
        // Maps to the same icon that getType returns as its default.
        fileType.set("unknow", R.drawable.app_attach_file_icon_unknow);
    }
    /**
     * The lookup is exact and case-sensitive, with no dot. For example, "pdf" gives the pdf icon,
     * while ".pdf" or "PDF" falls back to the unknown icon.
     */
    public static int getType(String type){
        return fileType.get(type, R.drawable.app_attach_file_icon_unknow);
    }

    /**
     * True only when a row for taskId exists in the local task table; the server is not asked.
     */
    public static boolean taskExist(String taskId) {
        TaskDao taskDao = new TaskDao();
        Bean task = taskDao.find(taskId);
        return task != null;
    }

    /**
     * The intent has no extras, so receivers learn only that a refresh was requested.
     */
    public static void sendTaskRefreshBroadcast() {
        Intent intent = new Intent(ACTION_NAME_TASK_REFRESH);
        EchatAppUtil.getAppContext().sendBroadcast(intent);
    }

    public static void sendTaskFeedBroadcast() {
        Intent intent = new Intent(ACTION_NAME_TASK_FEED_MESSAGE);
        EchatAppUtil.getAppContext().sendBroadcast(intent);
    }

    public static void sendTaskDetailBroadcast(){
        Intent intent = new Intent(ACTION_NAME_TASK_DETAIL_MESSAGE);
        EchatAppUtil.getAppContext().sendBroadcast(intent);
    }

    /**
     * Only an existing local task is deleted and named in a long toast saying an administrator
     * removed the user from it. An unknown oid does nothing and shows no message.
     */
    public static void showDeleteMsg(String oid) {
        TaskDao taskDao = new TaskDao();
        Bean deleteTask = taskDao.find(oid);
        if (deleteTask != null) {
            taskDao.delete(oid);
            ToastUtils.longMsg("您已被管理员从工作[" + deleteTask.getStr("NAME") + "]中移除！！！");
        }
    }

}

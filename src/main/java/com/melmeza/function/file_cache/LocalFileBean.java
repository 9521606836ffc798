/*
 * Map-backed row of the local file table: string constants name its columns and the SERV_ID kinds,
 * and each getter reads one column as a string through getStr.
 */
package com.melmeza.function.file_cache;

import com.melmeza.base.bean.Bean;

import java.io.Serializable;
import java.util.Map;

/**
 * <p>@描述: 本地文件表</p>
 */
public class LocalFileBean extends Bean implements Serializable {

    /**
     * Column keys, used both to fill rows and as query criteria by FileMgr.
     */
    public static final String ID = "ID";
    public static final String SERVER_FILEID = "SERVER_FILEID";
    public static final String SERV_ID = "SERV_ID";
    public static final String FILE_SIZE = "FILE_SIZE";
    public static final String PATH = "PATH";
    public static final String S_ATIME = "S_ATIME";
    public static final String S_MTIME = "S_MTIME";
    public static final String CC_OPEN_CAL = "CC_OPEN_CAL";  /** 日历附件主键 */
    public static final String CC_OPEN_EMAIL = "CC_OPEN_EMAIL"; /** 邮件附件主键 */
    public static final String CC_OPEN_NOTE = "CC_NOTE_NOTE";  /** 笔记附件主键 */



    /**
     * Values stored in SERV_ID to tell which feature a cached file belongs to; FileMgr's save that
     * reads from the image cache always uses MESSAGE.
     */
    public static final String TASK = "TASK";//任务
    public static final String WEBVIEW = "WEBVIEW";//工作台
    public static final String MOMENTS = "MOMENTS";//圈子
    public static final String MESSAGE = "MESSAGE";//消息
    public static final String FAVORIT = "FAVORIT";
    public static final String DATA_ID = "DATA_ID";//data主键

    public LocalFileBean(){
        super();
    }
    /**
     * Wraps a row returned by a DAO list query so its typed getters can be used.
     */
    public LocalFileBean(Map<Object, Object> map){
        super(map);
    }

    /**
     * 获取 ID
     * @return
     */
    public String getID() {
        return getStr(ID);
    }
    /**
     * 获取 图片ID
     * @return
     */
    public String getFILEID() {
        return getStr(SERVER_FILEID);
    }
    /**
     * 获取 serverid
     * @return
     */
    public String getSERVID() {
        return getStr(SERV_ID);
    }

    public String getDATAID() {
        return getStr(DATA_ID);
    }

    /**
     * 获取 文件字节数
     * @return
     */
    public String getFILESIZE() {
        // Returned as a string even when stored as a number, as FileMgr does with a long file
        // length.
        return getStr(FILE_SIZE);
    }

    /**
     * 获取 文件路径
     * @return
     */
    public String getPATH() {
        return getStr(PATH);
    }
    /**
     * 获取 文件被访问时间 S_ATIME
     * @return
     */
    public String getsAtime() {
        return getStr(S_ATIME);
    }

    /**
     * 获取 文件修改时间
     * @return
     */
    public String getsMtime() {
        return getStr(S_MTIME);
    }

}

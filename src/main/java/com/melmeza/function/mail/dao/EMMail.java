/*
 * Defines the string keys used to read and write fields on mail beans, which the DAOs in this
 * package use as column and parameter names. It holds only constants and adds no state or
 * behaviour to Bean.
 */
package com.melmeza.function.mail.dao;

import com.melmeza.base.bean.Bean;

public class EMMail extends Bean {
    /**
     * ------------------------- 邮件参数 start ------------------------
     */
    public static final String REPLY_SIGN = "REPLY_SIGN";
    public static final String REPLY_MAIL_ID = "REPLY_MAIL_ID";
    public static final String FORWARD_MAIL_ID = "FORWARD_MAIL_ID";
    public static final String USER_CODE = "USER_CODE";
    public static final String USER_NAME = "USER_NAME";
    public static final String SUBJECT = "SUBJECT";
    public static final String RECEIVER = "RECEIVER";
    /**
     * When a mail bean carries CONTENT, MailDao.save writes it as a separate row in the content
     * table instead of keeping it with the header.
     */
    public static final String CONTENT = "CONTENT";
    public static final String SUMMARY = "SUMMARY";
    /**
     * MailDao treats S_FLAG equal to 2 as removed: its queries exclude such rows, and
     * batchSaveModifyData deletes mails that arrive with it.
     */
    public static final String S_FLAG = "S_FLAG";
    public static final String R_FLAG = "R_FLAG";
    public static final String F_FLAG = "F_FLAG";
    public static final String S_MTIME = "S_MTIME";

    public static final String CONTENT_MIME_TYPE = "CONTENT_MIME_TYPE";
    public static final String S_ATIME = "S_ATIME";
    /**
     * MAIL_ID links a header row to its content row, which matches on MAIL_ID and sets CID, and to
     * its file rows, which store it as CLIENT_DATA_ID.
     */
    public static final String MAIL_ID = "MAIL_ID";
    public static final String FILE_FLAG = "FILE_FLAG";
    public static final String OPEN_FLAG = "OPEN_FLAG";
    public static final String SSIC_ID = "SSIC_ID";
    public static final String OPERATION_FLAG = "OPERATION_FLAG";
    /**
     * Unlike the neighbouring constants, these three are field values ("1", "2", "3") rather than
     * key names. Compare them with a field's content; do not use them as keys.
     */
    public static final String FETCH_MAIL = "1";
    public static final String FETCH_INCREMENT = "2";
    public static final String FETCH_MAIL_INCREMENT = "3";
    public static final String CLIENT_ID = "CLIENT_ID";
    public static final String MODIFY_LIST = "MODIFY_LIST";
    public static final String ERROR_DESC = "ERROR_DESC";
    public static final String MAIL_LIST = "MAIL_LIST";
    /**
     * MailDao.finds sorts every query on this key in descending order.
     */
    public static final String RECEIVE_TIME = "RECEIVE_TIME";
    public static final String RECEIVE_CODE = "RECEIVE_CODE";
    public static final String RECEIVE_NAME = "RECEIVE_NAME";
    public static final String CC = "CC";
    public static final String BCC = "BCC";

    /**
     * 重要度
     */
    public static final String IMPORTANCE = "IMPORTANCE";

    /**
     * 发送标志
     */
    public static final String SEND_FLAG = "SEND_FLAG";
    /**
     * 用户MAIL_UID
     */
    public static final String MAIL_UID = "MAIL_UID";
    /**
     * 用户邮箱文件夹
     */
    public static final String FOLDER = "FOLDER";
    /**
     * 用户MAIL_FROM
     */
    public static final String MAIL_FROM = "MAIL_FROM";
    /**
     * 用户MAIL_TO
     */
    public static final String MAIL_TO = "MAIL_TO";
    /**
     * Holds a list of file beans rather than a string, so MailDao.save reads it with getList.
     */
    public static final String FOLDER_LIST = "FOLDER_LIST";
    public static final String FILE_LIST = "FILE_LIST";
    public static final String SEND_TIME = "SEND_TIME";
    /**
     * ------------------------- 邮件参数 end ------------------------
     */

    public static final String RECEIVE_TIME_DESC = "RECEIVE_TIME_DESC";

}

/*
 * Typed read access to one news item held in a Bean, with each getter reading one field through
 * its key constant. The single constructor needs a source Bean, so a NewsBean is always built
 * around a record obtained elsewhere. Most fields come back as raw strings; IS_HEADLINE, SHOW_TYPE
 * and COMMENT_COUNT are read with getInt instead.
 */
package com.melmeza.function.news.bean;

import com.melmeza.base.bean.Bean;

public class NewsBean extends Bean {
	
	public final static String SUBJECT = "SUBJECT";
	public final static String TOP_FLAG = "TOP_FLAG";
	/**
	 * RE_COMMEND_TOP is a separate key from TOP_FLAG, and each has its own getter, so the two
	 * flags are read independently.
	 */
	public final static String RE_COMMEND_TOP = "RE_COMMEND_TOP";
    public final static String CHANNEL_ID = "CHANNEL_ID";
    public final static String PUBLISH_TIME = "PUBLISH_TIME";
    public final static String PORTAL_NAME = "PORTAL_NAME";
    public final static String MSG_TYPE = "MSG_TYPE";
    public final static String DEPT_NAME = "DEPT_NAME";
    public final static String DEPT_FULL_NAME = "DEPT_FULL_NAME";
    public final static String CHANNEL_CODE = "CHANNEL_CODE";
    public final static String IS_HEADLINE = "IS_HEADLINE";
    public final static String SHOW_TYPE = "SHOW_TYPE";
    public final static String IMAGE_ID = "IMAGE_ID";
    public final static String COMMENT_COUNT = "COMMENT_COUNT";
    public final static String CHANNEL_NAME = "CHANNEL_NAME";
    public final static String SUMMARY = "SUMMARY";
    public final static String LIKE_COUNT = "LIKE_COUNT";
    public final static String DATA_TYPE = "DATA_TYPE";
    public final static String AUTHOR= "AUTHOR";
    public final static String FILE_SIZE= "FILE_SIZE";
    public final static String FILE_NAME= "FILE_NAME";
    public final static String FILE_ID= "FILE_ID";
    public final static String COUNT= "COUNT";

    /**
     * There is no empty constructor, so every NewsBean wraps a supplied record.
     */
    public NewsBean(Bean newBean) {
        super(newBean);
    }

    public String getTopFlag() {
        return getStr(TOP_FLAG);
    }

    public String getReCommendTop() {return getStr(RE_COMMEND_TOP);}

    public String getChannelId() {
        return getStr(CHANNEL_ID);
    }

    /**
     * The publish time is returned as stored text; no date parsing or formatting happens here.
     */
    public String getPublishTime() {
        return getStr(PUBLISH_TIME);
    }

    public String getPortalName() {
        return getStr(PORTAL_NAME);
    }

    public String getMsgType() {
        return getStr(MSG_TYPE);
    }
    public String getDeptName() {
        return getStr(DEPT_NAME);
    }

    public String getDeptFullName() {
        return getStr(DEPT_FULL_NAME);
    }

    public String getChannelCode() {
        return getStr(CHANNEL_CODE);
    }

    /**
     * Read as an int, so callers test the headline marker numerically.
     */
    public int getIsHeadline() {
        return getInt(IS_HEADLINE);
    }

    public int getShowType() {
        return getInt(SHOW_TYPE);
    }

    public String getImageId() {
        return getStr(IMAGE_ID);
    }

    public String getSubject() {
        return getStr(SUBJECT);
    }

    /**
     * COMMENT_COUNT is read with getInt, while LIKE_COUNT below goes through getStr, so the two
     * counters reach callers as different types.
     */
    public int getCommentCount() {
        return getInt(COMMENT_COUNT);
    }

    public String getLikeCount() {
        return getStr(LIKE_COUNT);
    }

    public String getChannelName() {
        return getStr(CHANNEL_NAME);
    }

    public String getSummary() {return getStr(SUMMARY);}

    public String getDataType() {return getStr(DATA_TYPE);}

    public String getAuthor() {return getStr(AUTHOR);}

    /**
     * FILE_SIZE, FILE_ID and FILE_NAME are all returned as strings, and the size is not parsed
     * into a number here.
     */
    public String getFileSize() {return getStr(FILE_SIZE);}

    public String getFileId() {return getStr(FILE_ID);}

    public String getFileName() {return getStr(FILE_NAME);}

    /**
     * COUNT is a key separate from COMMENT_COUNT and LIKE_COUNT and is returned as a string.
     */
    public String getCount() {return getStr(COUNT);}
}

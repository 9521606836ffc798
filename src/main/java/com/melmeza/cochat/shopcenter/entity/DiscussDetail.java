/*
 * Serializable bean for one comment on an app. It carries the commenter's code, name and image,
 * the posting time, the text, the upvote count, the app's id and a CHANGED flag. All values are
 * strings, so counts and times reach callers as text. Data moves only through plain getters and
 * setters, and implementing Serializable lets instances be passed whole.
 */
package com.melmeza.cochat.shopcenter.entity;

import java.io.Serializable;

public class DiscussDetail implements Serializable {

	private String USER_CODE;
	private String USER_IMG;

    /**
     * 评论人的id
     */
    private  String C_USER_CODE;
    /**
     * 发表评论的时间
     */
    private String S_ATIME;
    /**
     * 评论人的名字
     */
    private String USER_NAME;
    /**
     * 评论的id
     */
    private String ID;
    /**
     * 评论的内容
     */
    private String CTX;
    /**
     * 点赞的总数
     */
    private String UPVOTE_TOTAL;
    /**
     * app的id
     */
    private String APP_ID;
    /**
     * 是否点赞 1表示已点赞，0表示未点赞
     */
    private String CHANGED;

	public String getUSER_CODE() {
		return USER_CODE;
	}

	public void setUSER_CODE(String USER_CODE) {
		this.USER_CODE = USER_CODE;
	}

	public String getUSER_IMG() {
		return USER_IMG;
	}

	public void setUSER_IMG(String USER_IMG) {
		this.USER_IMG = USER_IMG;
	}

	public String getC_USER_CODE() {
		return C_USER_CODE;
	}

	/**
	 * Assigns the field directly because the parameter name differs from the field name, so no
	 * this. prefix is needed.
	 */
	public void setC_USER_CODE(String c_USER_CODE) {
		C_USER_CODE = c_USER_CODE;
	}

	public String getS_ATIME() {
		return S_ATIME;
	}

	public void setS_ATIME(String s_ATIME) {
		S_ATIME = s_ATIME;
	}

	public String getUSER_NAME() {
		return USER_NAME;
	}

	public void setUSER_NAME(String USER_NAME) {
		this.USER_NAME = USER_NAME;
	}

	public String getID() {
		return ID;
	}

	public void setID(String ID) {
		this.ID = ID;
	}

	public String getCTX() {
		return CTX;
	}

	public void setCTX(String CTX) {
		this.CTX = CTX;
	}

	/**
	 * The count is text, so any arithmetic needs parsing first.
	 */
	public String getUPVOTE_TOTAL() {
		return UPVOTE_TOTAL;
	}

	public void setUPVOTE_TOTAL(String UPVOTE_TOTAL) {
		this.UPVOTE_TOTAL = UPVOTE_TOTAL;
	}

	public String getAPP_ID() {
		return APP_ID;
	}

	public void setAPP_ID(String APP_ID) {
		this.APP_ID = APP_ID;
	}

	/**
	 * Here CHANGED marks whether the comment is upvoted, "1" yes and "0" no, unlike ShopInfoEntity
	 * where the same name marks a workbench entry.
	 */
	public String getCHANGED() {
		return CHANGED;
	}

	public void setCHANGED(String CHANGED) {
		this.CHANGED = CHANGED;
	}


}

/*
 * Serializable bean for one app-store entry, with fields named after the JSON keys listed below
 * and every value, counts included, held as a string. The adapters read it to fill a row. CHANGED
 * sets the switch icon and is flipped locally after the server accepts an add or del, ID
 * identifies the app in requests and tags recycled download views, and APP_URL is what the
 * launcher list opens. Plain getters and setters are the only access to the fields.
 */
package com.melmeza.cochat.shopcenter.entity;

import java.io.Serializable;

/**
 * "ID": "4028ea535aae31d7015aae4719ed0575",
 "APP_NAME": "APP_NAME1",(S)
 "APP_IMG": "APP_IMG1",(S) -->APP的ICON(图片文件SYS001相对路径)
 "APP_URL": "APP_URL1",(S) -->访问URL
 "RECOMMEND_NUM": "RECOMMEND_NUM1",(S) -->推荐数量
 "DESCRIBE": "DESCRIBE1",(S) -->描述
 "APP_TYPE_ID": "31",(S) -->应用点类型标识
 "APP_TYPE_ID__NAME": "工作管理",(VS) -->应用点类型标识@NAME
 "APP_SORT": "APP_SORT1",(S) -->排序
 "DOWN_TOTAL": "DOWN_TOTAL1",(S) -->下载总数
 "UPVOTE_TOTAL": "UPVOTE_TOTAL1",(S) -->点赞总数
 "VOTED": "1",
 "CHANGED": "0"
 */
public class ShopInfoEntity implements Serializable {
    /**
     * 是否点赞 1表示点赞  0 表示没有点赞
     */
    private String VOTED;
    /**
     * 应用名称
     */
    private String APP_NAME;
    /**
     * 应用图片的路径
     */
    private String APP_IMG;
    /**
     * 应用的url
     */
    private String APP_URL;
    /**
     * 推荐数量
     */
    private String RECOMMEND_NUM;
    /**
     * 应用的描述
     */
    private String DESCRIBE;
    /**
     *  应用点类型标识
     */
    private String APP_TYPE_ID;
    /**
     * 应用点类型标识@NAME
     */
    private String APP_TYPE_ID__NAME;
    /**
     * 应用的排序
     */
    private String APP_SORT;
    /**
     * 下载总数
     */
    private String DOWN_TOTAL;
    /**
     * 应用的id
     */
    private String ID;
    /**
     * 点赞总数
     */
    private String UPVOTE_TOTAL;
    /**
     * 是否添加进工作台，1已添加，0未添加
     */
    private String CHANGED;	//关注

	public String getVOTED() {
		return VOTED;
	}

	public void setVOTED(String VOTED) {
		this.VOTED = VOTED;
	}

	public String getAPP_NAME() {
		return APP_NAME;
	}

	public void setAPP_NAME(String APP_NAME) {
		this.APP_NAME = APP_NAME;
	}


	/**
	 * Loaded by Glide straight into the row's round icon view.
	 */
	public String getAPP_IMG() {
		return APP_IMG;
	}

	public void setAPP_IMG(String APP_IMG) {
		this.APP_IMG = APP_IMG;
	}

	/**
	 * Passed unchanged as the web view URL when the open button is tapped in ShopCenterAdapter2.
	 */
	public String getAPP_URL() {
		return APP_URL;
	}

	public void setAPP_URL(String APP_URL) {
		this.APP_URL = APP_URL;
	}

	public String getRECOMMEND_NUM() {
		return RECOMMEND_NUM;
	}

	public void setRECOMMEND_NUM(String RECOMMEND_NUM) {
		this.RECOMMEND_NUM = RECOMMEND_NUM;
	}

	public String getDESCRIBE() {
		return DESCRIBE;
	}

	public void setDESCRIBE(String DESCRIBE) {
		this.DESCRIBE = DESCRIBE;
	}


	/**
	 * The adapter calls equals on this value when binding and on each tap, so it must not be null;
	 * "1" means added and anything else counts as not added.
	 */
	public String getCHANGED() {
		return CHANGED;
	}

	public void setCHANGED(String CHANGED) {
		this.CHANGED = CHANGED;
	}

	public String getAPP_TYPE_ID__NAME() {
		return APP_TYPE_ID__NAME;
	}

	public void setAPP_TYPE_ID__NAME(String APP_TYPE_ID__NAME) {
		this.APP_TYPE_ID__NAME = APP_TYPE_ID__NAME;
	}

	public String getAPP_TYPE_ID() {
		return APP_TYPE_ID;
	}

	public void setAPP_TYPE_ID(String APP_TYPE_ID) {
		this.APP_TYPE_ID = APP_TYPE_ID;
	}

	/**
	 * Shown as the row's download text; on a local increment that text is parsed with
	 * Integer.parseInt, so it needs to be a plain decimal integer.
	 */
	public String getDOWN_TOTAL() {
		return DOWN_TOTAL;
	}

	public void setDOWN_TOTAL(String DOWN_TOTAL) {
		this.DOWN_TOTAL = DOWN_TOTAL;
	}

	public String getAPP_SORT() {
		return APP_SORT;
	}

	public void setAPP_SORT(String APP_SORT) {
		this.APP_SORT = APP_SORT;
	}

	/**
	 * Sent as APP_ID in add/del requests and as id in addDownNum, and stored as the download
	 * view's tag to spot recycled rows.
	 */
	public String getID() {
		return ID;
	}

	public void setID(String ID) {
		this.ID = ID;
	}

	/**
	 * Shown in the row's upvote text as is, with no parsing.
	 */
	public String getUPVOTE_TOTAL() {
		return UPVOTE_TOTAL;
	}

	public void setUPVOTE_TOTAL(String UPVOTE_TOTAL) {
		this.UPVOTE_TOTAL = UPVOTE_TOTAL;
	}
}

/*
 * Serializable bean carrying one news item for the list adapter: subject, publish time, image URL
 * and the counters and flags that decide how a row is drawn. The flags are strings that the
 * adapter compares with "1" or "0". Setters for att_flag, file_ids, isTop and isNew return this so
 * they can be chained, while the other setters return void.
 */
package com.melmeza.cochat.newsinfo.entity;

import java.io.Serializable;

public class NewsDetailData implements Serializable {

	private String subject; //标题
	private String publish_time;
	private String image_url; // 图片Url
	private String detailedUrl; // 详情Url
	private String read_count;
	private String zan_count;
	/**
	 * "1" marks an attachment, and with "0" the adapter still treats a non-empty file_ids as one.
	 */
	private String att_flag;
	private String file_ids;

	private String APP_SORT;
	private String MSG_ID;
	private boolean S_FLAG;
	/**
	 * This is the count the adapter shows as likes, kept separately from zan_count.
	 */
	private String Dian_ZAN;
	private String isTop;// 是否置顶，1为置顶
	private String isNew;// 是否是新的，1为是

	public String getAPP_SORT() {
		return APP_SORT;
	}

	public void setAPP_SORT(String APP_SORT) {
		this.APP_SORT = APP_SORT;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getMSG_ID() {
		return MSG_ID;
	}

	public void setMSG_ID(String MSG_ID) {
		this.MSG_ID = MSG_ID;
	}

	public String getPublish_time() {
		return publish_time;
	}

	public void setPublish_time(String publish_time) {
		this.publish_time = publish_time;
	}

	public String getImage_url() {
		return image_url;
	}

	public void setImage_url(String image_url) {
		this.image_url = image_url;
	}

	public String getDetailedUrl() {
		return detailedUrl;
	}

	public void setDetailedUrl(String detailedUrl) {
		this.detailedUrl = detailedUrl;
	}

	public boolean isS_FLAG() {
		return S_FLAG;
	}

	public void setS_FLAG(boolean s_FLAG) {
		S_FLAG = s_FLAG;
	}

	public String getDian_ZAN() {
		return Dian_ZAN;
	}

	public void setDian_ZAN(String dian_ZAN) {
		Dian_ZAN = dian_ZAN;
	}

	public String getRead_count() {
		return read_count;
	}

	public void setRead_count(String read_count) {
		this.read_count = read_count;
	}

	public String getZan_count() {
		return zan_count;
	}

	public void setZan_count(String zan_count) {
		this.zan_count = zan_count;
	}

	public String getAtt_flag() {
		return att_flag;
	}

	/**
	 * Returns this so the flag setters can be chained, as in new
	 * NewsDetailData().setIsTop("1").setIsNew("1").
	 */
	public NewsDetailData setAtt_flag(String att_flag) {
		this.att_flag = att_flag;
		return this;
	}

	public String getFile_ids() {
		return file_ids;
	}

	public NewsDetailData setFile_ids(String file_ids) {
		this.file_ids = file_ids;
		return this;
	}

	public String getIsTop() {
		return isTop;
	}

	public NewsDetailData setIsTop(String isTop) {
		this.isTop = isTop;
		return this;
	}

	public String getIsNew() {
		return isNew;
	}

	public NewsDetailData setIsNew(String isNew) {
		this.isNew = isNew;
		return this;
	}

	@Override
	public String toString() {
		// Includes every field except isNew.
		return "NewsDetailData{" +
				"subject='" + subject + '\'' +
				", publish_time='" + publish_time + '\'' +
				", image_url='" + image_url + '\'' +
				", detailedUrl='" + detailedUrl + '\'' +
				", read_count='" + read_count + '\'' +
				", zan_count='" + zan_count + '\'' +
				", att_flag='" + att_flag + '\'' +
				", file_ids='" + file_ids + '\'' +
				", APP_SORT='" + APP_SORT + '\'' +
				", MSG_ID='" + MSG_ID + '\'' +
				", S_FLAG=" + S_FLAG +
				", Dian_ZAN='" + Dian_ZAN + '\'' +
				", isTop='" + isTop + '\'' +
				'}';
	}
}

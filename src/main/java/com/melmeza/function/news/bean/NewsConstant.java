/*
 * Shared literal constants for the news feature: record and parameter keys, channel and data-type
 * codes, view-layout names, a first-page number, a relative URL prefix and image-size query
 * suffixes. Nothing is computed; every value is a plain literal. Some values differ only in letter
 * case, such as home and HOME, and Java string equality treats them as distinct keys.
 */
package com.melmeza.function.news.bean;

public class NewsConstant {
	public final static String DATA_TYPE = "DATA_TYPE";
    public final static String OTYPE = "OTYPE";
	public final static String DEPT_TYPE = "DEPT_TYPE";
	public final static String CHANNEL_ID="CHANNEL_ID";
	public final static String ID="ID";
	public final static String CHANNEL_CODE="CHANNEL_CODE";
	public final static String home="home";
	/**
	 * ProtalChannelDao.findNotChannel filters DATA_TYPE on this same literal, "channel".
	 */
	public final static String channel="channel";
	public final static String duration="duration";
	public final static String HOME="HOME";
	public final static String CHANNEL_NAME="CHANNEL_NAME";
	public final static String ORG_SHORT_NAME="ORG_SHORT_NAME";
	public final static String FILES="FILES";
	public final static String FILES_VIEW="FILES_VIEW";
	/**
	 * ProtalChannelDao.findTopData matches CHANNEL_CODE against this value.
	 */
	public final static String TT="TT";//头条bean的CHANNEL_CODE
	public final static String LIST="LIST";
	public final static String SIDE_LETTER="SIDE_LETTER";
	public final static String SIDE_LETTER_CODE="SIDE_LETTER_CODE";
	public final static String CHANNEL_LIST="CHANNEL_LIST";
	public final static String NOT_CHANNEL_LIST="NOT_CHANNEL_LIST";
	public final static String IMAGE_VIEW_SINGLE="IMAGE_VIEW_SINGLE";
	public final static String IMAGE_VIEW_SET="IMAGE_VIEW_SET";
	public final static String IMAGE_VIEW_MORE="IMAGE_VIEW_MORE";
	public final static String IMAGE_VIEW_RECOMOND="IMAGE_VIEW_RECOMOND";
	public final static String VIDEO_VIEW_SINGLE="VIDEO_VIEW_SINGLE";
	public final static String VIDEO_VIEW_SET="VIDEO_VIEW_SET";
	public final static String VIDEO_VIEW_MORE="VIDEO_VIEW_MORE";
	public final static String VIDEO_VIEW_RECOMMOND="VIDEO_VIEW_RECOMMOND";
	public final static String FILE_VIEW="FILE_VIEW";
	public final static String RICHTEXT_VIEW_SINGLE="RICHTEXT_VIEW_SINGLE";
	public final static String RICHTEXT_VIEW_MORE="RICHTEXT_VIEW_MORE";
	public final static String RichText="RichText";
	public final static String WORD="WORD";
	public final static String PHOTOS="PHOTOS";
	public final static String VIDEOS="VIDEOS";
	/**
	 * The value is lowercase "file", unlike the uppercase FILES and FILE_VIEW, so a case-sensitive
	 * comparison with "FILE" will not match it.
	 */
	public final static String FILE="file";
	public final static String PLAINTEXT="PLAINTEXT";
	public final static String OTHER="OTHER";
	/**
	 * This is the only int constant here; every other value is a String.
	 */
	public final static int PAGE_FIRST=1;
	public final static String _PAGE_="_PAGE_";
	/**
	 * ProtalChannelDao.findHomeData2 uses this value, the literal text "COMMEND_CODE", as the
	 * CHANNEL_CODE to match.
	 */
	public final static String COMMEND_CODE="COMMEND_CODE";
	public final static String ATTENTION_CODE="ATTENTION_CODE";
	public final static String FILE_JSON="FILE_JSON";
	public final static String ATTENTION_FLAG="ATTENTION_FLAG";
	public final static String PORTAL_ID="PORTAL_ID";
	public final static String PORTAL_ORG="PORTAL_ORG";
	public final static String NEWS_LIST="NEWS_LIST";
	/**
	 * The prefix ends in "ID=", so the id is concatenated directly: appending "42" gives a link
	 * ending in ID=42. It has no leading slash, so it resolves relative to whatever base it is
	 * joined to.
	 */
	public final static String NEWS_BANNER_URL="open/news/viewSub.jsp?serv=CC_APP_HISTORY_MSG&ID=";
	public final static String PORTAL_NAME="PORTAL_NAME";
	/**
	 * Both size suffixes start with "?", so they only form a valid query when appended to a URL
	 * that has no query string yet.
	 */
	public final static String SIZE_300="?size=300";
	public final static String SIZE_800="?size=800";


}

/*
 * Represents one menu entry as a Bean holding a display name and a Type value. Static lookups map
 * a Type to its Chinese label and to an icon resource, so callers can build an entry with new
 * EMMenu(getMenuName(t), t).
 */
package com.melmeza.function.em;

import com.melmeza.base.bean.Bean;
import com.melmeza.function.R;

public class EMMenu  extends Bean{
	//菜单
	public static enum Type{
		COPY,TRANS,COLLECT,DELETE,MORE,BACK,DOWNLOAD
		,MOMENTS_PHOTO_TAKE,MOMENTS_PHOTO_ALBUM,MOMENTS_PUBLISH_TEXT,MOMENTS_SHARE_URL,MOMENTS_CHANGE_COVER
		,TASK_CREATE,TASK_DETAIL,TASK_MOMENTS_JINZHAN,TASK_MOMENTS_DETAIL,TASK_MOMENTS_REPLAY,ADDEMOJI}
	private static final String NAME="name";
	private static final String _TYPE_="type";
	public static enum Type2{BASE,SPREAD,PROTECT};
	
	/**
	 * The chained setters each return this, so the two values are set in one expression.
	 */
	public EMMenu(String name, Type type){
		setName(name).setType(type);
	}
	
	public String getName(){
		return getStr(NAME);
	}
	
	public EMMenu setName(String name){
		set(NAME, name);
		return this;
	}
	
	public EMMenu setType(Type type){
		set(_TYPE_, type);
		return this;
	}

	public Type getType(){
		// Casts whatever was stored under the type key; it returns null if no type was set.
		return (Type)get(_TYPE_);
	}
	
	
	/**
	 * Every Type value has a case here, so each one maps to a label.
	 */
	public static String getMenuName(Type type){
		String rtnName = null;
		switch (type) {
		case COPY:
			rtnName = "复制";
			break;
		case TRANS:
			rtnName = "转发";
			break;
		case COLLECT:
			rtnName = "收藏";
			break;
		case BACK:
			rtnName = "撤回 ";
			break;
		case DELETE:
			rtnName = "删除";
			break;
		case DOWNLOAD:
			rtnName = "下载";
			break;
		case MORE:
			rtnName = "更多";
			break;
		case MOMENTS_PHOTO_TAKE:
			rtnName = "拍照";
			break;
		case MOMENTS_PHOTO_ALBUM:
			rtnName = "从相册选择";
			break;
		case MOMENTS_PUBLISH_TEXT:
			rtnName = "发表文字";
			break;
		case MOMENTS_SHARE_URL:
			rtnName = "分享链接";
			break;
		case MOMENTS_CHANGE_COVER:
			rtnName = "更换相册封面";
			break;
		case TASK_CREATE:
			rtnName = "创建";
			break;
		case TASK_DETAIL:
			rtnName = "详细信息";
			break;
		case TASK_MOMENTS_JINZHAN:
			rtnName = "进展";
			break;
		case TASK_MOMENTS_DETAIL:
			rtnName = "详情";
			break;
		case TASK_MOMENTS_REPLAY:
			rtnName = "回复消息";
			break;
		case ADDEMOJI:
			rtnName = "添加到表情";
			break;

		default:
			break;
		}
		return rtnName;
	}
	
	public static int getMenuIcon(Type type){
		// -1 is returned for any type without an icon; callers must check for it before using the
		// result as a resource id.
		int resource = -1;
		switch (type) {
		case TASK_CREATE:
			resource = R.drawable.edit_icon;
			break;
		// TASK_DETAIL and TASK_MOMENTS_DETAIL share this drawable, as TASK_CREATE and
		// TASK_MOMENTS_JINZHAN share the edit icon.
		case TASK_DETAIL:
			resource = R.drawable.detail_icon;
			break;
		case TASK_MOMENTS_JINZHAN:
			resource = R.drawable.edit_icon;
			break;
		case TASK_MOMENTS_DETAIL:
			resource = R.drawable.detail_icon;
			break;
		case TASK_MOMENTS_REPLAY:
			resource = R.drawable.barbuttonicon_share;
			break;

		default:
			break;
		}
		return resource;
	}
}

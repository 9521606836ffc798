package com.melmeza.function.em;

import com.melmeza.base.bean.Bean;

public class EMGroupMe extends Bean{
	public static final String S_FLAG = "S_FLAG";
	public static final String TOP_CHAT = "TOP_CHAT";
	public static final String GROUP_SHOW = "GROUP_SHOW";
	public static final String GU_ADMIN = "GU_ADMIN";
	public static final String GU_ALERT = "GU_ALERT";

	public EMGroupMe(Bean bean) {
		super(bean);
	}
	
	/**
	 * 是否还是群的成员
	 * @return
	 */
	public boolean isGroupMemberFlag() {
		return getBoolean(S_FLAG);
	}
	
	public void setGroupMemberFlag(boolean val) {
		setBoolean(S_FLAG, val);
	}
	
	/**
	 * 是否已经“置顶聊天”。
	 * @return
	 */
	public boolean isTopCat() {
		return getBoolean(TOP_CHAT);
	}
	
	public void setTopChat(boolean val) {
		setBoolean(TOP_CHAT, val);
	}
	
	public boolean isMsgAlert(){
		// Alerts count as on unless GU_ALERT is exactly 2, so a missing value means alerts on. The
		// setter below stores 2 for blocked and 1 for alerts on.
		return getInt(GU_ALERT) != 2;
	}
	
	public void setMsgBlocked(boolean isMsgBlocked){
		set(GU_ALERT, isMsgBlocked ? 2 : 1);
	}

	public boolean isSaveToContact(){
		return getBoolean(GROUP_SHOW);
	}
	
	public void setSaveToContact(boolean val){
		setBoolean(GROUP_SHOW, val);
	}
	
	
}

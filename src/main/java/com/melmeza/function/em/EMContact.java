/*
 * Wraps a Bean of named fields as a chat contact. Each constant is the key of one field, and each
 * accessor reads or writes that key. A few accessors add fallbacks: the code falls back to the
 * bean id, and the nickname falls back to the user name. Some flags are read as integers even
 * though they are written as booleans.
 */
package com.melmeza.function.em;

import com.melmeza.base.bean.Bean;

import java.io.Serializable;

public class EMContact extends Bean implements Serializable
{
	/**
	 * Field keys inside the Bean map; several differ from the constant name, for example ICON
	 * reads USER_IMG_SRC and POST reads USER_POST, so always go through these constants rather
	 * than literal strings.
	 */
	public static final String USER_WORK_NUM = "USER_WORK_NUM"; // 工号
	public static final String IDCARD = "USER_IDCARD";// 身份证号
	public static final String TOP_CHAT = "TOP_CHAT";// 顶置聊天
	public static final String STARRED = "STARRED_FRIEND";// 加星好友
	public static final String HIDE_MY_MSG = "HIDE_MY_MSG";// 屏蔽我的消息
	public static final String HIDE_PEER_MSG = "HIDE_PEER_MSG";// 屏蔽他的消息
	public static final String BLACKLIST = "BLACKLIST";// 黑名单
	public static final String APPLY_STATE = "APPLY_STATE";// 申请状态
	public static final String APPLY_MSG = "APPLY_MSG";// 申请留言消息
	public static final String UNREAD = "UNREAD"; // 未读数
	public static final String USER_NAME = "USER_NAME"; // 用户名
	public static final String NICK_NAME = "NICK_NAME";
	public static final String USER_CODE = "USER_CODE"; // 用户编码
	public static final String ICON = "USER_IMG_SRC"; // 头像
	/**
	 * EMContactManager keeps only contacts whose value here is 0 or 1 in its friends map, and
	 * writes 2 when a contact is deleted.
	 */
	public static final String UF_FLAG = "UF_FLAG";
	public static final String NEW_MSG_NOTIFY = "NEW_MSG_NOTIFY";
	public static final String SHORT_NAME = "USER_SHORT_NAME";
	public static final String EN_NAME = "USER_EN_NAME";//英文名
	public static final String SEX = "USER_SEX";
	public static final String DEPT_CODE = "DEPT_CODE";
	public static final String DEPT_NAME = "DEPT_NAME";
	public static final String ODEPT_NAME = "ODEPT_NAME";
	public static final String ODEPT_CODE = "ODEPT_CODE";
	public static final String POST = "USER_POST";
	public static final String SORT = "SORT";
	public static final String MOBILE = "USER_MOBILE";//手机号
	public static final String OFFICE_PHONE = "USER_OFFICE_PHONE";
	public static final String EMAIL = "USER_EMAIL";
	public static final String USER_ROOM = "USER_ROOM";

	public EMContact()
	{
		super();
	}
	
	public EMContact(Bean bean)
	{
		super(bean);
	}

	public EMContact(String code)
	{
		super(code);
	}
	
	/**
	 * When USER_CODE is null or empty, the bean id is used and written back into USER_CODE, so the
	 * fallback happens only once; a contact with id "u1" and no code returns "u1" and now stores
	 * it as its code.
	 */
	public String getCode()
	{		
		String uc = getStr(USER_CODE);
		if(uc==null||uc.length()==0)
		{
			uc = getId();
			setCode(uc);
		}
		return uc;
	}

	public void setCode(String code)
	{
		set(USER_CODE, code);
	}

	public void setName(String username)
	{
		set(USER_NAME, username);
	}

	public String getName()
	{
		return getStr(USER_NAME);
	}

	public void setNick(String nick)
	{
		set(NICK_NAME, nick);
	}

	/**
	 * Returns the nickname only when NICK_NAME holds a non-empty value; otherwise it returns the
	 * user name, so a contact with no nickname still shows a label.
	 */
	public String getNick()
	{
		if (isNotEmpty(NICK_NAME))
		{
			return getStr(NICK_NAME);
		}
		else
		{
			return getName();
		}
	}

	public String getIcon()
	{
		return getStr(ICON);
	}	

	public void setIcon(String imgId)
	{
		set(ICON, imgId);
	}
	
	public String getShortName(){ return getStr(SHORT_NAME); }
	public String getEnName(){ return getStr(EN_NAME); }
	/**
	 * Read as an integer through getInt, unlike the string accessors around it.
	 */
	public int getSex(){ return getInt(SEX); }	
	public String getDeptCode(){ return getStr(DEPT_CODE); }
	public String getDeptName(){ return getStr(DEPT_NAME); }

	/**
	 * 获取职位
	 * @return
	 */
	public String getPost(){	return getStr(POST); }
	public String getSort(){	return getStr(SORT); }
	
	/**
	 * 获取手机号
	 * @return
	 */
	public String getMobile(){ return getStr(MOBILE); }
	
	/**
	 * 获取办公电话
	 * @return
	 */
	public String getOfficePhone(){ return getStr(OFFICE_PHONE); }

	/**
	 * 获取邮箱
	 * @return
	 */
	public String getEmail(){ return getStr(EMAIL); }
	
	/**
	 * 获取工号
	 * @return
	 */
	public String getUserWorkNum(){ return getStr(USER_WORK_NUM); }
	
	public void setEmail(String email){ set(EMAIL, email); }
	
	public boolean isHidePeerMsg()
	{
		return getBoolean(HIDE_PEER_MSG);
	}

	public void setHidePeerMsg(boolean val)
	{
		setBoolean(HIDE_PEER_MSG, val);
	}

	public boolean isBlacklist()
	{
		return getBoolean(BLACKLIST);
	}

	public void setBlacklist(boolean val)
	{
		setBoolean(BLACKLIST, val);
	}

	public boolean isTopChat()
	{
		return getBoolean(TOP_CHAT);
	}

	public void setTopChat(boolean val)
	{
		setBoolean(TOP_CHAT, val);
	}
	
	public boolean isStarred()
	{
		return getBoolean(STARRED);
	}
	
	public void setStarred(boolean val)
	{
		setBoolean(STARRED, val);
	}

	/**
	 * Read as an integer and true only when the stored value equals 1, although the setter writes
	 * it with setBoolean.
	 */
	public boolean isHideMyMsg()
	{
		return getInt(HIDE_MY_MSG) == 1;
	}

	public void setHideMyMsg(boolean val)
	{
		setBoolean(HIDE_MY_MSG, val);
	}

	/**
	 * Notification counts as on for any stored integer other than 2, so only the value 2 turns it
	 * off.
	 */
	public boolean isNewMsgNotify()
	{
		return getInt(NEW_MSG_NOTIFY) != 2;
	}

	public void setNewMsgNotify(boolean val)
	{
		setBoolean(NEW_MSG_NOTIFY, val);
	}
	
	/**
	 * -1 is passed as the fallback value for a contact with no UF_FLAG, which the manager's 0-or-1
	 * friend check treats as not a friend.
	 */
	public int getUfFlag(){ return get(UF_FLAG, -1); }
	
	public void setUfFlag(int val){ set(UF_FLAG, val); }
	
	public String getOdeptCode()
	{ 
		return getStr(ODEPT_CODE);
	}
}

/*
 * Copies selected fields of a schedule Bean into public string fields and keeps the Bean for
 * getBean. Most values are read straight from Bean keys; summary comes from
 * CalenSetValMgr.getConJson instead.
 */
package com.melmeza.function.calendar;

import com.melmeza.base.bean.Bean;
import com.melmeza.function.calendar.manager.CalenSetValMgr;

public class RHCalendar {
	
	public String id;
	public String title;
	public String summary;
	public String smallPic;
	public String userId;
	public String userName;
	public String copy;
	public String header;
	public String fullDay;
	public String startTime;
	public String endTime;
	/**
	 * The constructor does not set showStartTime and showEndTime; they stay null until set
	 * elsewhere.
	 */
	public String showStartTime;
	public String showEndTime;
	public String SMTIME;
	public String category;
	public String position;
	
	
	/**
	 * Bean key for the category, read by the constructor.
	 */
	public static String CAL_CATEGORY = "cal_category";
	
	private Bean bean;
	
	public Bean getBean() {
		return bean;
	}

	public RHCalendar(Bean bean) {
		this.bean = bean;
		
		this.id = bean.getStr("CAL_ID");
		this.title = bean.getStr("CAL_TITLE");
		// Unlike the other fields, this is computed from the whole Bean rather than read from a
		// single key.
		this.summary=CalenSetValMgr.getConJson(bean);
		this.smallPic = bean.getStr("CAL_PHOTO");
		this.userId = bean.getStr("DONE_USERS");
		this.userName = bean.getStr("DONE_USERS_NAME");
		this.header = bean.getStr("header");
		this.copy = bean.getStr("copy");
		this.fullDay = bean.getStr("FULL_DAY");
		this.startTime = bean.getStr("CAL_START_TIME");
		this.endTime = bean.getStr("CAL_END_TIME");
		this.SMTIME = bean.getStr("S_MTIME");
		this.category = bean.getStr(CAL_CATEGORY);
		this.position = bean.getStr("CAL_LOCATION");
	}
	
	
	
}

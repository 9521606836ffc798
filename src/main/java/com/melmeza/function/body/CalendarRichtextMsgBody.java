/*
 * Calendar message body backed by a JSON string. The constructor logs the string and parses it
 * into msgBean, and the getters read fields by the key constants. Serialization parses the
 * original string again, so the type and source fields it adds never reach msgBean.
 */
package com.melmeza.function.body;

import android.os.Parcel;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.function.em.EMMenu;
import com.melmeza.function.em.EMMessage;

public class CalendarRichtextMsgBody extends MessageBody{
	
	public static final String TYPE = "type";
	public static final String CAL_ID = "calId";
	public static final String TITLE = "title";
	public static final String SUMMARY = "summary";
	public static final String START_TIME = "startTime";
	public static final String END_TIME = "endTime";
	public static final String POSITION = "position";
	public static final String DONE_USERS_NAME = "doneUsersName";
	public static final String CREATE_TIME = "createTime";
	public static final String FULL_DAY = "fullDay";
	public static final String FROM_NAME = "fromName";
	public static final String FROM_CODE = "fromCode";
	public static final String USER_POST = "userPost";
	public static final String DEPT_NAME = "deptName";
	public static final String LINK = "link";
	
	
	private static final String TAG = "CalendarRichtextMsgBody";
	private String message;
	public Bean msgBean;
	public Boolean flag = false;
	
	@Override
	public String getTitle(){
		return msgBean.getStr(TITLE);
	}
	
	public String getSummary(){
		return msgBean.getStr(SUMMARY);
	}
	
	public String getDoneUsersName(){
		return msgBean.getStr(DONE_USERS_NAME);
	}
	
	public String getPositionDes(){
		return msgBean.getStr(POSITION);
	}
	
	public String getCreateTime(){		
		return msgBean.getStr(CREATE_TIME);
	}
	public String getStartTime() {
		return msgBean.getStr(START_TIME);
	}
	public String getEndTime(){
		return msgBean.getStr(END_TIME);
	}
	public String getCalId(){
		return msgBean.getStr(CAL_ID);
	}
	public CalendarRichtextMsgBody(String message){
		this.message = message;
		EMLog.d(TAG, message);
		this.msgBean = JsonUtils.toBean(message);
	}
	
	
	/**
	 * 获取该消息类型所使用到的bubble menu类型数组
	 */
	@Override
	public EMMenu.Type[] getMenuTypes(){
		// The bubble menu offers TRANS, DELETE and MORE, in that order.
		return new EMMenu.Type[]{EMMenu.Type.TRANS,EMMenu.Type.DELETE,EMMenu.Type.MORE};
	}

	@Override
	public EMMessage.Type getType() {
		return EMMessage.Type.calendar_richtext;
	}

	@Override
	public String getDigest() {
		// The title gets the calendar label in front, so a title Weekly gives [日程]Weekly.
		return "[日程]"+getTitle();
	}

	@Override
	public String toSerialized(boolean isSend) {
			// A fresh bean is parsed from message instead of reusing msgBean, so type, source_name
			// and source_code appear only in the returned JSON.
			Bean b = JsonUtils.toBean(message);
			b.set(TYPE, getType().toString());
			b.set("source_name", "日程");
			b.set("source_code", "CC_OPEN_CAL");
			return JsonUtils.toJson(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the raw JSON is written, the same input the constructor parses.
		dest.writeString(message);
	}
	
	
}

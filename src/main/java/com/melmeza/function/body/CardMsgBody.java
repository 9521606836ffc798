/*
 * Business-card message body. It strips the message header if present, parses the JSON into a Bean
 * and exposes USER_NAME and the USER_MOBILE list.
 */
package com.melmeza.function.body;

import android.os.Parcel;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.function.em.EMMessage;

import java.util.List;

public class CardMsgBody extends MessageBody {
	@SuppressWarnings("unused")
	private static final String TAG = "CardMsgBody";
	
	private String message = null;
	private Bean bean = null;
	
	/**
	 * Leaves bean null, which toSerialized turns into an empty string; getName and getMobileList
	 * read from bean directly.
	 */
	public CardMsgBody(){}
	
	public CardMsgBody(String strMessage){
		this.message = strMessage;
		if(message.startsWith(getMessageHeader())){
			message = message.substring(getMessageHeader().length());
		}
		this.bean = JsonUtils.toBean(message);
	}

	@Override
	public EMMessage.Type getType() {
		return EMMessage.Type.card;
	}

	@Override
	public String getDigest() {
		return "[名片]";
	}
	
	public String getName() {		
		return bean.getStr("USER_NAME");
	}
	
	public List<Bean> getMobileList() {		
		return bean.getList("USER_MOBILE");
	}

	@Override
	public String toSerialized(boolean isSend) {
		if(bean == null){
			return "";
		}else {
			return bean.toString();
		}
		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
	}

}

/*
 * Workflow message body. It keeps the raw JSON and a Bean parsed once in the constructor, and its
 * getters read flowTitle, flowDesc, flowType, flowFrom and flowUrl. Both fields are final, so the
 * body cannot change after construction. Serialization and parceling return the original string.
 */
package com.melmeza.function.body;

import android.os.Parcel;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.function.em.EMMessage;

public class FlowMsgBody extends MessageBody {
	public static final String TITLE = "flowTitle";
	public static final String DESC = "flowDesc";
	public static final String FLOW_TYPE = "flowType";
	public static final String DEPART = "flowFrom";
	public static final String LINK = "flowUrl";

	
	
	
	
	private static final String TAG = "FlowMsgBody";
	private final String message;
	private final Bean msgBean;
	
	@Override
	public String getTitle(){
		return msgBean.getStr(TITLE);
	}
	
	public String getDesc(){
		return msgBean.getStr(DESC);
	}
	public String getFlowFromDepart(){
		return msgBean.getStr(DEPART);
	}
	public String getFlowType(){
		return msgBean.getStr(FLOW_TYPE);
	}
	

	
	public FlowMsgBody(String message){
		this.message = message;		
		this.msgBean = JsonUtils.toBean(message);
	}
	
	public String getLink(){
		return msgBean.getStr(LINK);
	}

	public String getMessage() {
		return message;
	}

	@Override
	public EMMessage.Type getType() {
		return EMMessage.Type.flow_richtext;
	}

	@Override
	public String getDigest() {
		// The digest is the bare title, with no type label in front.
		return getTitle();
	}

	@Override
	public String toSerialized(boolean isSend) {
		// No message header is prepended here, unlike FlowRichtextMsgBody.
		return getMessage();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(message);
	}
}

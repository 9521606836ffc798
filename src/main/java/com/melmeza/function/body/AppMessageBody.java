/*
 * Recommendation-card message body. The constructor strips the message header if present and
 * parses the rest as JSON into a Bean, whose NAME and APP_ID fields feed the digest and accessors.
 */
package com.melmeza.function.body;

import android.os.Parcel;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.function.em.EMMessage;

public class AppMessageBody extends CardMsgBody {
	private static final String TAG = "AppMessageBody";
	private String message = null;
	public Bean bean = null;

	public AppMessageBody(String strMessage) {
		this.message = strMessage;
		// The header is removed only when it is a prefix; otherwise the whole string is parsed as
		// JSON.
		if (message.startsWith(getMessageHeader())) {
			message = message.substring(getMessageHeader().length());
		}

		this.bean = JsonUtils.toBean(message);
	}

	@Override
	public EMMessage.Type getType() {
		return EMMessage.Type.recommend_card;
	}

	@Override
	public String getDigest() {
		if (isReceived()) {
			return "向你推荐了" + getName();
		} else {
			return "你推荐了" + getName();
		}
	}

	@Override
	public String getName() {
		return bean.getStr("NAME");
	}

	public String getAPPid() {
		return bean.getStr("APP_ID");
	}

	@Override
	public String toSerialized(boolean isSend) {
		// The type is written into the parsed bean itself, so each serialization modifies the bean
		// the getters read.
		bean.set("type", getType());
		return this.bean.toString();
	}

	public void setStrMessage(String strMessage) {
		this.message = strMessage;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
}

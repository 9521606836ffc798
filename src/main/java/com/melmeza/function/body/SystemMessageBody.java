/*
 * Holds a system notice as a single string, shows it with the inherited message header stripped
 * and serializes it as JSON carrying the type and the text under the "text" key.
 */
package com.melmeza.function.body;

import android.os.Parcel;

import com.melmeza.base.bean.Bean;
import com.melmeza.function.em.EMMessage;

public class SystemMessageBody extends MessageBody {
	private String message;
	public static final String text = "text";

	public SystemMessageBody(String message) {
		this.message = message;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getMessage() {
		return message;
	}

	public String toShow() {
		String showStr = message;
		// Only one leading header is removed, and only when it is an exact prefix; otherwise the
		// message is shown unchanged.
		if (showStr.startsWith(getMessageHeader())) {
			showStr = showStr.substring(getMessageHeader().length());
		}
		return showStr;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the raw string is written; this class declares no CREATOR to read it back.
		dest.writeString(message);
	}

	@Override
	public EMMessage.Type getType() {
		return EMMessage.Type.system;
	}

	@Override
	public String getDigest() {
		return toShow();
	}

	@Override
	public String toSerialized(boolean isSend) {
		Bean bean = new Bean();
		bean.set("type", getType());
		bean.set(text, message);
		return bean.toString();
	}

}

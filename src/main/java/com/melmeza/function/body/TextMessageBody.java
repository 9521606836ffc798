/*
 * Wraps plain text as a message body. The same single string is the parcel payload, the digest and
 * the serialized form. A Parcel round trip goes through writeToParcel and then CREATOR, which
 * calls the private Parcel constructor to read that string back.
 */
package com.melmeza.function.body;

import android.os.Parcel;
import android.os.Parcelable;

import com.melmeza.function.em.EMMenu;
import com.melmeza.function.em.EMMessage;

/**
 * {@link MessageBody} for a plain text message.
 * 
 */
public class TextMessageBody extends MessageBody implements Parcelable {
	private static final String TAG = "TextMessageBody";
	public static final Parcelable.Creator<TextMessageBody> CREATOR = new Parcelable.Creator<TextMessageBody>() {
		@Override
		public TextMessageBody createFromParcel(Parcel source) {
			return new TextMessageBody(source);
		}

		@Override
		public TextMessageBody[] newArray(int size) {
			return new TextMessageBody[size];
		}
	};

	/**
	 * The only state; may be null when built from a null string or read from a Parcel that held
	 * null.
	 */
	String message;

	/**
	 * 
	 * @param bodyStr:
	 *            text message string body
	 */
	public TextMessageBody(String bodyStr) {
		this.message = bodyStr;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		// A null message prints as an empty quoted string rather than as the text null.
		if (this.message == null) {
			return "txt:\"\"";
		}
		return "txt:\"" + this.message + "\"";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.message);
	}

	/**
	 * Must read exactly what writeToParcel writes: one string, in the same order.
	 */
	private TextMessageBody(Parcel in) {
		this.message = in.readString();
	}

	@Override
	public EMMessage.Type getType() {
		return EMMessage.Type.text;
	}

	@Override
	public String getDigest() {
		return getMessage();
	}

	@Override
	public EMMenu.Type[] getMenuTypes() {
		EMMenu.Type[] result = new EMMenu.Type[] { EMMenu.Type.COPY, EMMenu.Type.TRANS, EMMenu.Type.COLLECT, EMMenu.Type.DELETE,
				EMMenu.Type.MORE };
		return result;
	}

	@Override
	public String toSerialized(boolean isSend) {
		// Unlike the JSON bodies, the sent form is the bare text with no type key, and isSend
		// makes no difference.
		return getMessage();
	}
}

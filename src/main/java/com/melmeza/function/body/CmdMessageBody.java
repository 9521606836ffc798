/*
 * Command message body carrying an action string and optional string parameters. It passes through
 * a Parcel by writing the action and then the params, and reading them back in the same order.
 */
package com.melmeza.function.body;

import android.os.Parcel;
import android.os.Parcelable;

import com.melmeza.function.em.EMMessage;

import java.util.HashMap;

/**
 * message cmd body
 * 
 */
public class CmdMessageBody extends MessageBody implements Parcelable {

	public String action;
	public HashMap<String, String> params;

	public CmdMessageBody(String action, HashMap<String, String> params) {
		this.action = action;
		this.params = params;
	}

	/**
	 * This constructor leaves params null.
	 */
	public CmdMessageBody(String action) {
		this.action = action;
	}
	
	
	@Override
	public String toString() {
		return "cmd:\"" + action + "\"";
	}

	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(action);
		// The order must match the private Parcel constructor, action first and then the map, or
		// the values are read into the wrong fields.
		dest.writeMap(params);
	}
	
	
	public static final Creator<CmdMessageBody> CREATOR = new Creator<CmdMessageBody>() {

		@Override
		public CmdMessageBody createFromParcel(Parcel parcel) {
			return new CmdMessageBody(parcel);
		}

		@Override
		public CmdMessageBody[] newArray(int size) {
			return new CmdMessageBody[size];
		}
	};
	
	private CmdMessageBody(Parcel parcel){
		this.action = parcel.readString();
		this.params = parcel.readHashMap(null);
	}

	@Override
	public EMMessage.Type getType() {
		return EMMessage.Type.cmd;
	}

	@Override
	public String getDigest() {
		return "";
	}

	@Override
	public String toSerialized(boolean isSend) {
		// Only the action is serialized; params are left out.
		return action;
	}

}

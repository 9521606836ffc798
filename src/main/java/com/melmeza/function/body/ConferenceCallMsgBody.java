/*
 * Video-conference message body holding the raw JSON string and a Bean parsed from it. Room id,
 * server url, conference type, password and content come from the nested conference object.
 * canceled and users are read from the top level. Serialization and parceling both emit the
 * original string unchanged.
 */
package com.melmeza.function.body;

import android.annotation.SuppressLint;
import android.os.Parcel;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.function.em.EMMessage;

import java.util.List;

@SuppressLint("ParcelCreator")
public class ConferenceCallMsgBody extends MessageBody {
	public static final String ROOM_ID = "roomId";
	public static final String SERVER_URL = "serverUrl";
	public static final String conferenceType = "conferenceType";
	public static final String PASS = "passWord";
	public static final String content = "content";
	
	
	
	private static final String TAG = "ConferenceCallMsgBody";
	private final String message;
	private Bean msgBean = null;
	
	  public ConferenceCallMsgBody(String message) {
		this.message = message;
	    this.msgBean = JsonUtils.toBean(message);
	
	  }
	  public String getServerUrl(){
		  // Looks up the nested conference bean again on every call rather than caching it, as do
		  // the other conference getters.
		  return msgBean.getBean("conference").getStr(SERVER_URL);
	  }
	  
	  public String getcontent(){
		  return msgBean.getBean("conference").getStr(content);
	  }
	  
	  public boolean getcanceled(){
		  return msgBean.getBoolean("canceled");
	  }
	  
	  public String getRoomId(){
		  return msgBean.getBean("conference").getStr(ROOM_ID);
	  }
	  
	  public int getconferenceType(){
		  return msgBean.getBean("conference").getInt(conferenceType);
	  }
	  public String getPASS(){
		  return msgBean.getBean("conference").getStr(PASS);
	  }
	  
	  public List<Bean> getUsers(){
		  return msgBean.getList("users");
		  
	  }
	public String getMessage() {
		return message;
	}

	
	@Override
	public EMMessage.Type getType() {
		return EMMessage.Type.conference_call;

	}

	@Override
	public String getDigest() {
		return "视频会议";

	}

	@Override
	public String toSerialized(boolean isSend) {
		// The JSON is returned as received; nothing is added for sending.
		return getMessage();

	}

	@Override
	public int describeContents() {
		return 0;

	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the raw string is written, matching what the constructor takes.
		dest.writeString(message);

	}

}

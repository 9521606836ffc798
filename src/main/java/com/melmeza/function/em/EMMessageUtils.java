/*
 * Static helpers for messages: a message-id generator based on the clock and a shared counter, and
 * a lookup that turns a full id into a display name according to whether it names a group, a user
 * or an app.
 */
package com.melmeza.function.em;

import java.util.concurrent.atomic.AtomicInteger;

import com.melmeza.base.utils.IDUtils;
import com.melmeza.function.app.service.AppDefMgr;
import com.melmeza.function.app.service.EMAppDef;
import com.melmeza.function.groups.EMGroup;

public class EMMessageUtils {
	private static final String TAG = EMMessageUtils.class.getSimpleName();
	/**
	 * Shared by all threads and never reset; getAndIncrement hands each caller a distinct value.
	 */
	private static final AtomicInteger SEQ = new AtomicInteger();
	
	/**
	 * Hex of the current millis followed by a hex sequence number, e.g. "18c2a4f1e20" becomes
	 * "18c2a4f1e203". Two calls in the same millisecond return different values.
	 */
	public static String getUniqueMessageId() {
      String time = Long.toHexString(System.currentTimeMillis());
      return time + Integer.toHexString(SEQ.getAndIncrement());
  }
	
	/**
	 * Splits the full id into its type and short id and asks the matching manager for a
	 * conversation record. If no record is found, the short id is returned. For any other type, or
	 * a record without a name, the result is null, and getFromName and getToName then fall back to
	 * the full id.
	 */
	public static String getNickname(String fullId) {
		IDUtils.IDType type = IDUtils.getType(fullId);
		String nickname = null;
		String shortId = IDUtils.getId(fullId);
		if(type == IDUtils.IDType.TYPE_GROUP){
			EMGroup group = EMGroupManager.getGroupForConversatioin(shortId);
			if(group == null){
				return shortId;
			}
			nickname = group.getName();
		}else if(type == IDUtils.IDType.TYPE_USER){
			EMOrgAddress contact = EMContactManager.getUserForConversation(shortId);
			if(contact == null){
				return shortId;
			}
			nickname = contact.getName();
		}else if(type == IDUtils.IDType.TYPE_APP){
			EMAppDef appDef = AppDefMgr.instance().getAppForConversation(shortId);
			if(appDef == null){
				return shortId;
			}
			nickname = appDef.getName();
		}
		return nickname;
	}

}

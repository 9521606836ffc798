/*
 * Broadcasts a chat name change, sending the id expanded to a full group id under "fullId" and the
 * new name under "newName".
 */
package com.melmeza.function.em;

import android.content.Intent;

import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.base.utils.IDUtils;

public class EMGroupManagerUtils {
	public static final String BROADCAST_ACT_CHATNAME_CHANGE = "melmeza_chat_chatname_change";

	public static void emitChatNameChange(String id, String newName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACT_CHATNAME_CHANGE);
		String fullId = IDUtils.getFullId(id, IDUtils.IDType.TYPE_GROUP);
		intent.putExtra("fullId", fullId);
		intent.putExtra("newName", newName);
		EchatAppUtil.getAppContext().sendBroadcast(intent);
	}

}

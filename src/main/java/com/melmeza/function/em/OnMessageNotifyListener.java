/*
 * Callbacks that supply the notification text, title, small icon and summary line for incoming
 * messages.
 */
package com.melmeza.function.em;

public interface OnMessageNotifyListener {
	String onNewMessageNotify(EMMessage message);

	String onSetNotificationTitle(EMMessage message);

	int onSetSmallIcon(EMMessage message);

	String onLatestMessageNotify(EMMessage message, int fromUsersNum,
			int messageNum);
}

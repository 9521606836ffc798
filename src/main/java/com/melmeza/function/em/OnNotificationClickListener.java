/*
 * Gives the Intent to launch when a message notification is tapped.
 */
package com.melmeza.function.em;

import android.content.Intent;

public interface OnNotificationClickListener {

	Intent onNotificationClick(EMMessage message);

}

/*
 * Empty event posted on EventBus when the date-time dialog closes.
 */
package com.melmeza.cochat.webview.plugin;

public class Dialogevent {
	public Dialogevent(){
		//传送一个消息
	}
}

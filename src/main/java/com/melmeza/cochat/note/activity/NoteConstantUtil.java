/*
 * Holds one string constant for note screens.
 */
package com.melmeza.cochat.note.activity;

public class NoteConstantUtil {

	/**
	 * 从聊天界面点击笔记
	 */
	public static final String CC_OPEN_NOTE = "CC_OPEN_NOTE";

}

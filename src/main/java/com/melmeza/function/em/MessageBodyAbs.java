/*
 * Common view of one chat message, whatever its kind. It gives the owning conversation, direction,
 * type, text and media, a digest and title, per-key timers, menu types, a serialized form, and the
 * EMMessage behind it.
 */
package com.melmeza.function.em;

import java.util.Map;
import java.util.Timer;

/**
 * 消息body抽象<br>
 * 不同的消息类型实现不同的子类<br>
 * 用getxxx区分不同类型消息体
 * 
 */
public interface MessageBodyAbs {
	public EMConversation getConversation();

	public void setConversation(EMConversation conversation);

	public boolean isReceived();

	public EMMessage.Type getType();

	public String getText();

	public String getMedia();

	public String getDigest();

	public String getTitle();

	public Map<String, Timer> getTimers();

	public void setTimers(Map<String, Timer> timers);

	public String toSerialized(boolean fullid);

	public EMMenu.Type[] getMenuTypes();

	public EMMessage getEMMessage();

	public void setEMMessage(EMMessage emmsg);
}

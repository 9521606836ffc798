/*
 * Turns a stored message row into an EMMessage that also serves as a full-text search hit. The
 * constructor copies the row's columns into the message fields, parses the body text into a
 * message body and sets the send status from the server id. The getters then work out the icon,
 * name and text for display from the conversation id.
 */
package com.melmeza.cochat.fullsearch;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.function.body.MessageBody;
import com.melmeza.function.body.RhMessageHelper;
import com.melmeza.function.body.TextMessageBody;
import com.melmeza.function.em.EMConversationManager;
import com.melmeza.function.em.EMGroupManager;
import com.melmeza.function.em.EMMessage;
import com.melmeza.function.fullsearch.interfaces.FullTextSerachInterface;
import com.melmeza.function.groups.EMGroup;

/**
 * 全文搜索-消息结果
 */
public class MessageSearchResult extends EMMessage implements FullTextSerachInterface
{
	protected String from;

	public MessageSearchResult()
	{
		super();
	}

	public MessageSearchResult(Bean bean)
	{
		super();

		// A null row leaves an empty message with every field at its default.
		if(bean == null)
			return;

		msgTime = System.currentTimeMillis();

		String localMessageId = bean.getStr("LOCAL_MESSAGE_ID");
		from = bean.getStr("FROM_ID");

		String to = bean.getStr("TO_ID");
		String conversationChatter = bean.getStr("CHATTER");
		long serverTime = bean.getLong("S_MTIME");
		String serverMessageId = bean.getStr("SERVER_MESSAGE_ID");
		String content = bean.getStr("BODY");
		boolean isRead = bean.getBoolean("LISTENED");

		setMsgId(localMessageId);

		setFrom(from);
		setListened(isRead);

		setTo(to);
		setConversationChatter(conversationChatter);
		setMsgTime(serverTime);
		setServerMessageId(serverMessageId);
		MessageBody body = RhMessageHelper.strToMessageBody(content);
		addBody(body);
		if(getServerMessageId() != null && getServerMessageId().length() > 0)
		{
			// 有serverMessageId，说明与服务器同步成功了
			status = Status.SUCCESS;
		}
		else
		{
			// 没有serverMessageId的消息，状态为失败
			status = Status.FAIL;
		}
	}

	@Override
	public SearchType getSearchType()
	{
		return SearchType.FRIENDS;

	}

	@Override
	public String getImageUrl()
	{
		// Group conversations are recognised by the g__ prefix, and their icon comes from the
		// group's own image, looked up by the id part of the chatter.
		if(getConversationChatter().startsWith("g__"))
		{
			EMGroup group = EMGroupManager.getInstance().getGroup(IDUtils.getId(getConversationChatter()));
			return ImagebaseUtils.getIconUrl(group.getGroupImg(), IDUtils.getType(getConversationChatter()));
		}
		return ImagebaseUtils.getIconUrl(getConversationChatter(), IDUtils.getType(getConversationChatter()));
	}

	@Override
	public String getName()
	{
		// The name shown is the conversation's nickname, not the sender's.
		return EMConversationManager.getInstance().getConversation(getConversationChatter()).getNickname();
	}

	@Override
	public String getContent()
	{
		// Only text bodies have text to show; every other body kind yields an empty string.
		if(getBody() instanceof TextMessageBody)
		{
			return ((TextMessageBody) getBody()).getMessage();
		}
		else
		{
			return "";
		}
	}

	@Override
	public String getID()
	{
		return msgId;
	}

}

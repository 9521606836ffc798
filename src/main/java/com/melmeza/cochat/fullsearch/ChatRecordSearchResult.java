/*
 * Message hit for a single conversation's result list, shown with its sender's icon and name
 * rather than the conversation's.
 */
package com.melmeza.cochat.fullsearch;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.function.dao.OrgAddrDao;

/**
 * 二级界面检索到的消息
 */
public class ChatRecordSearchResult extends MessageSearchResult
{
	public ChatRecordSearchResult(Bean bean)
	{
		super(bean);
	}

	@Override
	public String getImageUrl()
	{
		return ImagebaseUtils.getIconUrl(from, IDUtils.getType(getConversationChatter()));
	}
	
	@Override
	public String getName()
	{
		// Sender's display name, read from the NAME column of the org address record.
		return new OrgAddrDao().find(IDUtils.getId(from)).getStr("NAME");
	}
}

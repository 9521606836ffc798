/*
 * Second-level screen listing the messages in one conversation that contain the keyword. It reuses
 * the chat record search screen and supplies its own empty view and database query.
 */
package com.melmeza.cochat.fullsearch.activity;

import android.os.Bundle;
import android.view.View;

import com.melmeza.base.bean.Bean;
import com.melmeza.cochat.ui.activity.FindChatRecordActivity;
import com.melmeza.echat.R;
import com.melmeza.function.dao.MessageDao;

import java.util.List;

/**
 * 全文搜索中，消息下的二级菜单，要看这个人或者群的所有包含这个关键字的消息
 */
public class FullTextSearchAllMsgfromConActivity extends FindChatRecordActivity
{
	public static final String searchText = "searchText";
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Fills the search box with the keyword passed under the searchText extra.
		query.setText(this.getIntent().getStringExtra(searchText));
	}
	@Override
	protected View getEmpytView()
	{
		return findViewById(R.id.empty_user);
	}

	@Override
	protected List<Bean> queryDb(String queryStr)
	{
		MessageDao dao = new MessageDao(this);
		return dao.findAllLikeMsgFromDb(GroupId, queryStr);
	}

}

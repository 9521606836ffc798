/*
 * Mail list screen for the inbox. It gives AbstractMailActivity the folder name "INBOX" and a
 * batch menu with mark as read and mark as unread, plus red delete and permanent delete items.
 */
package com.melmeza.cochat.mail.activity;

import com.melmeza.base.R;
import com.melmeza.cochat.mail.adpter.MailAdapter;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 收件箱邮件节点
 *
 */
public class InBoxMailActivity extends AbstractMailActivity {

	/**
	 * 获取邮件文件夹
	 */
	@Override
	public String getFolder() {
		// 特殊处理这个为INBOX
		return "INBOX";
	}

	@Override
	protected List<CommonMenuItem> getBatchMenuList(MailAdapter adapter) {
		List<CommonMenuItem> list = new ArrayList<CommonMenuItem>();
		list.add(CommonMenuItem.create("FLAG_READ", getString(R.string.marked_as_read)));
		list.add(CommonMenuItem.create("FLAG_UNREAD", getString(R.string.marked_as_unread)));
		list.add(CommonMenuItem.create("DELETE", getString(R.string.delete),0,"red"));
		list.add(CommonMenuItem.create("MORE_DESTROY", getString(R.string.completely_delete),0,"red"));
		return list;
	}

}

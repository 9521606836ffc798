/*
 * Mail list screen for the deleted-mail folder. It gives AbstractMailActivity the folder name
 * "已删除邮件" and a batch menu with two red items: permanent delete and remove all.
 */
package com.melmeza.cochat.mail.activity;

import com.melmeza.base.R;
import com.melmeza.cochat.mail.adpter.MailAdapter;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.List;

public class DeleteBoxMailActivity extends AbstractMailActivity {

	/**
	 * 获取邮件文件夹
	 */
	@Override
	public String getFolder() {
		return "已删除邮件";
	}

	@Override
	protected List<CommonMenuItem> getBatchMenuList(MailAdapter adapter) {
		List<CommonMenuItem> list = new ArrayList<CommonMenuItem>();
		list.add(CommonMenuItem.create("MORE_DESTROY", getString(R.string.completely_delete),0,"red"));
		list.add(CommonMenuItem.create("ALL_REMOVE", getString(R.string.all_remove),0,"red"));
		return list;
	}
}

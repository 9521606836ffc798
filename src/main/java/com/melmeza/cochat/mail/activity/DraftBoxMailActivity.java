/*
 * Mail list screen for the drafts folder. It gives AbstractMailActivity the folder name "草稿" and a
 * batch menu whose only item is a red permanent delete.
 */
package com.melmeza.cochat.mail.activity;

import com.melmeza.base.R;
import com.melmeza.cochat.mail.adpter.MailAdapter;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.List;

public class DraftBoxMailActivity extends AbstractMailActivity {

	/**
	 * 获取邮件文件夹
	 */
	@Override
	public String getFolder() {
		return "草稿";
	}
	
	@Override
	protected List<CommonMenuItem> getBatchMenuList(final MailAdapter adapter) {
		List<CommonMenuItem> list = new ArrayList<CommonMenuItem>();
		list.add(CommonMenuItem.create("MORE_DESTROY", getString(R.string.completely_delete),0,"red"));
		return list;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}
}

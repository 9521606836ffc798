/*
 * Lists the sent-mail folder ("已发送邮件"); its batch menu offers two red actions, DELETE and
 * MORE_DESTROY, in that order, labelled with the delete and completely-delete string resources.
 */
package com.melmeza.cochat.mail.activity;

import com.melmeza.base.R;
import com.melmeza.cochat.mail.adpter.MailAdapter;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.List;

public class SentBoxMailActivity extends AbstractMailActivity {

	@Override
	public String getFolder() {
		return "已发送邮件";
	}

	@Override
	protected List<CommonMenuItem> getBatchMenuList(MailAdapter adapter) {

		List<CommonMenuItem> list = new ArrayList<>();
		list.add(CommonMenuItem.create("DELETE", getString(R.string.delete), 0, "red"));
		list.add(CommonMenuItem.create("MORE_DESTROY", getString(R.string.completely_delete), 0, "red"));
		return list;
	}

}

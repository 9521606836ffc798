/*
 * Edits a shared-calendar group by reusing the tag editor with the CC_OPEN_CAL_TAG server id. It
 * opens the user selector preloaded with the calendar's shared contacts and marks the selector as
 * a calendar pick.
 */
package com.melmeza.cochat.tag.activity;

import android.content.Intent;
import android.os.Bundle;

import com.melmeza.base.R;
import com.melmeza.base.bean.Bean;
import com.melmeza.cochat.calendar.fragment.ShareFragment;
import com.melmeza.cochat.ui.activity.UserSelectorActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * desc   : 选择和编辑共享日历
 */
public class CalEditTagActivity extends EditTagActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBarTitle("分组成员");
	}

	@Override
	public String getServerId() {
		return "CC_OPEN_CAL_TAG";
	}

	@Override
	public void toAddUserActivity() {
		// Reads the contact list that ShareFragment holds statically; when that list is null, the
		// selector is not opened.
		List<Bean> list = ShareFragment.contacList;
		List<Bean> list2 = new ArrayList<Bean>();

		if (list == null) {
			return;
		}

		for (int i = 0; i < list.size(); i++) {
			// Skips the first entry, so a list of three contacts preloads the selector with the
			// last two.
			if (i == 0) {
				continue;
			}
			Bean bean = list.get(i);
			list2.add(bean);
		}
		toAddUserActivity2(list2, 1);
	}

	@Override
	public void toAddUserActivity2(List<Bean> list, int invite_char) {
		Intent intent = new Intent(this, UserSelectorActivity.class);
		intent.putExtra("DISPLAY_TYPE", 1);
		ArrayList<String> dataIds = new ArrayList<String>();
		ArrayList<String> dataNames = new ArrayList<String>();
		// Reads only FROM_PERSON and FROM_PERSON__NAME from each Bean, so the ids and names stay
		// index-aligned.
		for (Bean b : list) {
			dataIds.add(b.getStr("FROM_PERSON"));
			dataNames.add(b.getStr("FROM_PERSON__NAME"));
		}
		intent.putStringArrayListExtra("dataIds", dataIds);
		intent.putStringArrayListExtra("dataNames", dataNames);
		intent.putExtra("showme", "1");
		intent.putExtra("title", getString(R.string.choose_please));
		intent.putExtra("isShowNewOrg", true);
		intent.putExtra("invite", 2);
		intent.putExtra("email", true);
		 intent.putExtra("isShowTag", false);
		intent.putExtra("isCal", true);
		startActivityForResult(intent, invite_char);// 选择联系人
	}

}

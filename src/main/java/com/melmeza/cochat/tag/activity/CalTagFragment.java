/*
 * Group list for shared calendars, built on TagFragment with the CC_OPEN_CAL_TAG server id.
 * Tapping a group opens its detail page. Editing opens CalEditTagActivity with request code 100.
 * Choosing people opens the user selector, preloaded from ShareFragment's static contact list.
 */
package com.melmeza.cochat.tag.activity;

import android.content.Intent;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.cochat.calendar.activity.CalGroupDetailActivity;
import com.melmeza.cochat.calendar.fragment.ShareFragment;
import com.melmeza.cochat.ui.activity.UserSelectorActivity;
import com.melmeza.echat.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 描    述：群组列表的封装类
 */

public class CalTagFragment extends TagFragment {




	@Override
	public String getServerId () {
		return "CC_OPEN_CAL_TAG";
	}

	/**
	 * Clears the no-data hint after the base class resumes, so no empty-list message is shown.
	 */
	@Override
	public void onResume() {
		super.onResume ();
		((TextView)getView().findViewById(R.id.no_data_tag_hint)).setText("");
	}

	@Override
	protected void toMomentsShareGroupEditActivity(Bean groupBean) {
		Intent intent = new Intent(getActivity(), CalEditTagActivity.class);
		// Sends the group Bean as its string form; the from extra carries the host activity's
		// title extra.
		intent.putExtra("GROUP_BEAN", groupBean.toString());
		intent.putExtra("from", getActivity().getIntent().getStringExtra("title"));
		startActivityForResult(intent, 100);
	}
	@Override
	public void itemClick(Bean groupBean) {
		Intent intent = new Intent(getActivity(), CalGroupDetailActivity.class);
		intent.putExtra("BEAN", groupBean.toString());
		startActivity(intent);
	}


	@Override
	protected void toChoosePersion() {
		List<Bean> list = ShareFragment.contacList;

		List<Bean> list2 = new ArrayList<Bean>();

		if (list == null) {
			return;
		}

		// Skips index 0. Each remaining Bean gets NAME and ID copied from FROM_PERSON__NAME and
		// FROM_PERSON. These are the same objects held in ShareFragment.contacList, so the shared
		// list changes too.
		for (int i = 0; i < list.size(); i++) {
			if (i == 0) {
				continue;
			}
			Bean bean = list.get(i);

			String NAME = bean.getStr("FROM_PERSON__NAME");
			String ID = bean.getStr("FROM_PERSON");
			String HEADER = bean.getStr("HEADER");
			bean.set("NAME", NAME);
			bean.set("ID", ID);
			bean.set("HEADER", HEADER);
			list2.add(bean);
		}
		toAddUserActivity2(list2, 1);
	}

	@Override
	public void toAddUserActivity2(List<Bean> list, int invite_char) {
		Intent intent = new Intent(getActivity(), UserSelectorActivity.class);
		intent.putExtra("DISPLAY_TYPE", 1);
		ArrayList<String> dataIds = new ArrayList<String>();
		ArrayList<String> dataNames = new ArrayList<String>();
		// Reads only FROM_PERSON and FROM_PERSON__NAME here, not the NAME and ID keys set above.
		for (Bean b : list) {
			dataIds.add(b.getStr("FROM_PERSON"));
			dataNames.add(b.getStr("FROM_PERSON__NAME"));
		}
		intent.putStringArrayListExtra("dataIds", dataIds);
		intent.putStringArrayListExtra("dataNames", dataNames);
		intent.putExtra("showme", "1");
		intent.putExtra("title", getString(com.melmeza.base.R.string.choose_please));
		intent.putExtra("isShowNewOrg", true);
		intent.putExtra("invite", 2);
		intent.putExtra("email", true);
		intent.putExtra("isShowTag", false);
		intent.putExtra("isCal", true);
		startActivityForResult(intent, invite_char);// 选择联系人
	}
}

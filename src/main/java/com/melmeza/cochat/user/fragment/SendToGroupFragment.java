/*
 * Lists the groups from EMGroupManager.getAllValidGroups() and lets the user pick one to share to.
 * Tapping a row sets the host activity's result to groupcode, puts the chosen group's code under
 * the "group" extra, and finishes the activity. The back bar finishes the activity without setting
 * a result. Views and the adapter are wired in onActivityCreated, so getlistview() returns null
 * before that.
 */
package com.melmeza.cochat.user.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.melmeza.cochat.adapter.GroupAdapter;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.fragment.BaseFragment;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMGroupManager;
import com.melmeza.function.groups.EMGroup;

import java.util.List;

/**
 * Fragment分享到群界面
 */
public class SendToGroupFragment extends BaseFragment{
	private ListView sendlist;
	private GroupAdapter groupAdapter;
	protected List<EMGroup> grouplist;
	/**
	 * This is sent as the result code, not a request code, so the caller must check resultCode ==
	 * 12 before reading the "group" extra.
	 */
	public static int groupcode=12;
	private LinearLayout lay_back_send;
	public ListView getlistview(){
		return sendlist;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}


	public void go_back(){
		getActivity().finish();
	}
	@Override
	public View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_send_to_group, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {		
		super.onActivityCreated(savedInstanceState);
		sendlist = (ListView) getView().findViewById(R.id.sendlist);
		// The group list is read once here and is not reloaded while the fragment stays alive.
		grouplist = EMGroupManager.getAllValidGroups();
		groupAdapter = new GroupAdapter(getActivity(), 1, grouplist);
		sendlist.setAdapter(groupAdapter);
		sendlist.setOnItemClickListener(clickListener);
		lay_back_send = (LinearLayout) getView().findViewById(R.id.lay_back_send);
		lay_back_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				go_back();
			}
		});
	}

	/**
	 * 分享列表点击事件
	 */
	AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int positon, long id) {
			// The rows map one-to-one onto grouplist through the adapter. The host is cast to
			// BaseActivity in the next lines, so any other host throws ClassCastException on the
			// first tap.
			String selectedGroupCode=groupAdapter.getItem(positon).getCode();
            ((BaseActivity) getActivity()).setResult(
                    groupcode, new Intent().putExtra("group", selectedGroupCode));
            ((BaseActivity) getActivity()).finish();
		}
	};
}

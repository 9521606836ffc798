/*
 * Lets the user type a name and pick one contact or group as a forwarding target. Every text
 * change reruns search, which rebuilds the results list and the adapter's display strings
 * together, so a clicked row position indexes the matching Bean. Matches come from three sources
 * in a fixed order: the organization address list, then the contact map (skipping codes already
 * found), then valid groups. choose sets a result whose shape depends on the Bean's TYPE and then
 * closes the activity.
 */
package com.melmeza.cochat.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.melmeza.base.bean.Bean;
import com.melmeza.cochat.user.fragment.SendToGroupFragment;
import com.melmeza.echat.R;
import com.melmeza.function.domain.User;
import com.melmeza.function.em.EMContactManager;
import com.melmeza.function.em.EMGroupManager;
import com.melmeza.function.em.EMOrgAddress;
import com.melmeza.function.groups.EMGroup;
import com.melmeza.function.user.manager.EMorgManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 转发时搜索联系人和群组：选中好友以RESULT_OK返回ids/names，选中群组以SendToGroupFragment.groupcode返回group
 */
public class MultiSelectorActivity extends BaseActivity {
	private EditText query;
	private ImageButton clearSearch;
	private ListView listView;
	/** 搜索结果，与adapter中的显示名称一一对应 */
	private List<Bean> results = new ArrayList<Bean>();
	/**
	 * Holds only the shown strings; row i must stay paired with results.get(i), so the two are
	 * always cleared and appended together.
	 */
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multi_selector);
		setBarTitle(com.melmeza.base.R.string.search);

		query = (EditText) findViewById(R.id.query);
		clearSearch = (ImageButton) findViewById(R.id.search_clear);
		listView = (ListView) findViewById(R.id.list);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		listView.setAdapter(adapter);

		query.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every change, deletions included; a query of only spaces trims to empty,
				// which empties the list.
				search(s.toString().trim());
				// Uses the untrimmed length, so a query of only spaces still shows the clear
				// button.
				clearSearch.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		clearSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires onTextChanged, which empties the results and hides the
				// button.
				query.getText().clear();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Valid because search appends to results and adapter in the same order.
				choose(results.get(position));
			}
		});
	}

	/**
	 * 按名称（或简拼）匹配常用联系人、好友和有效群组，不区分大小写；空关键字清空结果
	 */
	private void search(String key) {
		// Both are cleared before the key check, so an empty key leaves an empty list.
		results.clear();
		adapter.clear();
		if (key.length() > 0) {
			// Both the key and every candidate name are lowercased, so "Li" matches "li", "LI" or
			// "Li".
			String lower = key.toLowerCase();
			// IDs already added from the organization list, so the contact loop below does not
			// list the same person twice.
			Set<String> codes = new HashSet<String>();
			for (EMOrgAddress contact : EMorgManager.instance().getList()) {
				// A hit on either NAME or SNAME is enough; a substring anywhere counts, not only a
				// prefix.
				if (contact.getStr("NAME").toLowerCase().contains(lower) || contact.getStr("SNAME").toLowerCase().contains(lower)) {
					codes.add(contact.getStr("ID"));
					results.add(new Bean().set("TYPE", "USER").set("CODE", contact.getStr("ID")).set("NAME", contact.getStr("NAME")));
					adapter.add(contact.getStr("NAME"));
				}
			}
			Map<String, User> users = EMContactManager.getContactList();
			// With no contact map, contacts are skipped but groups are still searched.
			if (users != null) {
				for (Map.Entry<String, User> entry : users.entrySet()) {
					// 新朋友、群组是列表中的固定条目，不是联系人
					if (entry.getKey().equals("item_new_friends") || entry.getKey().equals("item_groups")) {
						continue;
					}
					User user = entry.getValue();
					if (codes.contains(user.getCode())) {
						continue;
					}
					if (user.getName().toLowerCase().contains(lower) || user.getShortName().toLowerCase().contains(lower)) {
						results.add(new Bean().set("TYPE", "USER").set("CODE", user.getCode()).set("NAME", user.getName()));
						adapter.add(user.getName());
					}
				}
			}
			for (EMGroup group : EMGroupManager.getAllValidGroups()) {
				if (group.getName().toLowerCase().contains(lower)) {
					results.add(new Bean().set("TYPE", "GROUP").set("CODE", group.getCode()).set("NAME", group.getName()));
					// Group rows get a suffix in the list so they read differently from people;
					// the Bean keeps the plain group name.
					adapter.add(group.getName() + getString(R.string.ui5_group_suffix));
				}
			}
		}
		// One refresh after all adds rather than one per row.
		adapter.notifyDataSetChanged();
	}

	private void choose(Bean item) {
		if ("GROUP".equals(item.getStr("TYPE"))) {
			// Groups come back under the result code SendToGroupFragment.groupcode instead of
			// RESULT_OK, so the caller tells the two cases apart by the code.
			setResult(SendToGroupFragment.groupcode, new Intent().putExtra("group", item.getStr("CODE")));
		} else {
			// People are returned as lists that each hold one entry, under the keys ids and names.
			ArrayList<String> ids = new ArrayList<String>();
			ArrayList<String> names = new ArrayList<String>();
			ids.add(item.getStr("CODE"));
			names.add(item.getStr("NAME"));
			setResult(RESULT_OK, new Intent().putStringArrayListExtra("ids", ids).putStringArrayListExtra("names", names));
		}
		finish();
	}
}

/*
 * Shows the user's contact blacklist as a searchable, letter-indexed list fetched from the server.
 * onCreate builds the views and then calls ref, which runs queryContact. The server reply is
 * copied into the list field, normalised and sorted by sort on the UI thread, and a copy is handed
 * to the adapter. A long press offers removal through delete, whose success runs queryContact
 * again. Returning from the detail screen opened by a tap also reloads the list.
 */
package com.melmeza.cochat.setting.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.base.utils.Trans2PinYin;
import com.melmeza.base.utils.UserName2PinyinUtils;
import com.melmeza.cochat.adapter.ContactAdapter;
import com.melmeza.cochat.dialog.CommonMenuDialog;
import com.melmeza.cochat.friends.fragment.MYcollections;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.activity.UserDetailActivity;
import com.melmeza.cochat.widget.Sidebar;
import com.melmeza.echat.R;
import com.melmeza.function.setting.service.UserBlackManager;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * 用户黑名单
 */
public class UserBlackActivity extends BaseActivity {

	public static final String deptName = "deptName";
	/**
	 * Request code for the detail screen; onActivityResult reloads the list only when it sees this
	 * code.
	 */
	private static final int back = 123;
	private EditText query;
	private ListView listView;
	private ContactAdapter adapter;
	private Sidebar sidebar;

	/**
	 * Backing list reused across reloads: queryContact clears and refills it, and the adapter
	 * receives a copy, so later edits here don't change what it shows.
	 */
	private List<Bean> list = new ArrayList<Bean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to stay ahead
		// of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_blacklist_layout);

		setBarTitle(com.melmeza.base.R.string.tongxunlu_black);

		initView();
		ref();
	}

	private void ref() {
		queryContact();
	}

	private void queryContact() {
		UserBlackManager.queryContactBlacklist(new ShortConnHandler() {
			@Override
			public void onSuccess(final OutBean outBean) {
				// The list and the adapter are changed on the UI thread rather than inside the
				// callback itself.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						list.clear();
						final List<Bean> li = outBean.getList("list");
						list.addAll(li);
						sort(list);
						adapter.setList(new ArrayList<Bean>(list));
					}
				});
			}

			@Override
			public void onError(OutBean outBean) {
			}
		});
	}

	/**
	 * Copies CONTACT_NAME and CONTACT_ID into the keys the adapter reads (ID, NAME, ENAME as
	 * pinyin, HEADER as the capital initial) and orders the beans by HEADER. It then appends one
	 * extra bean with ID "user_count" and HEADER "Z". Because it is added after sorting, it is
	 * always last: for contacts with initials B and A the result is A, B, then the extra bean.
	 */
	private void sort(List<Bean> list) {
		for (Bean bean : list) {
			bean.set("HEADER", Trans2PinYin.getInstance().toShouzimuCapital(bean.getStr("CONTACT_NAME")));
			bean.set("ID", bean.getStr("CONTACT_ID"));
			bean.set("NAME", bean.getStr("CONTACT_NAME"));
			bean.set("ENAME", UserName2PinyinUtils.toPinyin(bean.getStr("CONTACT_NAME")));
			bean.set("DEPT_NAME", bean.getStr("DEPT_NAME"));
		}
		// Only HEADER is compared, so contacts that share an initial are not ordered by their full
		// names.
		MYcollections.sort(list, new Comparator<Bean>() {
			@Override
			public int compare(Bean lhs, Bean rhs) {
				return lhs.getStr("HEADER").compareTo(rhs.getStr("HEADER"));
			}
		});

		Bean taguser2 = new Bean();
		taguser2.set("ID", "user_count");
		taguser2.set("HEADER", "Z");
		list.add(taguser2);
	}

	private void initView() {
		sidebar = (Sidebar) findViewById(R.id.sidebar);
		listView = (ListView) findViewById(R.id.list);
		// Ties the letter sidebar to this list so that picking a letter can move the list.
		sidebar.setListView(listView);// 设置字母listView
		// 用户列表点击item
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				Intent orgDetail = new Intent(UserBlackActivity.this, UserDetailActivity.class);
				orgDetail.putExtra("userId", adapter.getItem(position).getStr("ID"));
				startActivityForResult(orgDetail, back);
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final Bean bean = (Bean) listView.getAdapter().getItem(position);
				List<CommonMenuItem> list = new ArrayList<CommonMenuItem>();
				// The menu has one entry, and its code "DETELE" must match the check in the click
				// listener below, or delete is never reached.
				list.add(CommonMenuItem.create("DETELE", getResources().getString(com.melmeza.base.R.string.chedidelete2)));

				final CommonMenuDialog commonMenuDialog = new CommonMenuDialog(UserBlackActivity.this,
						list);
				commonMenuDialog.itemClick(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						commonMenuDialog.dismiss();
						if ("DETELE".equals(((CommonMenuItem) v.getTag()).getCode())) {
							delete(bean);
						}
					}
				});
				// Returning true consumes the long press, so the item click does not also open the
				// detail screen.
				return true;
			}
		});
		listView.setEmptyView(findViewById(R.id.ll_empty));
		// Built on the field list at startup; later loads replace its contents through setList.
		adapter = new ContactAdapter(this, R.layout.row_contact, list, listView, null);
		listView.setAdapter(adapter);
		listView.setTag(adapter);

		query = (EditText) findViewById(R.id.query);
		query.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Filters again on every keystroke, using the whole current query text.
				adapter.getFilter().filter(query.getText().toString());// 搜索框实时响应
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Removes the contact from the server blacklist, using the ID and NAME keys that sort filled
	 * in. On success it shows a toast and reloads the list. On error it only logs the message, so
	 * the list stays as it was.
	 */
	private void delete(Bean contact) {
		UserBlackManager.deleteContactBlacklist(contact.getStr("ID"), contact.getStr("NAME"),
				new ShortConnHandler() {

					@Override
					public void onSuccess(OutBean out) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ToastUtils.shortMsg("删除成功");
								queryContact();
							}
						});
					}

					@Override
					public void onError(OutBean out) {
						EMLog.e("ERROR,", out.getRealErrorMsg());
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case back:
			// Reloads whatever the result code is, so changes made on the detail screen show up
			// here.
			ref();
			break;
		}
	}
}

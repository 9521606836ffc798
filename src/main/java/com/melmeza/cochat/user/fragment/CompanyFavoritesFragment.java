/*
 * Browses an organization tree one level at a time and toggles favorite organizations. Each
 * drill-down calls getOrgOrDept with the chosen bean's ID as PID, pushes the reply onto
 * listOutBean and pushes the scroll position onto postionList. back pops both and redraws the
 * previous level. At the root, back returns the updated ID list as the activity result when
 * anything was toggled. Toggling uses two handlers. favoritesHandler asks CompanyFavoritesManager
 * to add or remove a bean. handler reacts to the manager's messages by showing or hiding the
 * loading dialog and toggling the adapter's checked set.
 */
package com.melmeza.cochat.user.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.library.PullToRefreshListView;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.fragment.BaseFragment;
import com.melmeza.cochat.user.adapter.OrgFavoritesAdpter;
import com.melmeza.echat.R;
import com.melmeza.function.services.CompanyFavoritesManager;

import java.util.ArrayList;
import java.util.List;

public class CompanyFavoritesFragment extends BaseFragment
{

	private TextView title;
	private TextView hunt;
	private ListView orgListView;
	private EditText queryOrgAdress;
	private OrgFavoritesAdpter orgFavoritesAdpter;
	/**
	 * Must be set before onActivityCreated, since the adapter is seeded from it. It is refilled
	 * with the checked IDs on exit.
	 */
	public ArrayList<String> ids = null;
	/**
	 * Key under which resolveDate stores each row's current organization title.
	 */
	public static String header="header";

	@Override
	public View onCreateView2(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.fragement_user_select_orgaddress, container, false);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		PullToRefreshListView listview = (PullToRefreshListView) getView()
				.findViewById(R.id.orglistview);
		TextView no_data = (TextView) getView()
				.findViewById(R.id.no_data);
		listview.setEmptyView(no_data);
		orgListView = listview.getRefreshableView();
		View confirm = getView().findViewById(R.id.title_company_book2);
		getView().findViewById(R.id.woc).setVisibility(View.GONE);
		
		title = (TextView) getView().findViewById(R.id.message_title22);
		
		String titleStr = getActivity().getIntent().getStringExtra("title");
		if(StringUtils.isNotEmpty(titleStr))
		{
			title.setText(titleStr);
		}
		else
		{	
			// Fallback title when the intent carries none.
			title.setText("收藏机构");
		}
		LinearLayout back = (LinearLayout) getView().findViewById(R.id.lay_back);
		back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				back();
			}
		});
		// Must run before setOnNextListner, because this is where the adapter is created.
		initOrgAddress();
		
		orgListView.setOnItemClickListener(itemClickListener);
		
		orgFavoritesAdpter.setOnNextListner(new OrgFavoritesAdpter.OnNextItem()
		{
			@Override
			public void OnNext(Bean bean,int position)
			{
				// Saves the first visible position and its pixel offset, so back can restore the
				// scroll exactly.
				int fromTop = 0;
				View v = orgListView.getChildAt(0);
				if (v != null)
				{
					fromTop = v.getTop();
				}
				Bean pos = new Bean().put("pos", orgListView.getFirstVisiblePosition()).put("fromTop", fromTop);
				// Pushed before the request; onError pops it again if the request fails.
				postionList.add(pos);
				
				findDate(bean);
			}
		});
	}

	private void initOrgAddress()
	{
		orgFavoritesAdpter = new OrgFavoritesAdpter(getActivity(), 1, dateList,favoritesHandler);
		orgListView.setAdapter(orgFavoritesAdpter);
		orgFavoritesAdpter.setIds(ids);
		orgFavoritesAdpter.setHeader();
		
		Bean bean = new Bean();
		// An empty bean sends an empty PID, which loads the top level.
		findDate(bean);
	}
	
	private ArrayList<Bean> dateList = new ArrayList<Bean>();
	private List<OutBean> listOutBean = new ArrayList<OutBean>();
	private boolean hasChanged = false;
	private List<Bean> postionList = new ArrayList<Bean>();
	
	private void findDate(Bean bean)
	{
		((BaseActivity) getActivity()).showLoadingDlg(getString(com.melmeza.base.R.string.loading));
		Bean param = new Bean();
		param.put("PID", bean.getStr("ID"));
		param.put("NAME", bean.getStr("NAME"));
		ShortConnection.doAct("CC_ORG_ADDRESS_EXPAND", "getOrgOrDept", param, new ShortConnHandler()
		{
			@Override
			public void onSuccess(OutBean outBean)
			{
				// Each reply is one level. A stack size of 1 means the root is showing.
				listOutBean.add(outBean);
				dateList.clear();
				orgFavoritesAdpter.setHeader();
				// dateList is cleared here, and resolveDate refills it on the UI thread.
				resolveDate(outBean);
				toFirst();
				if (getActivity() != null)
				{
					((BaseActivity) getActivity()).cancelLoadingDlg();
				}
			}
			
			@Override
			public void onError(OutBean outBean)
			{
				if (getActivity() != null)
				{
					((BaseActivity) getActivity()).cancelLoadingDlg();
				}
				if(postionList.size() > 0)
				{
					postionList.remove(postionList.size() - 1);
				}
				
			}
		});
	}
	
	private void resolveDate(OutBean outBean)
	{
		final List<Bean> list = outBean.getDataList();
		for (Bean bean : list)
		{
			// Every row gets the same CURR_ORG_TITLE, so the adapter shows one header for the
			// level.
			bean.set(header, outBean.getStr("CURR_ORG_TITLE"));
		}
		Activity activity = getActivity();
		if (activity == null)
		{
			return;
		}
		// The list change and the notify run on the UI thread. If the fragment is detached, the
		// rows are dropped.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				dateList.addAll(list);
				orgFavoritesAdpter.notifyDataSetChanged();
				orgFavoritesAdpter.setHeader();
			}
		});
	}
	
	private void toFirst()
	{
		// Posted so the selection is applied after the list has taken the new rows.
		orgListView.post(new Runnable()
		{
			@Override
			public void run()
			{
				orgListView.setSelection(0);
			}
		});
	}
	
	public void back()
	{
		// More than one stored level means the user is below the root, so back goes up one level
		// instead of leaving.
		if (listOutBean.size() > 1)
		{
			listOutBean.remove(listOutBean.size() - 1);
			OutBean outBean = listOutBean.get(listOutBean.size() - 1);
			dateList.clear();
			resolveDate(outBean);
			if(postionList.size() > 0)
			{
				Bean pos = postionList.get(postionList.size() - 1);
				// Restores the offset saved when this level was left.
				orgListView.setSelectionFromTop(pos.getInt("pos"),pos.getInt("fromTop"));
				postionList.remove(pos);
			}
			
		}
		else
		{
			// A result is returned only if a favorite was toggled, so an unchanged visit leaves
			// the caller's data alone.
			if(hasChanged)
			{
				Intent intent = new Intent();
				ids.clear();
				ids.addAll(orgFavoritesAdpter.getCompanyList());
				intent.putExtra("ids", ids);
				getActivity().setResult(Activity.RESULT_OK, intent);
			}
			getActivity().finish();
		}
	}
	
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(android.widget.AdapterView<?> parent,
				View view, final int position, long id)
		{
			// Positions are offset by one: position 0 is ignored and position 1 maps to adapter
			// item 0.
			int pos = position - 1;
			if (pos < 0)
			{
				return;
			}
			final Bean bean = orgFavoritesAdpter.getItem(pos);
			// Row taps toggle favorites only when the screen has this title.
			if (title.getText().toString().equals("添加常用单位通讯录")) {
				Message message = new Message();
				message.what = 1;
				message.obj = bean;
				favoritesHandler.sendMessage(message);
			}
		}
	};

	/**
	 * Receives progress and result messages from CompanyFavoritesManager.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			case CompanyFavoritesManager.start:
				showLoadingDlg("");
				break;
			// The default case handles every what other than start and filed_end, including 1. It toggles the
			// bean and marks the selection as changed.
			default:
				cancelLoadingDlg();
				Bean bean = (Bean) msg.obj;
				orgFavoritesAdpter.click(bean.getStr("id"),bean.getStr("name"));
				orgFavoritesAdpter.notifyDataSetChanged();
				hasChanged = true;
				break;
			case CompanyFavoritesManager.filed_end:
				cancelLoadingDlg();
				break;
			}
		}
	};

	Handler favoritesHandler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			super.handleMessage(msg);
			Bean bean = (Bean)msg.obj;
			// Removes the favorite if the ID is already checked, and adds it otherwise. The result
			// returns through handler.
			if(orgFavoritesAdpter.getCompanyList().contains(bean.getStr("ID"))) {
	            CompanyFavoritesManager.removeFavorites(
	            		bean.getStr("ID"),
	                    bean.getStr("NAME"), handler);
			}else{
	            CompanyFavoritesManager.addFavorites(bean.getStr("ID"), bean.getStr("NAME"), handler);
			}
		}
	};

	public void notifyDataSetChanged() {
		orgFavoritesAdpter.notifyDataSetChanged();
	}
}

/*
 * Lets the user pick people by browsing an organisation tree inside UserSelectorActivity.
 * onActivityCreated binds the views and builds an OrgAddressAdapter over the shared selectedIds
 * and disabledIds, starting from the root load. Tapping a person toggles the selection through the
 * activity, tapping a department loads that department, and a _QUERY_REMOTE_ row runs a remote
 * query with the current search text. hasHistory and back walk up the adapter's history, and the
 * search button queries with non-empty text.
 */
package com.melmeza.cochat.user.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.activity.UserSelectorActivity;
import com.melmeza.cochat.user.adapter.OrgAddressAdapter;
import com.melmeza.cochat.widget.SelectImageVIew;
import com.melmeza.echat.R;
import com.melmeza.function.user.DeptAccessHistory;
import com.melmeza.function.user.manager.OrgAddressMgr;

@SuppressLint("ValidFragment")
public class SelectOrgAddressFragment extends SelectOrgAddressFrameAbs{
	private static final String TAG = "SelectOrgAddressFragement";
	private ListView orgListView;
	private EditText queryOrgAdress;
	private UserSelectorActivity activity = null;
	private OrgAddressAdapter orgAdapter;
	private TextView hunt;
	private View title_layout;
	
	@SuppressLint("ValidFragment")
	public SelectOrgAddressFragment(UserSelectorActivity activity){
		super();
		this.activity = activity;
	}
	
	@Override
	public View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return inflater.inflate(R.layout.fragement_user_select_orgaddress, container, false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		orgListView = (ListView) getView().findViewById(R.id.orglistview);
		title_layout = getView().findViewById(R.id.title_company_book2);
		title_layout.setVisibility(View.GONE);
		hunt	= (TextView) getView().findViewById(R.id.orgQueryBtn);
		queryOrgAdress = (EditText) getView().findViewById(R.id.queryOrgAdress);
		hunt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String keys = queryOrgAdress.getText().toString();
				// Empty text does nothing; otherwise the keyboard is hidden first, using the
				// window of the currently focused view, and then the adapter is queried.
				if(StringUtils.isNotEmpty(keys)){
					((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
					orgAdapter.query(keys);
				}
			}
		});
		initOrgAddress();
	}

	private void initOrgAddress() {
		orgAdapter = new OrgAddressAdapter((BaseActivity)getActivity(),orgListView,selectedIds,disabledIds);
		orgListView.setAdapter(orgAdapter);
		// A null department with position 0 is the root load, which back uses again when the
		// history entry holds no data.
		orgAdapter.loadOrgDatas(null, 0);
		orgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				Bean bean = orgAdapter.getItem(position);
				if(bean.getInt("OTYPE")==OrgAddressMgr.OTYPE_USER){	// 人员
					try{
						final SelectImageVIew imageView = (SelectImageVIew) view.findViewById(R.id.avatar_xuan_peo);
						// Deselecting is checked before disabledIds, so an id already in ids is
						// removed even when disabled; only a new pick swipes to the right.
						if(ids.contains(bean.getStr("ID"))){
							imageView.setImageResource(R.drawable.normal);
							activity.removeSelectedUser(bean.getStr("ID"));
						} else if(disabledIds==null||!disabledIds.contains(bean.getStr("ID"))){
							imageView.setMyImageDrawable(getActivity().getResources().getDrawable(R.drawable.selected));
							activity.addSelectedUser(bean.getStr("ID"), bean.getStr("NAME"), bean.getStr("EMAIL"));
							selectedIds.add(bean.getStr("ID"));
							activity.swipeToRight();
						}
					}catch(Exception e){
						EMLog.e(TAG,e.getMessage(),e);
					}
				}else{ 	// 部门
					if(bean.equals("CODE", "_QUERY_REMOTE_")){
						String keys = queryOrgAdress.getText().toString();
						orgAdapter.queryRemote(keys);
					}else{
						int pos = orgListView.getFirstVisiblePosition();
						orgAdapter.loadOrgDatas(bean,pos);
					}
				}
			}
		});
	}
	
	@Override
	public boolean hasHistory(){
		return orgAdapter.hasHistory();
	}
	
	@Override
	public void back(){
		// Expects getLastHistory to return an entry; an entry with null data means the root, which
		// is reloaded the same way as at start.
		DeptAccessHistory deptAccess = orgAdapter.getLastHistory();
		if(deptAccess.data!=null){
			orgAdapter.back(deptAccess);
		}else{
			orgAdapter.loadOrgDatas(null, 0);
		}
	}
	
	@Override
	public void notifyDataSetChanged(){
		orgAdapter.notifyDataSetChanged();
	}

}

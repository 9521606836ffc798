/*
 * Shows an organisation directory as a drill-down list: tapping a department loads its children
 * into the same adapter, and tapping a person opens their detail screen. The adapter holds the
 * rows and a navigation history. The back button walks that history and finishes the activity only
 * when the adapter reports none. The search button passes the typed text to the adapter's query,
 * and a row whose CODE is "_QUERY_REMOTE_" re-runs that text as a remote query.
 */
package com.melmeza.cochat.user.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.activity.UserDetailActivity;
import com.melmeza.cochat.ui.fragment.BaseFragment;
import com.melmeza.cochat.user.adapter.OrgAddressAdapter;
import com.melmeza.echat.R;
import com.melmeza.function.user.DeptAccessHistory;
import com.melmeza.function.user.manager.OrgAddressMgr;

import java.util.HashSet;

/**
 * 通信簿 的页码
 *
 */
public class OrgAddressFragment extends BaseFragment{
    
    private ListView dataListView;
	private static final String TAG = "OrgAddressFragment";

	private OrgAddressAdapter orgAdapter;
	private TextView queryText = null;
	private TextView orgQueryBtn = null;
	

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
      }

    @Override
	public View onCreateView2(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_company_book, container, false);

    }
    
    /**
     * The list is looked up before the adapter is built because the adapter receives the list
     * view. Loading starts with a null bean and position 0, the same call goBack uses to return to
     * the top level.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	///这里进行 触发绑定等工作 
    	dataListView = (ListView) getView().findViewById(R.id.orglistview);
    	LinearLayout back = (LinearLayout) getView().findViewById(R.id.lay_back);
    	back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				goBack();
			}
		});;
		dataListView.setOnItemClickListener(onItemClick);
		// Each time this runs, a new adapter is created with two new empty sets, so its history
		// starts empty.
		orgAdapter = new OrgAddressAdapter((BaseActivity) getActivity(), dataListView,new HashSet<String>(),new HashSet<String>());
		orgAdapter.setHideCheckbox(true);
		dataListView.setAdapter(orgAdapter);
		//数据加载
		orgAdapter.loadOrgDatas(null,0);
		//添加查询 功能
		queryText = (TextView) getView().findViewById(R.id.queryOrgAdress);
		orgQueryBtn = (TextView) getView().findViewById(R.id.orgQueryBtn);
		orgQueryBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String keys = queryText.getText().toString();
				// Blank input is ignored, so the keyboard stays open and the list keeps its rows.
				if(StringUtils.isNotEmpty(keys)){
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					orgAdapter.query(keys);
				}
			}
		});
		
    }


	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			Bean bean = orgAdapter.getItem(position);
			if (bean.getInt("OTYPE") == OrgAddressMgr.OTYPE_USER) {
				Intent intent = new Intent(getActivity(), UserDetailActivity.class);
				intent.putExtra("user", OrgAddressMgr.toEMContact(bean));
        		startActivity(intent);
			} else {
				if(bean.equals("CODE", "_QUERY_REMOTE_")){
					String keys = queryText.getText().toString();
					orgAdapter.queryRemote(keys);
				}else{
					// The first visible position is handed to the adapter with the department, so
					// it has the scroll offset at the moment of drilling down.
					int pos = dataListView.getFirstVisiblePosition();
					orgAdapter.loadOrgDatas(bean,pos);
				}
			}
		}
	};
	
	public void goBack(){
		try {
			// A recorded entry restores that level, a null last entry reloads the root, and no
			// history closes the activity.
			if(orgAdapter.hasHistory()){
				DeptAccessHistory deptAccessHistory = orgAdapter.getLastHistory();
				if(deptAccessHistory!=null){
					orgAdapter.back(deptAccessHistory);
				}else{
					orgAdapter.loadOrgDatas(null,0);
				}
			}else{
				getActivity().finish();
			}
		} catch (Exception e) {
			// Any exception while navigating is logged and swallowed, so the screen stays as it
			// was.
			EMLog.e(TAG, e.getMessage(),e);
		}
	}
    
}

/*
 * Extends the feed screen with offline storage. When the network is available, the first page is
 * fetched as usual and saved through MomentsMeService. When it is not, the list is filled from
 * that service's stored feeds instead.
 */
package com.melmeza.cochat.moments.activity;

import android.os.Bundle;

import com.melmeza.base.bean.OutBean;
import com.melmeza.base.utils.NetUtils;
import com.melmeza.cochat.moments.adapter.MomentsMeAdapter;
import com.melmeza.echat.R;
import com.melmeza.function.dao.ShareDao;
import com.melmeza.function.jobTask.services.MomentsMeService;

public class MomentsMeShareActivity extends MomentsMeActivity {
	private MomentsMeService momentsMeService;
	private ShareDao shareDao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must be created before super.onCreate, because the parent's initData calls the
		// overridden getDate, which uses this service.
		momentsMeService = new MomentsMeService();
		super.onCreate(savedInstanceState);
		shareDao = new ShareDao();
		this.getDate();
	}

	@Override
	public void saveLocation(OutBean outBean){
		super.saveLocation(outBean);
		momentsMeService.save(outBean.getDataList());
	}
	
	@Override
	public void getDate(){
		if(NetUtils.hasNetwork(this)){
			 super.getDate();
		}else{
			cancelLoadingDlg();
			userFeedList = momentsMeService.getDate();
	        adapter = new MomentsMeAdapter(MomentsMeShareActivity.this, R.layout.row_moments_me_list, userFeedList);
	        listView.setAdapter(adapter);	
		}
	}
}

/*
 * Shows the user's common devices fetched from the server and lets the user select and delete
 * them. renderList loads the list and rebuilds the adapter. Tapping a row adds or removes that
 * row's DEVICE_ID in picList. The title-bar right text switches between edit and delete mode, and
 * the mode is kept in KeyValueMgr under SHOW_FLAG. Confirming deletion sends one delete request
 * per selected id, and every reply, success or error, calls renderList again.
 */
package com.melmeza.cochat.setting.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.cochat.adapter.CommonDeviceAdapter;
import com.melmeza.cochat.dialog.ConfirmAndCancelDialog;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.setting.service.SettingMgr;

import java.util.ArrayList;
import java.util.List;

public class CommonDeviceActivity extends BaseActivity {

	private CommonDeviceAdapter adapter;
	/**
	 * Created along with the activity on the main thread, so the server callbacks that post here
	 * run their view updates on that thread.
	 */
	private Handler handler = new Handler();
	boolean isempty = false;
	public static final String SHOW_FLAG = "SHOW_FLAG";
	public static final String YES = "YES";
	public static final String NO = "NO";
	/**
	 * Selected device ids; each id appears at most once, because tapping the same row a second
	 * time removes it.
	 */
	public ArrayList<String>  picList = new ArrayList<String>();
	private int number;//选中的个数
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_device);
		
		// Reset on every creation so the screen opens outside edit mode, whatever value an earlier
		// visit left stored.
		KeyValueMgr.saveValue(SHOW_FLAG, NO);
		setBarTitle(getString(com.melmeza.base.R.string.common_equipment));
		setBarRightText(getString(com.melmeza.base.R.string.edit), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView right_text = (TextView) v;
				String text = right_text.getText().toString().trim();
				// If the label reads delete but nothing is selected, control falls to the else
				// branch with SHOW_FLAG already YES, so the tap leaves edit mode instead of asking
				// to delete.
				if(text.equals(getString(com.melmeza.base.R.string.delete)) && picList.size() > 0) { //要删除
					showDeleteDialog();
				}else { //要编辑
					if(KeyValueMgr.getValue(SHOW_FLAG, NO).equals(NO)) {
						right_text.setText(getString(com.melmeza.base.R.string.delete));
						KeyValueMgr.saveValue(SHOW_FLAG, YES);
						// Fetches and rebuilds the list again after the mode change.
						renderList();
					}else {
						right_text.setText(getString(com.melmeza.base.R.string.edit));
						KeyValueMgr.saveValue(SHOW_FLAG, NO);
						renderList();
					}
				}
			}
		});
		renderList();
	}
	
	public void renderList() {
		showLoadingDlg(getString(com.melmeza.base.R.string.loading));
		SettingMgr.getCommonDeviceList(new ShortConnHandler() {
			@Override
			public void onSuccess(final OutBean outBean) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// An empty result removes the right-hand bar text, so edit and delete mode
						// can't be entered when there are no devices.
						if (outBean.getDataList().size() == 0) {
							isempty = true;
							setBarRightText("", null);
						}
						renderCommonDevice(outBean.getDataList());
						cancelLoadingDlg();
					}
				});
			}

			@Override
			public void onError(final OutBean outBean) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						EMLog.e("ERROR,", outBean.getRealErrorMsg());
						// A failed fetch removes the bar action as well and leaves the current
						// rows untouched.
						setBarRightText("", null);
						cancelLoadingDlg();
					}
				});
			}
		});
	}
	
	private void renderCommonDevice(List<Bean> beanList) {
		if (beanList == null || beanList.size() == 0) {
			if (adapter != null) {
				adapter.clear();
			}
		} 
		ListView listView = findViewById(R.id.common_device_list);
		// A new adapter replaces the old one on every render, while picList keeps its ids across
		// renders until a delete is confirmed.
		adapter = new CommonDeviceAdapter(this, 0, beanList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each tap adds or removes one id: the first tap on a row adds its DEVICE_ID, and
				// a second tap on the same row removes it again.
				String device_id = adapter.getItem(position).getStr("DEVICE_ID");
				if(picList.contains(device_id)) {
					picList.remove(device_id);
				}else {
					picList.add(device_id);
				}
				number =picList.size();
				adapter.notifyDataSetChanged();
			}
		});
		cancelLoadingDlg();
	}
	
	/**
	 * 删除提示框
	 */
	private void showDeleteDialog() {
		final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(this);
		dialog.setContentText("确定删除吗?").setConfirmListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Requests are sent one per id without waiting for each other. picList is cleared
				// at once, before any reply arrives, and each reply triggers its own renderList,
				// so deleting three devices reloads the list three times.
				for(int i=0; i<picList.size(); i++) {
					requestServerDelete(picList.get(i));
				}
				picList.clear();
				number = 0;
				dialog.dismiss();
			}
		});
	}

	private void requestServerDelete(String deviceId) {
		// Success and failure both reload the list, so it shows what the server holds after the
		// attempt.
		SettingMgr.deleteCommonDevice(deviceId, new ShortConnHandler() {
			@Override
			public void onSuccess(final OutBean outBean) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						renderList();
					}
				});
			}

			@Override
			public void onError(final OutBean outBean) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						EMLog.e("ERROR,", outBean.getRealErrorMsg());
						renderList();
					}
				});
			}
		});
	}
	
	@Override
	public void back(View view) {
		finish();
	}
}

/*
 * Lists the files in the app's log directory with their name, modification time and size, and
 * uploads the rows the adapter reports as selected through EMChat. A progress dialog blocks the
 * screen during the upload. On success the directory is read again and the adapter is notified; on
 * failure a toast is shown and the list is kept.
 */
package com.melmeza.cochat.setting.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.callback.EMCallBack;
import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.setting.adapter.DiagnoseFileAdapter;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMChat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DiagnoseActivity extends BaseActivity {
	/**
	 * The one list instance handed to the adapter; findFiles refills it in place rather than
	 * replacing it.
	 */
	private List<Bean> list;
	private ProgressDialog progressDialog;
	private DiagnoseFileAdapter adapter;
	private Button uploadLog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diagnose);
		list = new ArrayList<Bean>();
		ListView logList = (ListView) findViewById(R.id.log_file_list);
		adapter = new DiagnoseFileAdapter(DiagnoseActivity.this, -1, findFiles());
		logList.setAdapter(adapter);
		uploadLog = (Button) findViewById(R.id.button_uploadlog);
		uploadLog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				uploadlog(adapter.getSelect());
			}
		});
	}

	private List<Bean> findFiles(){
		list.clear();
		File file = StorageHelper.getInstance().getLogPath();
		// listFiles returns null when the path is not a readable directory, and in that case the
		// list stays empty.
		File[] files = file.listFiles();
		if(files != null && files.length>0){
			for(File mFile : files){
				Bean bean = new Bean();
				bean.set("NAME", mFile.getName());
				bean.set("TIME", mFile.lastModified());
				bean.set("SIZE", mFile.length());
				list.add(bean);
			}
		}
		return list;
	}

	public void uploadlog(List<Bean> selected) {
		// An empty selection returns before any dialog is shown or request is sent.
		if (selected.size() == 0) {
			return;
		}
		// One dialog is created the first time and reused across uploads. It can't be cancelled,
		// so only a callback closes it.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(DiagnoseActivity.this);
		}
		progressDialog.setMessage(getResources().getString(com.melmeza.base.R.string.Upload_the_log));
		progressDialog.setCancelable(false);
		progressDialog.show();
		final String successMessage = getResources().getString(com.melmeza.base.R.string.Log_uploaded_successfully);
		EMChat.getInstance().uploadLog(selected, new EMCallBack() {
			// Resolved once, when the callback is built on the calling thread.
			String failedMessage = getResources().getString(com.melmeza.base.R.string.Log_Upload_failed);

			@Override
			public void onSuccess() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						ToastUtils.shortMsg(successMessage);
						// Rescans the directory so the rows match the folder as it is after the
						// upload.
						findFiles();
						adapter.notifyDataSetChanged();
					}
				});
			}

			// Progress updates are ignored, and the dialog keeps its fixed message.
			@Override
			public void onProgress(int progress, String status) {
			}

			@Override
			public void onError(int code, final String message) {
				EMLog.e("###", message);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						ToastUtils.shortMsg(failedMessage);
					}
				});
			}
		});
	}
}

/*
 * Lists the log files in AppConfigHelper.outputDir through FileAdapter so the user can select some
 * and upload or delete them after a confirm dialog. The bar's right icon opens
 * LoggerConfigActivity for a result. The "true"/"false" flag it returns updates the SD-card output
 * label, and the list is refreshed after any result. Uploads go through EMChat with a callback
 * that closes one shared progress dialog and shows a toast on the UI thread.
 */
package com.melmeza.cochat.debug.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.callback.EMCallBack;
import com.melmeza.base.log.AppConfigHelper;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.debug.adapter.FileAdapter;
import com.melmeza.cochat.dialog.ConfirmAndCancelDialog;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMChat;

import java.io.File;
import java.util.List;

public class LogFileListActivity extends BaseActivity {
	/**
	 * onActivityResult checks this request code together with LoggerConfigActivity.RESULT_CODE.
	 */
	public static final int REQUEST_CODE = 1;
	private ListView fileListView;
	private Button uploadBtn;
	private Button delBtn;

	/**
	 * Created on the first upload and then reused, so later uploads show the same dialog.
	 */
	private ProgressDialog progressDialog;

	private FileAdapter fileAdapter;

	private TextView configSwitchFlag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log_file_list);
		setBarTitle(com.melmeza.base.R.string.show_log);
		fileListView = (ListView) findViewById(R.id.log_list_view);
		delBtn = (Button) findViewById(R.id.del_log_button);
		uploadBtn = (Button) findViewById(R.id.upload_log_button);
		configSwitchFlag = (TextView) findViewById(R.id.output_log_swith_flag);

		setBarRightDrawable(R.drawable.op_more_normal, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(LogFileListActivity.this, LoggerConfigActivity.class);
						i.putExtra("config", true);
						startActivityForResult(i, REQUEST_CODE);
					}
				});

		// The first label comes from the current static flag; later changes arrive through
		// onActivityResult.
		if (AppConfigHelper.isOutputSdCardEnabled) {
			configSwitchFlag.setText(com.melmeza.base.R.string.is_output_log_to_sdcard_on);
		} else {
			configSwitchFlag.setText(com.melmeza.base.R.string.is_output_log_to_sdcard_off);
		}

		fileAdapter = new FileAdapter(this, AppConfigHelper.outputDir);
		fileListView.setAdapter(fileAdapter);
		uploadBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Bean> selectedList = fileAdapter.getSelectedItems();
				// With nothing selected, a toast is shown and no confirm dialog is built.
				if (selectedList.size() == 0) {
					ToastUtils.shortMsg(getString(com.melmeza.base.R.string.need_select_log_file));
				} else {
					final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(LogFileListActivity.this);
					dialog.setConfirmListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									// The selection is read again when the user confirms, then
									// cleared and the list refreshed; the refresh does not wait
									// for the upload callback.
									uploadLog(fileAdapter.getSelectedItems());
									fileAdapter.clearSelectedItems();
									fileAdapter.refresh();
								}
							}).setContentText(getString(com.melmeza.base.R.string.upload_log_confirm));
				}
			}
		});
		delBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Bean> selectedList = fileAdapter.getSelectedItems();
				if (selectedList.size() == 0) {
					ToastUtils.shortMsg(getString(com.melmeza.base.R.string.need_select_log_file));
				} else {
					final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(LogFileListActivity.this);
					dialog.setConfirmListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									// delLog deletes the files before returning, so the refresh
									// right after it no longer lists them.
									delLog(fileAdapter.getSelectedItems());
									fileAdapter.clearSelectedItems();
									fileAdapter.refresh();
								}
							}).setContentText(getString(com.melmeza.base.R.string.delete_log_confirm));
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The label changes only for a result carrying RESULT_CODE, which
		// LoggerConfigActivity.back sets; the extra is a string compared ignoring case, for
		// example "True" counts as on.
		if (requestCode == REQUEST_CODE && resultCode == LoggerConfigActivity.RESULT_CODE) {
			if (data.getExtras().getString(LoggerConfigActivity.IS_OUTPUT_ENABLE)
					.equalsIgnoreCase("true")) {
				configSwitchFlag.setText(com.melmeza.base.R.string.is_output_log_to_sdcard_on);
			} else {
				configSwitchFlag.setText(com.melmeza.base.R.string.is_output_log_to_sdcard_off);
			}
		}
		// The list refreshes after every returned result, whatever its code, so files written in
		// the meantime show up.
		fileAdapter.refresh();
	}

	public void uploadLog(List<Bean> select) {
		// An empty list returns before any progress dialog is shown.
		if (select.size() == 0) {
			return;
		}
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}
		String uploadingMsg = getResources().getString(com.melmeza.base.R.string.Upload_the_log);
		progressDialog.setMessage(uploadingMsg);
		// A cancelable dialog can be closed with back; nothing in this code stops the upload when
		// that happens.
		progressDialog.setCancelable(true);
		progressDialog.show();
		final String successMsg = getResources().getString(com.melmeza.base.R.string.Log_uploaded_successfully);
		// The selected beans, the callback, outputDir and false are handed to EMChat, which
		// reports back only through the callback.
		EMChat.getInstance().uploadLog(select, new EMCallBack() {
			// This string is looked up when the callback object is built, on the thread that calls
			// uploadLog.
			String failureMsg = getResources().getString(com.melmeza.base.R.string.Log_Upload_failed);

			@Override
			public void onSuccess() {
				// The callback may arrive off the main thread, so the dialog and the toast are
				// handled through runOnUiThread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						ToastUtils.shortMsg(successMsg);
					}
				});
			}

			@Override
			public void onProgress(int progress, String status) {
			}

			@Override
			public void onError(int code, final String message) {
				// The raw error text goes only to the log under the tag "###"; the user sees just
				// the general failure string.
				EMLog.e("###", message);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						ToastUtils.shortMsg(failureMsg);
					}
				});
			}
		}, AppConfigHelper.outputDir, false);
	}

	public void delLog(List<Bean> select) {
		if (select.size() == 0) {
			return;
		}
		for (Bean bean : select) {
			// "NAME" holds the file name relative to outputDir; files already gone are skipped,
			// and the result of delete is not checked.
			String filepath = bean.getStr("NAME");
			File file = new File(AppConfigHelper.outputDir + filepath);
			if (file.exists()) {
				file.delete();
			}
		}
	}
}

/*
 * Lets the user take or pick a cover photo, crop it square, upload it, and send the result back to
 * the calling screen. openCamera and openAlbum start the pick. onActivityResult sends a camera or
 * album result to the cropper, and sends the crop result to uploadCover. When the upload succeeds,
 * the first returned FILE_ID is applied to the task if a task id was given. It is then returned to
 * the caller together with the local path of the cropped file.
 */
package com.melmeza.cochat.jobtask.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.HttpPostProgressHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.log.EMLog;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.utils.CameraHelper;
import com.melmeza.echat.R;
import com.melmeza.function.jobTask.TaskUtils;
import com.melmeza.function.jobTask.services.TaskService;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.List;

public class ChangeCoverActivity2 extends BaseActivity {

	/**
	 * Taken from the "taskId" extra; if it is empty, the upload still runs and the result is still
	 * returned, but changeCover is not called.
	 */
	private String taskId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_changecover);
		taskId=getIntent().getStringExtra("taskId");
		setBarTitle(com.melmeza.base.R.string.changeCover);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or crop does nothing and leaves this screen open.
		if (resultCode == RESULT_CANCELED) {

		} else {
			if (resultCode == RESULT_OK) {
				Uri output = null;
				Uri input = null;
				switch (requestCode) {
					// 拍照返回
					case CameraHelper.RESULT_CODE_FROM_CAMERA:
						// The photo is read from the CameraHelper camera path, and the crop is
						// written to the getCropPhoto file.
						File creditFile = new File(CameraHelper.getCameraFilePath());
						input = Uri.fromFile(creditFile);
						output = Uri.fromFile(CameraHelper.getCropPhoto());
						// The crop screen reports back to this activity's onActivityResult with
						// request code Crop.REQUEST_CROP.
						Crop.of(input, output).asSquare().start(this);
						break;
					// 相册选择返回
					case CameraHelper.RESULT_CODE_FROM_ALBUM:
						// The chosen file path is taken from the result intent.
						String chosenPhotoPath = CameraHelper.getAlbumFilePath(this, data);
						File chosenPhoto = new File(chosenPhotoPath);
						input = Uri.fromFile(chosenPhoto);
						output = Uri.fromFile(CameraHelper.getCropPhoto());
						Crop.of(input, output).asSquare().start(this);
						break;
					case Crop.REQUEST_CROP:
						Uri back = Crop.getOutput(data);
						// The path is that of the getCropPhoto file, which both pick branches
						// passed as the crop output.
						uploadCover(back.getPath());
						break;
				}
			} else if (resultCode == Crop.RESULT_ERROR) {
				// The crop screen reports failure with its own result code, and the error text
				// from the intent is shown.
				showLongMsg(Crop.getError(data).getMessage());
			}
		}
	}

	private void uploadCover(final String coverPath) {
		showLoadingDlg("正在上传图片...");
		ShortConnection.uploadFile(coverPath, null, new HttpPostProgressHandler() {
			@Override
			public void onProgress(long transferredBytes) {
				// 没有用到
			}

			@Override
			public void onSuccess(final OutBean outBean) {
				List<Bean> dataList = outBean.getDataList();
				// An empty data list counts as a failed upload: the dialog closes and the screen
				// stays open.
				if (!dataList.isEmpty()) {
					final String fileId = dataList.get(0).getStr("FILE_ID");
					// The task's cover is changed only when a task id was supplied; either way the
					// caller receives the file id.
					if (!TextUtils.isEmpty(taskId)) {
						TaskService.instance().changeCover(taskId, fileId,null);
					}
					cancelLoadingDlg();
					backToMomentsActivity(coverPath, fileId);
				} else {
					showShortMsg("上传失败");
					cancelLoadingDlg();
				}
			}

			@Override
			public void onError(OutBean outBean) {
				// On error the message is only logged and the dialog is closed; the user sees no
				// message and the screen stays open.
				EMLog.e("ERROR,", outBean.getRealErrorMsg());
				cancelLoadingDlg();
			}
		});
	}

	private void backToMomentsActivity(String file, String FILE_ID) {
		Intent intent = new Intent();
		intent.putExtra("file", file);
		intent.putExtra("FILE_ID", FILE_ID);
		// Callers recognise this result by code TaskUtils.RESULT_CODE_FROM_CHANGECOVER and read the
		// "file" and "FILE_ID" extras.
		setResult(TaskUtils.RESULT_CODE_FROM_CHANGECOVER, intent);
		finish();
	}

	public void openCamera(View view) {
		CameraHelper.openCamera(this);
	}

	public void openAlbum(View view) {
		CameraHelper.openAlbum(this);
	}
}

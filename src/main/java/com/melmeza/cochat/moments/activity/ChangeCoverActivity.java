/*
 * Choosing a cover takes three rounds of activity results. openCamera or openAlbum hands off to
 * CameraHelper, onActivityResult turns that pick into a square crop, and the crop result is passed
 * to uploadCover. uploadCover scales the cropped image, starts the upload and returns the scaled
 * path through backToMomentsActivity from the method body rather than from the upload callbacks.
 */
package com.melmeza.cochat.moments.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.HttpPostProgressHandler;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.cochat.moments.MomentsUtils;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.utils.CameraHelper;
import com.melmeza.echat.R;
import com.melmeza.function.dao.FeedCoverDao;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.jobTask.FriendC.MomentsServices;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.List;

/**
 * Lets the user pick a cover photo from the camera or the album, crops it to a square, uploads it
 * and returns the scaled local file to the caller with result code
 * MomentsUtils.RESULT_CODE_FROM_CHANGECOVER.
 */
public class ChangeCoverActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_changecover);
		setBarTitle(com.melmeza.base.R.string.changeCover);
	}

	/**
	 * A cancelled result leaves early. RESULT_OK is then dispatched on requestCode, while
	 * Crop.RESULT_ERROR arrives as a result code and is shown as a long message.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_CANCELED)
			return;

		switch (resultCode) {
		case RESULT_OK:
			switch (requestCode) {
			case Crop.REQUEST_CROP:
				uploadCover(Crop.getOutput(data).getPath());
				break;
			case CameraHelper.RESULT_CODE_FROM_CAMERA:
				Uri sourceuri = Uri.fromFile(new File(CameraHelper.getCameraFilePath()));
				Uri desuri = Uri.fromFile(CameraHelper.getCropPhoto());
				// Both pick branches crop into the same CameraHelper.getCropPhoto() file. asSquare
				// forces a 1:1 crop, and start(this) brings the answer back here under
				// Crop.REQUEST_CROP.
				Crop.of(sourceuri, desuri).asSquare().start(this);
				break;
			case CameraHelper.RESULT_CODE_FROM_ALBUM:
				Uri sourceuri2 = Uri.fromFile(new File(CameraHelper.getAlbumFilePath(this, data)));
				Uri desuri2 = Uri.fromFile(CameraHelper.getCropPhoto());
				Crop.of(sourceuri2, desuri2).asSquare().start(this);
				break;
			default:
				break;
			}
			break;
		case Crop.RESULT_ERROR:
			showLongMsg(Crop.getError(data).getMessage());
			break;

		default:
			break;
		}
	}

	private void uploadCover(String filePath) {
		// file800 is the scaled copy, and it is both the file sent to the server and the path
		// handed back to the caller.
		final String file800 = ImagebaseUtils.getScaledImage(filePath);
		ShortConnection.uploadFile(file800, null, new HttpPostProgressHandler() {

			@Override
			public void onProgress(long total) {

			}

			@Override
			public void onSuccess(OutBean outBean) {
				List<Bean> fileList = outBean.getDataList();
				// Only the first entry of the response data list is used; an empty list skips both
				// the cover change and the cache copy.
				if (!fileList.isEmpty()) {
					final String fileId = fileList.get(0).getStr("FILE_ID");
					new MomentsServices().changeCover(fileId, new ShortConnHandler() {

						@Override
						public void onSuccess(OutBean outBean) {
							// After the server accepts the new cover, a local row keyed by a fresh
							// UUID records the user, the uploaded FILE_ID and the time in
							// milliseconds.
							Bean momentsCoverBean = new Bean();
							momentsCoverBean.put("ID", Lang.getUUID());
							momentsCoverBean.put("USER_CODE", EMSessionManager.getUserCode());
							momentsCoverBean.put("IMAGE", fileId);
							momentsCoverBean.put("LAST_MODIFY", System.currentTimeMillis());
							FeedCoverDao recentDao = new FeedCoverDao();
							recentDao.save(momentsCoverBean);
						}

						@Override
						public void onError(OutBean outBean) {
						}
					});
					// The scaled local file is copied into the image loader under the remote image
					// URL built from fileId, using the moments image parameters.
					ImagebaseUtils.copyFileToImageLoader(ImagebaseUtils.getImageUrl(fileId), file800,
							ImageLoaderParam.getMomentsImageParam());
				}
			}

			@Override
			public void onError(OutBean outBean) {
			}
		});
		// This runs right after uploadFile is called, so the caller receives file800 whether or
		// not the upload later succeeds.
		backToMomentsActivity(file800);
	}

	/**
	 * 完成回到之前的activity
	 */
	private void backToMomentsActivity(String filePath) {
		// The caller reads the scaled path from the "file" extra.
		Intent intent = new Intent();
		intent.putExtra("file", filePath);
		setResult(MomentsUtils.RESULT_CODE_FROM_CHANGECOVER, intent);
		finish();
	}

	public void openCamera(View view) {
		CameraHelper.openCamera(this);
	}

	public void openAlbum(View view) {
		CameraHelper.openAlbum(this);
	}
	
}

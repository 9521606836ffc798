/*
 * Gets a new avatar picture, either from the camera or from the album, and returns its file path
 * as icon_path. The camera writes straight into a new file under the image directory through a
 * content uri. An album pick is copied from its content uri into a new file. If neither yields a
 * file, a message is shown and the screen stays open. photoFile is kept in the saved state because
 * the activity can be recreated while the camera app is in front.
 */
package com.melmeza.cochat.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.melmeza.base.helper.StorageHelper;
import com.melmeza.cochat.ui.RHFileProvider;
import com.melmeza.echat.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 更换头像：拍照或从相册选择，以 icon_path 返回图片文件路径
 */
public class ChangeIconDialogActivity extends BaseActivity {

	/**
	 * The authority given to RHFileProvider to build the uri the camera writes to.
	 */
	public static final String FILE_PROVIDER_AUTHORITY = "com.chinabuild.oa.fileprovider";
	private static final int REQUEST_CAMERA = 1;
	private static final int REQUEST_ALBUM = 2;

	/**
	 * The file the camera was asked to write; onActivityResult reads it back.
	 */
	private File photoFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_icon_dialog);
		// Restores the pending camera file after recreation so the camera's result can still be
		// matched to it.
		if (savedInstanceState != null && savedInstanceState.getString("photo") != null) {
			photoFile = new File(savedInstanceState.getString("photo"));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (photoFile != null) {
			outState.putString("photo", photoFile.getAbsolutePath());
		}
	}

	public void takePhoto(View view) {
		// The camera is opened only from the permission callback, after CAMERA has been granted.
		checkPermission(new CheckPermListener() {
			@Override
			public void superPermission() {
				photoFile = new File(StorageHelper.getInstance().getImagePath(), getPhotoFileName());
				Uri uri = RHFileProvider.getUriForFile(ChangeIconDialogActivity.this, FILE_PROVIDER_AUTHORITY, photoFile);
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				// Grants the camera app write access to the uri so it can save into our file.
				intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				startActivityForResult(intent, REQUEST_CAMERA);
			}
		}, R.string.camera, Manifest.permission.CAMERA);
	}

	public void pickPhoto(View view) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_ALBUM);
	}

	public void cancel(View view) {
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		File result = null;
		// A camera result is accepted only if the target file now exists.
		if (requestCode == REQUEST_CAMERA && photoFile != null && photoFile.exists()) {
			result = photoFile;
		} else if (requestCode == REQUEST_ALBUM && data != null && data.getData() != null) {
			result = copyToFile(data.getData());
		}
		if (result != null) {
			setResult(RESULT_OK, new Intent().putExtra("icon_path", result.getAbsolutePath()));
			finish();
		} else {
			// On failure the screen stays open so the user can try again.
			showShortMsg(getString(R.string.change_icon_failed));
		}
	}

	/**
	 * 相册返回的是 content uri，复制成本地文件以便上传
	 */
	private File copyToFile(Uri uri) {
		// The copy goes to a newly named file in the same image directory the camera uses.
		File file = new File(StorageHelper.getInstance().getImagePath(), getPhotoFileName());
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buf = new byte[8192];
				int n;
				// Copies in 8 KB chunks until read returns 0 or -1 at the end of the stream.
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
			} finally {
				in.close();
				out.close();
			}
			return file;
		} catch (Exception e) {
			// Any failure to open, read or write returns null, which onActivityResult reports as a
			// failed change.
			return null;
		}
	}
}

/*
 * Opens the system content picker as soon as it starts and, when an image comes back, copies its
 * bytes into the gif folder under a new unique name. The activity reports RESULT_OK only when the
 * copy succeeds, and every path through onActivityResult ends by finishing it.
 */
package com.melmeza.cochat.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.melmeza.base.bean.Lang;
import com.melmeza.base.helper.StorageHelper;
import com.melmeza.echat.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 添加自定义表情：从相册选择一张（动）图，复制到表情目录；成功返回 RESULT_OK，表情面板随后刷新
 */
public class MyGifActivity extends BaseActivity {

	private static final int REQUEST_PICK = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on first creation, so a recreated activity (after rotation, say) does not open a
		// second picker while the first result is still pending.
		if (savedInstanceState == null) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, REQUEST_PICK);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PICK && resultCode == RESULT_OK && data != null && data.getData() != null) {
			if (copy(data.getData())) {
				setResult(RESULT_OK);
			} else {
				showShortMsg(getString(R.string.ui1_gif_add_failed));
			}
		}
		// Also reached on cancel or failure; the result then stays at the default, canceled.
		finish();
	}

	private boolean copy(Uri uri) {
		String type = getContentResolver().getType(uri);
		// Only a reported image/gif keeps .gif; every other type, or no type, is saved as .png
		// whatever the bytes are.
		String ext = "image/gif".equals(type) ? ".gif" : ".png";
		File file = new File(StorageHelper.getInstance().getGifPath(), "gif_" + Lang.getUUID() + ext);
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buf = new byte[8192];
				int n;
				// read returns -1 at the end of the stream, which ends the loop.
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
			} finally {
				in.close();
				out.close();
			}
			return true;
		} catch (Exception e) {
			// Removes any partly written file so the folder is not left with a broken image.
			file.delete();
			return false;
		}
	}
}

/*
 * Shows the scan screen; pickImage opens the gallery, and the chosen picture is decoded to a
 * bitmap and searched with HMS Scan Kit for QR or Data Matrix codes. When a code is found, the
 * first one is returned (as the HmsScan object and its text) and the screen closes. When none is
 * found, a message is shown and the screen stays open for another try.
 */
package com.melmeza.cochat.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.melmeza.echat.R;

import java.io.InputStream;

/**
 * 扫一扫：识别图片中的二维码；结果以 scanResult（HmsScan）和 result（文字）返回
 */
public class ScanActivity extends BaseActivity {

	private static final int REQUEST_ALBUM = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan);
		setBarTitle(R.string.sao_yi_sao);
	}

	/**
	 * Public and taking a View, the shape a layout onClick handler needs.
	 */
	public void pickImage(View view) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_ALBUM);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A canceled pick or a missing URI does nothing; the screen stays as it was.
		if (requestCode != REQUEST_ALBUM || resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		Bitmap bitmap = decode(data.getData());
		// A picture that cannot be decoded is handled the same as one without a code; only the two
		// listed code types are looked for.
		HmsScan[] codes = bitmap == null ? new HmsScan[0] : ScanUtil.decodeWithBitmap(this, bitmap,
				new HmsScanAnalyzerOptions.Creator().setHmsScanTypes(HmsScan.QRCODE_SCAN_TYPE, HmsScan.DATAMATRIX_SCAN_TYPE).create());
		if (codes.length == 0) {
			showShortMsg(getString(R.string.scan_no_code));
			return;
		}
		Intent result = new Intent();
		// When the picture holds several codes, only the first is returned.
		result.putExtra("scanResult", codes[0]);
		result.putExtra("result", codes[0].originalValue);
		setResult(RESULT_OK, result);
		finish();
	}

	private Bitmap decode(Uri uri) {
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			try {
				// decodeStream gives null for data it cannot decode, and any exception while
				// opening the stream also gives null.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}
}

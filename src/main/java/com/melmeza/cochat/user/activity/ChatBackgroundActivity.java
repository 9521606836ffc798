package com.melmeza.cochat.user.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.melmeza.cochat.dialog.ConfirmAndCancelDialog;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.helper.BackgroundHelper;
import com.melmeza.cochat.utils.CameraHelper;
import com.melmeza.echat.R;

public class ChatBackgroundActivity extends BaseActivity implements View.OnClickListener{
	private TextView tvChooseDefault;
	private TextView tvChooseFromAlbum;
	private TextView tvTakeAPic;
	private String toChatObjId;
	private TextView tv_set_all;
	
    /**
     * The no-title window feature is requested before setContentView, because window features have
     * to be set before content is added.
     */
    @Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_NO_TITLE);  
	setContentView(R.layout.activity_chat_background);
	setBarTitle(getString(com.melmeza.base.R.string.char_background));
	toChatObjId = getIntent().getStringExtra("toChatObjId");
	initView();
	initEvent();
	
}

private void initView() {
	tvChooseDefault = (TextView) findViewById(R.id.tv_choose_default);
	tvChooseFromAlbum = (TextView) findViewById(R.id.tv_choose_from_album);
	tvTakeAPic = (TextView) findViewById(R.id.tv_take_a_pic);
	tv_set_all = (TextView) findViewById(R.id.tv_set_all);
	// Set-all is shown only when no single conversation was passed in, i.e. on the global settings
	// path.
	if(toChatObjId == null || TextUtils.isEmpty(toChatObjId)){
		tv_set_all.setVisibility(View.VISIBLE);
	}
}

private void initEvent() {
	tvChooseDefault.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ChatBackgroundActivity.this, ChooseBackgroundActivity.class);
			// The default list receives the conversation id under the key ChatObjId, not
			// toChatObjId.
			intent.putExtra("ChatObjId", ChatBackgroundActivity.this.getIntent().getStringExtra("toChatObjId"));
			startActivity(intent);
		}
	});
	tvChooseFromAlbum.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CameraHelper.openAlbum(ChatBackgroundActivity.this);
		}
	});
	tvTakeAPic.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CameraHelper.openCamera(ChatBackgroundActivity.this);
		}
	});
	tv_set_all.setOnClickListener(this);
}

@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
	String filePath = "";
	// A cancelled pick returns here without opening the crop screen.
	if(resultCode!=Activity.RESULT_OK){
		return ;
	}
	switch (requestCode) {
	case CameraHelper.RESULT_CODE_FROM_CAMERA: // 拍照
		filePath = CameraHelper.getCameraFilePath();
		break;
	case CameraHelper.RESULT_CODE_FROM_ALBUM: // 相册
		filePath = CameraHelper.getAlbumFilePath(this, data);
		break;
	}
	Intent intent = new Intent(this, BackgroundCropActivity.class);
	intent.putExtra("toChatObjId", toChatObjId);
	intent.putExtra(BackgroundCropActivity.IMG_PATH, "file://" + filePath);
	startActivity(intent);
}

@Override
public void onClick(View v) {
	switch (v.getId()) {
	case R.id.tv_set_all:
		final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(this);
		dialog.setContentText(getResources().getString(com.melmeza.base.R.string.choose_chat_background_setall)+"?")
			.setConfirmText(getResources().getString(com.melmeza.base.R.string.ok))
			.setConfirmListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
						// Confirming applies the background to every conversation through
						// setBackToAll, then closes the dialog and reports success.
						BackgroundHelper.setBackToAll();
						dialog.dismiss();
						showShortMsg(getResources().getString(com.melmeza.base.R.string.back_set_success));
				}
			});
		break;
	default:
		break;
	}
}

}

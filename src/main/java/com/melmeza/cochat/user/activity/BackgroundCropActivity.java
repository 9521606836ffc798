/*
 * Previews an image picked for a chat background and, when the user taps use, saves what the
 * ImageView displays as that background. The path comes in the img_path extra and is loaded
 * through the shared image loader; a failed load shows a message and closes the screen. On use,
 * the view's drawing cache is captured and written to local storage by CropAsycTak. The result is
 * then applied either to the single conversation named by the toChatObjId extra or as the global
 * background under "back_key".
 */
package com.melmeza.cochat.user.activity;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.helper.BackgroundHelper;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMConversation;
import com.melmeza.function.em.EMConversationManager;

public class BackgroundCropActivity extends BaseActivity implements View.OnClickListener{

	private ImageView img_crop;
	private TextView tv_use;
	/**
	 * Captured from the drawing cache when use is tapped, and recycled in onPostExecute once the
	 * save has finished.
	 */
	Bitmap bit;
	private String imgPath;
	private String toChatObjId;
	
	public static final String IMG_PATH = "img_path";
	    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_background_crop);
		imgPath = getIntent().getStringExtra(IMG_PATH);
		initView();
	}

	private void initView() {
		img_crop = (ImageView) findViewById(R.id.img_crop);
		tv_use = (TextView) findViewById(R.id.use);
		tv_use.setOnClickListener(this);
		if(imgPath != null && !TextUtils.isEmpty(imgPath)){
			ImageLoaderService.getInstance().loadImage(imgPath, new ImageLoadingListener(){
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					showLoadingDlg("加载中");
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					showShortMsg("加载图片失败，请重新选择");
					cancelLoadingDlg();
					finish();
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
					img_crop.setImageBitmap(bitmap);
					cancelLoadingDlg();
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					cancelLoadingDlg();
				}
			},ImageLoaderParam.getDefaultImageParam());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.use:
			toChatObjId = getIntent().getStringExtra("toChatObjId");
			// With the cache enabled, getDrawingCache returns the image as currently drawn in the
			// view, so the saved file matches what is shown on screen.
			img_crop.setDrawingCacheEnabled(true);
			bit = img_crop.getDrawingCache();
			new CropAsycTak().execute();
			break;

		default:
			break;
		}
	}
	
	private class CropAsycTak extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... params) {
			showLoadingDlg("保存中");
			String filePath = BackgroundHelper.saveBitmapTolocal(bit ,toChatObjId);
			return filePath;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// The cache is turned off before bit is recycled, and bit is not touched after this
			// point.
			img_crop.setDrawingCacheEnabled(false);
            bit.recycle();
            cancelLoadingDlg();
			// A null or empty path from saveBitmapTolocal counts as a failed save.
			if(result != null && !TextUtils.isEmpty(result)){
				if(!TextUtils.isEmpty(toChatObjId)){
					EMConversation conv = EMConversationManager.getInstance().getConversation(toChatObjId);
					if(conv!=null){					
						// Both branches store the same ToJson("2", path) value; with a
						// conversation id the chat is opened afterwards, and if no conversation is
						// found the save is skipped but success is still shown.
						conv.setBackground(BackgroundHelper.ToJson("2", result));
						EMConversationManager.getInstance().getDao().saveConversation(conv);
						startChat(toChatObjId,conv.getNickname(),conv.getType());
					}
				}else{
					KeyValueMgr.saveValue("back_key", BackgroundHelper.ToJson("2", result));
				}
				showShortMsg(getResources().getString(com.melmeza.base.R.string.back_set_success));
				finish();
			}else{
				showShortMsg("保存失败");
				finish();
			}
			super.onPostExecute(result);
		}
	}
}

/*
 * Shares a link given as JSON under "NOTE_JSON", using the send flow of MomentsShareActivity.
 * initLinkMode hides the file and video modes and the link editor, and shows the link's title or
 * text with its image as a preview. On send, SHARE_TYPE "TASK" shares to the task in TASK_ID, and
 * any other non-empty type shares to moments. The stored URL is rewritten onto the HTTP server
 * first, and the screen closes after success or error alike.
 */
package com.melmeza.cochat.moments.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.ImageLoaderUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.echat.R;
import com.melmeza.function.jobTask.FriendC.MomentsServices;
import com.melmeza.function.jobTask.services.TaskMomentsServices;

public class MomentsShareLinkActivity extends MomentsShareActivity {

	private String shareType;
	private String taskId;
	private String oldUrl = "";

	@Override
	protected void initLinkMode() {
		String json = getIntent().getStringExtra("NOTE_JSON");
		Bean bean = JsonUtils.toBean(json);
		// These fields keep values from the JSON for sendLinkMode, which runs later.
		oldUrl = bean.getStr("NOTE_URL");
		shareType = bean.getStr("SHARE_TYPE");
		taskId = bean.getStr("TASK_ID");

		fileMode.setVisibility(View.GONE);
		videoMode.setVisibility(View.GONE);
		
		linkUrlView = (EditText) findViewById(R.id.linkUrl);
		TextView linkTextView = (TextView) findViewById(R.id.linkText);
		ImageView linkImgView = (ImageView) findViewById(R.id.linkImg);
		
		String title = bean.getStr("title");
		// The preview falls back to "text" when "title" is empty.
		String text = TextUtils.isEmpty(title) ? bean.getStr("text") : title;
		String media = bean.getStr("media");
		
		linkTextView.setText(text);
		if(shareType.equals("TASK")){
			ImageLoaderUtils.displayImage(media, linkImgView, null, ImageLoaderParam.getTaskImageParam());
		}else{
			ImageLoaderUtils.displayImage(media, linkImgView, null, ImageLoaderParam.getMomentsImageParam());
		}
		//linkText,linkImg 赋值完成之后隐藏编辑模式 显示展示模式
		linkInputView.setVisibility(View.GONE);
		linkShowView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void sendLinkMode() {
		String text = msgView.getText().toString();
		// With an empty SHARE_TYPE nothing is sent and the screen stays open.
		if(StringUtils.isNotEmpty(shareType)){
			if(shareType.equals("TASK")){
				taskSave(getUrl(oldUrl), text);
			}else{
				momentsSave(getUrl(oldUrl), text);
			}
		}
	}
	
	// 分享到任务
	private void taskSave(String url, String title){
		// With no task id nothing is sent and the screen stays open.
		if(StringUtils.isNotEmpty(taskId)){
			new TaskMomentsServices(taskId).share(this, url, title, new ShortConnHandler() {
				@Override
				public void onSuccess(OutBean out) {
					thisFinish();
				}
				@Override
				public void onError(OutBean out) {
					thisFinish();
				}
			});
		}
	}

	// 分享到朋友圈
	private void momentsSave(String url, String title){
		new MomentsServices().share(url, title, this, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean out) {
				thisFinish();
			}

			@Override
			public void onError(OutBean out) {
				thisFinish();
			}
		});
	}
	
	private void thisFinish(){
		// Skipped if the activity is already finishing, because both callbacks call this method.
		if (isFinishing())
			return;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				superFinish();
			}
		});
	}

	private String getUrl(String oldUrl) {
		String newUrl = oldUrl.substring("openserv://".length());
		if (newUrl.startsWith("/")) {
			newUrl = newUrl.substring(1);
		}
		return ServiceContext.getHttpServer() + newUrl;
	}

}

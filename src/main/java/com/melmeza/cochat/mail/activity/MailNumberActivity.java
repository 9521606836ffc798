/*
 * Shows one mail account: the HashMap extra "mail_num" becomes paramBean. That bean's LOGIN_NAME
 * fills the title and address row, and its USER_CODE gives the avatar URL. delete builds a confirm
 * dialog whose confirm button calls MailSettingMgr.deleteAccount. Success finishes the screen and
 * failure shows a toast, both on the UI thread.
 */
package com.melmeza.cochat.mail.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.dialog.ConfirmAndCancelDialog;
import com.melmeza.cochat.ui.activity.BaseActivity2;
import com.melmeza.echat.R;
import com.melmeza.function.mail.service.MailSettingMgr;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.Serializable;
import java.util.HashMap;

public class MailNumberActivity extends BaseActivity2 implements
		View.OnClickListener {

	private RelativeLayout rlMyPic;
	private RelativeLayout rlDefaultEmail;
	private TextView tvDefaultAddr;
	private CircleImageView ivMyAvater;
	/**
	 * Stays null when the "mail_num" extra is absent, yet onCreate and initView read it right
	 * away.
	 */
	private Bean paramBean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_number);
		// Must run before setBarTitle and initView, since both read paramBean.
		dataFromLastAct();
		setBarTitle(paramBean.getStr("LOGIN_NAME"));

		initView();
		initEvent();
	}

	private void initView() {
		rlMyPic = (RelativeLayout) findViewById(R.id.rl_my_pic);
		rlDefaultEmail = (RelativeLayout) findViewById(R.id.rl_default_email);
		tvDefaultAddr = (TextView) findViewById(R.id.tv_default_addr);
		ivMyAvater = (CircleImageView) findViewById(R.id.iv_my_avater);
		tvDefaultAddr.setText(paramBean.getStr("LOGIN_NAME"));

		// The avatar comes from a URL built from USER_CODE. The placeholder options use LOGIN_NAME
		// and a text count taken from BuildConfig.
		String uri = ImagebaseUtils.getUserIconUrl(paramBean.getStr("USER_CODE"));
		ImageLoaderService.getInstance().displayImage(uri, ivMyAvater,
				ImagebaseUtils.getUserImageOptions(paramBean.getStr("LOGIN_NAME"),ivMyAvater,BuildConfig.userImageOptionsShowtextNum),
				ImageLoaderParam.getIconImageParam());

	}

	private void initEvent() {
		rlMyPic.setOnClickListener(this);
		rlDefaultEmail.setOnClickListener(this);
	}

	@SuppressWarnings("unchecked")
	private void dataFromLastAct() {
		Serializable map = getIntent().getSerializableExtra("mail_num");
		if (map != null) {
			paramBean = new Bean((HashMap<String, Object>) map);
		}
	}

	public void delete(View v) {
		// No dialog is built once the activity is finishing.
		if (isFinishing()){
			return;
		}
		final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(
				MailNumberActivity.this);
		// Confirming dismisses the dialog before the delete request is sent.
		dialog.setConfirmListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				delDialog();
			}
		}).setContentText("删除帐号将会清除手机中缓存的账户数据");
	}

	private void delDialog() {
		// Both callbacks switch to the UI thread before finishing the screen or showing a toast.
		MailSettingMgr.deleteAccount(paramBean,new CmdCallback() {
			@Override
			public void onSuccess(OutBean outBean) {
				MailNumberActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MailNumberActivity.this.finish();
					}
				});
			}

			@Override
			public void onError(OutBean outBean) {
				MailNumberActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastUtils.shortMsg("删除失败");
					}
				});
			}
		});
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}

}

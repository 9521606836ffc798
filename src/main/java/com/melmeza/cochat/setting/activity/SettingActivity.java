/*
 * Settings screen that opens other settings pages when their rows are tapped, and shows the
 * account-protection state each time it resumes. It also offers logout and an upload of the local
 * database file. Logout first passes a storage-permission check and a confirmation dialog. It then
 * shows a loading dialog, tears down the floating menu and the long connection, and logs out the
 * session asynchronously. Either session result leads to quit, which moves to login and closes
 * this screen only on success. The debug rows stay hidden until the title bar is long-pressed.
 */
package com.melmeza.cochat.setting.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.callback.EMCallBack;
import com.melmeza.base.db.DbOpenHelper;
import com.melmeza.base.http.HttpPostProgressHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.app.activity.AppForServActivity;
import com.melmeza.cochat.debug.activity.ChangeIPActivity;
import com.melmeza.cochat.debug.activity.LogFileListActivity;
import com.melmeza.cochat.dialog.ConfirmAndCancelDialog;
import com.melmeza.cochat.fullsearchtest.FullSearchTestActivity;
import com.melmeza.cochat.mail.activity.MailSettingActivity;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.activity.GeneralActivity;
import com.melmeza.cochat.ui.activity.SafeSettingAcitivity;
import com.melmeza.cochat.user.activity.ChatBackgroundActivity;
import com.melmeza.cochat.user.activity.IntimitySettingActivity;
import com.melmeza.cochat.user.activity.RemindActivity;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.eventlistener.LongConnection;
import com.melmeza.function.webrtc.floatWindow.FloatMenuManager;

import hei.permission.PermissionActivity;

import java.util.HashMap;
import java.util.Map;

public class SettingActivity extends BaseActivity{
	/**
	 * Written in onCreate and read in onResume. The lookup must happen before the first onResume,
	 * or onResume would dereference null.
	 */
	private ImageView img_count_protect;
	private TextView tv_count_protect;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting);
		setBarTitle(getString(com.melmeza.base.R.string.set));

		final View title=findViewById(com.melmeza.R.id.title);
		final View debug=findViewById(R.id.debug);
		// A long press on the title reveals the debug group for this instance only. Returning
		// false reports the long press as not consumed.
		title.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				debug.setVisibility(View.VISIBLE);
				return false;
			}
		});
		tv_count_protect=(TextView) findViewById(R.id.tv_count_protect);
		img_count_protect=(ImageView) findViewById(R.id.img_count_protect);
		//我的好应用
		findViewById(R.id.tv_functions).setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				AppForServActivity.startActivity(SettingActivity.this);
			}
		});
		//退出
		findViewById(R.id.exit_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The exit button goes through the permission check, so the logout dialog is
				// reached only if that check calls back.
				getSDCardPermiss();
			}
		});
		//消息推送
		findViewById(R.id.del_local_data_name).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(SettingActivity.this, RemindActivity.class);
				startActivity(intent);
			}
		});
		//亲密度设置
		findViewById(R.id.intimity).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(SettingActivity.this, IntimitySettingActivity.class);
				startActivity(intent);
			}
		});
		//聊天设置
		findViewById(R.id.chat_setting).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(SettingActivity.this, ChatBackgroundActivity.class);
				startActivity(intent);
			}
		});
		//常规
		findViewById(R.id.General).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingActivity.this, GeneralActivity.class));
			}
		});
		//关于
		findViewById(R.id.about_zhongxin).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingActivity.this, AboutSettingActivity.class));
			}
		});
		//安全
		findViewById(R.id.safe).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingActivity.this, SafeSettingAcitivity.class));
			}
		});
		//邮箱
		findViewById(R.id.mail_setting).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingActivity.this, MailSettingActivity.class));
			}
		});
		//IP Settings
		findViewById(R.id.change_ip).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingActivity.this, ChangeIPActivity.class));
			}
		});
		//日志查看
		findViewById(R.id.tv_log).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(SettingActivity.this, LogFileListActivity.class);
				// The receiving screen reads the boolean "about" extra; this caller always sets it
				// to true.
				intent.putExtra("about", true);
				startActivity(intent);
			}
		});
		//全文检索测试页面
		findViewById(R.id.full_search_test).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(SettingActivity.this, FullSearchTestActivity.class);
				startActivity(intent);
			}
		});
		//上传文件
		findViewById(R.id.upload_files).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The upload reports its outcome through its own toasts on the UI thread.
				upLoadFiles(new EMCallBack() {
					@Override
					public void onSuccess() {
						
					}
					@Override
					public void onError(int code, String message) {
					}
					@Override
					public void onProgress(int progress, String status) {
					}
				});
			}
		});
		//ijkplayer播放组件
		findViewById(R.id.ijkplayer).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}
	
	//读写权限
	private void getSDCardPermiss(){
		// The dialog is built only inside superPermission, so nothing happens if the permission
		// check never invokes that callback.
		checkReadandWriteSDPermiss(new PermissionActivity.CheckPermListener() {
			@Override
			public void superPermission() {
				final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(SettingActivity.this);
				dialog.setConfirmListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						logout();
					}
				}).setContentText(getString(com.melmeza.base.R.string.logout_text));
			}
		});
	}

	/**
	 * 退出用户
	 */
	private void logout() {
		// The loading dialog shown here is cancelled in quit's callbacks, on both success and
		// error.
		showLoadingDlg(getResources().getString(com.melmeza.base.R.string.Are_logged_out));
		// Local teardown comes first: the floating menu, then the long connection. The session
		// logout then runs asynchronously.
		FloatMenuManager.getInstance().newDestory();
		LongConnection.getInstance().logout();
		EMSessionManager.getInstance().logout(new CmdCallback() {
			// Both the success and error callbacks call quit, so the local logout completes even
			// when the server-side logout fails.
			@Override
			public void onSuccess(OutBean outBean) {
				quit();
			}

			@Override
			public void onError(OutBean outBean) {
				quit();
			}
		});
	}

	public void quit() {
		// On success the loading dialog is cancelled and this screen finishes. On error only the
		// dialog is cancelled, so the settings screen stays open.
		EChatApp.getInstance().gotoLoginActivity(new EMCallBack() {

			@Override
			public void onSuccess() {
				cancelLoadingDlg();
				finish();
			}

			@Override
			public void onProgress(int progress, String status) {
			}

			@Override
			public void onError(int code, String message) {
				cancelLoadingDlg();
			}
		});
	}
	
	@Override
	public void back(View view) {
		finish();
	}
	/**
	 * 保护状态显示
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The stored value must be exactly "true", which is case-sensitive. A missing key defaults
		// to "false" and shows the unprotected state. The check repeats on every resume, so a
		// change made on another screen shows up on return.
		if(KeyValueMgr.getValue("safe_state", "false").equals("true")){
			tv_count_protect.setText(getString(com.melmeza.base.R.string.protectioned));
			img_count_protect.setImageResource(R.drawable.profile_lock_on);
		}else{
			tv_count_protect.setText(getString(com.melmeza.base.R.string.unprotectioned));
			img_count_protect.setImageResource(R.drawable.profile_lock_off);
		}
	}
	
	private void upLoadFiles(final EMCallBack emCallBack) {
		// The upload path is built by resolving DbOpenHelper's database name through
		// Context.getDatabasePath.
		String daseName = DbOpenHelper.getInstance().getDatabaseName();
		String dasePath = getDatabasePath(daseName).getPath();
		Map<Object, Object> params=new HashMap<>();
		// The category parameter is sent with the uploaded file.
		params.put("FILE_CAT", "ANDROID_UPLOAD");
		ShortConnection.uploadFile(dasePath, params, new HttpPostProgressHandler() {
            @Override
            public void onProgress(long progress) {
            }

            @Override
            public void onSuccess(OutBean outBean) {
				// Both upload callbacks post their toast through runOnUiThread, so it is shown on
				// the main thread whichever thread calls them.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastUtils.shortMsg("上传成功！");
					}
				});
            }

            @Override
            public void onError(OutBean outBean) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastUtils.shortMsg("上传失败！");
					}
				});
            }
        });
	}
}

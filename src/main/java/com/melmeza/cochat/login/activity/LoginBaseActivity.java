/*
 * Runs the password login that the login screens share. loginWithResult shows a loading dialog and
 * calls EMChatManager.login. On success it evicts the cached avatar and calls loginHX, which loads
 * post-login data and then opens MainActivity and finishes, whether that load succeeds or fails.
 * Failures are routed by error code and message text to a password change page, SMS login or a
 * toast. The protected progressShow flag is shared with subclasses and marks a login in flight.
 */
package com.melmeza.cochat.login.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.melmeza.base.R;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.callback.EMCallBack;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.services.SharedKeyValueMgr;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.dialog.ConfirmAndCancelDialog;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.cochat.ui.activity.BaseActivity2;
import com.melmeza.cochat.ui.activity.MainActivity;
import com.melmeza.cochat.ui.activity.UpdateDetailedActivity;
import com.melmeza.function.em.DemoHXSDKHelper;
import com.melmeza.function.em.EMChatManager;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.news.utils.LogUtil;

public abstract class LoginBaseActivity extends BaseActivity2 {

	/**
	 * Set true when a login starts and cleared on any failure. onSuccess stops early when it is
	 * false, and subclasses read it to block a second concurrent login.
	 */
	protected boolean					  progressShow = false;
	private static final String TAG = "LoginActivity";
	/**
	 * Remembers that the remote-logout dialog was already shown, so repeated calls, such as one on
	 * every resume, show it only once per activity instance.
	 */
	private boolean tag = false;
	public static final String BINDING_DEVICE_TAG = "BINDING_DEVICE_TAG";
	public static final String BINDING_DEVICE_DATA_JSON = "BINDING_DEVICE_DATA_JSON";

	/**
	 * Skips the login screen when the SDK reports a logged-in user and the saved session info
	 * loads. In every other case, including a logged-in user whose info fails to load, the
	 * helper's cache is cleared and the screen stays.
	 */
	protected void checkLastUserData() {
		if (DemoHXSDKHelper.getInstance().isLogined()) {
			boolean loaded = EMSessionManager.loadLoginInfo();
			if (loaded) {
				startActivity(new Intent(this, MainActivity.class));
				finish();
				return;
			}
		}
		EChatApp.getHxSDKHelper().cleanCache();
	}

	/**
	 * Acts only when the launching intent has showMsg equal to 1. A non-empty message extra is
	 * shown as is. Otherwise a null deviceName gives the generic remote-logout text, and a present
	 * one is formatted into the device-name text.
	 */
	public void diaplsyOutMsg() {
		if (getIntent().getIntExtra("showMsg", 0) == 1) {
			if (tag) {
				return;
			}
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			String deviceName = getIntent().getStringExtra("deviceName");
			String message = getIntent().getStringExtra("message");
			String msg = "";
			if (StringUtils.isEmpty(message)) {
				if (deviceName == null) {
					dialog.setMessage(R.string.remote_logout_prompt).setPositiveButton(R.string.ok, null).show();
				} else {
					msg = this.getResources().getString(R.string.remote_logout_prompt_device_name, deviceName);
					dialog.setMessage(msg).setPositiveButton(R.string.ok, null).show();
				}
			} else {
				dialog.setMessage(message).setPositiveButton(R.string.ok, null).show();
			}
			tag = true;
		}

	}

	/**
	 * Empty input after trimming only shows a toast and leaves the server setting unchanged. The
	 * caller is not told, so a login that follows uses the server already set.
	 */
	public void doServiceAddr(EditText edit) {

		String servVal = edit.getText().toString().trim();
		if (TextUtils.isEmpty(servVal)) {
			ToastUtils.shortMsg(R.string.Server_cannot_be_empty);
			return;
		}

		if (!servVal.contains("chinaonebuild")) {
		} else {
		}

		ServiceContext.setServer(servVal);
	}

	/**
	 * 收起键盘
	 */
	public void manageKeyboard() {
		if (getCurrentFocus() != null) {
			InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Sets progressShow and opens the loading dialog, which the success and error paths later
	 * replace or cancel.
	 */
	public void loginWithResult(String currentUsername, String currentPassword, String loginType) {
		progressShow = true;
		showLoadingDlg(getString(R.string.Is_landing));
		EMChatManager.getInstance().login(currentUsername, currentPassword, loginType, new EMCallBack() {
			@Override
			public void onSuccess() {
				LogUtil.longi("dzw", "login() onSuccess()...");
				// Both flags are saved before the progressShow check, so they are written even if
				// the login was meanwhile marked as not in progress.
				SharedKeyValueMgr.saveValue("is_require_m_tag", "1");
				SharedKeyValueMgr.saveValue("force_change_password", "1");
				if (!progressShow) {
					return;
				}

				String uri = ImagebaseUtils.getUserIconUrl(EMSessionManager.getUserCode());
				ImageLoaderService.getInstance().removeImage(uri, ImageLoaderParam.getIconImageParam());
				loginHX();
			}

			@Override
			public void onProgress(int progress, String status) {

			}

			@Override
			public void onError(final int code, final String message) {
				LogUtil.longi("dzw", "code:" + code + ",message:" + message);
				progressShow = false;
				cancelLoadingDlg();
				// outBean is the response held by the callback. When it is null, neither the
				// password-strength branch nor the -1013 branch acts.
				OutBean outBean = this.outBean;
				// A low-strength password opens the change-password page with request code 3 and
				// interruption disabled. Handling then continues below, so a message branch can
				// also fire.
				if (outBean!=null&&outBean.isNotEmpty("_PASSWORD_LOW_STRENGTH_")) {
					Intent intent = new Intent(LoginBaseActivity.this, UpdateDetailedActivity.class);
	                intent.putExtra("title", "更改密码");
	                intent.putExtra("old", currentPassword);
	                intent.putExtra("name", currentUsername);
	                intent.putExtra(ResetPsdActivity.canInterruptModifyTag, false);
	                intent.putExtra("CC_PASSWORD_STRENGTH", outBean.get("CC_PASSWORD_STRENGTH").toString());
	                startActivityForResult(intent,3);
				}
				// Returns here whatever outBean holds, so none of the message checks below run for
				// this code.
				if (code == -1013) {
					// -1013 需先绑定设备:有手机号则转短信登录,否则提示完善注册信息
					if (outBean!=null) {
						if	(StringUtils.isNotEmpty(outBean.getStr("USER_MOBILE"))){
							Intent intent = new Intent(LoginBaseActivity.this,ShortMsgLoginActivity.class);
							intent.putExtra(LoginBaseActivity.BINDING_DEVICE_DATA_JSON,JsonUtils.toJson(new Bean().set("LOGIN_NAME",currentUsername).set("SSIC_ID",currentUsername)
									.set("USER_CODE", outBean.getStr("USER_CODE")).set("USER_MOBILE", outBean.getStr("USER_MOBILE"))
									.set("MSG_ID", outBean.getStr("MSG_ID"))));
							intent.putExtra(LoginBaseActivity.BINDING_DEVICE_TAG, LoginBaseActivity.BINDING_DEVICE_TAG);
							startActivity(intent);
							finish();
						}else{
							runOnUiThread(new Runnable() {
								public void run() {
									final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(LoginBaseActivity.this);
									dialog.setConfirmListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											dialog.dismiss();
										}
									}).setContentText("您还未绑定手机号,请先完善注册信息!").hideCancelBtn();
								}
							});
						}
					}
					return;
				}
				// Requires a non-null message. The checks run in order: the exact connection-reset
				// text, the exact expired-password text (which opens the reset flow), text
				// containing the invalid-user-code phrase (which opens SMS login), and finally a
				// generic failure toast with the message appended.
				if (message.equals("recvfrom failed:ECONNRESET(Connection reset by peer)")) {
					showShortMsg(getString(R.string.Login_failed) + "请检查网络");
				}else if(message.equals("您的密码已过期，请重置密码！")){
					showShortMsg(message);
					Intent intent = new Intent(LoginBaseActivity.this, ShortMsgLoginActivity.class);
					intent.putExtra("action_tag", "forget_pswd");
					startActivity(intent);
				}else if (message.contains("无效的用户编码")){
					showShortMsg("非常用设备,请通过短信验证码登录!");
					cancelLoadingDlg();
					Intent intent = new Intent(LoginBaseActivity.this, ShortMsgLoginActivity.class);
					startActivity(intent);
				}
				else {
					showShortMsg(getString(R.string.Login_failed) + message);
				}
			}
		});
	}

	/**
	 * An error from the data load only clears progressShow before going on to MainActivity. A
	 * synchronous exception instead logs out on the UI thread, shows the failure text and drops
	 * the dialog, leaving the user here.
	 */
	private void loginHX() {
		showLoadingDlg(getString(R.string.list_is_for));
		try {
			LogUtil.longi("dzw", "SY_ORG_LOGIN login onSuccess()...loadDatasAfterLogin()...");
			EMSessionManager.loadDatasAfterLogin(new CmdCallback() {
				@Override
				public void onSuccess(OutBean outBean) {
					LogUtil.longi("dzw", "SY_ORG_LOGIN login loadDatasAfterLogin()...outBean.json:" + JsonUtils.toJson(outBean));
					gotoMainActivity();
				}

				@Override
				public void onError(OutBean outBean) {
					progressShow = false;
					gotoMainActivity();
				}
			});
		} catch (Exception e) {
			progressShow = false;
			EMLog.e(TAG, e.getMessage(), e);
			runOnUiThread(new Runnable() {
				public void run() {
					EChatApp.getInstance().logout(null);
				}
			});
			String msg = getResources().getString(R.string.login_failure_failed);
			showLongMsg(msg + e.getMessage());
			cancelLoadingDlg();
		}
	}

	/**
	 * Posted to the UI thread because it starts an activity, closes the dialog and finishes the
	 * screen, and it is reached from data-load callbacks.
	 */
	private void gotoMainActivity() {
		runOnUiThread(new Runnable() {
			public void run() {
				startActivity(new Intent(LoginBaseActivity.this, MainActivity.class));
				cancelLoadingDlg();
				try {
					// A failure to reset OFF_TIME is swallowed so that finish still runs.
					KeyValueMgr.saveValue("OFF_TIME", "");
				} catch (Exception e) {
				}
				finish();
			}
		});
	}
}

/*
 * Lets the logged-in user enter a new mobile number, choose a country and dialing code, and
 * request a verification code for that number. A text watcher turns the next button on when the
 * field is non-empty. Clicking it checks the number's format and rejects the current number. The
 * confirm dialog's OK listener then calls resendCheckCode, and on success passes the message ID,
 * area string and new number to SafeCodeActivity and finishes. Area name and dialing code are
 * stored as one "name*code" string, split into two views at startup and joined again when passed
 * on.
 */
package com.melmeza.cochat.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.dialog.ConfirmAndCancelDialog;
import com.melmeza.cochat.login.activity.SafeCodeActivity;
import com.melmeza.cochat.setting.activity.CountryActivity;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMContactManager;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.services.LoginValidateMgr;
import com.melmeza.function.services.UserLoginInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 更换手机号功能的主页面
 */
public class ChangePhoneNumberActivity extends BaseActivity {

	/**
	 * Currently bound number, read once in getUserMsg; input equal to it is refused on click.
	 */
	private String mobile;
	private UserLoginInfo currUser;
	private EditText et_write_phone_number;
	private TextView tv_next;
	private TextView tv_current_number;
	private TextView tv_zone_number;
	private RelativeLayout rl_country_area;
	private TextView tv_area;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_change_phone_number);
		setBarTitle(this.getString(com.melmeza.base.R.string.chang_phone_number));
		// Must run before initView, which reads both currUser and mobile.
		getUserMsg();
		initView();
		initData();
	}

	private void getUserMsg() {
		currUser = EMSessionManager.getLoginInfo();
		mobile = currUser.getMobile();
	}

	private void initView() {
		rl_country_area = ((RelativeLayout) findViewById(R.id.rl_country_area));
		rl_country_area.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ChangePhoneNumberActivity.this, CountryActivity.class);
				intent.putExtra("CHANGE_NUMBER", CHANGE_NUMBER);
				// Request code 12 is the one onActivityResult checks to accept the picked country.
				startActivityForResult(intent, 12);
			}
		});
		tv_area = ((TextView) findViewById(R.id.tv_area));
		tv_zone_number = ((TextView) findViewById(R.id.tv_zone_number));
		// USER_ROOM holds "name*code"; when it is empty the mainland default is used.
		String room = currUser.getStr("USER_ROOM");
		if (StringUtils.isEmpty(room)) {
			room = "中国*+86";
		}
		// Splits at the first '*', e.g. "中国*+86" gives area "中国" and code "+86"; the value must
		// contain '*', or substring gets an index of -1 and throws.
		tv_area.setText(room.substring(0, room.indexOf("*")));
		tv_zone_number.setText(room.substring(room.indexOf("*") + 1));
		et_write_phone_number = ((EditText) findViewById(R.id.et_write_phone_number));
		tv_next = ((TextView) findViewById(R.id.tv_next));
		tv_current_number = ((TextView) findViewById(R.id.tv_current_number));
		tv_current_number.setText("当前手机号:" + mobile);
	}

	private void initData() {
		et_write_phone_number.addTextChangedListener(watcher);
	}

	/**
	 * Created lazily by showLoadingDlg and reused; both resendCheckCode callbacks cancel it.
	 */
	private ProgressDialog _loadingDlg = null;
	private String CHANGE_NUMBER = "change_number";
	private void showChangePhoneNumberDialog(final String newPhoneNumber) {
		final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(this);
		dialog.setContentText(this.getString(com.melmeza.base.R.string.if_change_phone_number)).setCancelListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		}).setConfirmText(this.getString(com.melmeza.base.R.string.ok)).setConfirmListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				String s = tv_area.getText().toString().trim() + "*" + tv_zone_number.getText().toString().trim();
				getMsgIdFromServer(newPhoneNumber);
			}
		});
	}

	private void getMsgIdFromServer(final String newPhoneNumber) {
		showLoadingDlg("");
		// The same "SETTING_SHORT_TAG" is passed on as action_tag, so the next screen knows which
		// flow sent the code.
		LoginValidateMgr.resendCheckCode(newPhoneNumber, "SETTING_SHORT_TAG", new ShortConnHandler() {
			@Override
			public void onSuccess(final OutBean outBean) {
				// Callbacks may arrive off the UI thread, so dialog and activity work is posted to
				// it.
				runOnUiThread(new Runnable() {
					public void run() {
						if (_loadingDlg != null) {
							_loadingDlg.cancel();
						}
						String msgId = outBean.getStr("MSG_ID");
						enterNextActivity(msgId, newPhoneNumber);
					}
				});
			}

			@Override
			public void onError(final OutBean outBean) {
				runOnUiThread(new Runnable() {
					public void run() {
						if (_loadingDlg != null) {
							_loadingDlg.cancel();
						}
						// The failure is only logged; the user sees just the loading dialog close.
						EMLog.e("ERROR,", outBean.getRealErrorMsg());
					}
				});
			}
		});
	}

	private void enterNextActivity(String msgId, String newPhoneNumber) {
		Intent intent = new Intent(ChangePhoneNumberActivity.this, SafeCodeActivity.class);
		// Rejoins area and code with '*', matching the USER_ROOM format.
		String quhao = tv_area.getText().toString() + "*" + tv_zone_number.getText().toString();
		intent.putExtra("area_number", quhao);
		intent.putExtra("action_tag", "SETTING_SHORT_TAG");
		intent.putExtra("new_phone_number", newPhoneNumber);
		intent.putExtra("MSG_ID", msgId);
		startActivity(intent);
		// Finishing means back navigation from SafeCodeActivity does not return here.
		finish();
	}

	/**
	 * CC_ORG_USER_INFO_SELF的save方法
	 */
	private void changNumberToServer(String newPhoneNumber) {
		// Saves mobile and room to CC_ORG_USER_INFO_SELF keyed by the user's code; on success it
		// updates currUser, writes both fields locally and finishes, and on error it shows a
		// toast.
		final String number = newPhoneNumber;
		Bean param = new Bean();
		param.set("_PK_", currUser.getCode());
		param.set("USER_MOBILE", number);
		final String quhao = tv_area.getText().toString().trim() + "*" + tv_zone_number.getText().toString().trim();
		param.set("USER_ROOM", quhao);
		ShortConnection.doAct("CC_ORG_USER_INFO_SELF", "save", param, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				// The in-memory and local copies change only after the server accepts the save.
				currUser.set("USER_MOBILE", number);
				currUser.set("USER_ROOM", quhao);
				EMContactManager.saveToLocal(currUser, "USER_MOBILE");
				EMContactManager.saveToLocal(currUser, "USER_ROOM");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				});
			}

			@Override
			public void onError(OutBean outBean) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastUtils.shortMsg("修改失败");
					}
				});
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful pick replaces the two views; a cancelled picker leaves them as they
		// were.
		if (requestCode == 12 && resultCode == RESULT_OK) {
			Bundle bundle = data.getExtras();
			String countryName = bundle.getString("countryName");
			String countryNumber = bundle.getString("countryNumber");
			tv_zone_number.setText(countryNumber);
			tv_area.setText(countryName);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Each text change installs a fresh click listener, so a click always acts on the latest
	 * trimmed input.
	 */
	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Reads the field, not the Editable argument, and trims it, so input of only spaces
			// counts as empty.
			final String newPhoneNumber = et_write_phone_number.getText().toString().trim();
			boolean empty = newPhoneNumber.isEmpty();
			if (!empty) {
				tv_next.setClickable(true);
				tv_next.setTextColor(getResources().getColor(R.color.actionsheet_red));
				tv_next.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Format is checked only on click, not while typing.
						if (isMobileNO(newPhoneNumber)) {
							// 验证输入的手机号和当前手机号一致
							if (newPhoneNumber.equals(mobile)) {
								ToastUtils.shortMsg("该手机号与当前绑定手机号相同！");
							} else {
								// 弹出 框 是否更换手机号
								showChangePhoneNumberDialog(newPhoneNumber);
							}
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(ChangePhoneNumberActivity.this);
							builder.setTitle(ChangePhoneNumberActivity.this.getString(com.melmeza.base.R.string.error));

							// Reuses the edit_dialog layout with its input hidden, so it shows
							// only the format error; both buttons just dismiss.
							View footerView = getLayoutInflater().inflate(R.layout.edit_dialog, null);
							builder.setView(footerView);
							final Dialog dialog = builder.create();
							EditText edit = (EditText) footerView.findViewById(R.id.edit_confrim);
							edit.setVisibility(View.GONE);
							TextView del = (TextView) footerView.findViewById(R.id.cancel_eidt);
							TextView message = (TextView) footerView.findViewById(R.id.hint_message);
							message.setText(ChangePhoneNumberActivity.this.getString(com.melmeza.base.R.string.format_is_wrong));
							del.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
							TextView edit_confirm = (TextView) footerView.findViewById(R.id.confirm_edit);
							edit_confirm.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
							dialog.show();
						}
					}
				});
			} else {
				// Each time the field becomes empty, the button is disabled and dimmed, and a
				// toast is shown.
				tv_next.setClickable(false);
				tv_next.setTextColor(getResources().getColor(R.color.actionsheet_half_red));
				ToastUtils.shortMsg("手机号码输入有误");
			}
		}
	};

	@Override
	public void showLoadingDlg(final String msg) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Runs on the UI thread and only creates the dialog when none exists, so repeated
				// calls reuse one instance.
				synchronized (lock) {
					if (_loadingDlg == null) {
						_loadingDlg = new ProgressDialog(ChangePhoneNumberActivity.this);
						_loadingDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						_loadingDlg.setIcon(R.drawable.ajax_loader);
						_loadingDlg.setCancelable(true);
					}
					if (StringUtils.isNotEmpty(msg)) {
						_loadingDlg.setMessage(msg);
					} else {
						_loadingDlg.setMessage(getResources().getString(com.melmeza.base.R.string.please_wait));
					}
					// Avoids calling show on a dialog already showing; the message is still
					// refreshed.
					if (!_loadingDlg.isShowing()) {
						_loadingDlg.show();
					}
				}
			}
		});
	}

	/**
	 * 验证手机号是否合法
	 */
	public static boolean isMobileNO(String mobiles) {
		// Accepts exactly 11 digits with no '+' or dialing code, e.g. 13812345678 matches but
		// 15412345678 does not; the chosen country does not change this check.
		Pattern p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");

		Matcher m = p.matcher(mobiles);

		return m.matches();
	}
}

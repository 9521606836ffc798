/*
 * Account-protection settings screen with a switch drawn as two icons, only one of them visible at
 * a time, plus links to the common-device list and the login log. The icon shown at load comes
 * from the stored safe_state value. A tap sends the opposite ACCOUNT_STATE through
 * SafetyManager.save and, on success, swaps the icons and stores the new safe_state. Failures are
 * only logged, so the icons and the stored value stay as they were.
 */
package com.melmeza.cochat.setting.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.activity.LoginLogActivity;
import com.melmeza.echat.R;
import com.melmeza.function.manager.SafetyManager;

public class CountProtectActivity extends BaseActivity {

	private RelativeLayout rl_count_protect;
	private RelativeLayout rl_common_device;
	private RelativeLayout rl_login_log;
	private ImageView iv_open_protect;
	private ImageView iv_close_protect;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_count_protect);
		
		setBarTitle(getString(com.melmeza.base.R.string.count_protect_name));
		initView();
		// Only the exact string "true" shows protection as on; any other value, or none, keeps the
		// icon visibility set by the layout.
		String flag = KeyValueMgr.getValue("safe_state", "false");
		if(flag.equals("true")) {
			iv_close_protect.setVisibility(View.INVISIBLE);
			iv_open_protect.setVisibility(View.VISIBLE);
		}
	}

	private void initView() {
		rl_count_protect = findViewById(R.id.rl_count_protect);
		rl_common_device = findViewById(R.id.rl_common_device);
		rl_login_log = findViewById(R.id.rl_login_log);
		iv_open_protect = findViewById(R.id.iv_open_protect);
		iv_close_protect = findViewById(R.id.iv_close_protect);
		rl_count_protect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The visible icon stands for the current state. If the open icon is showing, the
				// tap turns protection off with ACCOUNT_STATE "2"; otherwise it turns protection
				// on with "1".
				if(iv_open_protect.getVisibility() == View.VISIBLE){
					final Bean bean = new Bean();
					bean.set("ACCOUNT_STATE", "2");
					SafetyManager.save(bean, new ShortConnHandler() {
						@Override
						public void onSuccess(OutBean outBean) {
							// Once the activity is finishing, the reply is dropped, so no views of
							// a closing screen are touched.
							if (isFinishing()) {
								return;
							}

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									iv_open_protect.setVisibility(View.INVISIBLE);
									iv_close_protect.setVisibility(View.VISIBLE);
								}
							});

							// Stored only after a successful save, so a failed request never
							// changes the saved state.
							KeyValueMgr.saveValue("safe_state", "false");
						}

						@Override
						public void onError(OutBean outBean) {
							if (isFinishing()) {
								return;
							}

							EMLog.e("ERROR,", outBean.getRealErrorMsg());
						}
					});
				}else {
					final Bean bean = new Bean();
					bean.set("ACCOUNT_STATE", "1");
					SafetyManager.save(bean, new ShortConnHandler() {


						@Override
						public void onSuccess(OutBean outBean) {
							if (isFinishing()) {
								return;
							}

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									iv_close_protect.setVisibility(View.INVISIBLE);
									iv_open_protect.setVisibility(View.VISIBLE);
									// Kept in step with the icons so that the next onCreate shows
									// protection as on.
									KeyValueMgr.saveValue("safe_state", "true");
								}
							});
						}

						@Override
						public void onError(OutBean outBean) {
							if (isFinishing()) {
								return;
							}

							EMLog.e("ERROR,", outBean.getRealErrorMsg());
						}
					});
				}
			}
		});
		rl_common_device.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CountProtectActivity.this, CommonDeviceActivity.class);
				startActivity(intent);
			}
		});
		rl_login_log.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CountProtectActivity.this, LoginLogActivity.class);
				startActivity(intent);
			}
		});
	}
}

/*
 * Screen that shows the user's and device's details, passed in as Intent extras, and submits a
 * device binding audit request when the register button is pressed. onCreate builds the rows
 * through createDeviceInfoView, which picks a divider position code for each row and hands it to
 * addItem. The button handler builds a Bean from the Intent, the session's device map and the
 * device UUID, then sends it through ShortConnection.doAct. On success the screen sets
 * RESULT_ADD_DEVICE_OK only when the server reports ADD_DEVICE_OK as 1, and it finishes whether
 * the call succeeds or fails.
 */
package com.melmeza.cochat.login.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.DeviceUtils;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMSessionManager;

/**
 * 用于对设备进行绑定注册的页面.
 */
public class DeviceRegisterActivity extends BaseActivity {

	final static private String TAG = "DeviceRegisterActivity";
	/**
	 * Result code returned to the caller when the server confirms that the binding audit record
	 * was added.
	 */
	final public static int RESULT_ADD_DEVICE_OK = 99;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_register);
		createDeviceInfoView();
		// A missing EXIST_BINDING extra defaults to 2. Only the value 1 shows the auditing
		// message, and any other value leaves its visibility as the layout sets it.
		int bindingOK = getIntent().getIntExtra("EXIST_BINDING", 2);
		if (bindingOK == 1) {
			findViewById(R.id.device_auditing_msg).setVisibility(View.VISIBLE);
		}

		Button okBtn = (Button) findViewById(R.id.btn_device_register);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bean param = new Bean();
				param.set("USER_CODE", getIntent().getStringExtra("USER_CODE"));
				// The device map from the session manager is merged after USER_CODE. DEVICE_ID and
				// LOGIN_NAME are set after the merge, so the UUID and the Intent's login name
				// replace any keys of the same name in that map.
				param.putAll(EMSessionManager.getInstance().createDeviceInfoMap());
				param.set("DEVICE_ID", DeviceUtils.getUUID(DeviceRegisterActivity.this));
				param.set("LOGIN_NAME", getIntent().getStringExtra("LOGIN_NAME"));
				ShortConnection.doAct("CC_DEVICE_BINDING_AUDIT", "addDeviceBindingAuditInfo", param,
						new ShortConnHandler() {
							@Override
							public void onSuccess(OutBean outBean) {
								// Without setResult the activity finishes with its default result,
								// so the caller can tell a confirmed add from any other outcome.
								if (outBean.getInt("ADD_DEVICE_OK") == 1)
									setResult(RESULT_ADD_DEVICE_OK);
								DeviceRegisterActivity.this.finish();
							}

							@Override
							public void onError(OutBean outBean) {
								DeviceRegisterActivity.this.finish();
								EMLog.e("ERROR,", outBean.getRealErrorMsg());
							}
						});
			}
		});

	}

	/**
	 * names and codes are parallel arrays: names[i] is the label shown and codes[i] is the Intent
	 * extra key read for its value. Both must keep the same length and order.
	 */
	private void createDeviceInfoView() {
		LinearLayout container = (LinearLayout) findViewById(R.id.device_info_container);
		// 以";"开头的名称表示新分组的第一项
		final String[] names = new String[] { "登录名", "姓名", "部门", "机构", ";设备ID", "型号", "操作系统", "是否越狱" };
		final String[] codes = new String[] { "LOGIN_NAME", "USER_NAME", "TDEPT_NAME", "ODEPT_NAME", "DEVICE_ID",
				"MODEL", "OS", "JAILBREAKING" };
		final int size = names.length;
		final StringBuilder position = new StringBuilder();
		// Each row gets a single-digit code: 0 for the first row, 1 for the first row of a new
		// group, 2 for a middle row and 3 for the last row of a group. For these eight names the
		// digits built are 02231223. The fourth row becomes 3 because the fifth name starts with
		// ';', and the last check is made first, so the final row always gets 3.
		for (int i = 0; i < size; i++) {
			String name = names[i];
			if (i + 1 == size)
				position.append(3);
			else if (name.startsWith(";")) {
				name = name.substring(1);
				position.append(1);
			} else if (i == 0)
				position.append(0);
			else if (names[i + 1].startsWith(";")) {
				position.append(3);
			} else
				position.append(2);

			// Exactly one digit is appended per pass, so substring(i, i + 1) is the digit that was
			// just appended.
			addItem(container, name, codes[i], Integer.parseInt(position.toString().substring(i, i + 1)));
		}
	}

	/**
	 * Inflates one label/value row and shows the divider lines that pos selects. For pos 1 it also
	 * adds a blank spacer row to the container before this row, and the spacer ends up directly
	 * above the row.
	 */
	private void addItem(LinearLayout container, String name, String key, int pos) {
		View view = View.inflate(this, R.layout.row_device_info, null);
		TextView nameView = (TextView) view.findViewById(R.id.device_info_name);
		nameView.setText(name);
		// The value comes from the Intent extra named by key. A missing extra leaves the layout's
		// default text in the value view.
		String value = getIntent().getStringExtra(key);
		if (value != null) {
			TextView valueView = (TextView) view.findViewById(R.id.device_info_value);
			valueView.setText(value);
		}
		EMLog.i(TAG, "=====>" + name + ", " + key + ", " + value + ", " + pos);
		if (pos == 0) {
			View line = view.findViewById(R.id.line_top);
			line.setVisibility(View.VISIBLE);
		} else if (pos == 1) {
			// 分组之间插入空白行
			View blank = View.inflate(this, R.layout.row_disc_app_list_blank_item, null);
			container.addView(blank);
			// 设置顶部分割线
			View line = view.findViewById(R.id.line_top);
			line.setVisibility(View.VISIBLE);
		} else if (pos == 2) {
			View line = view.findViewById(R.id.line_middle);
			line.setVisibility(View.VISIBLE);
		} else if (pos == 3) {
			View lineMiddle = view.findViewById(R.id.line_middle);
			lineMiddle.setVisibility(View.VISIBLE);
			View lineBottom = view.findViewById(R.id.line_bottom);
			lineBottom.setVisibility(View.VISIBLE);
		}
		container.addView(view);
	}
}

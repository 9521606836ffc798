/*
 * A debug screen that points the chat socket at another server address and tests the link.
 * onCreate saves the address in use under "src_ip". change() then applies the typed address, or
 * that saved one if the field is empty, calls ensureConnection and shows a toast for the result.
 */
package com.melmeza.cochat.debug.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMChat;

public class ChangeIPActivity extends BaseActivity {

	private EditText serverAddEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_change_ip);
		setBarTitle(com.melmeza.base.R.string.change_ip);

		// This runs before any edit, so an empty field in change() goes back to the address in use
		// when this screen was created.
		KeyValueMgr.saveValue("src_ip", ServiceContext.getSocketServer());
		serverAddEdit = (EditText) findViewById(R.id.ip_address);
	}

	public void change(View view) {
		String currentIP = serverAddEdit.getText().toString();
		if (StringUtils.isEmpty(currentIP)) {
			currentIP = KeyValueMgr.getValue("src_ip");
		}
		ServiceContext.setSocketServer(currentIP);
		// ensureConnection is called on the same thread as change(), and the boolean it returns
		// picks which toast to show.
		boolean connected = EMChat.getInstance().ensureConnection();
		if (connected) {
			ToastUtils.shortMsg("连接成功");
		} else {
			ToastUtils.shortMsg("链接失败");
		}

	}

}

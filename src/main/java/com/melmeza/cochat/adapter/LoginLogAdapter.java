/*
 * Lists login records from Bean rows, showing time, device model, OS and whether the login worked.
 * Rows reuse a tagged ViewHolder and otherwise inflate login_log_item.
 */
package com.melmeza.cochat.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;

import java.util.List;

public class LoginLogAdapter extends ArrayAdapter<Bean> {
	public LoginLogAdapter(BaseActivity context, int res,
                           List<Bean> workLogList) {
		super(context, res, workLogList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		}
		if (holder == null) {
			convertView = View.inflate(getContext(), R.layout.login_log_item, null);
			holder = new ViewHolder();
			convertView.setTag(holder);

			holder.latest_login_time = (TextView) convertView.findViewById(R.id.latest_login_time);
			holder.phone_model = (TextView) convertView.findViewById(R.id.phone_model);
			holder.phone_system = (TextView) convertView.findViewById(R.id.phone_system);
			holder.phone_action = (TextView) convertView.findViewById(R.id.phone_action);
		}

		Bean data = getItem(position);
		// Stores the row's id on the holder; nothing in this class reads it back.
		holder._PK_ = data.getId();

		holder.latest_login_time.setText(data.getStr("S_ATIME"));
		holder.phone_model.setText(data.getStr("MODEL"));
		holder.phone_system.setText(data.getStr("OS"));
		// Only a LOGIN_TYPE of exactly "1" shows success; any other value shows failure.
		if(data.getStr("LOGIN_TYPE").equals("1")){
			holder.phone_action.setText(com.melmeza.base.R.string.login_success);
		}else{
			holder.phone_action.setText(com.melmeza.base.R.string.login_fail);
		}
		return convertView;
	}

	private static class ViewHolder {
		TextView latest_login_time;
		TextView phone_model;
		TextView phone_system;
		TextView phone_action;
		/**
		 * 主键
		 */
		public String _PK_;
	}
}

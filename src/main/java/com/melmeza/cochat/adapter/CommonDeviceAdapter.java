/*
 * Binds device beans to rows of CommonDeviceActivity's device list, showing each bean's MODEL and
 * OS. Each row's marker image is shown or hidden by the stored SHOW_FLAG value. Its picture
 * depends on whether the row's DEVICE_ID is in the activity's picList, so the activity changes the
 * ticks by editing picList and refreshing the list.
 */
package com.melmeza.cochat.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.cochat.setting.activity.CommonDeviceActivity;
import com.melmeza.echat.R;

import java.util.List;

public class CommonDeviceAdapter extends ArrayAdapter<Bean> {
	public static String flag ;

	public ImageView mImageView;
	private CommonDeviceActivity activity;
	private int number;
	public CommonDeviceAdapter(CommonDeviceActivity activity, int resource, List<Bean> objects) {
		super(activity, resource, objects);
		this.activity=activity;
		// The item count is taken once, at construction.
		number=objects.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView != null)
		{
			holder = (ViewHolder) convertView.getTag();
		}
		if (holder == null) {
			convertView = View.inflate(getContext(), R.layout.common_device_item, null);
			holder = new ViewHolder();
			convertView.setTag(holder);
			holder.device_name = (TextView)convertView.findViewById(R.id.device_name);
			holder.device_os=(TextView)convertView.findViewById(R.id.device_os);
			holder.avatar_xuan=(ImageView) convertView.findViewById(R.id.avatar_xuan);
			// This field points only at the marker of the row inflated most recently.
			mImageView = holder.avatar_xuan;
			
		}

		Bean bean = getItem(position);
		// The primary key and device id are stored on the holder, so they can be read later from a
		// row's tag.
		holder._PK_ = bean.getId();
		//设备名称
		String moble=bean.getStr("MODEL");
		holder.device_name.setText(moble);
		//系统平台
		String os= bean.getStr("OS");
		holder.device_os.setText(os);
		
		//设备ID
		String deviceId =bean.getStr("DEVICE_ID");
		holder.deviceId =deviceId;
		
		// When SHOW_FLAG is unset, the default "NO" hides the marker; any other value shows it.
		if (KeyValueMgr.getValue("SHOW_FLAG", "NO").equals("NO")) {
			holder.avatar_xuan.setVisibility(View.GONE);
		} else {
			holder.avatar_xuan.setVisibility(View.VISIBLE);
		}
		
		
		// Both branches set an image, so a recycled row never keeps the previous device's selected
		// state.
		if(activity.picList.contains(getItem(position).getStr("DEVICE_ID")))
			holder.avatar_xuan.setImageResource(R.drawable.selected);
		else
			holder.avatar_xuan.setImageResource(R.drawable.normal);
		
		return convertView;
	}


	private static class ViewHolder {
		TextView device_name;
		TextView device_os;
		String deviceId;
		public String _PK_;
		ImageView avatar_xuan;

		
	}
	
}

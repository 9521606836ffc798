/*
 * Binds a list of EMAppDef entries to rows showing each app's icon and name. It reuses each row's
 * Holder and hides the divider under the last row, so the list ends without a trailing line.
 */
package com.melmeza.cochat.app.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.adapter.BaseArrayAdapter;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.utils.ImageLoaderUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.app.service.EMAppDef;

import java.util.List;

public class AppForServAdapter extends BaseArrayAdapter<EMAppDef> {

	public AppForServAdapter(BaseActivity activity, int resource, List<EMAppDef> objects) {
		super(activity, resource, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view with no Holder tag is treated like no view at all, and a fresh row is
		// inflated from the layout resource given to the constructor.
		Holder h = null;

		if (null != convertView) {
			h = (Holder) convertView.getTag();
		}

		if (null == h) {
			h = new Holder();
			convertView = mInflater.inflate(mResource, parent, false);
			convertView.setTag(h);
			h.img = (ImageView) convertView.findViewById(R.id.img);
			h.text = (TextView) convertView.findViewById(com.melmeza.R.id.text);
			h.line = convertView.findViewById(R.id.line);
		}

		EMAppDef appDef = getItem(position);
		
		String url = ImagebaseUtils.getImageUrl(appDef.getImg());
		ImageLoaderUtils.displayImage(url, h.img, ImagebaseUtils.getAppImageOptions(), ImageLoaderParam.getIconImageParam());
		h.text.setText(appDef.getName());

		// Visibility is set in both branches because a recycled row may carry the last row's
		// hidden divider into a middle position.
		if(position == this.getCount() -1){
			h.line.setVisibility(View.GONE);
		}else{
			h.line.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}

	static class Holder {
		ImageView img;
		TextView text;
		View line;
	}
}

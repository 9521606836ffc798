/*
 * Fills a grid of EMAppDef entries, each showing its name, a rounded icon, a marker when its
 * ACCESS_URL is "#", and an unread badge or red dot from RedFlagEventMgr. getView reuses a
 * recycled view through the gridHolder stored in its tag. displayRedFlag resets both badges before
 * deciding which one, if any, to show.
 */
package com.melmeza.cochat.discovery;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.adapter.BaseArrayAdapter;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.echat.R;
import com.melmeza.function.app.service.EMAppDef;
import com.melmeza.function.dis.EMRedFlagEvent;
import com.melmeza.function.dis.RedFlagEventMgr;

import java.util.List;

public class AppGridAdapter extends BaseArrayAdapter<EMAppDef> {
	public AppGridAdapter(Activity context,
			int resource, List<EMAppDef> objects) {
		super(context, resource, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		gridHolder holder = null;
		// A recycled view's tag holds its gridHolder; a null view or tag falls through to
		// inflating a new row.
		if(convertView != null){
			holder = (gridHolder)convertView.getTag();
		}
		
		if(holder == null){
			convertView = View.inflate(this.getContext(), mResource, null);

			holder = new gridHolder();
			holder.view = (TextView)convertView.findViewById(R.id.disc_app_grid_item_text);
			holder.image = (ImageView)convertView.findViewById(R.id.disc_app_grid_item_img);
			holder.unreadTextView = (TextView)convertView.findViewById(R.id.disc_app_grid_item_unread);
			holder.redFlagView = convertView.findViewById(R.id.disc_app_grid_item_redflag);
			holder.mark_img= (ImageView)convertView.findViewById(R.id.mark_img);
			convertView.setTag(holder);
		}
		
		EMAppDef appDef = getItem(position);
		holder.view.setText(appDef.getName());


		String uri = ImagebaseUtils.getImageUrl(appDef.getImg());
		ImageLoaderService.getInstance().displayImage(uri, holder.image, ImagebaseUtils.getRoundedOptions(90), ImageLoaderParam.getIconImageParam());
        convertView.setEnabled(false);
        convertView.setFocusable(false);
		displayRedFlag(holder, appDef);
		// Putting "#" first in the comparison keeps a null ACCESS_URL on the hidden branch.
		if("#".equals(appDef.getStr("ACCESS_URL"))){
			holder.mark_img.setVisibility(View.VISIBLE);//如果是不可点击的应用，显示一个标志
		} else {
			holder.mark_img.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	protected void displayRedFlag(gridHolder holder, EMAppDef appDef){
		EMRedFlagEvent redFlagEvent = RedFlagEventMgr.instance().getRedFlagEventByApp(appDef);
		// Both badges are hidden first because rows are recycled; when the app has no event, they
		// stay hidden.
		holder.unreadTextView.setVisibility(View.GONE);
		holder.redFlagView.setVisibility(View.GONE);
		if(redFlagEvent != null){
			Log.i("hongdian", "displayRedFlag: "+appDef.getCode()+"=="+appDef.getCode()+"=="+redFlagEvent.getUnread());
			// A positive unread count takes priority: the number is shown and the red dot stays
			// hidden even if hasRedFlag is true. For example, unread 3 shows "3", while unread 0
			// with hasRedFlag shows only the dot.
			if(redFlagEvent.getUnread() > 0){
				holder.unreadTextView.setVisibility(View.VISIBLE);
				if(redFlagEvent.getUnread() >= 100){
					holder.unreadTextView.setText(String.valueOf(redFlagEvent.getUnread()));
				}
				else{
					holder.unreadTextView.setText(String.valueOf(redFlagEvent.getUnread()));
				}
			}
			else{
				if(redFlagEvent.hasRedFlag()){
					holder.redFlagView.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * Caches the row's child views so each bind skips the findViewById lookups.
	 */
	public class gridHolder
	{
		TextView view;
		ImageView image;
		TextView unreadTextView;
		View redFlagView;
		ImageView mark_img;
	}

}

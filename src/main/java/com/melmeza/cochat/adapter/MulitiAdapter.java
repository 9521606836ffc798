/*
 * Shows one list with contacts first and groups after them. Positions below userList.size() are
 * EMOrgAddress contacts (view type 0); the rest index groupList after that size is subtracted
 * (view type 1). Both types inflate row_group into the same ViewHolder, but the two view types
 * keep recycled rows within their own kind. A section label appears only on the first contact and
 * the first group. Both lists are kept by reference, so changes by the caller show only after
 * notifyDataSetChanged.
 */
package com.melmeza.cochat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMOrgAddress;
import com.melmeza.function.groups.EMGroup;

import java.util.List;

/**
 * 联系人与群聊列表
 */
public class MulitiAdapter extends BaseAdapter {

	private List<EMOrgAddress> userList;
	private List<EMGroup> groupList;
	private Context mContext;
	private LayoutInflater mInflater;

	public MulitiAdapter(Context context,List<EMOrgAddress> userList,List<EMGroup> groupList) {
		mContext = context;
		this.userList=userList;
		this.groupList=groupList;
		mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// With 3 contacts and 2 groups, positions 0 to 2 return 0 and positions 3 to 4 return 1.
		if(position<userList.size()){
			return 0;
		}else{
			return 1;
		}
	}
	
	@Override
	public int getCount() {
		return userList.size()+groupList.size();
	}

	@Override
	public Object getItem(int position) {
		if(position<userList.size()){
			return userList.get(position);
		}else{
			// With 3 contacts, position 4 returns groupList.get(1).
			return groupList.get(position-userList.size());
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A recycled convertView comes from the same view type, so its tag is a ViewHolder for
		// this layout.
		if(getItemViewType(position)==0){	
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.row_group, null);

				holder.img_avater = (ImageView) convertView.findViewById(R.id.avatar);
				holder.memberCount = (TextView) convertView.findViewById(R.id.memberCount);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.tv_type = (TextView) convertView.findViewById(R.id.tv_type);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The "联系人" (contacts) header appears only at position 0. Other rows hide it, which
			// also clears a header left on a recycled row.
			if(position==0){
				holder.tv_type.setVisibility(View.VISIBLE);
				holder.tv_type.setText("联系人");
			}else{
				holder.tv_type.setVisibility(View.GONE);
			}

			EMOrgAddress contact=(EMOrgAddress)getItem(position);				
			// Contacts hide the member count. The avatar is loaded by org address id, and the
			// contact name feeds the placeholder.
			holder.memberCount.setVisibility(View.GONE);
			holder.name.setText(contact.getName());
			String _imageurl = ImagebaseUtils.getUserIconUrl(contact.getOrgAddId());
			ImageLoaderParam imageParam = ImageLoaderParam.getIconImageParam();
			ImageLoaderService.getInstance().displayImage(_imageurl, holder.img_avater, ImagebaseUtils.getUserImageOptions(contact.getName(), holder.img_avater, BuildConfig.userImageOptionsShowtextNum), imageParam);
		}else if(getItemViewType(position)==1){		
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.row_group, null);
				holder.img_avater = (ImageView) convertView.findViewById(R.id.avatar);
				holder.memberCount = (TextView) convertView.findViewById(R.id.memberCount);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.tv_type = (TextView) convertView.findViewById(R.id.tv_type);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// The first group sits at userList.size(); with no contacts that is position 0, and
			// only the "群聊" (group chats) header shows.
			if(position==userList.size()){
				holder.tv_type.setVisibility(View.VISIBLE);
				holder.tv_type.setText("群聊");
			}else{
				holder.tv_type.setVisibility(View.GONE);
			}
	
			EMGroup group = (EMGroup) getItem(position);
			
			// Shown as, for example, "(12人)". Group rows never hide this view, and the contact
			// rows that hide it are recycled only among themselves.
			holder.memberCount.setText("("+group.getAffiliationsCount()+"人)");
			holder.name.setText(group.getName());		
			String _imageurl = ImagebaseUtils.getGroupIconUrl(group.getGroupImg());
			ImageLoaderParam imageParam = ImageLoaderParam.getIconImageParam();
			ImageLoaderService.getInstance().displayImage(_imageurl, holder.img_avater, ImagebaseUtils.getGroupImageOptions(), imageParam);		
		}
		
		return convertView;
	}

	/**
	 * Caches the four row views so a recycled row skips findViewById.
	 */
	class ViewHolder {
		ImageView img_avater;
		TextView memberCount;
		TextView name;
		TextView tv_type;
	}

}

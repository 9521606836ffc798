/*
 * Lists channel beans grouped under SIDE_LETTER headers and implements SectionIndexer so an index
 * bar can jump between letters. getSections rebuilds the map from each section index to its first
 * list position. getPositionForSection and getSectionForPosition only read that map, so
 * getSections must run before either. Beans should arrive ordered by SIDE_LETTER, since headers
 * compare each row with its predecessor and sections take first occurrences.
 */
package com.melmeza.cochat.inforportal.adapter;

import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.melmeza.base.adapter.BaseArrayAdapter;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.utils.ImageLoaderUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.app.service.AppDefMgr;
import com.melmeza.function.app.service.EMAppDef;

import java.util.ArrayList;
import java.util.List;

public class NewsInterestAdapter  extends BaseArrayAdapter<Bean> implements SectionIndexer {

	public NewsInterestAdapter(BaseActivity activity, List<Bean> list){
		super(activity, 0, list);
	}

	public void notifyDataSetChanged(List<EMAppDef> list){
		// Change notification is turned off so that clear and addAll do not each refresh the list;
		// the single notifyDataSetChanged call below refreshes once.
		setNotifyOnChange(false);
		clear();
		addAll(list);
		notifyDataSetChanged();
	}

	@Override
	public Object[] getSections() {
		// Example: letters A, A, B, C, C give sections [A, B, C] and the map {0→0, 1→2, 2→3}.
		sectionMap = new SparseIntArray();
		List<String> tagList = new ArrayList<String>();
		List<Bean> list = getDisplayList();
		for(int i=0;i<list.size();i++){
			Bean data = list.get(i);
			String tag = data.getStr("SIDE_LETTER");
			if(!tagList.contains(tag)){
				tagList.add(tag);
				sectionMap.put(tagList.indexOf(tag), i);
			}
		}
		return tagList.toArray(new String[tagList.size()]);
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		// A section index missing from the map yields 0, the first position.
		return sectionMap.get(sectionIndex);
	}

	@Override
	public int getSectionForPosition(int position) {
		int section = 0;
		// Keys are ascending and their start positions grow with them, so the last start not
		// beyond position wins; with the map above, position 4 gives section 2.
		for(int i=0;i<sectionMap.size();i++){
			if(sectionMap.valueAt(i) <= position){
				section = sectionMap.keyAt(i);
			}
		}
		return section;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// A recycled view without a tag is treated like no view and replaced.
		if(convertView==null || convertView.getTag()==null){
			convertView = View.inflate(activity, R.layout.app_news_interest_item, null);
			holder = new Holder();

			holder.avatar = (ImageView)convertView.findViewById(R.id.avatar);

			holder.name = (TextView)convertView.findViewById(R.id.name);
			holder.header = (TextView)convertView.findViewById(R.id.header);
			convertView.setTag(holder);
		}else{
			holder = (Holder)convertView.getTag();
		}

		if(position < getCount()){
			Bean data = getItem(position);
			holder._PK_ = data.getId();

			// A header shows only on the first row of each letter group.
			if(position == 0){
				holder.header.setVisibility(View.VISIBLE);
				holder.header.setText(data.getStr("SIDE_LETTER"));
			}else{
				Bean preData = getItem(position-1);
				if(!data.getStr("SIDE_LETTER").equals(preData.getStr("SIDE_LETTER"))){
					holder.header.setVisibility(View.VISIBLE);
					holder.header.setText(data.getStr("SIDE_LETTER"));
				}else{
					holder.header.setVisibility(View.GONE);
				}
			}


            //小头像
				String str="APP_"+data.getStr("CHANNEL_ID");
			// The icon key is CHANNEL_ID with an APP_ prefix, and a .png suffix is appended to the
			// resolved URL.
			String url = ImagebaseUtils.getImageUrl(AppDefMgr.instance().getImg(str));
            url=url+".png";
            ImageLoaderUtils.displayImage(url, holder.avatar, ImagebaseUtils.getAppImageOptions(),ImageLoaderParam.getIconImageParam());
			holder.avatar.setVisibility(View.GONE);

			StringBuilder builder =new StringBuilder();
			String channelName=data.getStr("CHANNEL_NAME");
			builder.append(channelName);
			holder.name.setText(channelName);

		}

		return convertView;
	}

	public static class Holder{
		public String _PK_;
		public ImageView avatar;
		public TextView name;
		public TextView header;
	}

	/**
	 * Null until getSections first runs.
	 */
	private SparseIntArray sectionMap;
}

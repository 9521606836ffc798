/*
 * Builds the rows of a contact detail screen from beans that carry "type", "name" and "value"
 * keys. A reused row keeps its holder in the view tag, so only new rows inflate the layout. A
 * "type" of "-1" makes a plain section title on the common background with the value and image
 * hidden; every other type shows the name, its value, the image and a white selectable background.
 */
package com.melmeza.cochat.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.echat.R;

import java.util.ArrayList;

public class ContactInfoAdapter extends ArrayAdapter<Bean>{

	private Context context;
	private LayoutInflater layoutInflater;

	public ContactInfoAdapter(Context context, int resource, ArrayList<Bean> beans) {
		super(context, resource, beans);
		this.context = context;
	}

    private static class InfoViewHolder {
    	TextView infoText;
    	TextView infoValue;
    	ImageView putinImg;
    }
	/**
	 * View.setBackground needs API level 16, which is why the method is marked for Jelly Bean.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		InfoViewHolder holder = null;
		if (convertView != null) {
			holder = (InfoViewHolder) convertView.getTag();
		}
		// 要创建新的 holder
		if (holder == null) {
			convertView = View.inflate(getContext(), R.layout.row_contact_info, null); // 载入一个条目
			holder = new InfoViewHolder();
			convertView.setTag(holder);
			holder.infoText = ((TextView) convertView.findViewById(R.id.info_text));
			holder.infoValue = ((TextView) convertView.findViewById(R.id.info_value));
			holder.putinImg = ((ImageView) convertView.findViewById(R.id.putin_img));
		}
		
		// Every row resets text colour, visibility and background, so a recycled title row never
		// leaks its style into a value row.
		Bean bean = getItem(position);
		
		if("-1".equals(bean.getStr("type"))){
			holder.infoText.setText(bean.getStr("name"));
        	holder.infoText.setTextColor(Color.BLACK);
        	holder.putinImg.setVisibility(View.GONE);
        	holder.infoValue.setVisibility(View.GONE);
        	convertView.setBackground(getContext().getResources().getDrawable(R.color.common_bg));
		}else if("0".equals(bean.getStr("type"))){
			holder.infoText.setText(bean.getStr("name"));
        	holder.infoValue.setText(bean.getStr("value"));
        	holder.infoText.setTextColor(getContext().getResources().getColor(R.color.contact_text));
        	holder.putinImg.setVisibility(View.VISIBLE);
        	holder.infoValue.setVisibility(View.VISIBLE);
        	convertView.setBackground(getContext().getResources().getDrawable(R.drawable.text_white_selector));
		}else{
			holder.infoText.setText(bean.getStr("name"));
        	holder.infoValue.setText(bean.getStr("value"));
        	holder.infoText.setTextColor(getContext().getResources().getColor(R.color.contact_text));
        	holder.putinImg.setVisibility(View.VISIBLE);
        	holder.infoValue.setVisibility(View.VISIBLE);
        	convertView.setBackground(getContext().getResources().getDrawable(R.drawable.text_white_selector));
		}
		return convertView;
	}
	

}

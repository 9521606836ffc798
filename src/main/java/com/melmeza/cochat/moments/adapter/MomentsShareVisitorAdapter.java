/*
 * Shows one row per selectable option of the share screen, each built from a Bean read through its
 * TEXT, SELECTED, VALUE and TAG_ID keys. getView shows the option text, a caption picked by
 * position from the activity's getDataStr array, and a selected icon for flagged entries. select
 * collects the TAG_ID of every entry flagged SELECTED.
 */
package com.melmeza.cochat.moments.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.cochat.moments.activity.MomentsShareVisitorActivity;
import com.melmeza.cochat.widget.SelectImageVIew;
import com.melmeza.echat.R;

import java.util.ArrayList;
import java.util.List;

public class MomentsShareVisitorAdapter extends BaseAdapter {
	protected List<Bean> dataList;
	MomentsShareVisitorActivity activity;
	
	public MomentsShareVisitorAdapter(MomentsShareVisitorActivity activity,List<Bean> dataList) {		
		this.dataList = dataList;
		this.activity = activity;
	}
	
	public List<String> select(){
		List<String> as = new ArrayList<String>();
		// The result follows dataList order; an empty or unselected list gives an empty list, not
		// null.
		for(Bean select :dataList){
			if(select.getBoolean("SELECTED")){
				as.add(select.getStr("TAG_ID") );
			}
		}
		return as;
	}
	
	@Override
	public Bean getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call, so the selected icon only needs setting, never
		// clearing.
		View rowView = View.inflate(activity, R.layout.row_moments_share_visitor, null);
		SelectImageVIew selectImgView = (SelectImageVIew) rowView.findViewById(R.id.selectImg);
		TextView selectTextView = (TextView) rowView.findViewById(R.id.selectText);		
		TextView conditonTextView = (TextView) rowView.findViewById(R.id.conditonText);
		
		Bean bean = getItem(position);
		String text = bean.getStr("TEXT");
		boolean selected = bean.getBoolean("SELECTED");
		int value = bean.getInt("VALUE");
		
		selectTextView.setText(text);
		selectTextView.setTag(value);
		String[] dataStr = activity.getDataStr();
		// dataStr needs at least getCount entries: row 2 shows dataStr[2], and a shorter array
		// throws ArrayIndexOutOfBoundsException.
		conditonTextView.setText(dataStr[position]);
		
		if(selected){
			selectImgView.setMyImageDrawable(activity.getResources().getDrawable(R.drawable.selected));
		}
		
		return rowView;
	}
}

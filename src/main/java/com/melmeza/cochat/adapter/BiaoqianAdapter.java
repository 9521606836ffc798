/*
 * List adapter that shows each Bean as a row with its TEXT label and a selected marker, followed
 * by one extra fixed row at the end.
 */
package com.melmeza.cochat.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.cochat.moments.activity.MomentsShareVisitorActivity;
import com.melmeza.cochat.moments.adapter.MomentsShareVisitorAdapter;
import com.melmeza.echat.R;

import java.util.List;

public class BiaoqianAdapter extends MomentsShareVisitorAdapter
{
	MomentsShareVisitorActivity activity;
	public BiaoqianAdapter(MomentsShareVisitorActivity activity, List<Bean> data) {
		super(activity, data);
		this.activity = activity;
	}

	@Override
	public int getCount() {
		// One more than the data size, to make room for the trailing row; with empty data, only
		// that row shows.
		return dataList.size()+1;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		
		// The last position equals dataList.size(). With three beans, positions 0 to 2 are data
		// rows and position 3 is the trailing row.
		if(position == getCount()-1)
		{
			convertView = LayoutInflater.from(activity).inflate(R.layout.bianjiwodefenzu, null);
			return convertView;
		}
		
		View view = LayoutInflater.from(activity).inflate(R.layout.row_moments_share_visitor2, null);
		ImageView selectImgView = (ImageView) view.findViewById(R.id.selectImg);
		TextView selectTextView = (TextView) view.findViewById(R.id.selectText);
		TextView conditionTextView = (TextView) view.findViewById(R.id.conditonText);

		Bean bean = getItem(position);
		String text = bean.getStr("TEXT");
		boolean selected = bean.getBoolean("SELECTED");
		int value = bean.getInt("VALUE");
		selectTextView.setText(text);
		selectTextView.setTag(value);
		// Only a selected bean changes the image; otherwise the layout's own image stays.
		if (selected)
		{
			selectImgView.setImageResource(R.drawable.selected);
		}

		return view;
	}

}

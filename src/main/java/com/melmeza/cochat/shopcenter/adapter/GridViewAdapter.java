/*
 * Shows category names in a grid and highlights one selected cell. changeState stores the selected
 * position and redraws the grid. getView gives that cell the grid_shap_two background with white
 * text, and every other cell grid_shap_one with black text.
 */
package com.melmeza.cochat.shopcenter.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.cochat.shopcenter.entity.ApplyTypeEntity;
import com.melmeza.echat.R;

import java.util.List;

public class GridViewAdapter extends BaseAdapter {
	private Context mContext;
	private String type_Name;
	private String type_id;
	private List<ApplyTypeEntity> mList;

	public GridViewAdapter(Context context, List<ApplyTypeEntity> list) {
		this.mContext = context;
		this.mList = list;
	}

	@Override
	public int getCount() {
		// A null list counts as empty here.
		return mList != null ? mList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mList != null ? mList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return mList != null ? position : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view is inflated on each call; convertView is not reused.
		View view = View.inflate(mContext, R.layout.item_gridview, null);// 分类下的布局文件
		RelativeLayout mRelativeLayout = (RelativeLayout) view.findViewById(R.id.ll);
		TextView textView = (TextView) view.findViewById(R.id.tv);
		type_Name = mList.get(position).getTYPE_NAME();
		textView.setText(type_Name);
		// 判断点击的item的背景
		if (selectorPosition == position) {
			mRelativeLayout.setBackgroundResource(R.drawable.grid_shap_two);
			textView.setTextColor(Color.parseColor("#FFFFFF"));
		} else {
			mRelativeLayout.setBackgroundResource(R.drawable.grid_shap_one);
			textView.setTextColor(Color.parseColor("#000000"));
		}
		return view;
	}

	/**
	 * Defaults to 0, so the first cell is highlighted until changeState is called; a position
	 * outside the list highlights no cell.
	 */
	private int selectorPosition;

	public void changeState(int pos) {
		selectorPosition = pos;
		this.notifyDataSetChanged();
	}

	/**
	 * Redraws the grid without changing the selection.
	 */
	public void notifyData() {
		this.notifyDataSetChanged();
	}

}

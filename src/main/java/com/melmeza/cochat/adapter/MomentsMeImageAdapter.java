/*
 * Shows up to four moment images, each in a new ImageView loaded at size "200" from an image key
 * and sized from the parent's layout params. With one or two images each takes the full parent
 * height; with three or four each takes half. With three, the last image gets the parent's full
 * width.
 */
package com.melmeza.cochat.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.utils.ImageLoaderUtils;
import com.melmeza.base.utils.ImagebaseUtils;

import java.util.List;

public class MomentsMeImageAdapter extends BaseAdapter{
	Context context;
	List<String> dataList;

	public MomentsMeImageAdapter(Context _context,List<String> _dataList){
		dataList = _dataList;
		context = _context;
	}
	@Override
	public String getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public int getCount() {
		// Capped at 4, so keys beyond the fourth in dataList are never shown.
		return dataList.size() <= 4 ? dataList.size() : 4;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view is built on every call; convertView is never reused.
		ImageView imageView = new ImageView(context);
		ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
		imageView.setAdjustViewBounds(true);

		int parentH = parent.getLayoutParams().height;
		int w = ViewGroup.LayoutParams.MATCH_PARENT;
		int h = parentH;

		// 超过两张时，高度为父容器的一半
		if(getCount() > 2){
			h = parent.getLayoutParams().height/2;

			// 单数时最后一张占满宽度
			if(position == getCount() - 1){
				if(getCount() % 2 == 1){
					w = parent.getLayoutParams().width;
				}
			}
		}
		String imgPk = dataList.get(position);
		String _imageurl = ImagebaseUtils.getImageUrl(imgPk,"200");

		//使用框架加载图片
		ImageLoaderUtils.displayImage(_imageurl, imageView, ImagebaseUtils.getMomentDefaultOptions() ,ImageLoaderParam.getMomentsImageParam());

		imageView.setScaleType(scaleType);
		imageView.setLayoutParams(new AbsListView.LayoutParams(w ,h));

		return imageView;
	}

}

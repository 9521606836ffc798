/*
 * Backs the photo grid of the moment-sharing screen: each entry is a local image path, and while
 * fewer than MAX paths are held a trailing null entry stands for the "+" add cell. The constructor
 * and setDataList append that null to the list they are given, and getDataList strips it before
 * the paths go back out. getView loads each image and opens a full-screen viewer on tap unless a
 * drag is running. The drag grid calls setHideItem, reorderItems and deleteItem to hide the
 * dragged cell, move a path and remove one.
 */
package com.melmeza.cochat.moments.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.cochat.adapter.DragGridBaseAdapter;
import com.melmeza.cochat.moments.activity.MomentsShareActivity;
import com.melmeza.cochat.ui.activity.ImageViewActivity;
import com.melmeza.echat.R;

import java.util.Collections;
import java.util.List;

public class MomentsSharePhotoAdapter extends BaseAdapter implements DragGridBaseAdapter {
	/**
	 * Cap on photos: the null "+" slot is appended only while the list holds fewer than this many
	 * entries, so a full grid of 9 shows no add cell.
	 */
	public final int MAX = 9;//此适配器所控制的GridView的MAX
	
	MomentsShareActivity shareActivity;
	List<String> dataList;
	
	public MomentsSharePhotoAdapter(MomentsShareActivity activity,List<String> dataList) {
		// The caller's list is changed in place: with 3 paths it becomes 4 entries, the last null;
		// with 9 it stays as it is.
		if(dataList.size()<MAX){
			dataList.add(null);
		}
		this.dataList = dataList;
		this.shareActivity = activity;
	}
	
	/**
	 * -1 means no cell is hidden; getView makes the row at this position invisible, leaving a gap
	 * while its content is dragged.
	 */
	public int mHidePosition = -1;

	/**
	 * 隐藏GridView中指定位置的item（拖拽时使用），<br/>
	 * 在 {@link #getView} 中对 {@link View#INVISIBLE} 和 {@link View#VISIBLE} 进行处理 <br/>
	 * @param position
	 */
	@Override
	public void setHideItem(int position) {
		mHidePosition = position;
		this.notifyDataSetChanged();
	}
	
	public void setDataList(List<String> newDataList) {
		// Removes the placeholder from the list being replaced, then gives the new list its own
		// trailing null if it has room.
		if(dataList.contains(null)){
			dataList.remove(null);		
		}
		if(newDataList.size()<MAX){
			newDataList.add(null);
		}
		this.dataList = newDataList;
	}

	public List<String> getDataList() {
		// Removes the "+" placeholder from the held list itself, so after this call getCount no
		// longer counts the add cell until setDataList adds it again.
		if(dataList.contains(null)){
			dataList.remove(null);
		}
		return dataList;
	}

	@Override
	public String getItem(int position) {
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is not reused, so the listener and
		// visibility are set fresh each time.
		View rowView = LayoutInflater.from(shareActivity).inflate(
				R.layout.row_moments_share_image, null);
		final ImageView imageView = (ImageView) rowView
				.findViewById(com.melmeza.R.id.image);
		
		if (!isAddBtn(position)) {// 如果是最后一个+号图标则不操作
			ImageLoaderService.getInstance().displayImage(ImagebaseUtils.getLocalImageUrl(dataList.get(position)), imageView,
					ImageLoaderParam.getMomentsImageParam());
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taps are ignored while the grid is dragging, and also when the only entry is
					// the placeholder.
					if (!shareActivity.getDragGridViewIsDrag() && dataList.size() > 1) {
						int imageCount = 0;
						// Example: paths A,B plus the null give size 3, so imageCount is 2 and the
						// viewer gets [A,B]; a full list of 9 paths passes all 9.
						if(dataList.get(dataList.size() - 1) == null){//最后一个为空，说明还有可能还不足9个
							imageCount = dataList.size() - 1;//所以不能真的将最后一个算进ImageViewActivity
						} else {//数组刚好满了9个，不增加null项了
							imageCount = dataList.size();
						}
						String[] imgArr = new String[imageCount];
						for (int i = 0; i < imgArr.length; i ++) {
							imgArr[i] = ImagebaseUtils.getLocalImageUrl(dataList.get(i));
						}
						Intent imgViewIntent = new Intent(shareActivity, ImageViewActivity.class);
						imgViewIntent.putExtra("FILE_URL",imgArr);
						// INDEX is the tapped grid position, which matches the array index because
						// the placeholder is always last.
						imgViewIntent.putExtra("INDEX", position);
						imgViewIntent.putExtra("IMAGE_PARAM_TYPE_KEY",
								ImageViewActivity.IMAGE_PARAM_TYPE.MOMENTS);
						shareActivity.startActivity(imgViewIntent);
						shareActivity.overridePendingTransition(R.anim.fade_in,
								R.anim.fade_out);
					}
				}
			});
		}

		// Compared on every call, so clearing mHidePosition to -1 and refreshing makes the dragged
		// cell visible again.
		if (position == mHidePosition) {
			rowView.setVisibility(View.INVISIBLE);
		} else {
			rowView.setVisibility(View.VISIBLE);
		}
		return rowView;
	}

	/** 是否是“+”按钮对应的item */
	public boolean isAddBtn(int position) {
		// Relies on null appearing only as the trailing placeholder.
		return getItem(position) == null;
	}
	
	@Override
	public void reorderItems(int oldPosition, int newPosition) {
        // Negative positions leave the list untouched.
        if(oldPosition <0 || newPosition < 0){
        	return;
        }
		String temp = dataList.get(oldPosition);
		// Adjacent swaps carry the moved path to its target while shifting the others by one: old
		// 0, new 2 on [A,B,C] gives [B,A,C], then [B,C,A]; the final set writes A where it already
		// sits.
		if (oldPosition < newPosition) {
			for (int i = oldPosition; i < newPosition; i++) {
				Collections.swap(dataList, i, i + 1);
			}
		} else if (oldPosition > newPosition) {
			for (int i = oldPosition; i > newPosition; i--) {
				Collections.swap(dataList, i, i - 1);
			}
		}
		dataList.set(newPosition, temp);
	}
	
	@Override
	public void deleteItem(int deletePosition) {
		// setDataList then re-applies the placeholder rule on the same list: deleting 0 from
		// [A,B,null] leaves [B,null], the null is removed and added back; deleting from a full 9
		// leaves 8 and adds the "+" cell.
		if (dataList != null && deletePosition < dataList.size()) {
			dataList.remove(deletePosition);
			setDataList(dataList);
			notifyDataSetChanged();
		}
	}
}

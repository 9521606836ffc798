/*
 * Lists AMap PoiItem results, one row each, and marks a single chosen row with a check image. Row
 * 0 always reads "[位置]" instead of its POI title. Every row shows an address built from city,
 * district and snippet.
 */
package com.melmeza.cochat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.melmeza.echat.R;

import java.util.List;

public class PositionsAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<PoiItem> poiItemList;
	/**
	 * The index of the checked row. It defaults to 0, so the first row is checked until
	 * setCheckPosition changes it.
	 */
	private int checkPosition = 0 ;
	private Context mContext ;

	public PositionsAdapter(List<PoiItem> poiItemList , Context context) {
		this.poiItemList = poiItemList;
		mContext = context;
		this.inflater = LayoutInflater.from(mContext);
	}

    /**
     * Only stores the index; the list redraws the check marks once the caller notifies the adapter
     * that data changed.
     */
    public void setCheckPosition(int i){
        checkPosition = i ;
    }

	@Override
	public int getCount() {
		return poiItemList.size();
	}

	@Override
	public Object getItem(int position) {
		return poiItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView,
			final ViewGroup parent) {
	
		ViewHolder holder;
		// The first row inflated creates the holder and stores it as the view tag; recycled views
		// reuse that holder.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.points_list_item,
					parent, false);
			holder.img_sure = (ImageView) convertView
					.findViewById(R.id.img_sure);
			holder.tv_address = (TextView) convertView
					.findViewById(R.id.tv_address);
			holder.tv_position = (TextView) convertView
					.findViewById(R.id.tv_position);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		PoiItem item = poiItemList.get(position);

        // Each bind sets the check visibility explicitly, so a recycled view never keeps a stale
        // mark.
        if(position == checkPosition){
            holder.img_sure.setVisibility(View.VISIBLE);
        }else{
            holder.img_sure.setVisibility(View.GONE);
        }

		// Row 0 is labelled with the fixed "[位置]" text whatever its POI title is.
		if(position == 0){
			holder.tv_position.setText("[位置]");
		}
		else{
			holder.tv_position.setText(item.getTitle());
		}

		// Parts are joined with no separator and a null part adds nothing; city "A", district "B"
		// and snippet null give "AB".
		StringBuilder sb = new StringBuilder();
		sb.append(item.getCityName() == null ? "" : item.getCityName());
		sb.append(item.getAdName() == null ? "" : item.getAdName());
		sb.append(item.getSnippet() == null ? "" : item.getSnippet());
		holder.tv_address.setText(sb);

		return convertView;
	}

	class ViewHolder {
		ImageView img_sure;
		TextView tv_position;
		TextView tv_address;
	}

}

/*
 * Lists groups to share a moment with. Each row is inflated fresh and shows the group name, the
 * member count and up to six member avatars. Group beans supply GROUP_NAME and GROUP_MEMBERS;
 * member beans supply MEMBER_CODE for the avatar URL and MEMBER_NAME for the placeholder image
 * options.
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
import com.melmeza.base.bean.Bean;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.utils.ImageLoaderUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.cochat.moments.MomentsUtils;
import com.melmeza.echat.R;

import java.util.List;

public class MomentsShareGroupAdapter extends BaseAdapter{

	Context context;
	List<Bean> dataList;

	public MomentsShareGroupAdapter(Context _context,List<Bean> _dataList){
		dataList = _dataList;
		context = _context;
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
		// Inflated anew on every call, ignoring convertView, so the userList container starts
		// empty and avatars from an earlier bind never pile up.
		View view = LayoutInflater.from(context)
				.inflate(R.layout.row_moments_share_group, null);

		TextView nameView = (TextView) view.findViewById(R.id.name);
		TextView countView = (TextView) view.findViewById(R.id.count);
		ViewGroup userListView = (ViewGroup) view.findViewById(R.id.userList);

		Bean dataBean = getItem(position);
		String groupPk = dataBean.getStr("GROUP_ID");
		List<Bean> userList = dataBean.getList("GROUP_MEMBERS");

		String groupName = dataBean.getStr("GROUP_NAME");
		nameView.setText(groupName);
		// Shows the full member total, for example "(9)" for nine members, even though at most six
		// avatars are drawn.
		countView.setText("("+userList.size()+")");

		for(int i = 0; i < userList.size(); i ++){
			// Stops after six avatars, indices 0 through 5.
			if(i >= 6)break;

			Bean userBean = userList.get(i);
			userListView.addView(getUserView(userBean));
		}

		return view;
	}
	private View getUserView(Bean userBean) {
		// Each avatar is a square image_40dp wide, scaled FIT_XY, with a 5dp left and bottom
		// margin set through MarginLayoutParams.
		int w = (int)context.getResources().getDimension(R.dimen.image_40dp);
		int h = w;
		int mLeft = MomentsUtils.dip2px(context, 5);
		String userCode = userBean.getStr("MEMBER_CODE");
		ImageView userView = new ImageView(context);
		ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(w, h);
		layoutParams.leftMargin = mLeft;
		layoutParams.bottomMargin = mLeft;
		userView.setLayoutParams(layoutParams);
		userView.setScaleType(ImageView.ScaleType.FIT_XY);

		//获取缩略图地址
		String _imageurl = ImagebaseUtils.getUserIconUrl(userCode);
		//使用框架加载头像
		ImageLoaderUtils.displayImage(_imageurl, userView, ImagebaseUtils.getUserImageOptions(userBean.getStr("MEMBER_NAME"), userView, BuildConfig.userImageOptionsShowtextNum), ImageLoaderParam.getIconImageParam());

		return userView;
	}

}

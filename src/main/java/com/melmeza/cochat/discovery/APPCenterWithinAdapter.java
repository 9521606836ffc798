/*
 * Binds one app tile: loads its icon from the image AppDefMgr resolves for IMG, and styles the
 * tile from COMMON_FLAG and ADD_FLAG. ADD_FLAG "1" shows the add badge, and when COMMON_FLAG is
 * also "1" the icon is tinted gray and the name is drawn in gray.
 */
package com.melmeza.cochat.discovery;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.utils.ImageLoaderUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.echat.R;
import com.melmeza.function.app.service.AppDefMgr;

public class APPCenterWithinAdapter extends BaseQuickAdapter<Bean, BaseViewHolder> {

	public APPCenterWithinAdapter(int layoutResId) {
		super(layoutResId);
	}

	@Override
	protected void convert(BaseViewHolder helper, Bean item) {
		// Both flags are compared by calling equals on the returned value, so each bean needs a
		// non-null COMMON_FLAG and ADD_FLAG.
		String common_flag = item.getStr("COMMON_FLAG");
		String add_flag = item.getStr("ADD_FLAG");
		ImageView iv = helper.getView(R.id.item_app_center_appAdd);
		ImageView ivImg = helper.getView(R.id.item_app_center_appImg);

		String imageUrl = ImagebaseUtils.getImageUrl(AppDefMgr.instance().getImg(item.getStr("IMG")));
		ImageLoaderUtils.displayImage(imageUrl, ivImg, ImagebaseUtils.getAppImageOptions(), ImageLoaderParam.getIconImageParam());

		if (common_flag.equals("1") && add_flag.equals("1")) {
			ivImg.setColorFilter(Color.parseColor("#c4c8d4"), PorterDuff.Mode.MULTIPLY);
		} else {
			// Clearing is needed because tiles are recycled and may still carry the gray filter
			// from an earlier item.
			ivImg.clearColorFilter();
		}
		iv.setVisibility(add_flag.equals("1") ? View.VISIBLE : View.GONE);
		// The badge shows the added icon whenever COMMON_FLAG is "1", and the add icon otherwise.
		helper.setText(R.id.item_app_center_appName, item.getStr("NAME"))
				.setImageResource(R.id.item_app_center_appAdd, common_flag.equals("1") ? R.mipmap.icon_apps_added : R.mipmap.icon_apps_add)
				.setTextColor(R.id.item_app_center_appName, common_flag.equals("1") && add_flag.equals("1") ? mContext.getResources().getColor(R.color.gray_main) : mContext.getResources().getColor(R.color.black));
	}
}

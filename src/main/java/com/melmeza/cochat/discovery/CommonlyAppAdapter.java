/*
 * Binds my common apps in the app centre to a BaseQuickAdapter cell: the icon is loaded from the
 * app's IMG through AppDefMgr, the name comes from NAME, and a badge icon is chosen from ADD_FLAG.
 */
package com.melmeza.cochat.discovery;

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

/**
 * My common apps in the app centre: icon and name, with a badge that removes the app (a tap on the
 * cell), or, once the cell is marked (ADD_FLAG true), shows it as picked.
 */
public class CommonlyAppAdapter extends BaseQuickAdapter<Bean, BaseViewHolder> {

    public CommonlyAppAdapter(int layoutResId) {
        super(layoutResId);
    }

    @Override
    protected void convert(BaseViewHolder helper, Bean item) {
        ImageView ivImg = helper.getView(R.id.item_app_center_appImg);
        // IMG is first mapped by AppDefMgr and then turned into a full URL.
        String imageUrl = ImagebaseUtils.getImageUrl(AppDefMgr.instance().getImg(item.getStr("IMG")));
        ImageLoaderUtils.displayImage(imageUrl, ivImg, ImagebaseUtils.getAppImageOptions(), ImageLoaderParam.getIconImageParam());
        // Set to visible on every bind, so every cell shows its badge.
        helper.getView(R.id.item_app_center_appAdd).setVisibility(View.VISIBLE);
        // ADD_FLAG true shows icon_apps_added; false or missing shows icon_apps_delete.
        helper.setText(R.id.item_app_center_appName, item.getStr("NAME"))
                .setImageResource(R.id.item_app_center_appAdd,
                        item.getBoolean("ADD_FLAG") ? R.mipmap.icon_apps_added : R.mipmap.icon_apps_delete);
    }
}

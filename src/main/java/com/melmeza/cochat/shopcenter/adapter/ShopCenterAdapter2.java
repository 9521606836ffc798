/*
 * Reuses the parent adapter's row binding for a list with no ListView, and turns each row into a
 * launcher. It hides the add/remove switch and the upvote and download block, shows the open
 * button and the download-count label, and makes the open button load the entity's APP_URL in a
 * web view through OpenUrlUtils.
 */
package com.melmeza.cochat.shopcenter.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.melmeza.base.utils.CommTypeUtils;
import com.melmeza.cochat.shopcenter.entity.ShopInfoEntity;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;

import java.util.List;

public class ShopCenterAdapter2 extends ShopCenterAdapter{

	
	public ShopCenterAdapter2(BaseActivity context,List<ShopInfoEntity> shopInfos) {
		super(context, shopInfos,null);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Calling super first makes the shared viewHodler field point at this row's holder before
		// its views are changed.
		final View v = super.getView(position, convertView, parent);
		final ShopInfoEntity shopInfoEntity = (ShopInfoEntity) getItem(position);
		viewHodler.mSwitch.setVisibility(View.GONE);
		viewHodler.appopen.setVisibility(View.VISIBLE);
		viewHodler.ll_thubm_down.setVisibility(View.GONE);
		viewHodler.appdownnum.setVisibility(View.VISIBLE);
		viewHodler.appopen.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				WebviewParam param = new WebviewParam();
				// The web view parameter carries no special type, only the entity's URL.
				param.type = CommTypeUtils.NULL;
				param.url = shopInfoEntity.getAPP_URL();
				OpenUrlUtils.open(mContext, param);
			}
		});
		return v;
	}
	
	public void clear() {
	}
}

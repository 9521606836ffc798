/*
 * Binds each app-center category row. The row's Bean holds CHILDREN sub-categories, IS_SHOWING
 * picks which child's APP_LIST is drawn, and IS_SHOW_ALL chooses between the whole list and its
 * first four apps. Each bind builds a fresh APPCenterWithinAdapter in a four-column grid nested
 * inside the row. Taps on the expand icon and on the type selector are registered as child clicks
 * of this adapter. Taps on an app either mark it for adding or open it through the hosting
 * APPCenterActivity.
 */
package com.melmeza.cochat.discovery;

import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.melmeza.base.bean.Bean;
import com.melmeza.echat.R;

import java.util.ArrayList;
import java.util.List;

public class APPCenterAdapter extends BaseQuickAdapter<Bean, BaseViewHolder> {

	public APPCenterAdapter(int layoutResId, @Nullable List<Bean> data) {
		super(layoutResId, data);
	}

	@Override
	protected void convert(final BaseViewHolder helper, final Bean item) {
		final RecyclerView appRecycler = helper.getView(R.id.item_app_center_apps);
		ImageView ivOpen = helper.getView(R.id.item_app_center_appOpen);
		LinearLayout llType = helper.getView(R.id.item_app_center_ll_type);
		APPCenterWithinAdapter adapter = new APPCenterWithinAdapter(R.layout.item_app_center_within);
		// Vertical scrolling is turned off so the nested grid does not scroll on its own inside
		// the outer list.
		appRecycler.setLayoutManager(new GridLayoutManager(mContext, 4) {
			@Override
			public boolean canScrollVertically() {
				return false;
			}
		});
		List<Bean> list = item.getList("CHILDREN");
		// IS_SHOWING is used as an index into CHILDREN, so it must lie within 0..size-1.
		final List<Bean> app_list = list.get(item.getInt("IS_SHOWING")).getList("APP_LIST");
		//当数据超过4项时，开启展开和收起功能
		ivOpen.setVisibility(app_list.size() > 4 ? View.VISIBLE : View.GONE);
		ivOpen.setImageResource(item.getBoolean("IS_SHOW_ALL") ? R.drawable.icon_app_close : R.drawable.icon_app_open);
		//当展示有多个类别时，才去显示更改apps类别的View
		llType.setVisibility(list.size() > 1 ? View.VISIBLE : View.GONE);
		List<Bean> shearList = new ArrayList<>();
		// Example: with 6 apps and IS_SHOW_ALL false, only the first 4 go to the grid and the
		// toggle icon is visible; with 3 apps, all 3 are shown and the icon is hidden.
		if (app_list.size() > 4) {
			for (int i = 0; i < 4; i++) {
				shearList.add(app_list.get(i));
			}
			adapter.setNewData(item.getBoolean("IS_SHOW_ALL") ? app_list : shearList);
		} else {
			adapter.setNewData(app_list);
		}
		appRecycler.setAdapter(adapter);
		helper.addOnClickListener(R.id.item_app_center_appOpen)
				.addOnClickListener(R.id.item_app_center_ll_type)
				.setText(R.id.item_app_center_title, item.getStr("CLASS_NAME"))
				.setText(R.id.item_app_center_type, list.get(item.getInt("IS_SHOWING")).getStr("CLASS_NAME"));
		adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
				Bean bean = (Bean) adapter.getData().get(position);
				//应用更改
				if (bean.getStr("ADD_FLAG").equals("1")) {
					//更改COMMON_FLAG前，先存COMMON_FLAG
					bean.set("IS_SELECT", bean.getStr("COMMON_FLAG").equals("2"));
					// IS_SELECT is computed from COMMON_FLAG before this overwrite, so the order
					// of the two sets matters: only an app whose COMMON_FLAG was "2" gets
					// IS_SELECT true and goes to the header, while one already at "1" gets false.
					bean.set("COMMON_FLAG", "1");
					//当此应用是选中时，需要将这个应用添加进Header的常用应用中
					if (bean.getBoolean("IS_SELECT")) {
						// The cast requires this adapter to have been created with an
						// APPCenterActivity context; any other host throws ClassCastException
						// here.
						APPCenterActivity mContext = (APPCenterActivity) APPCenterAdapter.this.mContext;
						mContext.addHeaderData(bean);
					}
					adapter.notifyDataSetChanged();
				} else if (bean.getStr("ADD_FLAG").equals("2")) {
					APPCenterActivity mContext = (APPCenterActivity) APPCenterAdapter.this.mContext;
					mContext.openApp(bean);
				}
			}
		});
	}
}

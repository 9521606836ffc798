/*
 * Binds one category name in the class picker, marking its text as selected when CLASS_NAME equals
 * the row's CLICK_NAME.
 */
package com.melmeza.cochat.discovery;

import android.support.annotation.Nullable;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.melmeza.base.bean.Bean;
import com.melmeza.echat.R;

import java.util.List;

public class APPCenterSelectClassAdapter extends BaseQuickAdapter<Bean, BaseViewHolder> {

	public APPCenterSelectClassAdapter(int layoutResId, @Nullable List<Bean> data) {
		super(layoutResId, data);
	}

	@Override
	protected void convert(BaseViewHolder helper, Bean item) {
		TextView tv = helper.getView(R.id.item_select_class_tv);
		// With no CLICK_NAME, the selected state of the possibly recycled TextView is not touched.
		if (item.getStr("CLICK_NAME")!=null){
			tv.setSelected(item.getStr("CLASS_NAME").equals(item.getStr("CLICK_NAME")));
		}
		helper.setText(R.id.item_select_class_tv, item.getStr("CLASS_NAME"));
	}
}

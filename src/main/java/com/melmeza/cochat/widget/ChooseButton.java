/*
 * Two-option selector bar inflated from a layout, in which each option TextView is tagged with a
 * Bean and exactly one option carries the selected state at a time. setData labels and tags the
 * options and wires taps that move the selection and report the Bean to the ChooseSelect callback.
 * setSelect moves the selection in code without calling the callback, and the left option starts
 * selected.
 */
package com.melmeza.cochat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.DensityUtil;
import com.melmeza.echat.R;

import java.util.List;

public class ChooseButton extends LinearLayout {
    private TextView tv_left,tv_right;
    /**
     * Currently selected option; it starts as the left view so the first change always has a view
     * to deselect.
     */
    private View selectView = null;
    private ChooseSelect chooseSelect;
    public static final String NAME = "NAME", CODE = "CODE";
    public ChooseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        View view=View.inflate(getContext(), R.layout.choose_view, null);
        tv_left=(TextView)view.findViewById(R.id.btn_type_friend);
        tv_right=(TextView)view.findViewById(R.id.btn_type_org);
        tv_left.setSelected(true);
        selectView = tv_left;
        // -2 is WRAP_CONTENT, so the bar is as wide as the window and as tall as its content;
        // AbsListView params let it be added to a list view.
        setLayoutParams(new AbsListView.LayoutParams(DensityUtil.getWindowWidth(context), -2));
        view.setLayoutParams(new LayoutParams(DensityUtil.getWindowWidth(context), -2));
        addView(view);
    }
    public ChooseButton(Context context) {
        super(context);
        View view=View.inflate(getContext(), R.layout.choose_view, null);
        tv_left=(TextView)view.findViewById(R.id.btn_type_friend);
        tv_right=(TextView)view.findViewById(R.id.btn_type_org);
        tv_left.setSelected(true);
        selectView = tv_left;
        setLayoutParams(new AbsListView.LayoutParams(DensityUtil.getWindowWidth(context), -2));
        view.setLayoutParams(new LayoutParams(DensityUtil.getWindowWidth(context), -2));
        addView(view);
    }
    public void setSelect(Bean bean) {
        // Matches the Bean tag set in setData; a Bean that tags no option gives null here.
        View view = findViewWithTag(bean);
        selectView.setSelected(false);
        view.setSelected(true);
        selectView = view;
    }
    public View getSelectView() {
        return selectView;
    }
    /**
     * datas needs at least as many entries as the container has children; entry i supplies the
     * NAME text and the tag of child i.
     */
    public void setData(final List<Bean> datas) {
        ViewGroup linearLayout = (ViewGroup) findViewById(R.id.btn_type_container);
        for(int i=0; i<linearLayout.getChildCount(); i++) {
            TextView tv = (TextView) linearLayout.getChildAt(i);
            tv.setTag(datas.get(i));
            tv.setText(datas.get(i).getStr(NAME));
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectView.setSelected(false);
                    v.setSelected(true);
                    selectView = v;
                    // setChooseSelect must be called before any option is tapped, because the
                    // callback is invoked here unconditionally.
                    chooseSelect.select((Bean)v.getTag());
                }
            });
        }
    }
    public void setChooseSelect(ChooseSelect chooseSelect) {
        this.chooseSelect = chooseSelect;
    }
    public interface ChooseSelect {
        void select(Bean bean);
    }
}

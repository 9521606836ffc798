/*
 * Lays out the views given to addSubItems in a grid of mColAmount equal-width columns separated by
 * mColSpace, filling each row left to right. onMeasure and onLayout both walk mSubItems in the
 * same order, so the grid depends on insertion order.
 */
package com.melmeza.cochat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class GroupView extends ViewGroup{

	/**
	 * Only views added through addSubItems are measured and placed; a child added with addView
	 * alone stays unpositioned.
	 */
	private ArrayList<View> mSubItems = new ArrayList<View>();

	private int mColAmount = 1;

	private int mColSpace = 0;

	public GroupView(Context context) {
		super(context);

		init();
	}

	public GroupView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public GroupView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}

	private void init() {
		// Raw pixels, not dp, and used as both the horizontal gap between columns and the vertical
		// gap between rows.
		mColSpace = 8;
	}

	public void addSubItems(View... views) {
		for (View v : views) {
			mSubItems.add(v);
			addView(v);
		}

		requestLayout();
	}

	public void addSubItems(List<View> views) {
		for (View v : views) {
			mSubItems.add(v);
			addView(v);
		}

		requestLayout();
	}

	/**
	 * Must be at least 1, since measuring takes index % mColAmount and layout divides by it.
	 */
	public void setColAmount(int colAmount) {
		mColAmount = colAmount;

		requestLayout();
	}

	public void setColSpace(int colSpace) {
		mColSpace = colSpace;

		requestLayout();
	}

	public void removeAllSubItems(){
		mSubItems.clear();
		removeAllViews();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An UNSPECIFIED spec, given to each child as its height so the child picks its own
		// height.
		int colWidth = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

		int width = MeasureSpec.getSize(widthMeasureSpec);

		width = width - getPaddingLeft() - getPaddingRight();

		if (mColAmount > 1) {
			// Example: 720px wide, no padding, 3 columns, 8px gap gives (720 - 16) / 3 = 234px per
			// column.
			width = (width - (mColAmount - 1) * mColSpace) / mColAmount;
		}

		int index = 0;
		int height = 0;
		for (int i = 0; i < mSubItems.size(); i++) {
			View v = mSubItems.get(i);

			if (v == null) {
				continue;
			}

			v.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), colWidth);

			// Only the first item of each row adds to the height, plus one gap per row, including
			// one after the last row.
			if (index % mColAmount == 0) {
				height += (v.getMeasuredHeight() + mColSpace);
			}

			index++;
		}

		height = height + getPaddingTop() + getPaddingBottom();

		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int index = 0;
		int left = getPaddingLeft();
		int top = getPaddingTop();
		int columnWidth = (r - l - getPaddingLeft() - getPaddingRight()) / mColAmount;

		if (mColAmount > 1) {
			columnWidth = (r - l - getPaddingLeft() - getPaddingRight() - (mColAmount - 1) * mColSpace) / mColAmount;
		}

		for (int i = 0; i < mSubItems.size(); i++) {
			View v = mSubItems.get(i);

			if (v == null) {
				continue;
			}

			v.layout(left, top, left + columnWidth, top + v.getMeasuredHeight());

			index++;

			// After every mColAmount items, wrap to the left padding and move down by the height
			// of the row's last item plus the gap.
			if (index % mColAmount == 0) {
				left = getPaddingLeft();
				top = top + v.getMeasuredHeight() + mColSpace;
			} else {
				left = left + columnWidth + mColSpace;
			}
		}
	}
}

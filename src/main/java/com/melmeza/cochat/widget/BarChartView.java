/*
 * Renders three totals as a column chart. Each JSON map stored in the Bean under hashMap_NOW,
 * hashMap_AVG and hashMap_QUICK is summed into one float, and the sums fill columns 1, 3 and 5 of
 * a six-column chart. setBarChartData first computes the sums and the running maximum, then builds
 * the columns and axes, and finally fixes the viewport from x 0 to 6 and y 0 to that maximum.
 */
package com.melmeza.cochat.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.echat.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.ColumnChartView;

/**
 * 柱状图View
 */
public class BarChartView extends ColumnChartView {

	/**
	 * Only entries 1, 3 and 5 are read, as the x-axis labels under the three filled columns.
	 */
	public final static String[] XAXISNAME = { "  ", "当前", "  ", "平均", "  ", "最优", "  ", "  ", "  " };
	/********************* 柱形图属性变量 */
	private ColumnChartData mColumnChartData;
	/**
	 * Largest sum seen so far. It is only ever raised, so across repeated calls the y range keeps
	 * the highest total this view has shown.
	 */
	float yCoordinate = 0;

	/********************* 以上是属性变量 */
	public BarChartView(Context context) {
		super(context);
		init();
	}

	public BarChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BarChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setInteractive(true);
		setZoomEnabled(false);
		setValueSelectionEnabled(false);
		setViewportCalculationEnabled(true);
	}

	/**
	 * @Description 柱状图渲染
	 */
	public void setBarChartData(Bean bean) {

		// Must run first, because the column loop below reads nowData, avgData and quickData,
		// which this call sets.
		dealWithData(bean);

		List<Column> columns = new ArrayList<Column>();
		List<SubcolumnValue> values;
		List<AxisValue> axisXValues = new ArrayList<AxisValue>();
		// Indices with no case below give an empty Column, which still takes a slot on the x axis
		// and so leaves a gap between the bars.
		for (int i = 0; i < 6; ++i) {
			values = new ArrayList<SubcolumnValue>();
			for (int j = 0; j < 1; ++j) {

				switch (i) {
				case 1:
					values.add(new SubcolumnValue(nowData, getResources().getColor(R.color.flow_current)));
					axisXValues.add(new AxisValue(i).setLabel(XAXISNAME[i]));
					break;
				case 3:
					values.add(new SubcolumnValue(avgData, getResources().getColor(R.color.flow_avg)));
					axisXValues.add(new AxisValue(i).setLabel(XAXISNAME[i]));
					break;
				case 5:
					values.add(new SubcolumnValue(quickData, getResources().getColor(R.color.light_green)));
					axisXValues.add(new AxisValue(i).setLabel(XAXISNAME[i]));
					break;
				}
			}

			Column column = new Column(values);
			column.setHasLabels(false);
			column.setHasLabelsOnlyForSelected(false);
			columns.add(column);
		}

		mColumnChartData = new ColumnChartData(columns);

		mColumnChartData.setStacked(false);

		Axis axisX = new Axis(axisXValues);
		axisX.setTextSize(14);// 设置字体大小
		axisX.setTextColor(getResources().getColor(R.color.black_light));// 设置字体颜色
		Axis axisY = new Axis();
		axisY.setHasLines(true);
		axisX.setHasSeparationLine(true);
		axisX.setInside(false);
		axisY.setMaxLabelChars(8);
		axisY.setTextColor(getResources().getColor(R.color.black_light));

		mColumnChartData.setAxisXBottom(axisX);
		mColumnChartData.setAxisYLeft(axisY);

		setColumnChartData(mColumnChartData);
		// Runs after setColumnChartData so the viewport set here replaces the one the chart
		// computed from the new data.
		resetViewport();
	}

	private float nowData = 0;
	private float avgData = 0;
	private float quickData = 0;

	private void dealWithData(Bean blBean) {
		Bean nowBean = new Bean(JsonUtils.toBean(blBean.getStr("hashMap_NOW")));
		nowData = addDataToList(nowBean);
		compareTwoNum(nowData);

		Bean avgBean = new Bean(JsonUtils.toBean(blBean.getStr("hashMap_AVG")));
		avgData = addDataToList(avgBean);
		compareTwoNum(avgData);

		Bean quickBean = new Bean(JsonUtils.toBean(blBean.getStr("hashMap_QUICK")));
		quickData = addDataToList(quickBean);
		compareTwoNum(quickData);
	}

	/**
	 * Parses each value as a float and adds it up. For example, {"a":"2","b":"3.5"} gives 5.5. An
	 * empty map gives 0, and a value that is not a numeric String throws.
	 */
	private float addDataToList(Bean bean) {
		float allData = 0;
		for (Map.Entry<Object, Object> entry : bean.entrySet()) {

			String value = (String) entry.getValue();

			allData = allData + Float.parseFloat(value);
		}
		return allData;
	}

	// 记录y轴最大值
	private void compareTwoNum(float num) {
		if (num > yCoordinate) {
			yCoordinate = num;
		}
	}

	private void resetViewport() {
		final Viewport v = new Viewport(getMaximumViewport());
		v.left = 0;
		v.bottom = 0;
		v.top = yCoordinate;
		// A right edge of 6 leaves room for the last filled column, which sits at x 5.
		v.right = 6;
		setMaximumViewport(v);
		setCurrentViewport(v);
	}

}

/*
 * Draws up to three stacked line series (NOW, AVG and QUICK) from JSON maps held in a Bean, each
 * mapping numeric keys to numeric values. setBrokenLineData parses each map into value lists
 * sorted by key, builds the running sums needed for stacking, pads the y maximum and draws all
 * three series. resetData redraws a chosen subset from those cached lists without parsing again.
 * Each draw fills a table of line heights, turns it into hellocharts Line objects with x
 * coordinates taken from the NOW keys, then sets the viewport to 0..maxKey and 0..maxVal.
 */
package com.melmeza.cochat.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.view.LineChartView;

/**
 * 折线图View
 */
public class BrokenLineView extends LineChartView {

	/******************** 折线图属性参数 */
	List<String> nowOrginlList = new ArrayList<String>();
	List<String> avgOrginlList = new ArrayList<String>();
	List<String> quickOrginlList = new ArrayList<String>();

	// 点的形状
	private ValueShape pointsShape = ValueShape.CIRCLE;
	// 线条数
	private int numberOfLines = 3;
	// 点数
	private int numberOfPoints = 200;

	/**
	 * Values of each series in ascending key order, filled by addDataToList. Index j of every list
	 * belongs to the j-th smallest key of its own map.
	 */
	List<Float> nowValList = new ArrayList<Float>();
	List<Float> avgValList = new ArrayList<Float>();
	List<Float> quickValList = new ArrayList<Float>();
	// 叠加后的数据
	List<Float> nowAndAvgList = new ArrayList<Float>();
	/**
	 * Per-index sums used for stacking. Drawing the base series, then base plus the next series,
	 * then all three places each later line above the earlier ones.
	 */
	List<Float> nowAndQuickList = new ArrayList<Float>();
	List<Float> avgAndQuickList = new ArrayList<Float>();

	List<Float> nowAndAvgAndQuickList = new ArrayList<Float>();

	// x坐标集合
	List<Float> horKeyList = new ArrayList<Float>();

	/**
	 * maxKey is only raised by addKeyToList and is never reset, so the x range never shrinks.
	 * maxVal is reset by each setBrokenLineData call and then padded by manageMaxVal.
	 */
	private float maxKey = 0;
	private float maxVal = 0;

	/**
	 * Number of points per series, read from the Bean's count entry. Each of the three maps needs
	 * at least this many entries, or the get(i) calls in the stacking loop throw.
	 */
	private int nodeCount = 0;

	public BrokenLineView(Context context) {
		super(context);
		init();
	}

	public BrokenLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BrokenLineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setZoomEnabled(false);
		setInteractive(true);
		setZoomType(ZoomType.HORIZONTAL_AND_VERTICAL);
		setViewportCalculationEnabled(true);
	}

	/**
	 * Clears both lists, then fills orginlList with the keys sorted as numbers, and
	 * ValList with the values in that order. Values must be Strings that Float.parseFloat accepts.
	 * Raises maxVal to the largest value.
	 */
	private void addDataToList(Bean bean, List<String> orginlList, List<Float> ValList) {
		ValList.clear();
		orginlList.clear();
		for (Map.Entry<Object, Object> entry : bean.entrySet()) {

			String key = (String) entry.getKey();
			String value = (String) entry.getValue();

			orginlList.add(key);

			// 找到y坐标最大值
			float valfloat = Float.parseFloat(value);
			if (valfloat > maxVal)
				maxVal = valfloat;
		}

		// Keys are sorted as numbers, not as text, so "2" comes before "10". A key that cannot be
		// parsed throws here.
		Collections.sort(orginlList, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return Float.compare(Float.parseFloat(a), Float.parseFloat(b));
			}
		});
		for (int i = 0; i < orginlList.size(); i++) {
			// Looks each value up again by its key, so ValList follows the sorted key order.
			ValList.add(Float.parseFloat(bean.getStr("" + orginlList.get(i))));
		}
	}

	/**
	 * Collects the keys as floats in ascending order, giving the x coordinates shared by all three
	 * series, and raises maxKey to the largest key.
	 */
	private void addKeyToList(Bean bean, List<Float> keyList) {
		keyList.clear();
		for (Map.Entry<Object, Object> entry : bean.entrySet()) {
			String key = (String) entry.getKey();
			float keyfloat = Float.parseFloat(key);
			if (keyfloat > maxKey)
				maxKey = keyfloat;

			keyList.add(keyfloat);
		}
		Collections.sort(keyList);
	}

	/**
	 * Redraws from the lists cached by setBrokenLineData, with type choosing which stacked lines
	 * to fill. An unknown type matches no case and leaves the chart unchanged.
	 */
	public void resetData(String type) {
		int lineNum = getNodeNum(type);

		switch (type) {
		case "NOW":
			drawLineAgain(lineNum, "NOW");
			break;
		case "AVG":
			drawLineAgain(lineNum, "AVG");
			break;
		case "QUICK":
			drawLineAgain(lineNum, "QUICK");
			break;
		case "NOW_AVG":
			drawLineAgain(lineNum, "NOW_AVG");
			break;
		case "NOW_QUICK":
			drawLineAgain(lineNum, "NOW_QUICK");
			break;
		case "AVG_QUICK":
			drawLineAgain(lineNum, "AVG_QUICK");
			break;
		case "NOW_AVG_QUICK":
			drawLineAgain(lineNum, "NOW_AVG_QUICK");
			break;
		case "NO":
			drawLineAgain(lineNum, "NO");
			break;
		}
	}

	/**
	 * Returns how many table rows setLineDatas fills: 1, 2 or 3 series, or 0 for NO. Rows that are
	 * not filled stay zero but are still drawn as lines.
	 */
	private int getNodeNum(String type) {
		if (type.equals("NOW") || type.equals("AVG") || type.equals("QUICK")) {
			return 1;
		} else if (type.equals("NOW_AVG") || type.equals("NOW_QUICK") || type.equals("AVG_QUICK")) {
			return 2;
		} else if (type.equals("NOW_AVG_QUICK")) {
			return 3;
		} else if (type.equals("NO")) {
			return 0;
		} else {
			return 3;
		}
	}

	/**
	 * @Description 折线图渲染
	 */
	public void setBrokenLineData(Bean blBean) {

		// A count that is not an integer throws here, before maxVal or any list has been touched.
		nodeCount = Integer.parseInt(blBean.getStr("count"));
		maxVal = 0;
		// 分解组装数据
		Bean nowBean = new Bean(JsonUtils.toBean(blBean.getStr("hashMap_NOW")));
		addDataToList(nowBean, nowOrginlList, nowValList);
		// Only the NOW keys become x coordinates. The AVG and QUICK values are paired with them by
		// index after sorting.
		addKeyToList(nowBean, horKeyList);

		Bean avgBean = new Bean(JsonUtils.toBean(blBean.getStr("hashMap_AVG")));
		addDataToList(avgBean, avgOrginlList, avgValList);

		Bean quickBean = new Bean(JsonUtils.toBean(blBean.getStr("hashMap_QUICK")));
		addDataToList(quickBean, quickOrginlList, quickValList);
		// Runs after all three maps are parsed, so maxVal is the largest single value across the
		// three series.
		manageMaxVal(maxVal);

		nowAndAvgList.clear();
		nowAndQuickList.clear();
		avgAndQuickList.clear();
		nowAndAvgAndQuickList.clear();
		for (int i = 0; i < nodeCount; i++) {
			nowAndAvgList.add(nowValList.get(i) + avgValList.get(i));
			nowAndQuickList.add(nowValList.get(i) + quickValList.get(i));
			avgAndQuickList.add(avgValList.get(i) + quickValList.get(i));
			nowAndAvgAndQuickList.add(nowValList.get(i) + avgValList.get(i) + quickValList.get(i));
		}

		drawLineAgain(numberOfLines, "NOW_AVG_QUICK");
	}

	private void drawLineAgain(int lineNumber, String type) {
		setLineDatas(lineNumber, type);
		resetViewport();
	}

	private void setLineDatas(int lineNumber, String type) {
		// Always sized for three lines and 200 points, whatever lineNumber and nodeCount are.
		// Cells that are not written stay 0. For example, with NOW only row 0 gets values, and
		// rows 1 and 2 are drawn flat at zero.
		float[][] randomNumbersTab = new float[numberOfLines][numberOfPoints];
		for (int i = 0; i < lineNumber; ++i) {
			for (int j = 0; j < nodeCount; ++j) {
				if (type.equals("NOW") || type.equals("AVG") || type.equals("QUICK") || type.equals("NOW_AVG")
						|| type.equals("NOW_AVG_QUICK")) {
					// Row 0 is the base series: NOW, unless type is AVG or QUICK. Row 1 adds AVG
					// on top and row 2 adds QUICK. With NOW_AVG, lineNumber is 2, so row 2 is
					// never written.
					switch (i) {
					case 0:
						randomNumbersTab[i][j] = type.equals("AVG") ? avgValList.get(j)
								: type.equals("QUICK") ? quickValList.get(j) : nowValList.get(j);
						break;
					case 1:
						randomNumbersTab[i][j] = nowAndAvgList.get(j);
						break;
					case 2:
						randomNumbersTab[i][j] = nowAndAvgAndQuickList.get(j);
						break;
					}
				} else if (type.equals("NOW_QUICK")) {
					switch (i) {
					case 0:
						randomNumbersTab[i][j] = nowValList.get(j);
						break;
					case 1:
						randomNumbersTab[i][j] = nowAndQuickList.get(j);
						break;
					case 2:
						randomNumbersTab[i][j] = nowAndAvgAndQuickList.get(j);
						break;
					}
				} else if (type.equals("AVG_QUICK")) {
					switch (i) {
					case 0:
						randomNumbersTab[i][j] = avgValList.get(j);
						break;
					case 1:
						randomNumbersTab[i][j] = avgAndQuickList.get(j);
						break;
					case 2:
						randomNumbersTab[i][j] = nowAndAvgAndQuickList.get(j);
						break;
					}
				} else {
					randomNumbersTab[i][j] = 0;
				}
			}
		}
		setLinesDatas(randomNumbersTab);
	}

	private void setLinesDatas(float[][] randomNumbersTab) {
		List<Line> lines = new ArrayList<Line>();
		for (int i = 0; i < numberOfLines; ++i) {

			List<PointValue> values = new ArrayList<PointValue>();
			for (int j = 0; j < numberOfPoints; ++j) {
				// A point is added only where a key exists and only for j from 0 to 4, so each
				// line has at most five points whatever numberOfPoints and nodeCount are.
				if (horKeyList.size() > j) {
					switch (j) {
					case 0:
						values.add(new PointValue(horKeyList.get(j), randomNumbersTab[i][j]));
						break;
					case 1:
						values.add(new PointValue(horKeyList.get(j), randomNumbersTab[i][j]));
						break;
					case 2:
						values.add(new PointValue(horKeyList.get(j), randomNumbersTab[i][j]));
						break;
					case 3:
						values.add(new PointValue(horKeyList.get(j), randomNumbersTab[i][j]));
						break;
					case 4:
						values.add(new PointValue(horKeyList.get(j), randomNumbersTab[i][j]));
						break;
					}
				}
			}

			Line line = new Line(values);
			// The color follows the row index, not the series: row 0 has the same color whether it
			// holds NOW, AVG or QUICK.
			line.setColor(ChartUtils.COLORS[i]);
			line.setShape(pointsShape);
			line.setHasLines(true);
			line.setHasPoints(true);
			line.setCubic(false);
			line.setFilled(true);
			line.setHasLabels(false);
			line.setPointRadius(3);
			line.setHasLabelsOnlyForSelected(false);
			lines.add(line);
		}

		LineChartData mLineData = new LineChartData(lines);
		mLineData.setBaseValue(Float.NEGATIVE_INFINITY);

		Axis axisX = new Axis();
		axisX.setHasLines(true);
		axisX.setMaxLabelChars(3);
		axisX.setTextColor(Color.BLACK);

		Axis axisY = new Axis().setHasLines(true);
		axisY.setHasLines(true);
		axisY.setTextColor(Color.BLACK);

		mLineData.setAxisXBottom(axisX);
		mLineData.setAxisYLeft(axisY);
		setLineChartData(mLineData);
	}

	/**
	 * Replaces the viewport the chart computed from the data with 0..maxKey horizontally and
	 * 0..maxVal vertically, both as the limit and as the visible area.
	 */
	private void resetViewport() {
		final Viewport v = new Viewport(getMaximumViewport());
		v.left = 0;
		v.bottom = 0;
		v.top = maxVal;
		v.right = maxKey;
		setMaximumViewport(v);
		setCurrentViewport(v);
	}

	// 按数量级给y轴最大值留出余量
	private void manageMaxVal(float value) {
		// Pads by one unit at the magnitude of a tenth of the maximum. For example, maxVal 57
		// gives normalVal 570, which falls in (100, 1000], so the result is 57 + 10 = 67. maxVal
		// 0.3 gives 3, so the result is 0.3 + 0.1 = 0.4. The value parameter is the same maxVal
		// passed in.
		float normalVal = maxVal * 10;

		if (normalVal > 1000)
			maxVal = value + 100;
		else if (normalVal <= 1000 && normalVal > 100)
			maxVal = value + 10;
		else if (normalVal <= 100 && normalVal > 10)
			maxVal = value + 1f;
		else if (normalVal <= 10 && normalVal > 1)
			maxVal = value + 0.1f;
		else if (normalVal <= 1 && normalVal > 0.1)
			maxVal = value + 0.01f;
		else if (normalVal <= 0.1 && normalVal > 0.01)
			maxVal = value + 0.001f;
		else
			maxVal = value + 0.0001f;
	}
}

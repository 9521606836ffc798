/*
 * Shows the process-time detail screen: it reads the flow-track JSON stored under "ft_bean" and
 * fills the title and three totals. It also passes the nested "chartThree" object to both a
 * broken-line view and a bar chart. Three rows each flip a per-series flag between 1 and 2, and
 * every flip redraws the line view through resetType using all three flags. The finish row opens a
 * bottom menu that moves to the completion-rate or top-five screen and closes this one.
 */
package com.melmeza.cochat.flowtrack.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.db.KeyValueDao;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.cochat.dialog.CommonBottomMenuDialog;
import com.melmeza.cochat.widget.BarChartView;
import com.melmeza.cochat.widget.BrokenLineView;
import com.melmeza.echat.R;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.List;

public class LineShapeDetialActivity extends FlowTrackBaseActivity implements View.OnClickListener {

	private TextView tv_title, tv_line_hour, tv_avg, tv_now, tv_quick, tv_yearnum, tv_secret;
	private BrokenLineView broken_line_view;
	private BarChartView bar_chart_view;
	private LinearLayout ll_fininsh, ll_now, ll_avg, ll_quick;
	/**
	 * A flag of 1 keeps its series in the key passed to resetData, and 2 drops it; all start at 1,
	 * which matches "NOW_AVG_QUICK".
	 */
	private int nowInt = 1, avgInt = 1, quickInt = 1;
	/**
	 * The parsed "chartThree" object supplies the totals text and the data for both charts.
	 */
	private Bean blBean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_line_detail);

		setBarTitle(getString(com.melmeza.base.R.string.process_time));

		// initView must run first, because initData writes into the views it looks up and
		// initEvent attaches listeners to its rows.
		initView();
		initData();
		initEvent();
	}

	private void initView() {

		tv_title = findViewById(R.id.tv_title);

		broken_line_view = findViewById(R.id.broken_line_view);
		bar_chart_view = findViewById(R.id.bar_chart_view);
		ll_now = findViewById(R.id.ll_now);
		ll_avg = findViewById(R.id.ll_avg);
		ll_quick = findViewById(R.id.ll_quick);
		tv_line_hour = findViewById(R.id.tv_line_hour);
		tv_avg = findViewById(R.id.tv_avg);
		tv_now = findViewById(R.id.tv_now);
		tv_quick = findViewById(R.id.tv_quick);
		ll_fininsh = findViewById(R.id.ll_fininsh);
		tv_yearnum = findViewById(R.id.tv_yearnum);
		tv_secret = findViewById(R.id.tv_secret);
	}

	private void initData() {

		KeyValueDao dao = new KeyValueDao(this);
		// The chart data is a JSON string inside the stored record, and "chartThree" is a JSON
		// string inside that, so parsing takes two steps.
		String ftStr = dao.getValue("ft_bean");
		Bean ftBean = JsonUtils.toBean(ftStr);
		tv_title.setText(ftBean.getStr("title"));
		dismissVisible(ftBean.getStr("yearNumber"), tv_yearnum);
		dismissVisible(ftBean.getStr("emergency"), tv_secret);

		Bean chartBean = JsonUtils.toBean(ftBean.getStr("chartData"));
		blBean = JsonUtils.toBean(chartBean.getStr("chartThree"));
		// The header value and tv_now both show hashMap_NOW_TOTAL.
		tv_line_hour.setText(blBean.getStr("hashMap_NOW_TOTAL"));

		tv_now.setText(blBean.getStr("hashMap_NOW_TOTAL"));
		tv_avg.setText(blBean.getStr("hashMap_AVG_TOTAL"));
		tv_quick.setText(blBean.getStr("hashMap_QUICK_TOTAL"));

		broken_line_view.setBrokenLineData(blBean);

		bar_chart_view.setBarChartData(blBean);
	}

	private void initEvent() {
		ll_now.setOnClickListener(this);
		ll_avg.setOnClickListener(this);
		ll_quick.setOnClickListener(this);
		ll_fininsh.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.ll_now:
			// Example: with all flags at 1, tapping ll_avg sets avgInt to 2, so resetType receives
			// (1, 2, 1) and selects "NOW_QUICK".
			if (nowInt == 1) nowInt = 2;
			else nowInt = 1;
			resetType(broken_line_view, nowInt, avgInt, quickInt);
			break;
		case R.id.ll_avg:
			if (avgInt == 1) avgInt = 2;
			else avgInt = 1;
			resetType(broken_line_view, nowInt, avgInt, quickInt);
			break;
		case R.id.ll_quick:
			if (quickInt == 1) quickInt = 2;
			else quickInt = 1;
			resetType(broken_line_view, nowInt, avgInt, quickInt);
			break;
		case R.id.ll_fininsh:
			dispalyChart();
			break;

		default:
			break;
		}
	}

	/**
	 * The top-five label comes from the inherited topUseTimeStr. Choosing PRO_TIME, which is this
	 * screen, only dismisses the menu; the other choices start their screen and finish this one.
	 */
	private void dispalyChart() {
		List<CommonMenuItem> menuList = new ArrayList<>();
		menuList.add(CommonMenuItem.create("PRO_FINISH_RATE", getString(com.melmeza.base.R.string.process_finish_rate)));
		menuList.add(CommonMenuItem.create("PRO_TOP_FIVE", topUseTimeStr));
		menuList.add(CommonMenuItem.create("PRO_TIME", getString(com.melmeza.base.R.string.process_time)));
		final CommonBottomMenuDialog popup = new CommonBottomMenuDialog(this, menuList, null);
		popup.itemClick(new View.OnClickListener() {

			public void onClick(View v) {
				popup.dismiss();
				CommonMenuItem menuItem = (CommonMenuItem) v.getTag();
				switch (menuItem.getCode()) {
				case "PRO_FINISH_RATE":
					startActivity(new Intent(LineShapeDetialActivity.this, PieRingDetialActivity.class));
					finish();
					break;
				case "PRO_TOP_FIVE":
					startActivity(new Intent(LineShapeDetialActivity.this, PieCakeDetialActivity.class));
					finish();
					break;
				case "PRO_TIME":
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Maps each of the eight flag combinations to a key naming the series whose flag is 1, or "NO"
	 * when all three are 2. A value other than 1 or 2 matches no branch, so the view is left as it
	 * was.
	 */
	public static void resetType(BrokenLineView broken_line_view, int intNowType, int intAvgType, int intQuickType) {
		if (intNowType == 1 && intAvgType == 1 && intQuickType == 1) {
			broken_line_view.resetData("NOW_AVG_QUICK");
		}
		else if (intNowType == 1 && intAvgType == 1 && intQuickType == 2) {
			broken_line_view.resetData("NOW_AVG");
		}
		else if (intNowType == 1 && intAvgType == 2 && intQuickType == 1) {
			broken_line_view.resetData("NOW_QUICK");
		}
		else if (intNowType == 1 && intAvgType == 2 && intQuickType == 2) {
			broken_line_view.resetData("NOW");
		}
		else if (intNowType == 2 && intAvgType == 1 && intQuickType == 1) {
			broken_line_view.resetData("AVG_QUICK");
		}
		else if (intNowType == 2 && intAvgType == 1 && intQuickType == 2) {
			broken_line_view.resetData("AVG");
		}
		else if (intNowType == 2 && intAvgType == 2 && intQuickType == 1) {
			broken_line_view.resetData("QUICK");
		}
		else if (intNowType == 2 && intAvgType == 2 && intQuickType == 2) {
			broken_line_view.resetData("NO");
		}
	}

}

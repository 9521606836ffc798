/*
 * Shows the top time users: it loads the "ft_bean" JSON, takes its "pie" object and builds a pie
 * chart of up to five users. It also shows the time used by the top five and by everyone else,
 * plus a list of every detail entry sorted by minutes spent. The pie section is hidden when
 * peopleCount is 0. The finish row opens a bottom menu that moves to the completion-rate or
 * process-time screen and closes this one.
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
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.dialog.CommonBottomMenuDialog;
import com.melmeza.cochat.flowcentre.widget.NoScrollView;
import com.melmeza.cochat.flowtrack.adapter.PieCakeAdapter;
import com.melmeza.cochat.friends.fragment.MYcollections;
import com.melmeza.cochat.widget.FlowPieCakeView;
import com.melmeza.echat.R;
import com.melmeza.function.flowtrack.bean.PieCakeDetailBean;
import com.melmeza.function.flowtrack.service.FlowTrackMgr;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class PieCakeDetialActivity extends FlowTrackBaseActivity {

	private TextView tv_title, tv_use_time_one, tv_use_time_two, tv_use_time_cake_one, tv_use_time_cake_two, tv_use_time_danwei_one, tv_use_time_danwei_two, tv_yearnum, tv_secret;
	private TextView tv_other;
	private LinearLayout ll_fininsh;
	private NoScrollView list;
	private PieCakeAdapter adapter;
	private List<PieCakeDetailBean> dataList = new ArrayList<PieCakeDetailBean>();
	private FlowPieCakeView pie_cake_view;
	private LinearLayout ll_pie_cake;
	private Bean pieBean;
	/**
	 * This is set from peopleCount and drives both the pie section's visibility and the caption
	 * texts.
	 */
	private int peopleNum = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cake_detail);
		setBarTitle(getString(R.string.flow_use_time));

		initView();
		initData();
		initEvent();
	}

	private void initView() {

		// Giving the root layout focus at start keeps the initial focus off the child views inside
		// it.
		LinearLayout ll_whole = findViewById(R.id.ll_whole);
		ll_whole.setFocusable(true);//事件焦点
		ll_whole.setFocusableInTouchMode(true);
		ll_whole.requestFocus();

		list = findViewById(R.id.list);

		tv_title = findViewById(R.id.tv_title);
		tv_use_time_one = findViewById(R.id.tv_use_time_one);
		tv_use_time_two = findViewById(R.id.tv_use_time_two);
		tv_use_time_two = findViewById(R.id.tv_use_time_two);
		tv_use_time_cake_one = findViewById(R.id.tv_use_time_cake_one);
		tv_use_time_cake_two = findViewById(R.id.tv_use_time_cake_two);
		tv_use_time_danwei_one = findViewById(R.id.tv_use_time_danwei_one);
		tv_use_time_danwei_two = findViewById(R.id.tv_use_time_danwei_two);
		tv_other = findViewById(R.id.tv_other);
		ll_fininsh = findViewById(R.id.ll_fininsh);
		tv_yearnum = findViewById(R.id.tv_yearnum);
		tv_secret = findViewById(R.id.tv_secret);
		ll_pie_cake = findViewById(R.id.ll_pie_cake);
		pie_cake_view = findViewById(R.id.pie_cake_view);
	}

	private void initData() {

		KeyValueDao dao = new KeyValueDao(this);
		String ftStr = dao.getValue("ft_bean");
		Bean ftBean = JsonUtils.toBean(ftStr);
		tv_title.setText(ftBean.getStr("title"));
		dismissVisible(ftBean.getStr("yearNumber"), tv_yearnum);
		dismissVisible(ftBean.getStr("emergency"), tv_secret);

		Bean allBean = JsonUtils.toBean(ftBean.getStr("chartData"));
		pieBean = JsonUtils.toBean(allBean.getStr("pie"));
		// Integer.parseInt throws NumberFormatException if peopleCount is missing or not a whole
		// number.
		peopleNum = Integer.parseInt(pieBean.getStr("peopleCount"));
		if (peopleNum == 0) ll_pie_cake.setVisibility(View.GONE);
		else ll_pie_cake.setVisibility(View.VISIBLE);

		List<FlowPieCakeView.PieDataHolder> pieHolders = addPieData(pieBean);
		pie_cake_view.setPieData(pieHolders);

		// The caption wraps FlowTrackMgr.peopleNumText(peopleNum) in fixed Chinese text, while the
		// second field shows the raw count.
		tv_use_time_cake_one.setText("用时前" + FlowTrackMgr.peopleNumText(peopleNum) + "名");
		tv_use_time_cake_two.setText(peopleNum + "");

		tvUseTimeText(pieBean);

		String detailStr = pieBean.getStr("detail");
		List<Bean> beanList = JsonUtils.toBeanList(detailStr);
		// initData appends to the field list without clearing it, so any extra call would add the
		// entries again.
		for (Bean beanData : beanList) {
			PieCakeDetailBean cakeDetailBean = new PieCakeDetailBean(beanData);
			dataList.add(cakeDetailBean);
		}

		// Sorted in descending order of spendMin, comparing the values as numbers.
		MYcollections.sort(dataList, new Comparator<PieCakeDetailBean>() {

			@Override
			public int compare(PieCakeDetailBean lhs, PieCakeDetailBean rhs) {
				// Passing rhs before lhs reverses the natural order. Values 30 and 120 sort as
				// 120, then 30. A missing or non-numeric spendMin throws NumberFormatException.
				return Double.compare(Double.parseDouble(rhs.getStr("spendMin")), Double.parseDouble(lhs.getStr("spendMin")));
			}
		});
		adapter = new PieCakeAdapter(this, dataList);
		list.setAdapter(adapter);
	}

	/**
	 * Reads the slice objects stored under the keys "1", "2" and so on, stopping at the first
	 * empty key or after key 49. Each slice's spendMin is raised to a minimum share, truncated to
	 * an int and written back into its bean. Only the first five slices become chart holders,
	 * coloured flow_first through flow_five in that order.
	 */
	private List<FlowPieCakeView.PieDataHolder> addPieData(Bean pieBean) {
		List<Bean> scaleList = new ArrayList<>();
		for (int i = 1; i < 50; i++) {
			if (StringUtils.isEmpty(pieBean.getStr("" + i))) break;
			Bean spBean = JsonUtils.toBean(pieBean.getStr("" + i));
			scaleList.add(spBean);
		}
		float totailf = Float.parseFloat(pieBean.getStr("total"));
		for (Bean be : scaleList) {
			float spendf = Float.parseFloat(be.getStr("spendMin"));
			// A slice at or below 5% of the total is enlarged to 5.6% of the total. With a total
			// of 1000, a value of 20 (2%) becomes 56, and 300 (30%) stays 300.
			spendf = spendf / totailf > 0.05 ? spendf : 0.056F * totailf;
			be.set("spendMin", (int) spendf);
		}
		List<FlowPieCakeView.PieDataHolder> pieceDataHolders = new ArrayList<FlowPieCakeView.PieDataHolder>();
		// This caps the pie at five slices; fewer slices give fewer holders.
		int num = scaleList.size() < 5 ? scaleList.size() : 5;
		for (int j = 0; j < num; j++) {
			int spendMin = Integer.parseInt(scaleList.get(j).getStr("spendMin"));
			String userName = scaleList.get(j).getStr("userName");
			switch (j) {
			case 0:
				pieceDataHolders.add(new FlowPieCakeView.PieDataHolder(spendMin, getResources().getColor(R.color.flow_first), userName));
				break;
			case 1:
				pieceDataHolders.add(new FlowPieCakeView.PieDataHolder(spendMin, getResources().getColor(R.color.flow_second), userName));
				break;
			case 2:
				pieceDataHolders.add(new FlowPieCakeView.PieDataHolder(spendMin, getResources().getColor(R.color.flow_third), userName));
				break;
			case 3:
				pieceDataHolders.add(new FlowPieCakeView.PieDataHolder(spendMin, getResources().getColor(R.color.flow_fourth), userName));
				break;
			case 4:
				pieceDataHolders.add(new FlowPieCakeView.PieDataHolder(spendMin, getResources().getColor(R.color.flow_five), userName));
				break;
			default:
				pieceDataHolders.add(new FlowPieCakeView.PieDataHolder(spendMin, getResources().getColor(R.color.flow_ring_second), userName));
				break;
			}
		}
		return pieceDataHolders;
	}

	private void initEvent() {

		ll_fininsh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dispalyChart();

			}
		});
	}

	/**
	 * This builds the same three-item menu as the other detail screens. Choosing PRO_TOP_FIVE,
	 * which is this screen, only dismisses it, and the other choices start their screen and finish
	 * this one.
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
					startActivity(new Intent(PieCakeDetialActivity.this, PieRingDetialActivity.class));
					finish();
					break;
				case "PRO_TOP_FIVE":
					break;
				case "PRO_TIME":
					startActivity(new Intent(PieCakeDetialActivity.this, LineShapeDetialActivity.class));
					finish();
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * FlowTrackMgr.showUnit picks the unit code: 1 shows minutes, 2 shows hours, and any other
	 * code shows days. timeFormatStr then formats the value for that unit.
	 */
	private void tvUseTimeText(Bean pieBean) {
		Double topfiveTime = Double.parseDouble(pieBean.getStr("totalFive"));
		int unitTagOne = FlowTrackMgr.showUnit(topfiveTime);
		tv_use_time_one.setText(FlowTrackMgr.timeFormatStr(unitTagOne, topfiveTime));
		if (unitTagOne == 1) tv_use_time_danwei_one.setText(getString(R.string.minute));
		else if (unitTagOne == 2) tv_use_time_danwei_one.setText(getString(R.string.hour));
		else tv_use_time_danwei_one.setText(getString(R.string.day));

		// The time for everyone else is total minus totalFive. For example, 500 and 420 give 80,
		// which shows the second group. A result of 0 or less hides that label, its value and its
		// unit.
		Double otherTime = Double.parseDouble(pieBean.getStr("total")) - Double.parseDouble(pieBean.getStr("totalFive"));
		if (otherTime > 0) {
			tv_other.setVisibility(View.VISIBLE);
			tv_use_time_two.setVisibility(View.VISIBLE);
			tv_use_time_danwei_two.setVisibility(View.VISIBLE);
			int unitTagTwo = FlowTrackMgr.showUnit(otherTime);
			tv_use_time_two.setText(FlowTrackMgr.timeFormatStr(unitTagTwo, otherTime));
			if (unitTagTwo == 1) tv_use_time_danwei_two.setText(getString(R.string.minute));
			else if (unitTagTwo == 2) tv_use_time_danwei_two.setText(getString(R.string.hour));
			else tv_use_time_danwei_two.setText(getString(R.string.day));
		}
		else {
			tv_other.setVisibility(View.GONE);
			tv_use_time_two.setVisibility(View.GONE);
			tv_use_time_danwei_two.setVisibility(View.GONE);
		}
	}
}

/*
 * Builds a list header that shows top news items in a ViewPager with a caption and a row of
 * indicator dots, and moves to the next page every 3 seconds. initView must run first: it inflates
 * the header, sizes the pager to the screen width at a 3:2 ratio and adds it to the ListView.
 * initData then binds the items, sets the adapter and page listener, and rebuilds the dots. A
 * TopNewsHandler message loop drives the paging, and the page listener keeps the caption and the
 * enabled dot in step with the selected page.
 */
package com.melmeza.cochat.inforportal.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.cochat.inforportal.adapter.TopNewsAdapter;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.echat.R;
import com.melmeza.function.news.bean.NewsBean;

import java.util.List;

public class CycleViewPager2 {



	private final Context context;
	private ViewPager vp_topnews;
	private TextView tv_topnews_picinfo;
	private LinearLayout ll_topnews_points;
	private List<NewsBean> topNewslist;
	/**
	 * Index of the dot that is enabled now, so onPageSelected can turn it off before it enables
	 * the new one.
	 */
	private int preRedPointIndex;
	/**
	 * Created on the first initData call and reused after that; the same handler is also given to
	 * the adapter.
	 */
	private TopNewsHandler handler;

	public CycleViewPager2(Context context) {
		this.context=context;
	}

	public void initView(ListView newslist) {
		View v_part_news_top = View.inflate(context, R.layout.part_news_top2, null);
		vp_topnews = (ViewPager) v_part_news_top.findViewById(R.id.vp_topnews);
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
		WindowManager wm = (WindowManager) EChatApp.applicationContext.getSystemService(Context.WINDOW_SERVICE);
		p.width = wm.getDefaultDisplay().getWidth();
		// Integer math divides before it multiplies: a width of 1080 gives 360*2 = 720, while 1000
		// gives 333*2 = 666.
		p.height = p.width / 3 * 2;
		vp_topnews.setLayoutParams(p);
		tv_topnews_picinfo = (TextView) v_part_news_top.findViewById(R.id.tv_topnews_picinfo);
		ll_topnews_points = (LinearLayout) v_part_news_top.findViewById(R.id.ll_topnews_points);
		newslist.addHeaderView(v_part_news_top);
	}


	public void initData(List<NewsBean> topNewslist) {
		this.topNewslist=topNewslist;
		//自动滚动新闻
		if(handler==null){
			handler=new TopNewsHandler();
		}
		// Clearing pending messages before queueing a new one stops repeated initData calls from
		// stacking several timers, which would make the pages change faster.
		handler.removeCallbacksAndMessages(null);
		handler.sendMessageDelayed(Message.obtain(), 3000);
		vp_topnews.setAdapter(new TopNewsAdapter(topNewslist, context,handler));
		vp_topnews.setOnPageChangeListener(new MyOnPageChangeListener());
		// The caption for page 0 is set here because onPageSelected does not fire for the page
		// shown at start.
		tv_topnews_picinfo.setText(topNewslist.get(0).getSubject());
		initVpDot();
	}

	private void initVpDot() {
		// 将原有的所有的点移除
		ll_topnews_points.removeAllViews();
		// 根据集合的长度, 向流式布局中添加相应数量的点
		for (int i = 0; i < topNewslist.size(); i++) {
			// 将点封装成控件添加到流式布局中
			ImageView iv = new ImageView(context);
			iv.setBackgroundResource(R.drawable.topnews_point_selector);
			// Size and margin are raw pixel values.
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(15, 15);
			param.leftMargin = 15;
			iv.setLayoutParams(param);
			// 默认每个点都是不可用的
			iv.setEnabled(false);
			ll_topnews_points.addView(iv);
		}
		// 让第一个点变为可用状态
		ll_topnews_points.getChildAt(0).setEnabled(true);
		// 初始化为0
		preRedPointIndex = 0;
	}


	class TopNewsHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Once the pager's window is gone, all pending messages are removed and no new one is
			// posted, which ends the loop.
			if(vp_topnews.getWindowVisibility()== View.GONE){
				handler.removeCallbacksAndMessages(null);
				return;
			}
			// Wraps after the last page: with 4 items, page 3 gives (3+1) % 4 = 0.
			int item = (vp_topnews.getCurrentItem() + 1) % (topNewslist.size());
			// The jump back to page 0 skips the animation, so the pager does not visibly scroll
			// back through every page.
			if (item == 0)
				vp_topnews.setCurrentItem(item, false);
			else
				vp_topnews.setCurrentItem(item);
			// Each message posts the next one, which keeps the loop running.
			handler.sendMessageDelayed(Message.obtain(), 3000);
		}
	}

	/**
	 * 监听viewpager滑动的监听
	 * 
	 */
	class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// The old dot is disabled before the new one is enabled, so if both indexes are the
			// same the dot still ends up enabled.
			ll_topnews_points.getChildAt(preRedPointIndex).setEnabled(false);
			tv_topnews_picinfo.setText(topNewslist.get(position).getSubject());
			ll_topnews_points.getChildAt(position).setEnabled(true);
			preRedPointIndex = position;
		}

		/**
		 * 当页面滚动状态发生改变的时候被触发的函数
		 */
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

	}

}

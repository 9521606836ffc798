/*
 * Builds an auto-rotating picture carousel and adds it as the header of a ListView, with a
 * caption, a publish date, a count text and one indicator dot per item. initView must run first,
 * because it inflates the header and finds every view that initData, the handler and the listener
 * use later. initData sets the shared topNewslist, restarts a 3-second TopNewsHandler timer and
 * installs the adapter and page listener. Every page change, from the timer or from a swipe, goes
 * through MyOnPageChangeListener, which refreshes the texts and moves the enabled dot tracked by
 * preRedPointIndex.
 */
package com.melmeza.cochat.news.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.news.adapter.TopNewsAdapter;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.echat.R;

import java.util.List;

/**
 * Description: <CycleViewPager><br>
 */
public class CycleViewPager2 {
    private final Context context; // 上下文环境
	private ViewPager vp_topnews;

    private TextView tv_topnews_picinfo;
    private TextView tv_newsitem_time;
    private TextView tv_newsitem_picnumber;

    private LinearLayout ll_topnews_points;

    private String title;

    private List<Bean> topNewslist;

    /**
     * 轮换滑动圆点上一个显示下标
     */
    private int preRedPointIndex;

    public CycleViewPager2(Context context,String title) {
        this.context = context;
        this.title = title;
    }

    /**
     * 添加新闻头部轮播端视图
     */
    public void initView(ListView newsListView) {
        View topNews = View.inflate(context, R.layout.part_news_top, null);
        vp_topnews = (ViewPager) topNews.findViewById(R.id.vp_topnews);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                ListView.LayoutParams.MATCH_PARENT, 0);
        //默认是4:3  获取宽度设置高度
        WindowManager wm = (WindowManager) EChatApp.applicationContext.getSystemService(Context.WINDOW_SERVICE);
        p.width = wm.getDefaultDisplay().getWidth();
        // The height is derived from the screen width with integer steps, dividing before
        // multiplying: a width of 1080 gives 1080 / 4 = 270, times 3 = 810, and a width of 1081
        // also gives 810 because the remainder is dropped.
        p.height = p.width / 4 * 3;
        vp_topnews.setLayoutParams(p);

        tv_topnews_picinfo = (TextView) topNews.findViewById(R.id.tv_topnews_picinfo);
        tv_newsitem_time = (TextView) topNews.findViewById(R.id.tv_newsitem_time);
        ll_topnews_points = (LinearLayout) topNews.findViewById(R.id.ll_topnews_points);
        tv_newsitem_picnumber = (TextView) topNews.findViewById(R.id.tv_newsitem_picnumber);

        newsListView.addHeaderView(topNews);
    }


    /**
     * 给轮播端加载数据
     */
    public void initData(List<Bean> topNewslist) {

        this.topNewslist = topNewslist;

        if (handler == null) {
            handler = new TopNewsHandler();
        }
        // Clearing pending messages first means a second initData call restarts a single 3-second
        // countdown instead of running another timer beside the old one.
        handler.removeCallbacksAndMessages(null);
        handler.sendMessageDelayed(Message.obtain(), 3000);
        vp_topnews.setAdapter(new TopNewsAdapter(topNewslist, context, handler,title));
        vp_topnews.setOnPageChangeListener(new MyOnPageChangeListener());

        // The first item is shown directly so the texts match the first page and the first dot;
        // topNewslist must hold at least one item, because get(0) here and getChildAt(0) in
        // initVpDot need it.
        tv_topnews_picinfo.setText(topNewslist.get(0).getStr("title"));
        String time = topNewslist.get(0).getStr("pub_time");
        // A pub_time longer than 10 characters is cut to its first 10, so a 19-character value
        // shows 10; shorter values are shown unchanged.
        if(topNewslist.get(0).getStr("pub_time").length()>10){
            time = topNewslist.get(0).getStr("pub_time").substring(0,10);
        }
        // When StringUtils.isNotEmpty rejects count, the text falls back to 1.
        if(StringUtils.isNotEmpty(topNewslist.get(0).getStr("count"))){
            tv_newsitem_picnumber.setText(topNewslist.get(0).getStr("count"));
        }else{
            tv_newsitem_picnumber.setText("1");
        }

        tv_newsitem_time.setText(time);
        initVpDot();
    }


    /**
     * 添加轮播指示点，数量随每页的数量而变化
     */
    private void initVpDot() {
        ll_topnews_points.removeAllViews();
        for (int i = 0; i < topNewslist.size(); i++) {
            ImageView imageView = new ImageView(context);
            imageView.setBackgroundResource(R.drawable.topnews_point_selector);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(20, 20);
            params.leftMargin = 20;
            imageView.setLayoutParams(params);
            // The enabled state marks the current page: all dots start disabled, and afterwards
            // only the dot at preRedPointIndex is enabled.
            imageView.setEnabled(false);
            ll_topnews_points.addView(imageView);
        }
        ll_topnews_points.getChildAt(0).setEnabled(true);
        preRedPointIndex = 0;
    }


    private TopNewsHandler handler;

    // 每3秒自动切换到下一页，窗口不可见时停止
    class TopNewsHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Once the carousel's window is gone, the timer stops without rescheduling itself; in
            // this class only initData starts it again.
            if (vp_topnews.getWindowVisibility() == View.GONE) {
                handler.removeCallbacksAndMessages(null);
                return;
            }
            // The index wraps after the last page: with 5 items at index 4, (4 + 1) % 5 = 0, and
            // that jump back is made without animation so it does not scroll back through every
            // page.
            int nextItem = (vp_topnews.getCurrentItem() + 1) % topNewslist.size();
            if (nextItem == 0) {
                vp_topnews.setCurrentItem(nextItem, false);
            } else {
                vp_topnews.setCurrentItem(nextItem);
            }
            // Each tick schedules the next one, so the loop runs every 3 seconds until the window
            // is gone or initData clears it.
            handler.sendMessageDelayed(Message.obtain(), 3000);
        }

    }


    class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        // 当某一个页面被选中的时候调用
        @Override
        public void onPageSelected(int position) {
            // The previous dot is turned off before the new one is turned on; preRedPointIndex
            // must always be a valid dot index, which initVpDot resets to 0.
            ll_topnews_points.getChildAt(preRedPointIndex).setEnabled(false);

            tv_topnews_picinfo.setText(topNewslist.get(position).getStr("title"));
            String time = topNewslist.get(position).getStr("pub_time");
            if(topNewslist.get(position).getStr("pub_time").length()>10){
                time = topNewslist.get(position).getStr("pub_time").substring(0,10);
            }
            if(StringUtils.isNotEmpty(topNewslist.get(position).getStr("count"))){
                tv_newsitem_picnumber.setText(topNewslist.get(position).getStr("count"));  
            }else{
                tv_newsitem_picnumber.setText("1");  
            }
            
            tv_newsitem_time.setText(time);

            // 重新获取到当前被选中的点的位置, 把当前红点变成红色的
            ll_topnews_points.getChildAt(position).setEnabled(true);
            preRedPointIndex = position;
        }


        // 页面正在滚动的时候工作, 滚动的时候触发这个方法
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }


        // 页面滚动状态发生改变的时候调用
        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }


}

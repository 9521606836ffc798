/*
 * Pages a list of top news Beans as images in a ViewPager; each page is a plain ImageView loaded
 * from the record's "iconUrl". Tapping an image opens its url in the in-app web view. The header
 * title comes from the url's channelname parameter or, failing that, from the adapter title.
 * Touching an image clears every pending message on the shared handler. Lifting the finger, or a
 * cancelled touch, posts a fresh message three seconds later, so the handler's owner can pause and
 * resume whatever those messages drive.
 */
package com.melmeza.cochat.news.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.function.news.utils.LogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 轮播图适配器
 */
public class TopNewsAdapter extends PagerAdapter {
    private final List<Bean> topNewslist;
    private final Context context;
    /**
     * Owned outside this class; only the touch listener here posts to it or clears it.
     */
    private final Handler handler;
    private final  String title;

    public TopNewsAdapter(List<Bean> topNewslist, Context context, Handler handler,String title) {
        this.topNewslist = topNewslist;
        this.context = context;
        this.handler = handler;
        this.title=title;

    }

    @Override
    public int getCount() {
        return topNewslist.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The ImageView itself is the page key returned by instantiateItem, so an identity check
        // is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position ) {

        ImageView imageView = new ImageView(context);
        // The view is added to the container before being returned, as PagerAdapter expects of
        // instantiateItem.
        container.addView(imageView);
        // CENTER_CROP fills the page and trims the overflow instead of stretching the image.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The url passes through OpenUrlUtils.replaceVars and is loaded with the icon image
        // parameters.
        ImageLoaderService.getInstance().displayImage(OpenUrlUtils.replaceVars(topNewslist.get(position).getStr("iconUrl")), imageView,
                ImagebaseUtils.getNewsImageOptions(), ImageLoaderParam.getIconImageParam());

        System.out.println("topNewslist.get(position).getStr(iconUrl)-----------"+OpenUrlUtils.replaceVars(topNewslist.get(position).getStr("iconUrl")));
        /**
         * 轮播图点击监听
         */
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                WebviewParam param = new WebviewParam();
                param.hideHeader = false;
                param.showNewsHead=true;
                param.displayShareMenu = false;
                // The title and url are read from the list at tap time, using the position
                // captured when the page was created.
                param.newsTitle = topNewslist.get(position).getStr("title");
                Map<String, String> params = new HashMap<String, String>();
                OpenUrlUtils.parseUrlParams(topNewslist.get(position).getStr("url"), params);
                if (params.get("channelname") != null && !params.get("channelname").equals("")) {
                    param.title = params.get("channelname");
                } else {
                    param.title = title;
                }
                param.showCircleLoading = false;
                param.url = topNewslist.get(position).getStr("url");
                // The cast requires context to be an Activity.
                OpenUrlUtils.open((Activity) context, param);
                LogUtil.i("ViewPager", "setOnClickListener-----onClick");
            }
        });

        /**
         * 轮播图滑动监听
         */
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //先判断按压的事件
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN://手指按下
                        // Passing null removes every callback and message on this handler, not
                        // only the ones posted here.
                        handler.removeCallbacksAndMessages(null);
                        LogUtil.i("ViewPager", "setOnTouchListener-----ACTION_DOWN,手指按下，停止轮播");
                        break;
                    case MotionEvent.ACTION_CANCEL://事件被取消
                        // Each lift or cancel queues one empty message 3000 ms ahead; a new press
                        // clears it again before it fires.
                        handler.sendMessageDelayed(Message.obtain(), 3000);
                        System.out.println("事件取消，继续轮播");
                        break;
                    case MotionEvent.ACTION_UP://抬起
                        handler.sendMessageDelayed(Message.obtain(), 3000);
                        System.out.println("手指抬起，继续轮播");
                        break;

                }
                //注意消息处理，如果为true的话后面是无效的。
                return false;
            }
        });
        return imageView;

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same ImageView that instantiateItem added, since that view was the returned
        // key.
        container.removeView((View) object);
    }
}

/*
 * Pages top-news images: each page is a fresh ImageView loaded from the first image id of its
 * NewsBean, and tapping it opens that news item in a web view. Touching a page clears everything
 * queued on the given handler. Lifting the finger or cancelling the gesture queues an empty
 * message after 3000 ms. The printed text ties this to pausing and resuming the rotation.
 */
package com.melmeza.cochat.inforportal.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.NetUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.echat.R;
import com.melmeza.function.news.bean.NewsBean;
import com.melmeza.function.news.service.NewsMgr;

import java.util.List;

public class TopNewsAdapter extends PagerAdapter {
    private final List <NewsBean> topNewslist;
    private final Handler handler;
    /**
     * Also cast to Activity when a page is tapped, so it must be an Activity.
     */
    private final Context context;

    public TopNewsAdapter(List <NewsBean> topNewslist, Context context, Handler handler) {
        this.topNewslist=topNewslist;
        this.context=context;
        this.handler = handler;
    }

    @Override
    public int getCount() {
        return topNewslist.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so an identity check is enough.
        return view==object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        ImageView imageView = new ImageView(context);
        container.addView(imageView);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Only the part before the first comma is used: "a,b" yields "a", an id without a comma is
        // kept whole, and null passes through unchanged.
        String image_id = topNewslist.get(position).getImageId();
        if(topNewslist.get(position).getImageId()!=null){
            int i = topNewslist.get(position).getImageId().indexOf(",");
            if(i!=-1){
                image_id = image_id.substring(0, i);
            }
        }

        ImageLoaderService.getInstance().displayImage(ImagebaseUtils.getRemoteFileUrl(image_id), imageView, ImagebaseUtils.getNewsImageOptions(),ImageLoaderParam.getIconImageParam());
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network, the tap only shows a toast and opens nothing.
                if(!NetUtils.hasNetwork(context)){
                    ToastUtils.shortMsg(context.getString(R.string.network_exception));
                    return;
                }
                WebviewParam param =new WebviewParam();
                param.hideHeader=false;
                param.showNewsHead=true;
                param.displayShareMenu=false;
                param.newsTitle=topNewslist.get(position).getSubject();
                param.title=topNewslist.get(position).getSubject();
                param.showCircleLoading=false;
				// NewsMgr resolves the URL from the bean's ID; the subject is used as both the
				// page title and the news title.
				param.url=NewsMgr.getInstance().getUrl(topNewslist.get(position).getStr("ID"));
                OpenUrlUtils.open((Activity) context, param);
            }
        });
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        // Passing null removes every pending callback and message, so no timed
                        // message arrives while the finger is down.
                        handler.removeCallbacksAndMessages(null);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Queues an empty message after 3000 ms so the timed messages start again.
                        handler.sendMessageDelayed(Message.obtain(), 3000);
                        System.out.println("手指抬起，继续轮播");
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        handler.sendMessageDelayed(Message.obtain(), 3000);
                        System.out.println("事件取消，继续轮播");
                        break;
                }

                // Returning false leaves the event unconsumed, so the click listener above still
                // fires.
                return false;
            }
        });
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position,Object object) {
        // The object is the ImageView returned by instantiateItem, so removing it undoes the
        // addView there.
        container.removeView((View) object);
    }
}

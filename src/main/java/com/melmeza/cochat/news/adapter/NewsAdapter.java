/*
 * Builds the rows of a news list from Bean records, picking one of four row layouts from the
 * record's "type", "summary" and "iconUrl" fields. getView chooses a builder method. Each builder
 * inflates a fresh layout, fills a NewsHolder with its child views, shortens the publish time,
 * loads any icon through ImageLoaderService and then calls itemClick. itemClick makes a tap on a
 * row that has a "url" open that page in the in-app web view. The page header comes from the url's
 * "channelname" parameter, or from the adapter's own title when that parameter is missing or
 * empty. The isOpened flag is the only state shared by all rows.
 */
package com.melmeza.cochat.news.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.echat.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 新闻列表适配器
 */
public class NewsAdapter extends BaseAdapter{

    /**
     * Header title for opened pages when a news url has no non-empty channelname parameter.
     */
    private final String title;
    /**
     * Used to inflate every layout and, in itemClick, cast to Activity to open pages, so taps only
     * work when this is an Activity.
     */
    private final Context mContext;
    /**
     * The caller's list is kept by reference, so the count and positions follow whatever the
     * caller later does to it.
     */
    private final List<Bean> listNewsList;
    /**
     * True only while a row's click handler is running; a single flag covers all rows.
     */
    private boolean isOpened=false;
    /**
     * Passed to ImageLoaderParam.getAppParam, which is used only for normal rows that have both a
     * summary and an icon.
     */
    private final String appId;

    public NewsAdapter(Context mContext, List<Bean> listNewsList, String title,String appId) {
        this.title = title;
        this.mContext = mContext;
        this.listNewsList=listNewsList;
        this.appId=appId;

    }

    @Override
    public int getCount() {
        return listNewsList.size();
    }

    @Override
    public Object getItem(int position) {
        return listNewsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Bean news = listNewsList.get(position);

        EMLog.i("=======position========",Integer.toString(position));

        // An image-style row is built first. Every branch below returns its own newly inflated
        // row, so this one is returned only if type is "normal" and none of the three summary/icon
        // branches matches.
        View imageView = getImageView(convertView, news);

        // Example: a "normal" record with a summary and an iconUrl gets news_list_item; one with a
        // summary but no icon gets summary_news_item; one with no summary gets
        // news_no_summary_item, with or without an icon.
        if (news.getStr("type").equals("normal")) {
            if (news.isNotEmpty("summary") && news.isNotEmpty("iconUrl")) {
                imageView = getNormalView(imageView, news);
            }else if (news.isNotEmpty("summary") && news.isEmpty("iconUrl")) {
                imageView = getSummaryView(imageView, news);
            }else if (news.isEmpty("summary")) {
                imageView = getNoSummarylView(imageView, news);
            }
        }else if (news.getStr("type").equals("image")) {
            imageView=getImageView( imageView, news);
        }else{
            // Any other type gets the empty_item1 placeholder with its visibility set to GONE.
            imageView=getOtherView(null);
        }
        return imageView;
    }


    @NonNull
    private View getOtherView(View convertView) {
        // The only caller passes null, so a new hidden placeholder is inflated every time.
        if (convertView ==null) {
            convertView = View.inflate(mContext,R.layout.empty_item1 ,null);
            convertView.setVisibility(View.GONE);
        }
        return convertView;
    }

    @NonNull
    private View getImageView(View convertView, Bean news) {
        // 每次都重新创建条目视图，不复用 convertView
        View view = null;
        NewsHolder holder;
        if (view == null) {
            view = View.inflate(mContext,R.layout.image_news_item ,null);
            view.setEnabled(true);
            holder =new NewsHolder();
            holder.photo = (ImageView) view.findViewById(R.id.iv_newsitem_photo);
            holder.title = (TextView) view.findViewById(R.id.tv_newsitem_title);
            holder.time = (TextView) view.findViewById(R.id.tv_newsitem_time);
            holder.picNum = (TextView) view.findViewById(R.id.tv_newsitem_picnumber);
            // The holder is stored as the view's tag so its child views stay reachable from the
            // row.
            view.setTag(holder);
        }

        else {
            holder = (NewsHolder) view.getTag();
        }
        holder.title.setText(news.getStr("title"));
        String time=news.getStr("pub_time");
        // A publish time longer than ten characters is cut to its first ten: a 19-character
        // date-and-time string keeps only its leading 10. Shorter values are shown unchanged.
        if (news.getStr("pub_time").length()>10) {
            time = news.getStr("pub_time").substring(0, 10);
        }
        holder.time.setText(time);
        // The picture count is set only when present; otherwise the layout's default text stays.
        if (news.isNotEmpty("count")) {
            holder.picNum.setText(news.getStr("count"));
        }

        if (news.isNotEmpty("iconUrl")) {
            holder.photo.setVisibility(View.VISIBLE);
            // The width comes from the default display, not from the parent, so the photo spans
            // the full screen width.
            RelativeLayout.LayoutParams p= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    0);
            WindowManager wm = (WindowManager) EChatApp.applicationContext
                    .getSystemService(Context.WINDOW_SERVICE);
            p.width = wm.getDefaultDisplay().getWidth();
            // Division happens before multiplying. A width of 1080 gives 1080/4*3 = 810, and 1082
            // also gives 270*3 = 810, so the result is a 4:3 box rounded down.
            p.height =  p.width / 4 * 3;
            holder.photo.setLayoutParams(p);
            holder.photo.setScaleType(ImageView.ScaleType.FIT_XY);
            // The icon url goes through OpenUrlUtils.replaceVars before loading, the same as in
            // every other row type here.
            ImageLoaderService.getInstance().displayImage(OpenUrlUtils.replaceVars(news.getStr("iconUrl")), holder.photo, ImagebaseUtils.getNewsImageOptions(), ImageLoaderParam.getDefaultImageParam());
        }
        itemClick(view, news);
        return view;
    }

    @NonNull
    private View getSummaryView(View convertView, Bean news) {
        View view = null;
        NewsHolder holder;
        if (view == null) {
            view = View.inflate(mContext,R.layout.summary_news_item ,null);
            view.setEnabled(true);
            holder =new NewsHolder();
            // This layout has no photo or picture count, so holder.photo and holder.picNum stay
            // null for this row.
            holder.summary = (TextView) view.findViewById(R.id.tv_news_summary);
            holder.title = (TextView) view.findViewById(R.id.tv_newsitem_title);
            holder.time = (TextView) view.findViewById(R.id.tv_newsitem_time);
            view.setTag(holder);
        }

        else {
            holder = (NewsHolder) view.getTag();
        }
        holder.title.setText(news.getStr("title"));
        String time=news.getStr("pub_time");
        // Always true when called from getView, which sends only rows with a summary here.
        if (news.isNotEmpty("summary")) {
            holder.summary.setText(news.getStr("summary"));
        }
        if (news.getStr("pub_time").length()>10) {
            time = news.getStr("pub_time").substring(0, 10);
        }
        holder.time.setText(time);
        itemClick(view, news);
        return view;
    }

    @NonNull
    private View getNormalView(View convertView, Bean news) {
        View view = null;
        NewsHolder holder;
        if (view == null) {
            view = View.inflate(mContext,R.layout.news_list_item ,null);
            view.setEnabled(true);
            holder =new NewsHolder();
            holder.summary = (TextView) view.findViewById(R.id.tv_news_summary);
            holder.photo = (ImageView) view.findViewById(R.id.iv_newsitem_photo);
            holder.title = (TextView) view.findViewById(R.id.tv_newsitem_title);
            holder.time = (TextView) view.findViewById(R.id.tv_newsitem_time);
            view.setTag(holder);
        }

        else {
            holder = (NewsHolder) view.getTag();
        }
        holder.title.setText(news.getStr("title"));
        String time=news.getStr("pub_time");
        if (news.isNotEmpty("summary")) {
            holder.summary.setText(news.getStr("summary"));
        }
        if (news.getStr("pub_time").length()>10) {
            time = news.getStr("pub_time").substring(0, 10);
        }
        holder.time.setText(time);
        // Besides an empty field, the literal text "null" also counts as no icon, and the photo
        // view is set to GONE.
        if (news.isNotEmpty("iconUrl") && !news.getStr("iconUrl").equals("null")) {
            holder.photo.setVisibility(View.VISIBLE);
            // Unlike the other rows, this load uses the app-specific parameters built from appId.
            ImageLoaderService.getInstance().displayImage(OpenUrlUtils.replaceVars(news.getStr("iconUrl")), holder.photo, ImagebaseUtils.getNewsImageOptions(), ImageLoaderParam.getAppParam(appId));
        } else {
            holder.photo.setVisibility(View.GONE);
        }
        itemClick(view, news);
        return view;
    }

    @NonNull
    private View getNoSummarylView(View convertView, Bean news) {
        View view = null;
        NewsHolder holder;
        if (view == null) {
            view = View.inflate(mContext,R.layout.news_no_summary_item ,null);
            view.setEnabled(true);
            holder =new NewsHolder();
            // No summary view in this layout, so holder.summary stays null.
            holder.photo = (ImageView) view.findViewById(R.id.iv_newsitem_photo);
            holder.title = (TextView) view.findViewById(R.id.tv_newsitem_title);
            holder.time = (TextView) view.findViewById(R.id.tv_newsitem_time);
            view.setTag(holder);
        }

        else {
            holder = (NewsHolder) view.getTag();
        }
        holder.title.setText(news.getStr("title"));
        String time=news.getStr("pub_time");
        if (news.getStr("pub_time").length()>10) {
            time = news.getStr("pub_time").substring(0, 10);
        }
        holder.time.setText(time);
        // Every normal item without a summary lands here, so this check alone decides between a
        // visible photo and GONE.
        if (news.isNotEmpty("iconUrl") && !news.getStr("iconUrl").equals("null")) {
            holder.photo.setVisibility(View.VISIBLE);
            ImageLoaderService.getInstance().displayImage(OpenUrlUtils.replaceVars(news.getStr("iconUrl")), holder.photo, ImagebaseUtils.getNewsImageOptions(), ImageLoaderParam.getDefaultImageParam());
        } else {
            holder.photo.setVisibility(View.GONE);
        }
        itemClick(view, news);
        return view;
    }


    /**
     * Holds one row's child views; which fields get set depends on the layout that built the row.
     */
    class NewsHolder{
        public TextView summary;
        public ImageView photo;
        public TextView title;
        public TextView time;
        public TextView picNum;
    }
    /**
     * Rows whose url fails the isNotEmpty check get no listener, so tapping them does nothing.
     */
    private void itemClick(View convertView, final Bean news) {
        if (news.isNotEmpty("url")) {
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A tap that arrives while another click handler call is still running is
                    // ignored.
                    if (isOpened){
                        return;
                    }
                    isOpened=true;

                    try {
                        WebviewParam param = new WebviewParam();
                        param.hideHeader = false;
                        param.showNewsHead=true;
                        param.newsTitle = news.getStr("title");
                        Map<String, String> params = new HashMap<String, String>();
                        // The news url's query parameters are parsed into params so a channelname
                        // value can override the header title.
                        OpenUrlUtils.parseUrlParams(news.getStr("url"), params);
                        // Example: a url with channelname=Sports titles the page Sports; a missing
                        // or empty value falls back to the adapter title.
                        if (params.get("channelname") != null && !params.get("channelname").equals("")) {
                            param.title = params.get("channelname");
                        } else {
                            param.title = title;
                        }

                        param.displayShareMenu = false;
                        param.showCircleLoading = false;
                        param.url = news.getStr("url");
                        // The cast requires mContext to be an Activity; any other Context throws
                        // ClassCastException here.
                        OpenUrlUtils.open((Activity) mContext, param);

                    } finally {
                        // Reset in finally so that a failure while building or opening the page
                        // does not leave all rows blocked.
                        isOpened=false;
                    }
                }
            });
        }
    }
    }

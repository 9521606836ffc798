/*
 * Turns a list of NewsBean records into list rows for a news channel, picking a row layout from
 * the view-type string that NewsMgr derives for each record. getView reads the record at the
 * requested position and hands it to one builder per layout. Each builder reuses the recycled row
 * only when its tag holds that builder's own holder type; otherwise it inflates a fresh layout. It
 * then fills the title, source line, time, pinned badge and images, and sets a click listener.
 * Text and rich rows open a web view through itemClick, image rows open an image-set viewer, and
 * file rows open the file, while the channel code and the last-read id passed to the constructor
 * change what each row shows.
 */
package com.melmeza.cochat.inforportal.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.adapter.BaseArrayAdapter;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.NetUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.TextFormater;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.bodyui.MailFileHelper;
import com.melmeza.cochat.dialog.CommonBottomMenuDialog;
import com.melmeza.cochat.jobtask.activity.TaskPickActivity;
import com.melmeza.cochat.lock.DateUtil;
import com.melmeza.cochat.moments.MomentsUtils;
import com.melmeza.cochat.moments.activity.MomentsShareActivity;
import com.melmeza.cochat.inforportal.fragment.NewsInfoFragment;
import com.melmeza.cochat.ui.activity.UserSelectorActivity;
import com.melmeza.cochat.utils.ImageVideoSetUtils;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.echat.R;
import com.melmeza.function.jobTask.TaskUtils;
import com.melmeza.function.news.bean.NewsBean;
import com.melmeza.function.news.service.NewsMgr;
import com.melmeza.function.news.utils.LogUtil;
import com.melmeza.function.utils.FileUtils;
import com.melmeza.function.widget.CommonMenuItem;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Row adapter for the news list. Every builder below follows the same steps: recover or create a
 * holder, set the "read last" marker, set the pinned badge, set the content, then attach a click
 * handler.
 */
public class NewsAdapter extends BaseArrayAdapter {
    /**
     * The hosting Activity, used to inflate row layouts, read string resources, check the network
     * and open files or web pages.
     */
    private Activity mContext;
    /**
     * The same list reference handed to the superclass; getView indexes into it directly, so a
     * position must be valid for this list.
     */
    private List<NewsBean> listNewsList;
    /**
     * Re-entry guard for itemClick. It is true only while a click handler is building and opening
     * the web view, and the finally block there resets it.
     */
    private boolean isOpened = false;
    /**
     * Code of the channel this list belongs to. "COMMEND_CODE" switches the pinned badge to the
     * recommend flag and enables the read-last marker, and "PHOTOS" changes how IMAGE_VIEW_SET
     * rows are drawn.
     */
    private String channelCode = "";
    /**
     * Id of the record the reader saw last. In the COMMEND_CODE channel, the row whose "ID" equals
     * this value shows the read-last marker.
     */
    private String readLastId="";

    /**
     * Stores the activity, channel code, last-read id and data list for use by the row builders.
     * The same list is also passed to the superclass.
     */
    public NewsAdapter(Activity mContext, String channelThisCode,String readLastId, List<NewsBean> list) {
        super(mContext, 1, list);
        this.mContext = mContext;
        this.channelCode = channelThisCode;
        this.readLastId=readLastId;
        this.listNewsList = list;
    }

    /**
     * Chooses a row builder from the view-type string that NewsMgr computes for the record at this
     * position, and returns whatever that builder produced. A type not listed in the switch falls
     * through to getOtherView, which returns a hidden placeholder row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NewsBean newsBean = listNewsList.get(position);
        // The row layout is decided by this string alone. The Chinese case comments name the kind
        // of content: pure text, rich text with one or several images, image sets, single or
        // multiple images, videos and files.
        String viewTyepe = NewsMgr.getInstance().getViewTyepe(newsBean);
        View contentView = null;
        switch (viewTyepe) {
            //纯文字
            case "WORD":
                contentView = getWordView(convertView, newsBean, position);
                break;
            //图文-1张图片
            case "RICHTEXT_VIEW_SINGLE":
                contentView = getRichTextSingleView(convertView, newsBean, position);
                break;
            //图文-多张图片
            case "RICHTEXT_VIEW_MORE":
                contentView = getRichTextMoreView(convertView, newsBean, position);
                break;
            //图集-"IMAGE_VIEW_SET"-正常类型（非推荐）
            case "IMAGE_VIEW_SET":
                // IMAGE_VIEW_SET gets the large cover layout only inside the PHOTOS channel. In
                // any other channel, including an empty channel code, it is drawn with the
                // single-image layout, which shows a count badge when the set has several
                // pictures.
                if (StringUtils.isNotEmpty(channelCode) && channelCode.equals("PHOTOS")) {
                    contentView = getImageSetView(convertView, newsBean, position);
                } else {
                    contentView = getImageSingleView(convertView, newsBean, position);
                }
                break;
            //图集- "IMAGE_VIEW_RECOMOND"-推荐
            case "IMAGE_VIEW_RECOMOND":
                contentView = getImageRecommondView(convertView, newsBean, position);
                break;
            //单图
            case "IMAGE_VIEW_SINGLE":
                contentView = getImageSingleView(convertView, newsBean, position);
                break;
            //多图
            case "IMAGE_VIEW_MORE":
                contentView = getImageMoreView(convertView, newsBean, position);
                break;
            //视频集-"VIDEO_VIEW_SET"-正常类型(非推荐)
            case "VIDEO_VIEW_SET":
                contentView = getVideoSetView(convertView, newsBean, position);
                break;
            //视频集-"VIDEO_VIEW_RECOMMOND"-推荐
            case "VIDEO_VIEW_RECOMMOND":
                contentView = getVideoRecommondView(convertView, newsBean, position);
                break;
            //视频-单一
            case "VIDEO_VIEW_SINGLE":
                contentView = getVideoSingleView(convertView, newsBean, position);
                break;
            //视频-多
            case "VIDEO_VIEW_MORE":
                contentView = getVideoMoreView(convertView, newsBean, position);
                break;
            //文件
            case "FILE_VIEW":
                contentView = getFileView(convertView, newsBean, position);
                break;
            case "FILES_VIEW":
                contentView = getFilesView(convertView, newsBean, position);
                break;
            // Unknown types still need a View, because getView must return one for every position;
            // getOtherView returns a collapsed placeholder instead.
            default:
                //未识别类型
                contentView = getOtherView(convertView, newsBean, position);
                break;
        }
        return contentView;
    }

    /**
     * Builds a text-only row. There is no image; the row shows the title, source line, relative
     * publish time, pinned badge and the read-last marker, and a tap opens the article through
     * itemClick.
     */
    @NonNull
    /*
    * 获取纯文字
    */
    private View getWordView(View convertView, NewsBean newsBean, int position) {
        WordHolder holder = null;
        View view = convertView;
        // A recycled row is reused only if its tag is a WordHolder. A row of another layout, or
        // one without a tag, is discarded and a fresh layout is inflated. This tag type check is
        // what keeps the different layouts from being mixed up.
        if (view != null && view.getTag() != null && view.getTag() instanceof WordHolder) {
            holder = (WordHolder) view.getTag();
        }
        // Views are looked up once and cached in the holder, which is stored as the tag, so later
        // binds of a recycled row skip findViewById.
        if (holder == null) {
            view = View.inflate(mContext, R.layout.news_word_item, null);
            holder = new WordHolder();
            holder.tv_news_set_top = (TextView) view.findViewById(R.id.tv_news_set_top);
            holder.talk = (TextView) view.findViewById(R.id.tv_news_talk);
            holder.dept = (TextView) view.findViewById(R.id.tv_news_dept);
            holder.summary = (TextView) view.findViewById(R.id.tv_news_summary);
            holder.title = (TextView) view.findViewById(R.id.tv_newsitem_title);
            holder.time = (TextView) view.findViewById(R.id.tv_newsitem_time);
            holder.rlClick = (RelativeLayout) view.findViewById(R.id.rl_click);
            holder.rlComHeader = (RelativeLayout) view.findViewById(R.id.rl_com_header);
            holder.tvHeader = (TextView) view.findViewById(R.id.tv_header);
            holder.tv_read_last = (TextView) view.findViewById(R.id.tv_news_read_last);
            view.setTag(holder);
        }
        // The read-last marker is only switched in the COMMEND_CODE channel. In other channels its
        // visibility is left as the inflated layout or the previous bind set it.
        if(channelCode.equals("COMMEND_CODE")){
            holder.tv_read_last.setVisibility(newsBean.getStr("ID").equals(readLastId) ? View.VISIBLE : View.GONE);
        }
        holder.rlClick.setVisibility(View.VISIBLE);
        holder.title.setText(newsBean.getSubject());
        String author = newsBean.getAuthor();
        String deptName = newsBean.getDeptName();
        String toppingFlag = "";
        // Recommended channels pin by a separate flag, so the same record can be pinned in one
        // channel and not in another. Only the exact string "1" shows the badge; for example "0",
        // "" or "true" all hide it.
        if ("COMMEND_CODE".equals(channelCode)) {
            toppingFlag = newsBean.getReCommendTop();
        } else {
            toppingFlag = newsBean.getTopFlag();
        }
        LogUtil.longi("toppingFlag", "toppingFlag:" + toppingFlag);
        if (StringUtils.isNotEmpty(toppingFlag) && "1".equals(toppingFlag)) {
            holder.tv_news_set_top.setVisibility(View.VISIBLE);
        } else {
            holder.tv_news_set_top.setVisibility(View.GONE);
        }
        // The department name, when present, replaces the author. With author "writer" and
        // department "news desk", the source line reads "news desk " with a trailing space.
        if (StringUtils.isNotEmpty(deptName)) {
            author = deptName;
        }
        StringBuilder s = new StringBuilder(author);
        s.append(" ");
        // For channels whose code ends in ATTENTION_CODE, the source line shows the portal name,
        // or is hidden if there is none. For every other channel it shows the author-or-department
        // text built above.
        if (StringUtils.isNotEmpty(newsBean.getPortalName()) && newsBean.getChannelCode().endsWith("ATTENTION_CODE")) {
            holder.dept.setText(newsBean.getPortalName());
            holder.dept.setVisibility(View.VISIBLE);
        } else if (!newsBean.getChannelCode().endsWith("ATTENTION_CODE")) {
            holder.dept.setText(s.toString());
            holder.dept.setVisibility(View.VISIBLE);
        } else {
            holder.dept.setText("");
            holder.dept.setVisibility(View.GONE);
        }
        // The comment count is written as "N评论" (for example "3评论") and the view is then hidden,
        // so the text stays current but is not displayed.
        String s1 = newsBean.getCommentCount() + "评论";
        holder.talk.setText("" + s1);
        holder.talk.setVisibility(View.GONE);
        // The publish time is converted to a long by MomentsUtils and then formatted by
        // DateUtil.getNesimeStr. A leading space is prepended before it is shown.
        String publishTime = DateUtil.getNesimeStr(MomentsUtils.getLongTime(newsBean.getPublishTime()));
        String s2 = " " + publishTime;
        holder.time.setText("" + s2);
        // The listener is set again on every bind so that the captured NewsBean matches this
        // position and not a record the recycled row showed before.
        itemClick(holder.rlClick, newsBean);
        return view;
    }

    /**
     * Builds a rich-text row with one thumbnail. The structure matches the text row, plus an image
     * loaded from IMAGE_ID at size 300 when the record has one.
     */
    @NonNull
    /*
    * 获取 - "RICHTEXT_VIEW_SINGLE" 图文-1张图片
    */
    private View getRichTextSingleView(View convertView, NewsBean newsBean, int position) {
        RichTextSingleHolder holder = null;
        View view = convertView;
        if (view != null && view.getTag() != null && view.getTag() instanceof RichTextSingleHolder) {
            holder = (RichTextSingleHolder) view.getTag();
        }
        if (holder == null) {
            view = View.inflate(mContext, R.layout.news_list_item_single, null);
            holder = new RichTextSingleHolder();
            holder.tv_news_set_top = (TextView) view.findViewById(R.id.tv_news_set_top);
            holder.talk = (TextView) view.findViewById(R.id.tv_news_talk);
            holder.dept = (TextView) view.findViewById(R.id.tv_news_dept);
            holder.summary = (TextView) view.findViewById(R.id.tv_news_summary);
            holder.photo = (ImageView) view.findViewById(R.id.iv_newsitem_photo);
            holder.title = (TextView) view.findViewById(R.id.tv_newsitem_title);
            holder.time = (TextView) view.findViewById(R.id.tv_newsitem_time);
            holder.rlClick = (RelativeLayout) view.findViewById(R.id.rl_click);
            holder.rlComHeader = (RelativeLayout) view.findViewById(R.id.rl_com_header);
            holder.tvHeader = (TextView) view.findViewById(R.id.tv_header);
            holder.tv_read_last = (TextView) view.findViewById(R.id.tv_news_read_last);
            view.setTag(holder);
        }
        if(channelCode.equals("COMMEND_CODE")){
            holder.tv_read_last.setVisibility(newsBean.getStr("ID").equals(readLastId) ? View.VISIBLE : View.GONE);
        }
        holder.rlClick.setVisibility(View.VISIBLE);
        String topFlag = "";
        if ("COMMEND_CODE".equals(channelCode)) {
            topFlag = newsBean.getReCommendTop();
        } else {
            topFlag = newsBean.getTopFlag();
        }
        if (StringUtils.isNotEmpty(topFlag) && "1".equals(topFlag)) {
            holder.tv_news_set_top.setVisibility(View.VISIBLE);
        } else {
            holder.tv_news_set_top.setVisibility(View.GONE);
        }
        // When IMAGE_ID is empty the photo view is hidden rather than cleared, so a recycled row
        // never shows the previous record's picture.
        if (newsBean.isNotEmpty("IMAGE_ID")) {
            holder.photo.setVisibility(View.VISIBLE);
            // The whole IMAGE_ID value is used as a single file id here. The "?size=300" query
            // asks the file service for a thumbnail size, and the large-cover layouts below use
            // 800 instead.
            ImageLoaderService.getInstance().displayImage(ImagebaseUtils.getRemoteFileUrl(newsBean.getImageId()) + "?size=300", holder.photo,
                    ImagebaseUtils.getNewsImageOptions(), ImageLoaderParam.getDefaultImageParam());
        } else {
            holder.photo.setVisibility(View.GONE);
        }
        holder.title.setText(newsBean.getSubject());
        String author = newsBean.getAuthor();
        String deptName = newsBean.getDeptName();
        if (StringUtils.isNotEmpty(deptName)) {
            author = deptName;
        }
        StringBuilder s = new StringBuilder(author);
        s.append(" ");
        if (StringUtils.isNotEmpty(newsBean.getPortalName()) && newsBean.getChannelCode().endsWith("ATTENTION_CODE")) {
            holder.dept.setText(newsBean.getPortalName());
            holder.dept.setVisibility(View.VISIBLE);
        } else if (!newsBean.getChannelCode().endsWith("ATTENTION_CODE")) {
            // Unlike the text row, this layout hides the source line when the author-or-department
            // text is blank after trimming. For example, empty author and department give " ",
            // which trims to empty, so the line is hidden.
            String deptNmae=s.toString().trim();
            if(StringUtils.isNotEmpty(deptNmae)){
                holder.dept.setText(s.toString());
                holder.dept.setVisibility(View.VISIBLE);
            }else{
                holder.dept.setVisibility(View.GONE);
            }
        } else {
            holder.dept.setText("");
            holder.dept.setVisibility(View.GONE);
        }
        String s1 = newsBean.getCommentCount() + "评论";
        holder.talk.setText("" + s1);
        holder.talk.setVisibility(View.GONE);
        String publishTime = DateUtil.getNesimeStr(MomentsUtils.getLongTime(newsBean.getPublishTime()));
        String s2 = "" + publishTime;
        holder.time.setText("" + s2);
        itemClick(holder.rlClick, newsBean);
        return view;
    }

    /**
     * Builds a rich-text row with three thumbnails taken from the comma-separated IMAGE_ID list. A
     * tap opens the article through itemClick.
     */
    @NonNull
    /*
    * 获取-"RICHTEXT_VIEW_MORE" 图文-多张图片
    * */
    private View getRichTextMoreView(View convertView, NewsBean newsBean, int position) {
        RichTextMoreHolder holder = null;
        View view = convertView;
        if (view != null && view.getTag() != null && view.getTag() instanceof RichTextMoreHolder) {
            holder = (RichTextMoreHolder) view.getTag();
        }
        if (holder == null) {
            view = View.inflate(mContext, R.layout.news_list_item_more, null);
            holder = new RichTextMoreHolder();
            holder.tv_news_set_top = (TextView) view.findViewById(R.id.tv_news_set_top);
            holder.llClick = (LinearLayout) view.findViewById(R.id.ll_click);
            holder.title = (TextView) view.findViewById(R.id.tv_newsitem_title);
            holder.ivOne = (ImageView) view.findViewById(R.id.iv_newsitem_photo_one);
            holder.ivTwo = (ImageView) view.findViewById(R.id.iv_newsitem_photo_two);
            holder.ivThree = (ImageView) view.findViewById(R.id.iv_newsitem_photo_three);
            holder.dept = (TextView) view.findViewById(R.id.tv_news_dept);
            holder.talk = (TextView) view.findViewById(R.id.tv_talk_number);
            holder.time = (TextView) view.findViewById(R.id.tv_newsitem_time);
            holder.tv_read_last = (TextView) view.findViewById(R.id.tv_news_read_last);
            // Copies the three image views into the ivs array once, at inflation, so the loading
            // loop below can address them by index 0 to 2.
            for (int i = 0; i < 3; i++) {
                switch (i) {
                    case 0:
                        holder.ivs[i] = holder.ivOne;
                        break;
                    case 1:
                        holder.ivs[i] = holder.ivTwo;
                        break;
                    case 2:
                        holder.ivs[i] = holder.ivThree;
                        break;
                }
            }
            view.setTag(holder);
        }
        if(channelCode.equals("COMMEND_CODE")){
            holder.tv_read_last.setVisibility(newsBean.getStr("ID").equals(readLastId) ? View.VISIBLE : View.GONE);
        }
        holder.llClick.setVisibility(View.VISIBLE);
        String topFlag = "";
        if ("COMMEND_CODE".equals(channelCode)) {
            topFlag = newsBean.getReCommendTop();
        } else {
            topFlag = newsBean.getTopFlag();
        }
        if (StringUtils.isNotEmpty(topFlag) && "1".equals(topFlag)) {
            holder.tv_news_set_top.setVisibility(View.VISIBLE);
        } else {
            holder.tv_news_set_top.setVisibility(View.GONE);
        }
        holder.title.setText(newsBean.getSubject());
        String author = newsBean.getAuthor();
        String deptName = newsBean.getDeptName();
        if (StringUtils.isNotEmpty(deptName)) {
            author = deptName;
        }
        StringBuilder s = new StringBuilder(author);
        s.append(" ");
        if (StringUtils.isNotEmpty(newsBean.getPortalName()) && newsBean.getChannelCode().endsWith("ATTENTION_CODE")) {
            holder.dept.setText(newsBean.getPortalName());
            holder.dept.setVisibility(View.VISIBLE);
        } else if (!newsBean.getChannelCode().endsWith("ATTENTION_CODE")) {
            holder.dept.setText(s.toString());
            holder.dept.setVisibility(View.VISIBLE);
        } else {
            holder.dept.setText("");
            holder.dept.setVisibility(View.GONE);
        }
        String s1 = newsBean.getCommentCount() + "评论";
        holder.talk.setText("" + s1);
        holder.talk.setVisibility(View.GONE);
        String publishTime = DateUtil.getNesimeStr(MomentsUtils.getLongTime(newsBean.getPublishTime()));
        String s2 = " " + publishTime;
        holder.time.setText("" + s2);
        // IMAGE_ID is split on commas. With "a,b,c,d" the first three ids fill the three slots and
        // "d" is ignored. With two or fewer ids nothing is loaded, and the slots are left as they
        // were.
        String[] strs = newsBean.getImageId().split(",");
        //取前3张图片展示
        if (strs.length > 2) {
            for (int i = 0; i < 3; i++) {
                ImageLoaderService.getInstance().displayImage(ImagebaseUtils.getRemoteFileUrl(strs[i]) + "?size=300", holder.ivs[i],
                        ImagebaseUtils.getNewsImageOptions(), ImageLoaderParam.getDefaultImageParam());
            }
        }
        itemClick(holder.llClick, newsBean);
        return view;
    }

    /**
     * Builds the large-cover image-set row used for IMAGE_VIEW_SET in the PHOTOS channel. It shows
     * the first picture at size 800, a picture count, the title and the source, and a tap opens
     * the image-set viewer instead of a web page.
     */
    @NonNull
    /*
    * 获取 - "IMAGE_VIEW_SET" 图集-正常类型（非推荐）
    * */
    private View getImageSetView(View convertView, NewsBean newsBean, int position) {
        ImageSetHolder holder = null;
        View view = convertView;
        if (view != null && view.getTag() != null && view.getTag() instanceof ImageSetHolder) {
            holder = (ImageSetHolder) view.getTag();
        }
        if (holder == null) {
            view = View.inflate(mContext, R.layout.image_news_set, null);
            holder = new ImageSetHolder();
            holder.tv_news_set_top = (TextView) view.findViewById(R.id.tv_news_set_top);
            holder.dept = (TextView) view.findViewById(R.id.tv_news_dept);
            holder.photo = (ImageView) view.findViewById(R.id.iv_newsitem_photo);
            holder.title = (TextView) view.findViewById(R.id.tv_newsitem_title);
            holder.talkNum = (TextView) view.findViewById(R.id.tv_talk_number);
            holder.picNum = (TextView) view.findViewById(R.id.tv_pic_num);
            holder.llClick = (LinearLayout) view.findViewById(R.id.ll_click);
            holder.llTuji = (LinearLayout) view.findViewById(R.id.ll_tuji);
            holder.rlComHeader = (RelativeLayout) view.findViewById(R.id.rl_com_header);
            holder.tvHeader = (TextView) view.findViewById(R.id.tv_header);
            holder.tv_read_last = (TextView) view.findViewById(R.id.tv_news_read_last);
            view.setTag(holder);
        }
        if(channelCode.equals("COMMEND_CODE")){
            holder.tv_read_last.setVisibility(newsBean.getStr("ID").equals(readLastId) ? View.VISIBLE : View.GONE);
        }
        String topFlag = "";
        if ("COMMEND_CODE".equals(channelCode)) {
            topFlag = newsBean.getReCommendTop();
        } else {
            topFlag = newsBean.getTopFlag();
        }
        if (StringUtils.isNotEmpty(topFlag) && "1".equals(topFlag)) {
            holder.tv_news_set_top.setVisibility(View.VISIBLE);
        } else {
            holder.tv_news_set_top.setVisibility(View.GONE);
        }
        if (newsBean.isNotEmpty("IMAGE_ID")) {
            holder.photo.setVisibility(View.VISIBLE);
            String imageId = newsBean.getImageId();
            //多张图时取第一张
            String[] ids = imageId.split(",");
            // Only the first id of the comma list becomes the cover. For "a,b,c" the cover is "a".
            // A value without commas splits into a single element, so it is used whole.
            ImageLoaderService.getInstance().displayImage(ImagebaseUtils.getRemoteFileUrl(ids[0]) + "?size=800", holder.photo,
                    ImagebaseUtils.getNewsImageOptions(), ImageLoaderParam.getDefaultImageParam());
        } else {
            holder.photo.setVisibility(View.GONE);
        }
        // The badge counts the entries of the LIST field, not the ids in IMAGE_ID. An empty list
        // still shows "0图".
        String s = newsBean.getList("LIST").size() + "图";
        holder.picNum.setText("" + s);
        String titleStr = newsBean.getSubject();
        if (StringUtils.isNotEmpty(titleStr)) {
            holder.title.setText(titleStr);
            holder.title.setVisibility(View.VISIBLE);
        } else {
            holder.title.setVisibility(View.GONE);
        }
        String author = newsBean.getAuthor();
        String deptName = newsBean.getDeptName();
        if (StringUtils.isNotEmpty(deptName)) {
            author = deptName;
        }
        // This layout always shows author or department with a trailing space. There is no
        // ATTENTION_CODE or portal-name branch here, unlike the rich and text rows.
        StringBuilder authorS = new StringBuilder(author);
        authorS.append(" ");
        holder.dept.setText(authorS.toString());
        //处理评论
        String s1 = newsBean.getCommentCount() + "评论";
        holder.talkNum.setText("" + s1);
        holder.talkNum.setVisibility(View.GONE);
        // Image sets open in ImageVideoSetUtils' viewer with the record itself, so no network
        // check and no re-entry guard apply, unlike itemClick.
        holder.llClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageVideoSetUtils.toShowImageSet(activity, newsBean);
            }
        });
        return view;
    }

    /**
     * Builds a single-image row. It serves IMAGE_VIEW_SINGLE, and IMAGE_VIEW_SET outside the
     * PHOTOS channel. It shows one thumbnail, a picture-count badge for multi-picture sets, and
     * opens the image-set viewer on tap.
     */
    @NonNull
    /*
    * 获取 - "IMAGE_VIEW_SINGLE" 单图
    * */
    private View getImageSingleView(View convertView, NewsBean newsBean, int position) {
        ImageSingleHolder holder = null;
        View view = convertView;
        if (view != null && view.getTag() != null && view.getTag() instanceof ImageSingleHolder) {
            holder = (ImageSingleHolder) view.getTag();
        }
        if (holder == null) {
            view = View.inflate(mContext, R.layout.iamge_news_richtext_single, null);
            holder = new ImageSingleHolder();
            holder.tv_news_set_top = (TextView) view.findViewById(R.id.tv_news_set_top);
            holder.talk = (TextView) view.findViewById(R.id.tv_news_talk);
            holder.dept = (TextView) view.findViewById(R.id.tv_news_dept);
            holder.summary = (TextView) view.findViewById(R.id.tv_news_summary);
            holder.photo = (ImageView) view.findViewById(R.id.iv_newsitem_photo);
            holder.title = (TextView) view.findViewById(R.id.tv_newsitem_title);
            holder.time = (TextView) view.findViewById(R.id.tv_newsitem_time);
            holder.rlClick = (RelativeLayout) view.findViewById(R.id.rl_click);
            holder.llTuji = (LinearLayout) view.findViewById(R.id.ll_tuji);
            holder.tvPicNum = (TextView) view.findViewById(R.id.tv_pic_num);
            holder.rlComHeader = (RelativeLayout) view.findViewById(R.id.rl_com_header);
            holder.tvHeader = (TextView) view.findViewById(R.id.tv_header);
            holder.tv_read_last = (TextView) view.findViewById(R.id.tv_news_read_last);
            view.setTag(holder);
        }
        if(channelCode.equals("COMMEND_CODE")){
            holder.tv_read_last.setVisibility(newsBean.getStr("ID").equals(readLastId) ? View.VISIBLE : View.GONE);
        }
        // The common header block in this layout is always collapsed when the row is bound.
        holder.rlComHeader.setVisibility(View.GONE);

        String topFlag = "";
        if ("COMMEND_CODE".equals(channelCode)) {
            topFlag = newsBean.getReCommendTop();
        } else {
            topFlag = newsBean.getTopFlag();
        }
        if (StringUtils.isNotEmpty(topFlag) && "1".equals(topFlag)) {
            holder.tv_news_set_top.setVisibility(View.VISIBLE);
        } else {
            holder.tv_news_set_top.setVisibility(View.GONE);
        }
        if (newsBean.isNotEmpty("IMAGE_ID")) {
            holder.photo.setVisibility(View.VISIBLE);
            String imageId = newsBean.getImageId();
            String imgids = newsBean.getImageId();
            // A comma list is reduced to its first id, while a single id is used as it is. Either
            // way exactly one thumbnail is requested.
            if (imgids.contains(",")) {
                String[] ids = imgids.split(",");
                imageId = ids[0];
            }
            ImageLoaderService.getInstance().displayImage(ImagebaseUtils.getRemoteFileUrl(imageId) + "?size=300", holder.photo,
                    ImagebaseUtils.getNewsImageOptions(), ImageLoaderParam.getDefaultImageParam());
        } else {
            holder.photo.setVisibility(View.GONE);
        }
        // The badge appears only for two or more LIST entries: 5 entries show "5图", while 0 or 1
        // entries hide the badge.
        List<Bean> beanList = newsBean.getList("LIST");
        if (beanList.size() > 1) {
            //显示图集
            holder.llTuji.setVisibility(View.VISIBLE);
            String s = beanList.size() + "图";
            holder.tvPicNum.setText("" + s);
        } else {
            holder.llTuji.setVisibility(View.GONE);
        }
        holder.title.setText(newsBean.getSubject());
        String author = newsBean.getAuthor();
        String deptName = newsBean.getDeptName();
        if (StringUtils.isNotEmpty(deptName)) {
            author = deptName;
        }
        StringBuilder s = new StringBuilder(author);
        s.append(" ");
        if (StringUtils.isNotEmpty(newsBean.getPortalName()) && newsBean.getChannelCode().endsWith("ATTENTION_CODE")) {
            holder.dept.setText(newsBean.getPortalName());
            holder.dept.setVisibility(View.VISIBLE);
        } else if (!newsBean.getChannelCode().endsWith("ATTENTION_CODE")) {
            holder.dept.setText(s.toString());
            holder.dept.setVisibility(View.VISIBLE);
        } else {
            holder.dept.setText("");
            holder.dept.setVisibility(View.GONE);
        }
        String s1 = newsBean.getCommentCount() + "评论";
        holder.talk.setText("" + s1);
        holder.talk.setVisibility(View.GONE);
        String publishTime = DateUtil.getNesimeStr(MomentsUtils.getLongTime(newsBean.getPublishTime()));
        String s2 = " " + publishTime;
        holder.time.setText("" + s2);

        // The listener is re-set on each bind, so a recycled row opens the set for its current
        // record.
        holder.rlClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ImageVideoSetUtils.toShowImageSet(activity, newsBean);
            }
        });
        return view;
    }

    /**
     * Builds a three-thumbnail image row with a picture-count badge, and opens the image-set
     * viewer on tap. The binding is otherwise the same as the rich-text multi-image row.
     */
    @NonNull
      /*
      * 获取-"IMAGE_VIEW_MORE"  多图
      * */
    private View getImageMoreView(View convertView, NewsBean newsBean, int position) {
        ImageMoreHolder holder = null;
        View view = convertView;
        if (view != null && view.getTag() != null && view.getTag() instanceof ImageMoreHolder) {
            holder = (ImageMoreHolder) view.getTag();
        }
        if (holder == null) {
            view = View.inflate(mContext, R.layout.image_news_richtext_more, null);
            holder = new ImageMoreHolder();
            holder.tv_news_set_top = (TextView) view.findViewById(R.id.tv_news_set_top);
            holder.llClick = (LinearLayout) view.findViewById(R.id.ll_click);
            holder.title = (TextView) view.findViewById(R.id.tv_newsitem_title);
            holder.ivOne = (ImageView) view.findViewById(R.id.iv_newsitem_photo_one);
            holder.ivTwo = (ImageView) view.findViewById(R.id.iv_newsitem_photo_two);
            holder.ivThree = (ImageView) view.findViewById(R.id.iv_newsitem_photo_three);
            holder.dept = (TextView) view.findViewById(R.id.tv_news_dept);
            holder.talk = (TextView) view.findViewById(R.id.tv_talk_number);
            holder.time = (TextView) view.findViewById(R.id.tv_newsitem_time);
            holder.llTuji = (LinearLayout) view.findViewById(R.id.ll_tuji);
            holder.tvPicNum = (TextView) view.findViewById(R.id.tv_pic_num);
            holder.rlComHeader = (RelativeLayout) view.findViewById(R.id.rl_com_header);
            holder.tvHeader = (TextView) view.findViewById(R.id.tv_header);
            holder.tv_read_last = (TextView) view.findViewById(R.id.tv_news_read_last);
            for (int i = 0; i < 3; i++) {
                switch (i) {
                    case 0:
                        holder.ivs[i] = holder.ivOne;
                        break;
                    case 1:
                        holder.ivs[i] = holder.ivTwo;
                        break;
                    case 2:
                        holder.ivs[i] = holder.ivThree;
                        break;
                }
            }
            view.setTag(holder);
        }
        if(channelCode.equals("COMMEND_CODE")){
            holder.tv_read_last.setVisibility(newsBean.getStr("ID").equals(readLastId) ? View.VISIBLE : View.GONE);
        }
        holder.rlComHeader.setVisibility(View.GONE);

        String topFlag = "";
        if ("COMMEND_CODE".equals(channelCode)) {
            topFlag = newsBean.getReCommendTop();
        } else {
            topFlag = newsBean.getTopFlag();
        }
        if (StringUtils.isNotEmpty(topFlag) && "1".equals(topFlag)) {
            holder.tv_news_set_top.setVisibility(View.VISIBLE);
        } else {
            holder.tv_news_set_top.setVisibility(View.GONE);
        }
        holder.title.setText(newsBean.getSubject());
        String author = newsBean.getAuthor();
        String deptName = newsBean.getDeptName();
        if (StringUtils.isNotEmpty(deptName)) {
            author = deptName;
        }
        StringBuilder s = new StringBuilder(author);
        s.append(" ");
        if (StringUtils.isNotEmpty(newsBean.getPortalName()) && newsBean.getChannelCode().endsWith("ATTENTION_CODE")) {
            holder.dept.setText(newsBean.getPortalName());
            holder.dept.setVisibility(View.VISIBLE);
        } else if (!newsBean.getChannelCode().endsWith("ATTENTION_CODE")) {
            holder.dept.setText(s.toString());
            holder.dept.setVisibility(View.VISIBLE);
        } else {
            holder.dept.setText("");
            holder.dept.setVisibility(View.GONE);
        }
        String s1 = newsBean.getCommentCount() + "评论";
        holder.talk.setText("" + s1);
        holder.talk.setVisibility(View.GONE);
        String publishTime = DateUtil.getNesimeStr(MomentsUtils.getLongTime(newsBean.getPublishTime()));
        String s2 = " " + publishTime;
        holder.time.setText("" + s2);
        newsBean.getList("LIST");
        // Here the ids are read with getStr("IMAGE_ID") instead of getImageId(). The same
        // three-slot rule applies: only lists of three or more ids load images.
        String[] strs = newsBean.getStr("IMAGE_ID").split(",");
        if (strs.length > 2) {
            for (int i = 0; i < 3; i++) {
                ImageLoaderService.getInstance().displayImage(ImagebaseUtils.getRemoteFileUrl(strs[i]) + "?size=300", holder.ivs[i],
                        ImagebaseUtils.getNewsImageOptions(), ImageLoaderParam.getDefaultImageParam());
            }
        }
        // The badge follows the LIST size, shown from two entries upward, as in the single-image
        // row.
        List<Bean> beanList = newsBean.getList("LIST");
        if (beanList.size() > 1) {
            //显示图集
            holder.llTuji.setVisibility(View.VISIBLE);
            String s3 = beanList.size() + "图";
            holder.tvPicNum.setText("" + s3);
        } else {
            holder.llTuji.setVisibility(View.GONE);
        }
        holder.llClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ImageVideoSetUtils.toShowImageSet(activity, newsBean);
            }
        });
        return view;
    }

    /**
     * Builds the recommended image-set row. It has the same structure and click behaviour as the
     * PHOTOS cover row: a size-800 cover from the first id, a count badge that is always shown,
     * and a source line without the portal branch.
     */
    @NonNull
    /*
    * 获取 - IMAGE_VIEW_RECOMOND - 图集- "IMAGE_VIEW_RECOMOND"-推荐
    * */
    private View getImageRecommondView(View convertView, NewsBean newsBean, int position) {
        ImageRecommondHolder holder = null;
        View view = convertView;
        if (view != null && view.getTag() != null && view.getTag() instanceof ImageRecommondHolder) {
            holder = (ImageRecommondHolder) view.getTag();
        }
        if (holder == null) {
            view = View.inflate(mContext, R.layout.image_news_recommond, null);
            holder = new ImageRecommondHolder();
            holder.tv_news_set_top = (TextView) view.findViewById(R.id.tv_news_set_top);
            holder.dept = (TextView) view.findViewById(R.id.tv_news_dept);
            holder.photo = (ImageView) view.findViewById(R.id.iv_newsitem_photo);
            holder.title = (TextView) view.findViewById(R.id.tv_newsitem_title);
            holder.talkNum = (TextView) view.findViewById(R.id.tv_talk_number);
            holder.picNum = (TextView) view.findViewById(R.id.tv_pic_num);
            holder.llClick = (LinearLayout) view.findViewById(R.id.ll_click);
            holder.llTuji = (LinearLayout) view.findViewById(R.id.ll_tuji);
            holder.rlComHeader = (RelativeLayout) view.findViewById(R.id.rl_com_header);
            holder.tvHeader = (TextView) view.findViewById(R.id.tv_header);
            holder.tv_read_last = (TextView) view.findViewById(R.id.tv_news_read_last);
            view.setTag(holder);
        }
        if(channelCode.equals("COMMEND_CODE")){
            holder.tv_read_last.setVisibility(newsBean.getStr("ID").equals(readLastId) ? View.VISIBLE : View.GONE);
        }
        String topFlag = "";
        if ("COMMEND_CODE".equals(channelCode)) {
            topFlag = newsBean.getReCommendTop();
        } else {
            topFlag = newsBean.getTopFlag();
        }
        if (StringUtils.isNotEmpty(topFlag) && "1".equals(topFlag)) {
            holder.tv_news_set_top.setVisibility(View.VISIBLE);
        } else {
            holder.tv_news_set_top.setVisibility(View.GONE);
        }
        if (newsBean.isNotEmpty("IMAGE_ID")) {
            holder.photo.setVisibility(View.VISIBLE);
            // Only the first comma-separated id is used for the cover. The remaining ids are not
            // shown in this layout.
            String[] ids = newsBean.getImageId().split(",");
            ImageLoaderService.getInstance().displayImage(ImagebaseUtils.getRemoteFileUrl(ids[0]) + "?size=800", holder.photo,
                    ImagebaseUtils.getNewsImageOptions(), ImageLoaderParam.getDefaultImageParam());
        } else {
            holder.photo.setVisibility(View.GONE);
        }
        String s = newsBean.getList("LIST").size() + "图";
        holder.picNum.setText("" + s);
        String titleStr = newsBean.getSubject();
        if (StringUtils.isNotEmpty(titleStr)) {
            holder.title.setText(titleStr);
            holder.title.setVisibility(View.VISIBLE);
        } else {
            holder.title.setVisibility(View.GONE);
        }
        String author = newsBean.getAuthor();
        String deptName = newsBean.getDeptName();
        if (StringUtils.isNotEmpty(deptName)) {
            author = deptName;
        }
        StringBuilder authorS = new StringBuilder(author);
        authorS.append(" ");
        holder.dept.setText(authorS.toString());
        //处理评论
        String s1 = newsBean.getCommentCount() + "评论";
        holder.talkNum.setText("" + s1);
        holder.talkNum.setVisibility(View.GONE);
        holder.llClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ImageVideoSetUtils.toShowImageSet(activity, newsBean);
            }
        });
        return view;

    }

    /**
     * Builds the recommended video row: a large cover, title, source line, comment count and video
     * duration. A tap opens the article through itemClick.
     */
    @NonNull
    /*
    * 获取-"VIDEO_VIEW_RECOMMOND" 视频-推荐
    * */
    private View getVideoRecommondView(View convertView, NewsBean newsBean, int position) {
        VideoRecommondHolder holder = null;
        View view = convertView;
        if (view != null && view.getTag() != null && view.getTag() instanceof VideoRecommondHolder) {
            holder = (VideoRecommondHolder) view.getTag();
        }
        if (holder == null) {
            view = View.inflate(mContext, R.layout.news_list_video_recommend, null);
            holder = new VideoRecommondHolder();
            holder.tv_news_set_top = (TextView) view.findViewById(R.id.tv_news_set_top);
            holder.dept = (TextView) view.findViewById(R.id.tv_newsitem_dept);
            holder.photo = (ImageView) view.findViewById(R.id.iv_newsitem_photo);
            holder.title = (TextView) view.findViewById(R.id.tv_newsitem_title);
            holder.duration = (TextView) view.findViewById(R.id.tv_newsitem_time);
            holder.picNum = (TextView) view.findViewById(R.id.tv_newsitem_picnumber);
            holder.llClick = (LinearLayout) view.findViewById(R.id.ll_click);
            holder.rlComHeader = (RelativeLayout) view.findViewById(R.id.rl_com_header);
            holder.tvHeader = (TextView) view.findViewById(R.id.tv_header);
            holder.tv_read_last = (TextView) view.findViewById(R.id.tv_news_read_last);
            view.setTag(holder);
        }
        if(channelCode.equals("COMMEND_CODE")){
            holder.tv_read_last.setVisibility(newsBean.getStr("ID").equals(readLastId) ? View.VISIBLE : View.GONE);
        }
        String topFlag = "";
        if ("COMMEND_CODE".equals(channelCode)) {
            topFlag = newsBean.getReCommendTop();
        } else {
            topFlag = newsBean.getTopFlag();
        }
        if (StringUtils.isNotEmpty(topFlag) && "1".equals(topFlag)) {
            holder.tv_news_set_top.setVisibility(View.VISIBLE);
        } else {
            holder.tv_news_set_top.setVisibility(View.GONE);
        }
        if (newsBean.isNotEmpty("IMAGE_ID")) {
            holder.photo.setVisibility(View.VISIBLE);
            // Unlike the image-set rows, the whole IMAGE_ID string is used as one id, so this
            // layout expects a single cover id.
            ImageLoaderService.getInstance().displayImage(ImagebaseUtils.getRemoteFileUrl(newsBean.getImageId()) + "?size=800", holder.photo,
                    ImagebaseUtils.getNewsImageOptions(), ImageLoaderParam.getDefaultImageParam());
        } else {
            holder.photo.setVisibility(View.GONE);
        }
        String titleStr = newsBean.getSubject();
        if (StringUtils.isNotEmpty(titleStr)) {
            holder.title.setText(titleStr);
            holder.title.setVisibility(View.VISIBLE);
        } else {
            holder.title.setVisibility(View.GONE);
        }
        String author = newsBean.getAuthor();
        String deptName = newsBean.getDeptName();
        if (StringUtils.isNotEmpty(deptName)) {
            author = deptName;
        }
        StringBuilder s = new StringBuilder(author);
        s.append(" ");
        if (StringUtils.isNotEmpty(newsBean.getPortalName()) && newsBean.getChannelCode().endsWith("ATTENTION_CODE")) {
            holder.dept.setText(newsBean.getPortalName());
            holder.dept.setVisibility(View.VISIBLE);
        } else if (!newsBean.getChannelCode().endsWith("ATTENTION_CODE")) {
            holder.dept.setText(s.toString());
            holder.dept.setVisibility(View.VISIBLE);
        } else {
            holder.dept.setText("");
            holder.dept.setVisibility(View.GONE);
        }
        // In the video layouts the comment count goes into the picNum view as a bare number, for
        // example "7", and it stays visible.
        holder.picNum.setText("" + newsBean.getCommentCount());
        //处理视频时长
        List<Bean> infoList = JsonUtils.toBeanList(newsBean.getStr("LIST"));
        if(infoList.size()>0){
            // The duration is the integer "duration" field of the first entry's FILE_JSON,
            // formatted by DateUtils.toTime. With no entries, the duration label is hidden.
            String duration = DateUtils.toTime(infoList.get(0).getBean("FILE_JSON").getInt("duration"));
            holder.duration.setVisibility(View.VISIBLE);
            holder.duration.setText(duration);
        }else{
            holder.duration.setVisibility(View.GONE);
        }
        itemClick(holder.llClick, newsBean);
        return view;
    }

    /**
     * Builds the non-recommended video-set row. It adds a play-count label and a menu button with
     * three share targets to the video row layout, and the row itself opens through itemClick.
     */
    @NonNull
      /*
      * 获取-"VIDEO_VIEW_SET" 视频-正常类型(非推荐)
      * */
    private View getVideoSetView(View convertView, NewsBean newsBean, int position) {
        VideoSetHolder holder = null;
        View view = convertView;
        if (view != null && view.getTag() != null && view.getTag() instanceof VideoSetHolder) {
            holder = (VideoSetHolder) view.getTag();
        }
        if (holder == null) {
            view = View.inflate(mContext, R.layout.news_list_video_set, null);
            holder = new VideoSetHolder();
            holder.tv_news_set_top = (TextView) view.findViewById(R.id.tv_news_set_top);
            holder.title = (TextView) view.findViewById(R.id.tv_newsitem_title);
            holder.tvPlayCount = (TextView) view.findViewById(R.id.tv_play_count);
            holder.photo = (ImageView) view.findViewById(R.id.iv_newsitem_photo);
            holder.duration = (TextView) view.findViewById(R.id.tv_newsitem_time);
            holder.picNum = (TextView) view.findViewById(R.id.tv_newsitem_picnumber);
            holder.dept = (TextView) view.findViewById(R.id.tv_newsitem_dept);
            holder.llClick = (LinearLayout) view.findViewById(R.id.ll_click);
            holder.ivDot = (ImageView) view.findViewById(R.id.iv_dot);
            holder.rlComHeader = (RelativeLayout) view.findViewById(R.id.rl_com_header);
            holder.tvHeader = (TextView) view.findViewById(R.id.tv_header);
            holder.tv_read_last = (TextView) view.findViewById(R.id.tv_news_read_last);
            view.setTag(holder);
        }
        if(channelCode.equals("COMMEND_CODE")){
            holder.tv_read_last.setVisibility(newsBean.getStr("ID").equals(readLastId) ? View.VISIBLE : View.GONE);
        }
        String topFlag = "";
        if ("COMMEND_CODE".equals(channelCode)) {
            topFlag = newsBean.getReCommendTop();
        } else {
            topFlag = newsBean.getTopFlag();
        }
        if (StringUtils.isNotEmpty(topFlag) && "1".equals(topFlag)) {
            holder.tv_news_set_top.setVisibility(View.VISIBLE);
        } else {
            holder.tv_news_set_top.setVisibility(View.GONE);
        }
        // The play count is shown as "N次播放", taken from getCount on the record.
        String s = newsBean.getCount() + "次播放";
        holder.tvPlayCount.setText("" + s);
        if (newsBean.isNotEmpty("IMAGE_ID")) {
            holder.photo.setVisibility(View.VISIBLE);
            ImageLoaderService.getInstance().displayImage(ImagebaseUtils.getRemoteFileUrl(newsBean.getImageId()) + "?size=800", holder.photo,
                    ImagebaseUtils.getNewsImageOptions(), ImageLoaderParam.getDefaultImageParam());
        } else {
            holder.photo.setVisibility(View.GONE);
        }
        holder.title.setText(newsBean.getSubject());
        String author = newsBean.getAuthor();
        String deptName = newsBean.getDeptName();
        if (StringUtils.isNotEmpty(deptName)) {
            author = deptName;
        }
        StringBuilder s1 = new StringBuilder(author);
        s1.append(" ");
        if (StringUtils.isNotEmpty(newsBean.getPortalName()) && newsBean.getChannelCode().endsWith("ATTENTION_CODE")) {
            holder.dept.setText(newsBean.getPortalName());
            holder.dept.setVisibility(View.VISIBLE);
        } else if (!newsBean.getChannelCode().endsWith("ATTENTION_CODE")) {
            holder.dept.setText(s1.toString());
            holder.dept.setVisibility(View.VISIBLE);
        } else {
            holder.dept.setText("");
            holder.dept.setVisibility(View.GONE);
        }
        // The menu button has its own listener, separate from the row click. It builds a bottom
        // menu whose item codes choose the share target.
        holder.ivDot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item codes "forward", "forward_to_colleague_core" and "forward_to_work_core"
                // are the keys the switch below matches. A code without a case does nothing.
                List<CommonMenuItem> menuItemList = new ArrayList<>();
                menuItemList.add(CommonMenuItem.create("forward", mContext.getResources().getString(com.melmeza.base.R.string.share)));
                menuItemList.add(CommonMenuItem.create("forward_to_colleague_core", mContext.getResources().getString(R.string.share_to_colleague_core)));
                menuItemList.add(CommonMenuItem.create("forward_to_work_core", mContext.getResources().getString(R.string.share_to_work_core)));
                // The dialog is created with the activity and the menu list. The listener set by
                // itemClick receives the tapped item view.
                final CommonBottomMenuDialog dialog = new CommonBottomMenuDialog(mContext, menuItemList, null);
                dialog.itemClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each item view carries its CommonMenuItem as its tag, which is how the
                        // tapped code is recovered.
                        CommonMenuItem menu = (CommonMenuItem) v.getTag();
                        switch (menu.getCode()) {
                            case "forward":
                                // Forward picks users through a selector started for result.
                                Intent intent = new Intent(activity, UserSelectorActivity.class);
                                intent.putExtra("DISPLAY_TYPE", 1);
                                activity.startActivityForResult(intent, NewsInfoFragment.ACTIVITY_FORWARD_VIDEO_SET);
                                // The forward payload is stored in the static
                                // NewsInfoFragment.videoSetLink, which the news tab sends, rather than in the selector
                                // intent.
                                NewsInfoFragment.videoSetLink = ImageVideoSetUtils.setVideoSetbean(newsBean);
                                // The dialog is dismissed only in the three handled cases, after
                                // the next screen has been requested.
                                dialog.dismiss();
                                break;
                            case "forward_to_colleague_core":
                                // The video-set bean is serialised to JSON and passed as
                                // "set_bean", with the share type set to videos, so the moments
                                // share screen can rebuild it.
                                Intent intent2 = new Intent(activity, MomentsShareActivity.class);//分享到同事圈
                                intent2.putExtra("set_bean", JsonUtils.toJson(ImageVideoSetUtils.setVideoSetbean(newsBean)));
                                intent2.putExtra("TYPE", MomentsUtils.ShareType.videos);
                                activity.startActivity(intent2);
                                dialog.dismiss();
                                break;
                            case "forward_to_work_core":
                                // The work-task picker gets the same JSON payload and share type,
                                // plus "isSend" set to "1".
                                Intent intent1 = new Intent(activity, TaskPickActivity.class);
                                intent1.putExtra("set_bean", JsonUtils.toJson(ImageVideoSetUtils.setVideoSetbean(newsBean)));
                                intent1.putExtra("isSend", "1");
                                intent1.putExtra("TYPE", MomentsUtils.ShareType.videos);
                                activity.startActivity(intent1);
                                dialog.dismiss();
                                break;
                            default:
                                break;
                        }
                    }
                });
            }

        });
        //处理评论
        holder.picNum.setText("" + newsBean.getCommentCount());
        //处理视频时长
        List<Bean> infoList = JsonUtils.toBeanList(newsBean.getStr("LIST"));
        // The duration is derived in the same way as in the recommended video row: from the first
        // LIST entry, or hidden when LIST is empty.
        if(infoList.size()>0){
            String duration = DateUtils.toTime(infoList.get(0).getBean("FILE_JSON").getInt("duration"));
            holder.duration.setVisibility(View.VISIBLE);
            holder.duration.setText(duration);
        }else{
            holder.duration.setVisibility(View.GONE);
        }
        itemClick(holder.llClick, newsBean);
        return view;
    }

    /**
     * Builds a single-video row with one size-300 thumbnail, title, source line and relative time,
     * and opens the article through itemClick.
     */
    @NonNull
      /*
      *获取-"VIDEO_VIEW_SINGLE" 视频-单一
      * */
    private View getVideoSingleView(View convertView, NewsBean newsBean, int position) {
        VideoOneHolder holder = null;
        View view = convertView;
        if (view != null && view.getTag() != null && view.getTag() instanceof VideoOneHolder) {
            holder = (VideoOneHolder) view.getTag();
        }
        if (holder == null) {
            view = View.inflate(mContext, R.layout.news_list_video_richtext, null);
            holder = new VideoOneHolder();
            holder.tv_news_set_top = (TextView) view.findViewById(R.id.tv_news_set_top);
            holder.talk = (TextView) view.findViewById(R.id.tv_news_talk);
            holder.dept = (TextView) view.findViewById(R.id.tv_news_dept);
            holder.summary = (TextView) view.findViewById(R.id.tv_news_summary);
            holder.photo = (ImageView) view.findViewById(R.id.iv_newsitem_photo);
            holder.title = (TextView) view.findViewById(R.id.tv_newsitem_title);
            holder.time = (TextView) view.findViewById(R.id.tv_newsitem_time);
            holder.rlClick = (RelativeLayout) view.findViewById(R.id.rl_click);
            holder.rlComHeader = (RelativeLayout) view.findViewById(R.id.rl_com_header);
            holder.tvHeader = (TextView) view.findViewById(R.id.tv_header);
            holder.tv_read_last = (TextView) view.findViewById(R.id.tv_news_read_last);
            view.setTag(holder);
        }
        if(channelCode.equals("COMMEND_CODE")){
            holder.tv_read_last.setVisibility(newsBean.getStr("ID").equals(readLastId) ? View.VISIBLE : View.GONE);
        }
        String topFlag = "";
        if ("COMMEND_CODE".equals(channelCode)) {
            topFlag = newsBean.getReCommendTop();
        } else {
            topFlag = newsBean.getTopFlag();
        }
        if (StringUtils.isNotEmpty(topFlag) && "1".equals(topFlag)) {
            holder.tv_news_set_top.setVisibility(View.VISIBLE);
        } else {
            holder.tv_news_set_top.setVisibility(View.GONE);
        }
        if (newsBean.isNotEmpty("IMAGE_ID")) {
            holder.photo.setVisibility(View.VISIBLE);
            ImageLoaderService.getInstance().displayImage(ImagebaseUtils.getRemoteFileUrl(newsBean.getImageId()) + "?size=300", holder.photo,
                    ImagebaseUtils.getNewsImageOptions(), ImageLoaderParam.getDefaultImageParam());
        } else {
            holder.photo.setVisibility(View.GONE);
        }
        holder.title.setText(newsBean.getSubject());
        String author = newsBean.getAuthor();
        String deptName = newsBean.getDeptName();
        if (StringUtils.isNotEmpty(deptName)) {
            author = deptName;
        }
        StringBuilder s = new StringBuilder(author);
        s.append(" ");
        if (StringUtils.isNotEmpty(newsBean.getPortalName()) && newsBean.getChannelCode().endsWith("ATTENTION_CODE")) {
            holder.dept.setText(newsBean.getPortalName());
            holder.dept.setVisibility(View.VISIBLE);
        } else if (!newsBean.getChannelCode().endsWith("ATTENTION_CODE")) {
            // As in the rich single row, a source text that is blank after trimming hides the line
            // instead of showing whitespace.
            String deptNmae=s.toString().trim();
            if(StringUtils.isNotEmpty(deptNmae)){
                holder.dept.setText(s.toString());
                holder.dept.setVisibility(View.VISIBLE);
            }else{
                holder.dept.setVisibility(View.GONE);
            }
        } else {
            holder.dept.setText("");
            holder.dept.setVisibility(View.GONE);
        }
        //处理评论
        String s1 = newsBean.getCommentCount() + "评论";
        holder.talk.setText("" + s1);
        holder.talk.setVisibility(View.GONE);
        String publishTime = DateUtil.getNesimeStr(MomentsUtils.getLongTime(newsBean.getPublishTime()));
        String s2 = " " + publishTime;
        holder.time.setText("" + s2);
        itemClick(holder.rlClick, newsBean);
        return view;
    }

    /**
     * Builds a video row with three thumbnails from the comma-separated IMAGE_ID list, and opens
     * the article through itemClick.
     */
    @NonNull
        /*
        * 获取-"VIDEO_VIEW_MORE" 视频-多
        * */
    private View getVideoMoreView(View convertView, NewsBean newsBean, int position) {
        VideoThreeHolder holder = null;
        View view = convertView;
        if (view != null && view.getTag() != null && view.getTag() instanceof VideoThreeHolder) {
            holder = (VideoThreeHolder) view.getTag();
        }
        if (holder == null) {
            view = View.inflate(mContext, R.layout.news_list_video_more, null);
            holder = new VideoThreeHolder();
            holder.tv_news_set_top = (TextView) view.findViewById(R.id.tv_news_set_top);
            holder.llClick = (LinearLayout) view.findViewById(R.id.ll_click);
            holder.title = (TextView) view.findViewById(R.id.tv_newsitem_title);
            holder.ivOne = (ImageView) view.findViewById(R.id.iv_newsitem_photo_one);
            holder.ivTwo = (ImageView) view.findViewById(R.id.iv_newsitem_photo_two);
            holder.ivThree = (ImageView) view.findViewById(R.id.iv_newsitem_photo_three);
            holder.dept = (TextView) view.findViewById(R.id.tv_news_dept);
            holder.talk = (TextView) view.findViewById(R.id.tv_talk_number);
            holder.time = (TextView) view.findViewById(R.id.tv_newsitem_time);
            holder.rlComHeader = (RelativeLayout) view.findViewById(R.id.rl_com_header);
            holder.tvHeader = (TextView) view.findViewById(R.id.tv_header);
            holder.tv_read_last = (TextView) view.findViewById(R.id.tv_news_read_last);
            for (int i = 0; i < 3; i++) {
                switch (i) {
                    case 0:
                        holder.ivs[i] = holder.ivOne;
                        break;
                    case 1:
                        holder.ivs[i] = holder.ivTwo;
                        break;
                    case 2:
                        holder.ivs[i] = holder.ivThree;
                        break;
                }
            }
            view.setTag(holder);
        }
        if(channelCode.equals("COMMEND_CODE")){
            holder.tv_read_last.setVisibility(newsBean.getStr("ID").equals(readLastId) ? View.VISIBLE : View.GONE);
        }
        holder.rlComHeader.setVisibility(View.GONE);
        // This layout reads only the regular top flag, so in COMMEND_CODE the recommend pin flag
        // does not affect its badge.
        String topFlag = newsBean.getTopFlag();
        if (StringUtils.isNotEmpty(topFlag) && "1".equals(topFlag)) {
            holder.tv_news_set_top.setVisibility(View.VISIBLE);
        } else {
            holder.tv_news_set_top.setVisibility(View.GONE);
        }
        holder.title.setText(newsBean.getSubject());
        String author = newsBean.getAuthor();
        String deptName = newsBean.getDeptName();
        if (StringUtils.isNotEmpty(deptName)) {
            author = deptName;
        }
        StringBuilder s = new StringBuilder(author);
        s.append(" ");
        if (StringUtils.isNotEmpty(newsBean.getPortalName()) && newsBean.getChannelCode().endsWith("ATTENTION_CODE")) {
            holder.dept.setText(newsBean.getPortalName());
            holder.dept.setVisibility(View.VISIBLE);
        } else if (!newsBean.getChannelCode().endsWith("ATTENTION_CODE")) {
            holder.dept.setText(s.toString());
            holder.dept.setVisibility(View.VISIBLE);
        } else {
            holder.dept.setText("");
            holder.dept.setVisibility(View.GONE);
        }
        //处理评论
        String s1 = newsBean.getCommentCount() + "评论";
        holder.talk.setText("" + s1);
        holder.talk.setVisibility(View.GONE);
        // Three or more ids fill the three slots in order. Shorter lists load nothing.
        String[] strs = newsBean.getImageId().split(",");
        if (strs.length > 2) {
            for (int i = 0; i < 3; i++) {
                ImageLoaderService.getInstance().displayImage(ImagebaseUtils.getRemoteFileUrl(strs[i]) + "?size=300", holder.ivs[i],
                        ImagebaseUtils.getNewsImageOptions(), ImageLoaderParam.getDefaultImageParam());
            }
        }
        String publishTime = DateUtil.getNesimeStr(MomentsUtils.getLongTime(newsBean.getPublishTime()));
        String s2 = " " + publishTime;
        holder.time.setText("" + s2);
        itemClick(holder.llClick, newsBean);
        return view;
    }

    /**
     * Builds a multi-file row. The subject is the title, IMAGE_ID gives both the file-type icon
     * and the file to open, and the size comes from the first LIST entry. A tap opens the file
     * directly instead of a web page.
     */
    @NonNull
      /*
      * 获取 - "FILES_VIEW"文件-多
      * */
    private View getFilesView(View convertView, NewsBean newsBean, int position) {
        FilesHolder holder = null;
        View view = convertView;
        if (view != null && view.getTag() != null && view.getTag() instanceof FilesHolder) {
            holder = (FilesHolder) view.getTag();
        }
        if (holder == null) {
            view = View.inflate(mContext, R.layout.news_list_files_item, null);
            holder = new FilesHolder();
            holder.tv_news_set_top = (TextView) view.findViewById(R.id.tv_news_set_top);
            holder.ivFileImg = (ImageView) view.findViewById(R.id.iv_file_image);
            holder.time = (TextView) view.findViewById(R.id.tv_newsitem_time);
            holder.dept = (TextView) view.findViewById(R.id.tv_newsitem_dept);
            holder.title = (TextView) view.findViewById(R.id.tv_newsitem_title);
            holder.summary = (TextView) view.findViewById(R.id.tv_news_summary);
            holder.llClick = (LinearLayout) view.findViewById(R.id.ll_click);
            holder.rlComHeader = (RelativeLayout) view.findViewById(R.id.rl_com_header);
            holder.tvHeader = (TextView) view.findViewById(R.id.tv_header);
            holder.tv_newsitem_size = (TextView) view.findViewById(R.id.tv_newsitem_size);
            holder.tv_read_last = (TextView) view.findViewById(R.id.tv_news_read_last);
            view.setTag(holder);
        }
        if(channelCode.equals("COMMEND_CODE")){
            holder.tv_read_last.setVisibility(newsBean.getStr("ID").equals(readLastId) ? View.VISIBLE : View.GONE);
        }
        holder.rlComHeader.setVisibility(View.GONE);
        // As in the multi-video row, only the regular top flag drives the pinned badge here.
        String topFlag = newsBean.getTopFlag();
        if (StringUtils.isNotEmpty(topFlag) && "1".equals(topFlag)) {
            holder.tv_news_set_top.setVisibility(View.VISIBLE);
        } else {
            holder.tv_news_set_top.setVisibility(View.GONE);
        }
        holder.time.setText(DateUtil.getNesimeStr(MomentsUtils.getLongTime(newsBean.getPublishTime())));
        holder.title.setText(newsBean.getSubject());
        // The icon is chosen from the file suffix extracted from IMAGE_ID. TaskUtils.getType maps
        // that suffix to a drawable resource.
        holder.ivFileImg.setImageResource(TaskUtils.getType(FileUtils.getFileSuffix(newsBean.getImageId())));
        String author = newsBean.getAuthor();
        String deptName = newsBean.getDeptName();
        if (StringUtils.isNotEmpty(deptName)) {
            author = deptName;
        }
        StringBuilder s = new StringBuilder(author);
        s.append(" ");
        if (StringUtils.isNotEmpty(newsBean.getPortalName()) && newsBean.getChannelCode().endsWith("ATTENTION_CODE")) {
            holder.dept.setText(newsBean.getPortalName());
            holder.dept.setVisibility(View.VISIBLE);
        } else if (!newsBean.getChannelCode().endsWith("ATTENTION_CODE")) {
            holder.dept.setText(s.toString());
            holder.dept.setVisibility(View.VISIBLE);
        } else {
            holder.dept.setText("");
            holder.dept.setVisibility(View.GONE);
        }
        // FILE_SIZE of the first entry must be a decimal number of bytes. A non-numeric value
        // makes Long.parseLong throw. With no entries, the size label keeps its previous text.
        List<Bean> beanList = newsBean.getList("LIST");
        if (beanList.size() > 0) {
            holder.tv_newsitem_size.setText(TextFormater.getKBDataSize(Long.parseLong(beanList.get(0).getStr("FILE_SIZE"))));
        }
        // Opening goes through MailFileHelper with the remote file id derived from IMAGE_ID and
        // the subject as the display name.
        holder.llClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MailFileHelper.openFileStandard(mContext, FileUtils.getRemoteFileId(newsBean.getImageId())
                        , newsBean.getSubject(), null, null, null);
            }
        });
        return view;
    }

    /**
     * Builds a single-file row. Unlike the multi-file row, it uses the record's file name, file
     * size and file id fields, and opens that file on tap.
     */
    @NonNull
     /*
     * 获取 - FILE_VIEW - 文件
     * */
    private View getFileView(View convertView, NewsBean newsBean, int position) {
        FileHolder holder = null;
        View view = convertView;
        if (view != null && view.getTag() != null && view.getTag() instanceof FileHolder) {
            holder = (FileHolder) view.getTag();
        }
        if (holder == null) {
            view = View.inflate(mContext, R.layout.news_list_file_item, null);
            holder = new FileHolder();
            holder.tv_news_set_top = (TextView) view.findViewById(R.id.tv_news_set_top);
            holder.ivFileImg = (ImageView) view.findViewById(R.id.iv_file_image);
            holder.time = (TextView) view.findViewById(R.id.tv_newsitem_time);
            holder.dept = (TextView) view.findViewById(R.id.tv_newsitem_dept);
            holder.title = (TextView) view.findViewById(R.id.tv_newsitem_title);
            holder.summary = (TextView) view.findViewById(R.id.tv_news_summary);
            holder.llClick = (LinearLayout) view.findViewById(R.id.ll_click);
            holder.rlComHeader = (RelativeLayout) view.findViewById(R.id.rl_com_header);
            holder.tvHeader = (TextView) view.findViewById(R.id.tv_header);
            holder.tv_read_last = (TextView) view.findViewById(R.id.tv_news_read_last);
            view.setTag(holder);
        }
        if(channelCode.equals("COMMEND_CODE")){
            holder.tv_read_last.setVisibility(newsBean.getStr("ID").equals(readLastId) ? View.VISIBLE : View.GONE);
        }
        holder.rlComHeader.setVisibility(View.GONE);
        String topFlag = newsBean.getTopFlag();
        if (StringUtils.isNotEmpty(topFlag) && "1".equals(topFlag)) {
            holder.tv_news_set_top.setVisibility(View.VISIBLE);
        } else {
            holder.tv_news_set_top.setVisibility(View.GONE);
        }
        holder.time.setText(DateUtil.getNesimeStr(MomentsUtils.getLongTime(newsBean.getPublishTime())));
        // The file name, not the subject, is the title of this row.
        holder.title.setText(newsBean.getFileName());
        // The size is formatted by TextFormater.getDataSize and only when FILE_SIZE is non-empty.
        // A non-numeric value makes Long.parseLong throw.
        if (StringUtils.isNotEmpty(newsBean.getFileSize())) {
            holder.summary.setText(TextFormater.getDataSize(Long.parseLong(newsBean.getFileSize())));
        }
        // The icon comes from the file name's suffix and is left unchanged when the name is empty.
        if (StringUtils.isNotEmpty(newsBean.getFileName())) {
            holder.ivFileImg.setImageResource(TaskUtils.getType(FileUtils.getFileSuffix(newsBean.getFileName())));
        }
        String author = newsBean.getAuthor();
        String deptName = newsBean.getDeptName();
        if (StringUtils.isNotEmpty(deptName)) {
            author = deptName;
        }
        StringBuilder s = new StringBuilder(author);
        s.append(" ");
        if (StringUtils.isNotEmpty(newsBean.getPortalName()) && newsBean.getChannelCode().endsWith("ATTENTION_CODE")) {
            holder.dept.setText(newsBean.getPortalName());
            holder.dept.setVisibility(View.VISIBLE);
        } else if (!newsBean.getChannelCode().endsWith("ATTENTION_CODE")) {
            holder.dept.setText(s.toString());
            holder.dept.setVisibility(View.VISIBLE);
        } else {
            holder.dept.setText("");
            holder.dept.setVisibility(View.GONE);
        }
        // The tap opens the file identified by the file id, using the file name as the display
        // name.
        holder.llClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MailFileHelper.openFileStandard(mContext, FileUtils.getRemoteFileId(newsBean.getFileId())
                        , newsBean.getFileName(), null, null, null);
            }
        });
        return view;
    }

    /**
     * Returns a placeholder row for view types that getView does not recognise. Only rows tagged
     * with EmptyHolder are reused, so other layouts are never hidden by mistake.
     */
    @NonNull
       /*
       * 其他情况
       * */
    private View getOtherView(View convertView, Bean newsBean, int position) {
        EmptyHolder holder = null;
        View view = convertView;
        if (view != null && view.getTag() != null && view.getTag() instanceof EmptyHolder) {
            holder = (EmptyHolder) view.getTag();
        }
        if (holder == null) {
            view = View.inflate(mContext, R.layout.empty_item1, null);
            holder = new EmptyHolder();
            view.setTag(holder);
        }
        // The placeholder is hidden, so unrecognised records take up no visible row but still
        // occupy their position.
        view.setVisibility(View.GONE);
        return view;
    }

    /**
     * 条目跳转
     *
     * @param clickView
     * @param news
     */
    private void itemClick(View clickView, NewsBean news) {
        // Replaces any earlier listener on the row with one that opens this record as a news page
        // in the in-app web view.
        clickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network, a toast is shown and nothing opens. The isOpened flag is not
                // touched in this case.
                if (!NetUtils.hasNetwork(mContext)) {
                    ToastUtils.shortMsg(mContext.getString(R.string.network_exception));
                    return;
                }
                // A click that arrives while another click is still inside the open call is
                // ignored.
                if (isOpened) {
                    return;
                }
                isOpened = true;
                try {
                    WebviewParam param = new WebviewParam();
                    // 资讯需要显示标题
                    param.hideHeader = false;
                    // These settings give the web view a visible header that shows the news title,
                    // and the same subject is used for both title fields.
                    param.showNewsHead = true;
                    param.newsTitle = news.getSubject();
                    param.title = news.getSubject();
                    //选取图片作为媒体图片
                    String imageId = news.getImageId();
                    // The image id becomes the page's media only when present; otherwise the
                    // parameter keeps its default.
                    if (StringUtils.isNotEmpty(imageId)) {
                        param.media = imageId;
                    }
                    //不显示转发等按钮
                    param.displayShareMenu = false;
                    param.showCircleLoading = false;
                    // The page URL is built by NewsMgr from the record's "ID", not taken from a
                    // field of the record.
                    param.url = NewsMgr.getInstance().getUrl(news.getStr("ID"));
                    // The record is also converted by ImageVideoSetUtils.beanForwardToWebView and
                    // handed to OpenUrlUtils together with the parameters.
                    OpenUrlUtils.open(mContext, param, ImageVideoSetUtils.beanForwardToWebView(2, news));
                } finally {
                    // The flag is cleared even when building the parameters or opening the page
                    // throws, so a failure does not block later clicks.
                    isOpened = false;
                }
            }
        });
    }

    /**
     * Marker holder for getOtherView. It has no fields, because its only job is to let the tag
     * type check identify placeholder rows.
     */
    private class EmptyHolder {

    }
    /**
     * View cache for the text-only layout, built once per inflated row and stored as its tag.
     */
    private class WordHolder{
        public TextView title;
        public TextView summary;
        public TextView time;
        public TextView dept;
        public TextView talk;
        public TextView tvHeader;
        public RelativeLayout rlComHeader;
        public RelativeLayout rlClick;
        public TextView tv_news_set_top;
        public TextView tv_read_last;
    }

    /**
     * View cache for the rich-text single-image layout, used by getRichTextSingleView.
     */
    private class RichTextSingleHolder {
        public TextView title;
        public TextView summary;
        public TextView time;
        public TextView dept;
        public TextView talk;
        public ImageView photo;
        public TextView tvHeader;
        public RelativeLayout rlComHeader;
        public RelativeLayout rlClick;
        public TextView tv_news_set_top;
        public TextView tv_read_last;

    }

    /**
     * View cache for the rich-text three-image layout. ivOne to ivThree are also reachable through
     * ivs.
     */
    private class RichTextMoreHolder {
        public TextView title;
        public TextView time;
        public TextView dept;
        public TextView talk;
        public ImageView ivOne;
        public ImageView ivTwo;
        public ImageView ivThree;
        /**
         * Filled at inflation with ivOne, ivTwo and ivThree in that order, so index i matches the
         * i-th id of the IMAGE_ID list.
         */
        public ImageView[] ivs = new ImageView[3];
        public LinearLayout llClick;
        public TextView tv_news_set_top;
        public TextView tv_read_last;
    }

    /**
     * View cache for the large-cover image-set layout used in the PHOTOS channel.
     */
    private class ImageSetHolder {
        public TextView title;
        public TextView dept;
        public TextView talkNum;
        public TextView picNum;
        public ImageView photo;
        public LinearLayout llClick;
        public LinearLayout llTuji;
        public TextView tvHeader;
        public RelativeLayout rlComHeader;
        public TextView tv_news_set_top;
        public TextView tv_read_last;
    }

    /**
     * View cache for the recommended image-set layout.
     */
    private class ImageRecommondHolder {
        public TextView title;
        public TextView dept;
        public TextView talkNum;
        public TextView picNum;
        public ImageView photo;
        public LinearLayout llTuji;
        public LinearLayout llClick;
        public TextView tvHeader;
        public RelativeLayout rlComHeader;
        public TextView tv_news_set_top;
        public TextView tv_read_last;
    }

    /**
     * View cache for the single-image layout. llTuji and tvPicNum hold the picture-count badge.
     */
    private class ImageSingleHolder {
        public TextView title;
        public TextView summary;
        public TextView time;
        public TextView dept;
        public TextView talk;
        public TextView tvPicNum;
        public ImageView photo;
        public RelativeLayout rlClick;
        public LinearLayout llTuji;
        public TextView tvHeader;
        public RelativeLayout rlComHeader;
        public TextView tv_news_set_top;
        public TextView tv_read_last;
    }

    /**
     * View cache for the three-image layout. It has an ivs index array and a picture-count badge.
     */
    private class ImageMoreHolder {
        public TextView title;
        public TextView time;
        public TextView dept;
        public TextView talk;
        public ImageView ivOne;
        public ImageView ivTwo;
        public ImageView ivThree;
        public ImageView[] ivs = new ImageView[3];
        public LinearLayout llClick;
        public LinearLayout llTuji;
        public TextView tvPicNum;
        public TextView tvHeader;
        public RelativeLayout rlComHeader;
        public TextView tv_news_set_top;
        public TextView tv_read_last;
    }

    /**
     * View cache for the recommended video layout. duration holds the video length, and picNum
     * holds the comment count.
     */
    private class VideoRecommondHolder {
        public TextView title;
        public TextView dept;
        public TextView duration;
        public TextView picNum;
        public ImageView photo;
        public LinearLayout llClick;
        public TextView tvHeader;
        public RelativeLayout rlComHeader;
        public TextView tv_news_set_top;
        public TextView tv_read_last;
    }

    /**
     * View cache for the video-set layout. ivDot is the share-menu button, and tvPlayCount shows
     * the play count.
     */
    private class VideoSetHolder {
        public TextView title;
        public TextView tvPlayCount;
        public TextView duration;
        public TextView picNum;
        public TextView dept;
        public ImageView ivDot;
        public ImageView photo;
        public LinearLayout llClick;
        public TextView tvHeader;
        public RelativeLayout rlComHeader;
        public TextView tv_news_set_top;
        public TextView tv_read_last;
    }

    /**
     * View cache for the single-video layout used by getVideoSingleView.
     */
    private class VideoOneHolder {
        public TextView title;
        public TextView time;
        public TextView dept;
        public TextView summary;
        public TextView talk;
        public ImageView photo;
        public RelativeLayout rlClick;
        public TextView tvHeader;
        public RelativeLayout rlComHeader;
        public TextView tv_news_set_top;
        public TextView tv_read_last;

    }

    /**
     * View cache for the three-thumbnail video layout. ivs indexes the three image views as in the
     * image rows.
     */
    private class VideoThreeHolder {
        public TextView title;
        public TextView time;
        public TextView dept;
        public TextView talk;
        public ImageView ivOne;
        public ImageView ivTwo;
        public ImageView ivThree;
        public LinearLayout llClick;
        public ImageView[] ivs = new ImageView[3];

        public RelativeLayout rlComHeader;
        public TextView tvHeader;
        public TextView tv_news_set_top;
        public TextView tv_read_last;
    }

    /**
     * View cache for the multi-file layout. tv_newsitem_size shows the size of the first file in
     * LIST.
     */
    private class FilesHolder {
        public TextView title;
        public TextView time;
        public TextView dept;
        public TextView summary;
        public ImageView ivFileImg;
        public LinearLayout llClick;
        public TextView tvHeader;
        public RelativeLayout rlComHeader;
        public CircleImageView avatar;
        public TextView tv_newsitem_size;
        public TextView tv_news_set_top;
        public TextView tv_read_last;
    }

    /**
     * View cache for the single-file layout, where summary shows the formatted file size.
     */
    private class FileHolder {
        public TextView title;
        public TextView time;
        public TextView dept;
        public TextView summary;
        public ImageView ivFileImg;
        public LinearLayout llClick;
        public TextView tvHeader;
        public RelativeLayout rlComHeader;
        public CircleImageView avatar;
        public TextView tv_news_set_top;
        public TextView tv_read_last;
    }
}

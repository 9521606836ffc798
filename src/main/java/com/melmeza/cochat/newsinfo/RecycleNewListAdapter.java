/*
 * Binds a list of NewsDetailData into RecyclerView rows that all use one layout.
 * onCreateViewHolder inflates a row and caches its child views in ViewHolder, and onBindViewHolder
 * fills them for one position. Binding shortens the subject so it fits beside an optional photo.
 * It then replaces the subject's trailing characters with icon spans chosen from the attachment,
 * top and new flags. The time text is relative for ordinary items and a date prefix for pinned
 * ones, and a click listener set through setOnItemClickLitener is attached during binding, so it
 * must be set before rows are bound.
 */
package com.melmeza.cochat.newsinfo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.cochat.newsinfo.entity.NewsDetailData;
import com.melmeza.cochat.newsinfo.utils.RelativeDateFormat;
import com.melmeza.echat.R;

import java.util.Date;
import java.util.List;

public class RecycleNewListAdapter extends RecyclerView.Adapter<RecycleNewListAdapter.ViewHolder> {
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * This is the caller's list itself, not a copy, and getItemCount and onBindViewHolder read it
     * directly, so any change to it must be followed by the usual adapter notify calls.
     */
    private List<NewsDetailData> mDatas;
    /**
     * Null until setOnItemClickLitener is called, and onBindViewHolder checks it only at bind
     * time.
     */
    private OnItemClickLitener mOnItemClickLitener;

    public final static String TAG = "RecycleNewListAdapter";

    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    /**
     * data must be non-null because getItemCount calls size() on it, and the inflater is taken
     * from context once here and reused for every row.
     */
    public RecycleNewListAdapter(Context context, List<NewsDetailData> data) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mDatas = data;
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    // 创建ViewHolder
    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Every view type gets the same row layout; attachToRoot is false because RecyclerView
        // adds the view itself, while parent still supplies the layout params.
        View view = mInflater.inflate(R.layout.news_list_tu_item, parent, false);
        Log.i("recyle", "onCreateViewHolder: " + viewType);
        ViewHolder viewHolder = new ViewHolder(view);
        // Child views are looked up once here and kept in the holder, so binding a recycled row
        // does not search the view tree again.
        viewHolder.iv_newsitem_photo = (ImageView) view.findViewById(R.id.iv_newsitem_photo);
        viewHolder.tv_newsitem_title = (TextView) view.findViewById(R.id.tv_newsitem_title);
        viewHolder.tv_news_zan = (TextView) view.findViewById(R.id.tv_zan_num);
        viewHolder.tv_read_num = (TextView) view.findViewById(R.id.tv_read_num);
        viewHolder.tv_news_hour = (TextView) view.findViewById(R.id.tv_news_hour);
        viewHolder.linear4 = (LinearLayout) view.findViewById(R.id.linear4);
        return viewHolder;
    }

    // 设置值
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {

        // position must lie within mDatas, and the subject, the flag strings and the publish time
        // read below must be non-null because methods are called on them.
        NewsDetailData detailData = mDatas.get(position);

        String title = detailData.getSubject();
        String sub_title;
        if (detailData.getImage_url() != null && !detailData.getImage_url().equals("")) {
            viewHolder.iv_newsitem_photo.setVisibility(View.VISIBLE);
            ImageLoaderService.getInstance().displayImage(detailData.getImage_url(), viewHolder.iv_newsitem_photo, ImagebaseUtils.getGalleryDefaultOptions(),
                    ImageLoaderParam.getIconImageParam());
            Log.i(TAG,"title="+title);
            // With a photo the title gets less room: over 33 characters it is cut to 32 plus
            // "...", so a 40-character subject becomes 32 + 3 dots + 2 spaces = 37 characters,
            // while a 33-character subject is kept whole; either way it ends in two spaces that
            // the icon spans below may replace.
            if (title.length() > 33) {
                sub_title = title.substring(0, 32) + "...  ";

            } else {
                sub_title=title+"  ";
            }
        } else {
            viewHolder.iv_newsitem_photo.setVisibility(View.GONE);
            // Without a photo the limit is 57, so a 60-character subject becomes 56 characters
            // plus "..." and two spaces, 61 in all.
            if (title.length() > 57) {
                sub_title = title.substring(0, 56) + "...  ";

            } else {
                sub_title=title+"  ";
            }
        }

        // Each ImageSpan below covers exactly one character at the end of sub_title, so the icons
        // are drawn in place of those trailing characters.
        SpannableString spannableString=new SpannableString(sub_title);
        Drawable drawable_att = mContext.getResources().getDrawable(R.drawable.new_attachment);   //附件
        Drawable drawable_top = mContext.getResources().getDrawable(R.drawable.istop);            //置顶
        Drawable drawable_new = mContext.getResources().getDrawable(R.drawable.isnew);            //新

            // An item counts as having an attachment when att_flag is "1", or when att_flag is "0"
            // and file_ids is non-empty; file_ids is read only when att_flag is not "1".
            if (detailData.getAtt_flag().equals("1") ||  (!detailData.getFile_ids().isEmpty() && detailData.getAtt_flag().equals("0"))){
                //有附件
                if (detailData.getIsTop().equals("1")) {
                   // 置顶消息需要顶置
                    if (detailData.getIsNew().equals("1")) {
                        //置顶并且是新的，那么附件标签往后推三位
                        drawable_att.setBounds(12, 0, drawable_att.getIntrinsicWidth()+12, drawable_att.getIntrinsicHeight());
                        // With all three icons the attachment span sits at length-3, which is the
                        // third dot of a cut title or the last character of an uncut one, followed
                        // by top at length-2 and new at length-1; the attachment icon is drawn 12
                        // pixels right of its span's start.
                        ImageSpan imageSpan = new ImageSpan(drawable_att);
                        spannableString.setSpan(imageSpan,sub_title.length()-3,sub_title.length()-2,Spannable
                                .SPAN_EXCLUSIVE_EXCLUSIVE);

                        // The top and new icons are shifted right by the attachment icon's
                        // intrinsic width and take its intrinsic height, here and in every other
                        // branch that sets their bounds except the new-only one.
                        drawable_top.setBounds(drawable_att.getIntrinsicWidth(), 0, drawable_top.getIntrinsicWidth()+drawable_att.getIntrinsicWidth(), drawable_att.getIntrinsicHeight());
                        ImageSpan imageSpan_top = new ImageSpan(drawable_top);
                        spannableString.setSpan(imageSpan_top,sub_title.length()-2,sub_title.length()-1,Spannable
                                .SPAN_EXCLUSIVE_EXCLUSIVE);

                        drawable_new.setBounds(drawable_att.getIntrinsicWidth(), 0, drawable_new.getIntrinsicWidth() + drawable_att.getIntrinsicWidth(),     drawable_att.getIntrinsicHeight());
                        ImageSpan imageSpan_new = new ImageSpan(drawable_new);
                        spannableString.setSpan(imageSpan_new, sub_title.length() - 1, sub_title.length() - 0, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


                    } else {
                        //置顶但是不是新的，附件图标往后推两位
                        drawable_att.setBounds(12, 0, drawable_att.getIntrinsicWidth()+12, drawable_att.getIntrinsicHeight());
                        // Top but not new means two icons, so the attachment covers the first
                        // trailing space and top covers the second.
                        ImageSpan imageSpan = new ImageSpan(drawable_att);
                        spannableString.setSpan(imageSpan,sub_title.length()-2,sub_title.length()-1,Spannable
                                .SPAN_EXCLUSIVE_EXCLUSIVE);


                        drawable_top.setBounds(drawable_att.getIntrinsicWidth(), 0, drawable_top.getIntrinsicWidth()+drawable_att.getIntrinsicWidth(), drawable_att.getIntrinsicHeight());
                        ImageSpan imageSpan_top = new ImageSpan(drawable_top);
                        spannableString.setSpan(imageSpan_top,sub_title.length()-1,sub_title.length()-0,Spannable
                                .SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    // The text is set inside each branch because the plain case at the end sets
                    // the unspanned string instead.
                    viewHolder.tv_newsitem_title.setText(spannableString);
                } else {
                    //不顶置
                    if (detailData.getIsNew().equals("1")) {
                        //有附件，不顶置，新的，附件往后推两位
                        // 这里设置图片的起止位置，参数顺序为：left、top、right、bottom。
                        // 可以根据图片的实际位置调整显示效果
                        // left：图片的左侧边缘相对于View组件的左侧边缘的位距离
                        // top：图片的顶部边缘相对于View组件的顶部边缘的距离
                        // right：图片的右侧边缘相对于View组件的左侧边缘的距离
                        // bottom：图片的底部边缘相对于View组件的顶部边缘的距离
                        drawable_att.setBounds(12, 0, drawable_att.getIntrinsicWidth()+12, drawable_att.getIntrinsicHeight());
                        // Attachment and new but not top: the attachment goes on the first
                        // trailing space and new on the second.
                        ImageSpan imageSpan = new ImageSpan(drawable_att);
                        spannableString.setSpan(imageSpan,sub_title.length()-2,sub_title.length()-1,Spannable
                                .SPAN_EXCLUSIVE_EXCLUSIVE);

                        drawable_new.setBounds(drawable_att.getIntrinsicWidth(), 0, drawable_new.getIntrinsicWidth() + drawable_att.getIntrinsicWidth(),     drawable_att.getIntrinsicHeight());
                        ImageSpan imageSpan_new = new ImageSpan(drawable_new);
                        spannableString.setSpan(imageSpan_new, sub_title.length() - 1, sub_title.length() - 0, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        //有附件，不顶置不新，附件往后推一位
                        drawable_att.setBounds(12, 0, drawable_att.getIntrinsicWidth()+12, drawable_att.getIntrinsicHeight());
                        // Attachment alone replaces only the last trailing space.
                        ImageSpan imageSpan = new ImageSpan(drawable_att);
                        spannableString.setSpan(imageSpan,sub_title.length()-1,sub_title.length()-0,Spannable
                                .SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    viewHolder.tv_newsitem_title.setText(spannableString);
                }
            }else
                {
                //没有附件
                if (detailData.getIsTop().equals("1")) {
                    // Without an attachment, top and new take the last two positions, or top alone
                    // takes the last one.
                    if (detailData.getIsNew().equals("1")) {
                        //没有附件，置顶并且是新的
                        drawable_top.setBounds(drawable_att.getIntrinsicWidth(), 0, drawable_top.getIntrinsicWidth()+drawable_att.getIntrinsicWidth(), drawable_att.getIntrinsicHeight());
                        ImageSpan imageSpan_top = new ImageSpan(drawable_top);
                        spannableString.setSpan(imageSpan_top,sub_title.length()-2,sub_title.length()-1,Spannable
                                .SPAN_EXCLUSIVE_EXCLUSIVE);

                        drawable_new.setBounds(drawable_att.getIntrinsicWidth(), 0, drawable_new.getIntrinsicWidth() + drawable_att.getIntrinsicWidth(),     drawable_att.getIntrinsicHeight());
                        ImageSpan imageSpan_new = new ImageSpan(drawable_new);
                        spannableString.setSpan(imageSpan_new, sub_title.length() - 1, sub_title.length() - 0, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        //没有附件，置顶但不是新的
                        drawable_top.setBounds(drawable_att.getIntrinsicWidth(), 0, drawable_top.getIntrinsicWidth()+drawable_att.getIntrinsicWidth(), drawable_att.getIntrinsicHeight());
                        ImageSpan imageSpan_top = new ImageSpan(drawable_top);
                        spannableString.setSpan(imageSpan_top,sub_title.length()-1,sub_title.length()-0,Spannable
                                .SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    viewHolder.tv_newsitem_title.setText(spannableString);
                } else if (detailData.getIsNew().equals("1")) {
                    //没有附件但是是新的，那么只需要往后推一位
                    drawable_new.setBounds(12, 0, drawable_new.getIntrinsicWidth() + 12, drawable_new.getIntrinsicHeight());
                    // The new icon alone is offset 12 pixels and uses its own intrinsic height
                    // rather than the attachment icon's.
                    ImageSpan imageSpan_new = new ImageSpan(drawable_new);
                    spannableString.setSpan(imageSpan_new, sub_title.length() - 1, sub_title.length() - 0, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    viewHolder.tv_newsitem_title.setText(spannableString);
                } else {
                    //不顶置不新，正常显示
                    viewHolder.tv_newsitem_title.setText(sub_title);
                }
            }

        // The like count shown comes from Dian_ZAN, not zan_count, and both counters are passed to
        // setText as strings.
        viewHolder.tv_news_zan.setText(detailData.getDian_ZAN());
        viewHolder.tv_read_num.setText(detailData.getRead_count());

        // Parsing and relative formatting run through DateUtils and RelativeDateFormat for every
        // row, although pinned rows then show the raw string instead.
        Date dt = DateUtils.stringToDate(detailData.getPublish_time());

        String messge_dete = RelativeDateFormat.format(dt);
        if (detailData.getIsTop().equals("1")) {
            String time = detailData.getPublish_time();
            // Pinned rows show the first ten characters of publish_time, which requires the string
            // to be at least ten characters long.
            viewHolder.tv_news_hour.setText(time.substring(0, 10));
        } else {
            viewHolder.tv_news_hour.setText(messge_dete);
        }
        // 注册监听
        if (mOnItemClickLitener != null) {
            // A new listener is created on each bind and captures that bind's position; when
            // mOnItemClickLitener is null nothing is registered, so a recycled row keeps any
            // listener that an earlier bind set on it.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickLitener.onItemClick(viewHolder.itemView, position);
                }
            });

        }
    }

    /**
     * The holder's fields are filled by onCreateViewHolder after construction, not by the
     * constructor.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View view) {
            super(view);
        }

        ImageView iv_newsitem_photo;
        TextView tv_newsitem_title;
        TextView tv_news_zan;
        TextView tv_read_num;
        TextView tv_news_hour;
        LinearLayout linear4;
    }

    /**
     * The callback receives the clicked row view and the position captured when that row was last
     * bound.
     */
    public interface OnItemClickLitener {
        void onItemClick(View view, int position);
    }
}

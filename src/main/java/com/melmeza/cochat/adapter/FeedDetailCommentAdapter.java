/*
 * Fills a list with comment rows built from Bean records: each row shows the commenter's avatar
 * and name, an optional reply-to name, and the content passed through SmileUtils. Tapping the
 * avatar, the commenter name or the reply target opens that user's moments page through
 * MomentsUtils. The caller supplies the row layout id and the data list; the adapter keeps a
 * reference to that list and reads it by position.
 */
package com.melmeza.cochat.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.utils.ImageLoaderUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.SmileUtils;
import com.melmeza.cochat.moments.MomentsUtils;
import com.melmeza.echat.R;

import java.util.List;

public class FeedDetailCommentAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    Context context;
    List<Bean> dataList;

    /**
     * Layout inflated for every row; it must contain the userImg, from_userName, to_userName,
     * replayText, text and time views.
     */
    private int res;

    public FeedDetailCommentAdapter(Context context, int resource, List<Bean> data) {
        dataList = data;
        this.context = context;
        this.res = resource;
        inflater = LayoutInflater.from(context);
    }

    public Bean getItem(int position) {
        return dataList.get(position);
    }

    public int getCount() {
        return dataList.size();
    }

    public long getItemId(int position) {
        // The row position doubles as the id, so ids are not stable across data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Bean bean = dataList.get(position);
        // A new row is inflated on every call, so no state carries over from an earlier row and
        // the reply views start with the layout's own visibility.
        View view = inflater.inflate(res, null);

        ImageView userImage = (ImageView) view.findViewById(R.id.userImg);
        TextView fromTextView = (TextView) view.findViewById(R.id.from_userName);
        final TextView toTextView = (TextView) view.findViewById(R.id.to_userName);
        View replayText = view.findViewById(R.id.replayText);
        TextView contentView = (TextView) view.findViewById(com.melmeza.R.id.text);
        view.findViewById(com.melmeza.R.id.time);
        final String fromUser = bean.getStr("USER_CODE");
        final String fromUserName = bean.getStr("USER_NAME");
        final String toUser =  bean.getStr("TO_CODE");
        final String toUserName = bean.getStr("TO_NAME");
        String content = bean.getStr("CONTENT");
        String url = ImagebaseUtils.getUserIconUrl(fromUser);
        ImageLoaderUtils.displayImage(url, userImage, ImagebaseUtils.getUserImageOptions(fromUserName, userImage, BuildConfig.userImageOptionsShowtextNum), ImageLoaderParam.getIconImageParam());

        fromTextView.setText(fromUserName );
        // The reply labels are shown only when TO_CODE is non-empty (TextUtils treats null as
        // empty); otherwise they keep the layout's visibility and get no click listener.
        if(!TextUtils.isEmpty(toUser)){
            toTextView.setText(toUserName);
            replayText.setVisibility(View.VISIBLE);
            toTextView.setVisibility(View.VISIBLE);
            toTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the reply target's code and name captured for this row.
                    MomentsUtils.toMomentsMeActivity(context, toUser, toUserName);
                }
            });
        }
        contentView.setText(SmileUtils.getSmiledText(context,content));

        fromTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MomentsUtils.toMomentsMeActivity(context, fromUser, fromUserName);
            }
        });
        // The avatar and the name both open the commenter's moments page.
        userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MomentsUtils.toMomentsMeActivity(context, fromUser, fromUserName);
            }
        });
        return view;
    }
}

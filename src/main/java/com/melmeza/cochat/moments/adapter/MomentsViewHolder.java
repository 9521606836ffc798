/*
 * Holds the views shared by every moment row, such as author name, time, location, delete,
 * comments and likes, found by id in the row layout. The constructor first has the subclass fill
 * the type-specific area through initSubView, passing it the R.id.viewStub container, which is
 * null when the layout lacks it. It then looks up the common views and stores itself on the row
 * under the subclass's getTagid key.
 */
package com.melmeza.cochat.moments.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.cochat.widget.MomentsLikeTextview;
import com.melmeza.echat.R;

//动态基类，提供动态基本view
public abstract class MomentsViewHolder {

    public TextView uName;
    public TextView publish_time;
    public TextView location;
    public TextView feed_del;
    public ImageView showMyCommentLayout;
    public ImageView headerImg;
    public TextView linkShowName;
    public TextView sendFeedAgain;
    public TextView fileShowName;
    public LinearLayout feedCommentsLayout;
    public MomentsLikeTextview feedLikes;
    public LinearLayout comment_container;

    //获取唯一标识符
    abstract int getTagid();

    //实例子view
    abstract void initSubView(int viewType, LinearLayout subInflatedView, View converContent);

    //各动态类型对应的tag id
    public static int[] ids = new int[]{R.id.NOMAL, R.id.FILE, R.id.LINK, R.id.VIDEO};
    private final int viewType;

    public MomentsViewHolder(View convertView, int viewType) {
        this.viewType = viewType;
        LinearLayout viewStub = (LinearLayout) convertView.findViewById(R.id.viewStub);
        // Runs before the common lookups and before the subclass constructor body; the subclass
        // fields have no initializers, so what initSubView assigns is not reset after super
        // returns.
        initSubView(viewType, viewStub, convertView);

        uName = (TextView) convertView.findViewById(R.id.uName);
        publish_time = (TextView) convertView.findViewById(R.id.publish_time);
        location = (TextView) convertView.findViewById(R.id.location);
        feed_del = (TextView) convertView.findViewById(R.id.feed_del);
        showMyCommentLayout = (ImageView) convertView.findViewById(R.id.showMyCommentLayout);
        headerImg = (ImageView) convertView.findViewById(R.id.headerImg);
        linkShowName = (TextView) convertView.findViewById(R.id.linkShowName);
        sendFeedAgain = (TextView) convertView.findViewById(R.id.sendFeedAgain);
        fileShowName = (TextView) convertView.findViewById(R.id.fileShowName);
        feedCommentsLayout = (LinearLayout) convertView.findViewById(R.id.feedCommentsLayout);
        feedLikes = (MomentsLikeTextview) convertView.findViewById(R.id.feedLikes);
        comment_container = (LinearLayout) convertView.findViewById(R.id.comment_container);
        // setTag with a key needs an id resource as key, which the ids table provides; getTag with
        // the same key later returns this holder.
        convertView.setTag(getTagid(), this);
    }
}

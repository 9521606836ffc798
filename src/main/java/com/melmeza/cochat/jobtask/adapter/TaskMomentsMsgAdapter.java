/*
 * Binds a list of moment notifications (likes and comments on a task's feeds) to list rows. For
 * each item, getView builds a fresh row showing the sender's avatar, name and time, then either a
 * like marker or the comment text, and finally either the feed's first image or its text with
 * smileys rendered. Tapping a row opens the feed's detail screen for a result. Each row is
 * registered for the activity's context menu and tagged with its position so the menu handler can
 * find the item.
 */
package com.melmeza.cochat.jobtask.adapter;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.ImageLoaderUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.SmileUtils;
import com.melmeza.cochat.jobtask.activity.TaskMomentsDetailActivity;
import com.melmeza.cochat.moments.MomentsUtils;
import com.melmeza.cochat.moments.activity.MomentsBaseActivity;
import com.melmeza.echat.R;

import java.util.ArrayList;
import java.util.List;

public class TaskMomentsMsgAdapter extends ArrayAdapter<Bean>{

    private int res;
    private MomentsBaseActivity context;
    private List<Bean> data;

    public TaskMomentsMsgAdapter(MomentsBaseActivity context, int resource, List<Bean> objects) {
        super(context, resource, objects);
        this.context = context;
        this.res = resource;
        this.data = (objects == null ? new ArrayList<Bean>() : objects);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    /**
     * Out-of-range positions, including any position on an empty list, return an empty Bean
     * instead of throwing, so callers that read fields from it do not need a bounds check.
     */
    @Override
    public Bean getItem(int position) {
        if (position >= 0 && position < data.size()) {
            return data.get(position);
        }
        return new Bean();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Bean msgBean = data.get(position);
        String action = msgBean.getStr("ACTION");
        String userCode = msgBean.getStr("FROM_CODE");
        // userCode is passed as the fallback for FROM_NAME, so a row with no name shows the sender
        // code.
        String userName = msgBean.getStr("FROM_NAME",userCode);
        String feedId = msgBean.getStr("FEED_ID");
        String feedImg = msgBean.getStr("FEED_IMAGE");
        String feedText = msgBean.getStr("FEED_TEXT");
        String commentText = msgBean.getStr("COMMENT_TEXT");
        Long time = msgBean.getLong("TIME");

        // A new row is inflated on every call; nothing is cached between calls, so the visibility
        // changes below always start from the layout's defaults.
        View itemView = View.inflate(context, res, null);
        ImageView userImgView = (ImageView)itemView.findViewById(R.id.userImg);
        TextView userNameView = (TextView)itemView.findViewById(R.id.userName);
        TextView msgTextView = (TextView)itemView.findViewById(R.id.msgText);
        View msgLikeView = itemView.findViewById(R.id.msgLike);
        TextView msgTimeView = (TextView)itemView.findViewById(R.id.msgTime);
        ImageView feedImageView = (ImageView)itemView.findViewById(R.id.feedImage);
        TextView feedTextView = (TextView)itemView.findViewById(R.id.feedText);

        String userImgUrl = ImagebaseUtils.getUserIconUrl(userCode);
        ImageLoaderUtils.displayImage(userImgUrl, userImgView, null, ImageLoaderParam.getIconImageParam());
        userNameView.setText(userName);

        // Formats the TIME value as month, day, hour and minute, using the Chinese month and day
        // markers in the pattern.
        msgTimeView.setText(DateUtils.longToStr(time, "MM月dd日 HH:mm"));

        // A like shows the like marker and hides the text. Any other action keeps the text view
        // and sets it to the comment, leaving the like marker as the layout defines it.
        if ("like".equals(action)) {
            msgLikeView.setVisibility(View.VISIBLE);
            msgTextView.setVisibility(View.GONE);
        } else {
            msgTextView.setText(commentText);
        }
        
        if(TextUtils.isEmpty(feedImg)){
        	feedTextView.setVisibility(View.VISIBLE);
        	feedImageView.setVisibility(View.GONE);
        	feedTextView.setText(SmileUtils.getSmiledText(context,feedText));
        }else{
        	feedTextView.setVisibility(View.GONE);
        	feedImageView.setVisibility(View.VISIBLE);
        	// Only the first comma-separated image is shown. The loop always exits on its first
        	// pass, so "a.jpg,b.jpg" becomes "a.jpg".
        	if(feedImg.contains(",")){
        		String[] imgs = feedImg.split(",");
        		for (int i = 0; i < imgs.length; i++) {
        			feedImg = imgs[0];
        			break;
        		}
        	}
        	String feedImgUrl = ImagebaseUtils.getImageUrl(feedImg);
			ImageLoaderService.getInstance().displayImage(feedImgUrl, feedImageView, ImageLoaderParam.getTaskImageParam());
        }

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toMomentsDetailActivity(feedId);
            }
        });

        // The position tag is what the context-menu handling can use to map the long-pressed row
        // back to its data item.
        itemView.setTag(position);
        context.registerForContextMenu(itemView);
        
        return itemView;
    }
    
    public void toMomentsDetailActivity(String feedId) {
        Intent intent = new Intent(context, TaskMomentsDetailActivity.class);
        intent.putExtra("FEED_ID", feedId);
        // The result comes back to the activity's onActivityResult with request code
        // RESULT_CODE_FROM_DETAIL.
        context.startActivityForResult(intent, MomentsUtils.RESULT_CODE_FROM_DETAIL);
    }
}

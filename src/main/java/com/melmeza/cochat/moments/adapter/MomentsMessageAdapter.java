/*
 * Lists notifications about the user's moments. Each row shows the sender's icon and name, a
 * "MM月dd日 HH:mm" timestamp, either a like marker or the comment text, and a preview of the post it
 * concerns. Each getView inflates a new row, so no visibility state carries over from earlier
 * rows.
 */
package com.melmeza.cochat.moments.adapter;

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
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.moments.activity.MomentsBaseActivity;
import com.melmeza.echat.R;

import java.util.List;

public class MomentsMessageAdapter extends ArrayAdapter<Bean> {
	private MomentsBaseActivity context;
	private List<Bean> data;
	private int res;

	public MomentsMessageAdapter(MomentsBaseActivity context, int resource, List<Bean> objects) {
		super(context, resource, objects);
		this.context = context;
		this.res = resource;
		this.data = objects;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Bean getItem(int position) {
		// No bounds check: List.get throws for a position outside the list.
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Bean msgBean = data.get(position);
		String action = msgBean.getStr("ACTION");
		String userCode = msgBean.getStr("FROM_CODE");
		// Uses FROM_NAME, falling back to the sender code when the name is absent.
		String userName = msgBean.get("FROM_NAME",userCode);
		msgBean.getStr("FEED_ID");
		String feedImg = msgBean.getStr("FEED_IMAGE");
		// A comma-separated FEED_IMAGE uses only its first entry, so "a,b,c" gives "a".
		if (feedImg.contains(",")) {
			String[] strImg = feedImg.split(",");
			feedImg = strImg[0];
		}
		String feedText = msgBean.getStr("FEED_TEXT");
		String commentText = msgBean.getStr("COMMENT_TEXT");
		Long time = msgBean.getLong("TIME");
		convertView = View.inflate(context, res, null);
		ImageView userImgView = (ImageView) convertView.findViewById(R.id.userImg);
		TextView userNameView = (TextView) convertView.findViewById(R.id.userName);
		TextView msgTextView = (TextView) convertView.findViewById(R.id.msgText);
		View msgLikeView = convertView.findViewById(R.id.msgLike);
		TextView msgTimeView = (TextView) convertView.findViewById(R.id.msgTime);
		

		ImageView feedImageView = (ImageView) convertView.findViewById(R.id.feedImage);
		TextView feedTextView = (TextView) convertView.findViewById(R.id.feedText);
		ImageView feed_play_tv = (ImageView) convertView.findViewById(R.id.feed_play);

		String userImgUrl = ImagebaseUtils.getUserIconUrl(userCode);
		ImageLoaderUtils.displayImage(userImgUrl, userImgView, null, ImageLoaderParam.getIconImageParam());
		userNameView.setText(userName);
		msgTimeView.setText(DateUtils.longToStr(time,"MM月dd日 HH:mm"));
		
		// Like notifications show the like marker and hide the text view. Every other ACTION is
		// shown as comment text.
		if ("like".equals(action)) {
			msgLikeView.setVisibility(View.VISIBLE);
			msgTextView.setVisibility(View.GONE);
		}else {
			msgTextView.setText(commentText);
		}
		
		
		// The post's text is preferred; the image preview, with a play badge when the message type
		// is "video", is used only when there is no text.
		if (StringUtils.isNotEmpty(feedText)) {
			feedTextView.setVisibility(View.VISIBLE);
			feedImageView.setVisibility(View.GONE);
			feedTextView.setText(feedText);
		} else {
			feedTextView.setVisibility(View.GONE);
			feedImageView.setVisibility(View.VISIBLE);
			String feedImgUrl = ImagebaseUtils.getImageUrl(feedImg);
			ImageLoaderService.getInstance().displayImage(feedImgUrl, feedImageView,
					ImageLoaderParam.getMomentsImageParam());
			if(msgBean.equals("type", "video")){
				feed_play_tv.setVisibility(View.VISIBLE);
			}else feed_play_tv.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
}

/*
 * Caches the link section's widgets for a moments list item, taking them from a freshly inflated
 * link layout or from an existing item view; getTagid picks the third MomentsViewHolder.ids entry.
 */
package com.melmeza.cochat.moments.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.echat.R;

public class LinkViewHolder extends MomentsViewHolder {
	
	public TextView linkDis;
	public TextView more;
	public TextView linkText;
	public ImageView linkImg;
	public LinearLayout linkClick;
	
	public LinkViewHolder(View convertView, int type) {
		super(convertView, type);
	}

	@Override
	void initSubView(int type, LinearLayout viewStub, View converview) {
		if (viewStub != null) {
			// Emptying the stub before inflating stops a reused stub from holding a second link
			// layout.
			viewStub.removeAllViews();
			viewStub.addView(View.inflate(viewStub.getContext(), R.layout.viewstub_moments_linkmodel, null));
			
			linkDis = (TextView)viewStub.findViewById(R.id.linkDis);
			more = (TextView)viewStub.findViewById(R.id.more);
			linkText = (TextView)viewStub.findViewById(R.id.linkText);
			linkImg = (ImageView)viewStub.findViewById(R.id.linkImg);
			linkClick = (LinearLayout)viewStub.findViewById(R.id.linkClick);
		} else {
			// converview must contain a linkMode view, because a null sub makes the lookups below
			// throw NullPointerException; unlike FileViewHolder, no reference to the container is
			// kept.
			View sub = converview.findViewById(R.id.linkMode);
			linkDis = (TextView)sub.findViewById(R.id.linkDis);
			more = (TextView)sub.findViewById(R.id.more);
			linkText = (TextView)sub.findViewById(R.id.linkText);
			linkImg = (ImageView)sub.findViewById(R.id.linkImg);
			linkClick = (LinearLayout)sub.findViewById(R.id.linkClick);
		}
	}

	@Override
	int getTagid() {
		return MomentsViewHolder.ids[2];
	}
}

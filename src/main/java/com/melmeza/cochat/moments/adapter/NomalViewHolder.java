/*
 * Holder for the normal moment type: on top of the common row views it keeps the text, more label,
 * multi-picture grid and single picture of the normal sub-layout, and stores itself on the row
 * under ids[0].
 */
package com.melmeza.cochat.moments.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.echat.R;

//普通类型
public class NomalViewHolder extends MomentsViewHolder {

    public TextView content;
    public TextView more;
    public GridLayout pic_multi;
    public ImageView pic_single;

    public NomalViewHolder(View convertView, int viewType) {
        super(convertView, viewType);
    }

    @Override
    void initSubView(int viewType, LinearLayout viewStub, View converview) {
        // With a container present its children are cleared before the normal layout is inflated
        // into it, so it never holds two sub-layouts; otherwise the views come from an
        // R.id.normalMode group already in the row.
        if (viewStub != null) {
            viewStub.removeAllViews();
            viewStub.addView(View.inflate(viewStub.getContext(), R.layout.viewstub_moments_nomalmodel, null));
            // content is looked up with the base module's R, the other ids with this app's R.
            content = (TextView) viewStub.findViewById(com.melmeza.base.R.id.content);
            more = (TextView) viewStub.findViewById(R.id.more);
            pic_multi = (GridLayout)viewStub.findViewById(R.id.pic_multi);
            pic_single = (ImageView) viewStub.findViewById(R.id.pic_single);
        } else {
            // If neither viewStub nor normalMode is in the row, subView is null and the next
            // lookup throws NullPointerException.
            ViewGroup subView = (ViewGroup) converview.findViewById(R.id.normalMode);
            content = (TextView) subView.findViewById(com.melmeza.base.R.id.content);
            more = (TextView) subView.findViewById(R.id.more);
            pic_multi = (GridLayout)subView.findViewById(R.id.pic_multi);
            pic_single = (ImageView) subView.findViewById(R.id.pic_single);
        }
    }

    @Override
    int getTagid() {
        return ids[0];
    }

}

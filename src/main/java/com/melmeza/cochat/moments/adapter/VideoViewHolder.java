/*
 * Holder for the video moment type: it fills the type-specific area with the video sub-layout,
 * keeps its description, more label, video frame and preview image, and stores itself on the row
 * under ids[3].
 */
package com.melmeza.cochat.moments.adapter;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.echat.R;

//视频类型
public class VideoViewHolder extends MomentsViewHolder {

    public View videoView;
    public LinearLayout videoMode;
    public TextView videoDis;
    public TextView more;
    public FrameLayout flVideo;
    public ImageView ivVideoPic;

    public VideoViewHolder(View convertView, int viewType) {
        super(convertView, viewType);
    }

    @Override
    void initSubView(int viewType, LinearLayout viewStub, View convertview) {
        // With a container present it is cleared and the video layout inflated into it; otherwise
        // the views are read from a video layout already in the row.
        if (viewStub != null) {
            viewStub.removeAllViews();
            viewStub.addView(View.inflate(viewStub.getContext(), R.layout.viewstub_moments_videomodel, null));
            // Here videoView is the whole container, while the other branch sets it to the
            // R.id.videoMode view, the same object as videoMode.
            videoView = viewStub;
            videoMode = (LinearLayout) viewStub.findViewById(R.id.videoMode);
            videoDis = (TextView) viewStub.findViewById(R.id.videoDis);
            more = (TextView) viewStub.findViewById(R.id.more);
            flVideo = (FrameLayout) viewStub.findViewById(R.id.fl_video);
            ivVideoPic = (ImageView) viewStub.findViewById(R.id.iv_video_pic);
        } else {
            videoView = convertview.findViewById(R.id.videoMode);
            videoMode = (LinearLayout) videoView;
            // Lookups in this branch search the whole row rather than a sub-group, so the first
            // view with each id is taken.
            videoDis = (TextView) convertview.findViewById(R.id.videoDis);
            more = (TextView) convertview.findViewById(R.id.more);
            flVideo = (FrameLayout) convertview.findViewById(R.id.fl_video);
            ivVideoPic = (ImageView) convertview.findViewById(R.id.iv_video_pic);
        }
    }

    @Override
    int getTagid() {
        // Index 3 of ids, R.id.VIDEO, keeps this holder apart from NomalViewHolder's index 0 on
        // the same row.
        return ids[3];
    }
}

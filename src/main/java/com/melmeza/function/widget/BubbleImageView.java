/*
 * Adds no behaviour of its own: the three standard view constructors forward to
 * BubbleImageForPhotosView, and layout inflation uses the two-argument one for views declared in
 * XML.
 */
package com.melmeza.function.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Bubble view of image and video messages: the same clipped bubble picture as the photos bubble
 * (BubbleImageForPhotosView), with the play icon and the duration for videos.
 */
public class BubbleImageView extends BubbleImageForPhotosView {

    public BubbleImageView(Context context) {
        super(context);
    }

    public BubbleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BubbleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}

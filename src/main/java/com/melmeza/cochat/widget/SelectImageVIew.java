package com.melmeza.cochat.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Selection tick image of contact rows.
 */
public class SelectImageVIew extends ImageView {

    public SelectImageVIew(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMyImageDrawable(Drawable drawable) {
        setImageDrawable(drawable);
    }
}

/*
 * A plain ImageView subclass whose three standard view constructors just forward to ImageView; the
 * two-argument form serves inflation from layout XML.
 */
package com.melmeza.function.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView base of the chat bubble views, which draw the bubble picture they compose themselves.
 */
public class CacheImageView extends ImageView {

    public CacheImageView(Context context) {
        super(context);
    }

    public CacheImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CacheImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}

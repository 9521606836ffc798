/*
 * Adapts an AutoScaleLargeImage to the image loader's view target, so loaded drawables and bitmaps
 * are handed to the view's setImage instead of an ImageView setter.
 */
package com.melmeza.base.imageloader;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.melmeza.autoImage.AutoScaleLargeImage;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ViewAware;

/**
 * 让ImageLoader把图片显示到AutoScaleLargeImage（大图缩放控件）上
 */
public class AutoScaleLargeImageAware extends ViewAware {

    public AutoScaleLargeImageAware(AutoScaleLargeImage imageView) {
        super(imageView);
    }

    /**
     * The whole picture is decoded to fit inside the view; the view zooms it itself.
     */
    @Override
    public ViewScaleType getScaleType() {
        return ViewScaleType.FIT_INSIDE;
    }

    /**
     * The cast holds because the constructor accepts only an AutoScaleLargeImage, and that is the
     * view ViewAware passes back here.
     */
    @Override
    protected void setImageDrawableInto(Drawable drawable, View view) {
        ((AutoScaleLargeImage) view).setImage(drawable);
    }

    @Override
    protected void setImageBitmapInto(Bitmap bitmap, View view) {
        ((AutoScaleLargeImage) view).setImage(bitmap);
    }
}

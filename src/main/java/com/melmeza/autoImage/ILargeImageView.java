/*
 * Contract for a view that shows a large image from a drawable resource, Bitmap, Drawable or
 * BitmapDecoderFactory, optionally with a fallback drawable. It reports loading through a
 * BlockImageLoader listener and exposes the image size and a settable scale.
 */
package com.melmeza.autoImage;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;

import com.melmeza.factory.BitmapDecoderFactory;

public interface ILargeImageView {
    void setImageDrawable(Drawable drawable);

    void setImage(@DrawableRes int resId);

    void setImage(Bitmap bitmap);

    void setImage(Drawable drawable);

    void setImage(BitmapDecoderFactory factory);

    void setImage(BitmapDecoderFactory factory, Drawable defaultDrawable);

    void setOnImageLoadListener(BlockImageLoader.OnImageLoadListener listener);

    boolean hasLoad();

    int getImageWidth();

    int getImageHeight();

    float getScale();

    void setScale(float scale);

    BlockImageLoader.OnImageLoadListener getOnImageLoadListener();
}

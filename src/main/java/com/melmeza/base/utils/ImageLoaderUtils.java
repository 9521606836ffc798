/*
 * Forwards a display request, with its URI, view, options and param, to the shared
 * ImageLoaderService instance, so callers need no access to the service itself.
 */
package com.melmeza.base.utils;

import android.widget.ImageView;

import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * Short form of ImageLoaderService.getInstance().displayImage(...).
 */
public class ImageLoaderUtils {

    public static void displayImage(String uri, ImageView imageView, DisplayImageOptions options, ImageLoaderParam param) {
        ImageLoaderService.getInstance().displayImage(uri, imageView, options, param);
    }
}

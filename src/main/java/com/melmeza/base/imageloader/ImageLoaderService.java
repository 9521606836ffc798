/*
 * Single entry point for showing and caching images: every method takes an ImageLoaderParam only
 * to fetch its ImageLoader and then delegates the call unchanged, so all categories hit the same
 * loader, memory cache and disk cache. Display calls bind the image to a view, load calls report
 * through a listener, sync calls return the bitmap, and the cache and cancel methods act on that
 * same loader.
 */
package com.melmeza.base.imageloader;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;

/**
 * 图片加载入口：按ImageLoaderParam取得ImageLoader后显示、加载、查缓存、删除缓存
 */
public class ImageLoaderService {

    private static final ImageLoaderService instance = new ImageLoaderService();

    private ImageLoaderService() {
    }

    public static ImageLoaderService getInstance() {
        return instance;
    }

    /**
     * Uses the loader's configured default display options; the overloads below pass their own
     * options or listeners through.
     */
    public void displayImage(String uri, ImageView imageView, ImageLoaderParam param) {
        param.getLoader().displayImage(uri, imageView);
    }

    public void displayImage(String uri, ImageView imageView, DisplayImageOptions options, ImageLoaderParam param) {
        param.getLoader().displayImage(uri, imageView, options);
    }

    public void displayImage(String uri, ImageView imageView, DisplayImageOptions options,
                             ImageLoadingListener listener, ImageLoaderParam param) {
        param.getLoader().displayImage(uri, imageView, options, listener);
    }

    /**
     * The ImageAware form lets custom targets such as AutoScaleLargeImageAware receive the image,
     * and progressListener is told of download progress.
     */
    public void displayImage(String uri, ImageAware imageAware, DisplayImageOptions options, ImageLoadingListener listener,
                             ImageLoadingProgressListener progressListener, ImageLoaderParam param) {
        param.getLoader().displayImage(uri, imageAware, options, listener, progressListener);
    }

    /**
     * Loads without a view, so the result arrives only through the listener's callbacks.
     */
    public void loadImage(String uri, ImageLoadingListener listener, ImageLoaderParam param) {
        param.getLoader().loadImage(uri, listener);
    }

    public void loadImage(String uri, DisplayImageOptions options, ImageLoadingListener listener, ImageLoaderParam param) {
        param.getLoader().loadImage(uri, options, listener);
    }

    /**
     * Blocks the calling thread until the image has loaded or failed.
     */
    public Bitmap loadImageSync(String uri, ImageLoaderParam param) {
        return param.getLoader().loadImageSync(uri);
    }

    public Bitmap loadImageSync(String uri, DisplayImageOptions options, ImageLoaderParam param) {
        return param.getLoader().loadImageSync(uri, options);
    }

    /**
     * 磁盘缓存中的文件，没有缓存时为null
     */
    public File findInCache(String uri, ImageLoaderParam param) {
        return DiskCacheUtils.findInCache(uri, param.getLoader().getDiskCache());
    }

    /**
     * 从内存缓存（所有尺寸）和磁盘缓存中删除，下次显示时重新下载
     */
    public void removeImage(String uri, ImageLoaderParam param) {
        ImageLoader loader = param.getLoader();
        // Both caches are keyed by the uri string, so the uri must match exactly the one used to
        // display the image.
        MemoryCacheUtils.removeFromCache(uri, loader.getMemoryCache());
        DiskCacheUtils.removeFromCache(uri, loader.getDiskCache());
    }

    public void cancelDisplayTask(ImageView imageView, ImageLoaderParam param) {
        param.getLoader().cancelDisplayTask(imageView);
    }

    /**
     * Cancels the pending task bound to that target, for callers that hold an ImageAware rather
     * than an ImageView.
     */
    public void cancelDisplayTaskFor(ImageAware imageAware, ImageLoaderParam param) {
        param.getLoader().cancelDisplayTask(imageAware);
    }
}

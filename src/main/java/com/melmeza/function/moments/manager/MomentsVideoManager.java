/*
 * Helps the moments feature show video thumbnails, fetch video files and keep one pending post
 * string. Thumbnails for server-hosted ids are first looked up in the image loader's disk cache
 * and shown from there when found; otherwise they are loaded through the shared image loader with
 * placeholder options, and local ids are turned into local image URLs first. Videos are looked up
 * in the local file registry by their remote URL and downloaded into the storage video directory
 * only when absent.
 */
package com.melmeza.function.moments.manager;

import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.function.R;
import com.melmeza.function.file.FileMgr;
import com.melmeza.function.file_cache.LocalFileBean;
import com.melmeza.function.task.FileDownLoad;
import com.melmeza.function.utils.FileUtils;

import java.io.File;

public class MomentsVideoManager {
    public static final String SCALE_SIZE200 = "200";
    public static final String SCALE_SIZE800 = "800";
    public static final String MOMENTS_BEAN = "MOMENTS_BEAN";

    /**
     * Shared display options: images are cached in memory and on disk, EXIF orientation is
     * respected, and one default drawable is shown while loading, on failure and for empty URIs.
     * Bitmaps are decoded as RGB_565 to use two bytes per pixel instead of four.
     */
    private static DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .showImageForEmptyUri(R.drawable.background_default0)
            .showImageOnFail(R.drawable.background_default0)
            .showImageOnLoading(R.drawable.background_default0)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    /**
     * 保存发送视频的DATA
     */
    public static void setMomentsStr(String data) {
        KeyValueMgr.saveValue(MOMENTS_BEAN, data);
    }

    /**
     * Returns an empty string rather than null when nothing was saved.
     */
    public static String getMomentsStr() {
        return KeyValueMgr.getValue(MOMENTS_BEAN, "");
    }

    /**
     * 加载视频缩略图，服务端文件有本地缓存时直接显示缓存
     */
    public static void loadVideoPic(ImageView imageView, String imageId) {
        String imageUrl;
        if (FileUtils.isServerFile(imageId)) {
            imageUrl = imageId;
            // A cache hit already set the image, so the loader is skipped.
            if (showLocalCache(imageView, imageUrl)) {
                return;
            }
        } else {
            imageUrl = ImagebaseUtils.getLocalImageUrl(imageId);
        }
        // getVideoPicParam is used both here and in showLocalCache, so the cache lookup and the
        // load work with the same parameters.
        ImageLoaderService.getInstance().displayImage(imageUrl, imageView, defaultOptions, getVideoPicParam());
    }

    private static ImageLoaderParam getVideoPicParam() {
        return ImageLoaderParam.getServImageParam("MOMENTS");
    }

    /**
     * Returns true only when a cached file exists and its URI was set on the view; on false the
     * view is left untouched.
     */
    public static boolean showLocalCache(ImageView imageView, String pageUrl) {
        File file = ImageLoaderService.getInstance().findInCache(pageUrl, getVideoPicParam());
        if (file == null) {
            return false;
        }
        String path = file.getAbsolutePath();
        Uri uri = ImagebaseUtils.getLocalUri(path);
        imageView.setImageURI(uri);
        return true;
    }

    /**
     * Returns the registered local file when one exists for the remote URL. Otherwise it starts a
     * download to getDownLoadFile and returns null, so callers must read null as not yet local and
     * wait for postProgressHandler.
     */
    public static LocalFileBean downloadVideo(String videoId, FileDownLoad.RHFileDownLoadListener postProgressHandler) {
        String fileUrl = FileUtils.getRemoteFileUrl(videoId);
        LocalFileBean fileBean = FileMgr.localHasFile(fileUrl);
        if (fileBean == null) {
            FileDownLoad.getInstance().downLoad(fileUrl, getDownLoadFile(videoId), postProgressHandler);
            return null;
        }
        return fileBean;
    }

    public static File getDownLoadFile(String videoId) {
        // The target path is the video directory, a slash, then the remote file id; with directory
        // /v and id abc it becomes /v/abc.
        String dir = (StorageHelper.getInstance().getVideoPath().getAbsolutePath() + "/" + (FileUtils.getRemoteFileId(videoId)));
        return new File(dir);
    }

    /**
     * 视频消息体 model
     */
    public static Bean createMsgBeanByMoments(Bean videobean) {
        // Copies four values under message keys: VIDEO_TIME_LENGTH becomes DURATION,
        // FIRST_IMAGE_ID becomes IMAGE_ID, VIDEO_SIZE becomes LENGTH, and VIDEO_ID keeps its name.
        Bean msgBean = new Bean();
        msgBean.set("DURATION", videobean.getStr("VIDEO_TIME_LENGTH"));// 视频时长
        msgBean.set("IMAGE_ID", videobean.getStr("FIRST_IMAGE_ID"));// 封面ID
        msgBean.set("LENGTH", videobean.getStr("VIDEO_SIZE"));
        msgBean.set("VIDEO_ID", videobean.getStr("VIDEO_ID"));
        return msgBean;
    }
}

/*
 * Builds image URLs from the server address of ServiceContext and the id prefixes of IDUtils,
 * supplies Universal Image Loader options and cache operations, and makes resized copies of local
 * pictures on disk. URL building is pure string work, while the cache methods go through
 * ImageLoaderService or the loader held by an ImageLoaderParam. Resizing first reads only a
 * picture's bounds, then decodes it at a power-of-two reduction (sampleSize) and scales it exactly
 * in writeScaled. Local paths may be plain paths or file: URLs throughout, since toPath normalises
 * them. TextIconDrawable draws text avatars when there is no picture.
 */
package com.melmeza.base.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.R;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.http.NetWorkThreadPool;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.ServiceContext;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Image helpers: download URLs of server files and avatars, image-loader display options,
 * scaled copies of local pictures and text avatars.
 * <p>
 * A server file is {@code <server>file/<id>} ({@code ?size=N} asks for a thumbnail that fits N
 * pixels); a user's avatar is {@code <server>icon/user/<userCode>}, a group's without a picture
 * {@code <server>icon/group/<groupCode>}, an app's {@code <server>icon/app/<appId>}.
 */
public class ImagebaseUtils {

    private static final String TAG = "ImagebaseUtils";

    /** Long side of the picture sent when no size is given. */
    private static final int DEFAULT_SCALE_SIZE = 800;

    /**
     * Pixel size asked of the server for small user avatars and group pictures, sent as the size
     * query.
     */
    private static final int ICON_SIZE = 200;

    /**
     * Matched against suffixOf, which lower-cases, so "clip.MOV" counts as a video.
     */
    private static final List<String> VIDEO_SUFFIXES = Arrays.asList("mp4", "3gp", "avi", "mov", "mkv", "wmv", "flv", "rmvb");

    /**
     * Opaque disc colours of TextIconDrawable; the text's hash picks one, so the same text always
     * gets the same colour.
     */
    private static final int[] TEXT_ICON_COLORS = {0xFF5B9BD5, 0xFF4CAF50, 0xFFFF9800, 0xFF9C27B0, 0xFF009688, 0xFFE57373};

    // ---------------------------------------------------------------- URLs

    /**
     * Download URL of a server file; an http(s) or file URL is returned as it is, an empty id as
     * it is.
     */
    public static String getImageUrl(String fileId) {
        // Anything holding "://" is taken as a complete URL and is not rewritten; otherwise the id
        // is appended to the server address, so "abc" becomes <server>file/abc.
        if (fileId == null || fileId.length() == 0 || fileId.contains("://")) {
            return fileId;
        }
        return ServiceContext.getHttpServer() + "file/" + fileId;
    }

    /** Download URL of a thumbnail that fits size pixels. */
    public static String getImageUrl(String fileId, String size) {
        String url = getImageUrl(fileId);
        // No size is added to an empty result or to a local file: URL, since only server files
        // take one.
        if (url == null || url.length() == 0 || url.startsWith("file:")) {
            return url;
        }
        // The size joins any query already there: "abc" with "200" gives
        // <server>file/abc?size=200, while an id "x?t=1" gives <server>file/x?t=1&size=200.
        return url + (url.contains("?") ? "&" : "?") + "size=" + size;
    }

    public static String getRemoteFileUrl(String fileId) {
        // Same URL as getImageUrl without a size, so the full file is fetched.
        return getImageUrl(fileId);
    }

    /** File id of a server file URL: the last path segment without the query. */
    public static String getImageId(String url) {
        if (url == null) {
            return null;
        }
        String id = url;
        // The query is cut first so that a slash inside it cannot be taken as the last segment.
        int query = id.indexOf('?');
        if (query >= 0) {
            id = id.substring(0, query);
        }
        // lastIndexOf gives -1 when there is no slash, so the whole string is kept:
        // <server>file/abc?size=200 and plain "abc" both give "abc".
        return id.substring(id.lastIndexOf('/') + 1);
    }

    /** The full-size URL of a favourite's picture; a local file stays as it is. */
    public static String getFavBigUrl(String url) {
        if (url == null || url.startsWith("file")) {
            return url;
        }
        // Rebuilding from the id drops any size query and uses the server of ServiceContext:
        // <server>file/abc?size=200 becomes <server>file/abc.
        return getImageUrl(getImageId(url));
    }

    /** A URL of a server (http or https). */
    public static boolean isServerFile(String path) {
        return path != null && (path.startsWith("http://") || path.startsWith("https://"));
    }

    /** Small avatar of a user (a user code or its full id). */
    public static String getUserIconUrl(String userCode) {
        // The big URL has no query, so "?" is the right joiner here.
        return getUserBigIconUrl(userCode) + "?size=" + ICON_SIZE;
    }

    public static String getUserBigIconUrl(String userCode) {
        // getId strips any known prefix, so "42" and "u__42" give the same URL.
        return ServiceContext.getHttpServer() + "icon/user/" + IDUtils.getId(userCode);
    }

    /**
     * Picture of a group: its image file id, or a group's full id when it has no image known
     * here. Null when there is neither.
     */
    public static String getGroupIconUrl(String groupImg) {
        if (groupImg == null || groupImg.length() == 0) {
            return null;
        }
        if (IDUtils.getType(groupImg) == IDUtils.IDType.TYPE_GROUP) {
            // A group's full id ("g__12") maps to <server>icon/group/12; anything else is taken as
            // a file id and asked for at ICON_SIZE.
            return ServiceContext.getHttpServer() + "icon/group/" + IDUtils.getId(groupImg);
        }
        return getImageUrl(groupImg, String.valueOf(ICON_SIZE));
    }

    public static String getAppIconUrl(String appId) {
        return ServiceContext.getHttpServer() + "icon/app/" + IDUtils.getId(appId);
    }

    /** Icon of a chat object by its type; ids without a type are users. */
    public static String getIconUrl(String id, IDUtils.IDType type) {
        if (type == IDUtils.IDType.TYPE_GROUP) {
            return getGroupIconUrl(id);
        } else if (type == IDUtils.IDType.TYPE_APP) {
            return getAppIconUrl(id);
        }
        // A null type also lands here.
        return getUserIconUrl(id);
    }

    /** URL the image loader reads a local file from. */
    public static String getLocalImageUrl(String path) {
        if (path == null || path.contains("://")) {
            return path;
        }
        return "file://" + path;
    }

    /** Uri of a local file given as a path or a file: URL; getPath() gives the path back. */
    public static Uri getLocalUri(String path) {
        return Uri.parse(path);
    }

    // ---------------------------------------------------------------- cache

    /** Drops the cached avatar of a user, so it is loaded again. */
    public static void removeUserIcon(String userCode) {
        // The small and the full-size avatar live under different URLs, so both are removed, each
        // with its own param.
        ImageLoaderService.getInstance().removeImage(getUserIconUrl(userCode), ImageLoaderParam.getIconImageParam());
        ImageLoaderService.getInstance().removeImage(getUserBigIconUrl(userCode), ImageLoaderParam.getDefaultImageParam());
    }

    public static void removeGroupIcon(String groupImg) {
        String url = getGroupIconUrl(groupImg);
        // A null URL means the group has nothing that could be cached.
        if (url != null) {
            ImageLoaderService.getInstance().removeImage(url, ImageLoaderParam.getIconImageParam());
        }
    }

    /**
     * Shows the picture of url from the memory cache at once; false when it is not there (the
     * caller then loads it).
     */
    public static boolean showImageLoaderCache(ImageView imageView, String url, ImageLoaderParam param) {
        if (url == null) {
            return false;
        }
        // The memory cache of Universal Image Loader can hold several bitmaps of one URI at
        // different sizes; the first one that can still be drawn is shown.
        List<Bitmap> bitmaps = MemoryCacheUtils.findCachedBitmapsForImageUri(url, param.getLoader().getMemoryCache());
        for (Bitmap bitmap : bitmaps) {
            if (bitmap != null && !bitmap.isRecycled()) {
                // Cancelling first stops a load already pending for this view from replacing the
                // cached bitmap later.
                param.getLoader().cancelDisplayTask(imageView);
                imageView.setImageBitmap(bitmap);
                return true;
            }
        }
        return false;
    }

    /**
     * Puts a local file into the disk cache under url, so a picture just uploaded is not
     * downloaded again.
     */
    public static void copyFileToImageLoader(String url, String localPath, ImageLoaderParam param) {
        if (url == null || localPath == null) {
            return;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(toPath(localPath));
            param.getLoader().getDiskCache().save(url, in, null);
        } catch (IOException e) {
            // A failure is only logged, so the picture is later just downloaded as usual.
            EMLog.e(TAG, "copyFileToImageLoader " + localPath, e);
        } finally {
            closeQuietly(in);
        }
    }

    // ---------------------------------------------------------------- display options

    private static DisplayImageOptions.Builder cached() {
        // Base of every option set here: memory and disk caching, EXIF orientation applied, and
        // RGB_565, which takes two bytes per pixel and keeps no transparency.
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565);
    }

    private static DisplayImageOptions withPlaceholder(int resId) {
        // One drawable serves while loading, for an empty URI and on failure.
        return cached().showImageOnLoading(resId).showImageForEmptyUri(resId).showImageOnFail(resId).build();
    }

    private static DisplayImageOptions withPlaceholder(Drawable drawable) {
        return cached().showImageOnLoading(drawable).showImageForEmptyUri(drawable).showImageOnFail(drawable).build();
    }

    public static DisplayImageOptions getDefaultOptions() {
        return withPlaceholder(R.drawable.default_image);
    }

    /** No placeholder: the view keeps what it shows until the picture arrives. */
    public static DisplayImageOptions getNullOptions() {
        return cached().build();
    }

    public static DisplayImageOptions getGalleryDefaultOptions() {
        return withPlaceholder(R.drawable.default_image);
    }

    public static DisplayImageOptions getMomentDefaultOptions() {
        return withPlaceholder(R.drawable.moment_default_image);
    }

    public static DisplayImageOptions getNewsImageOptions() {
        return withPlaceholder(R.drawable.default_img);
    }

    public static DisplayImageOptions getLinkOptions() {
        return withPlaceholder(R.drawable.default_link);
    }

    public static DisplayImageOptions getAppImageOptions() {
        return withPlaceholder(R.drawable.default_img);
    }

    /** Logo of the app configuration; the layout's own logo stays until it is loaded. */
    public static DisplayImageOptions getAppConfigImageOptions() {
        return cached().build();
    }

    public static DisplayImageOptions getGroupImageOptions() {
        return withPlaceholder(R.drawable.group_icon);
    }

    public static DisplayImageOptions getCircleGroupImageOptions() {
        // CircleBitmapDisplayer crops the loaded bitmap to a circle.
        return cached().showImageOnLoading(R.drawable.group_icon).showImageForEmptyUri(R.drawable.group_icon)
                .showImageOnFail(R.drawable.group_icon).displayer(new CircleBitmapDisplayer()).build();
    }

    /** Corners rounded by radius pixels. */
    public static DisplayImageOptions getRoundedOptions(int radius) {
        return cached().showImageOnLoading(R.drawable.default_img).showImageForEmptyUri(R.drawable.default_img)
                .showImageOnFail(R.drawable.default_img).displayer(new RoundedBitmapDisplayer(radius)).build();
    }

    /**
     * Avatar options: until (or unless) the picture loads, the last showTextNum characters of the
     * name on a coloured disc, or the default avatar when text avatars are off.
     */
    public static DisplayImageOptions getUserImageOptions(String name, ImageView imageView, int showTextNum) {
        if (!BuildConfig.userImageOptionsIsShowtext) {
            // When the build flag turns text avatars off, the fixed default avatar is used.
            return withPlaceholder(R.drawable.default_avatar);
        }
        // A new drawable is made on each call, so these options belong to that one name.
        return withPlaceholder(getUserIconDrawable(name, imageView, showTextNum));
    }

    /** Text avatar of a user: the last showTextNum characters of the name. */
    public static Drawable getUserIconDrawable(String name, ImageView imageView, int showTextNum) {
        String text = name == null ? "" : name.trim();
        // Keeps the end of the trimmed name: "abcdef" with showTextNum 2 shows "ef". A name no
        // longer than that is shown whole, and null gives an empty disc.
        if (text.length() > showTextNum) {
            text = text.substring(text.length() - showTextNum);
        }
        return new TextIconDrawable(text);
    }

    /** Mail sender options: the first character of the name until the avatar loads. */
    public static DisplayImageOptions getMailImageOptions(String name) {
        return withPlaceholder(getMailIconDrawable(name));
    }

    /** Icon of a mail sender without an avatar: the first character of the name. */
    public static Drawable getMailIconDrawable(String name) {
        return new TextIconDrawable(firstChar(name));
    }

    /** Icon of a to-do by the name of its app: the first character of the name. */
    public static Drawable getTodoIconDrawable(String appName) {
        return new TextIconDrawable(firstChar(appName));
    }

    private static String firstChar(String name) {
        String text = name == null ? "" : name.trim();
        // " mary" gives "M". Locale.ROOT keeps the upper-casing independent of the device
        // language, and a blank name gives "", a disc without text.
        return text.length() > 0 ? text.substring(0, 1).toUpperCase(Locale.ROOT) : "";
    }

    // ---------------------------------------------------------------- local pictures

    public static boolean isGif(String path) {
        if (path == null) {
            return false;
        }
        // The suffix decides first without opening anything, so a remote URL ending in .gif
        // counts; otherwise only a readable local file is checked.
        if (suffixOf(path).equals("gif")) {
            return true;
        }
        File file = new File(toPath(path));
        if (!file.isFile()) {
            return false;
        }
        byte[] head = new byte[3];
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // The first three bytes must read "GIF"; a file shorter than that, or a short read,
            // gives false.
            return in.read(head) == 3 && head[0] == 'G' && head[1] == 'I' && head[2] == 'F';
        } catch (IOException e) {
            return false;
        } finally {
            closeQuietly(in);
        }
    }

    public static boolean isVideo(String path) {
        // Only the suffix is checked; the file is never opened.
        return path != null && VIDEO_SUFFIXES.contains(suffixOf(path));
    }

    /** Width and height (outWidth, outHeight) of a local picture, without decoding it. */
    public static BitmapFactory.Options getBitmapOptions(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds, decodeFile allocates no pixels and only fills outWidth and
        // outHeight, which are -1 when the file cannot be decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(toPath(path), options);
        return options;
    }

    /** A local picture decoded no larger than needed for width x height; null if unreadable. */
    public static Bitmap decodeScaleImage(String path, int width, int height) {
        String file = toPath(path);
        BitmapFactory.Options options = getBitmapOptions(file);
        // Catches files that the bounds pass could not read.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        // Sampling by a power of two keeps the decoded picture at least width x height while using
        // less memory.
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, width, height);
        // Must be cleared, or the second decodeFile would again return only bounds and give null.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file, options);
    }

    public static byte[] bitmap2Bytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public static DisplayMetrics getScreenMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    public static int dip2px(float dp) {
        // Reads the density of the app context, so no Context is passed; the rounding matches
        // DensityUtil.dip2px.
        float density = EchatAppUtil.getAppContext().getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /** A copy of the picture that fits 800 pixels, in the temporary image folder. */
    public static String getScaledImage(String path) {
        return getScaledImage(path, DEFAULT_SCALE_SIZE);
    }

    /** A copy of the picture that fits size pixels, in the temporary image folder. */
    public static String getScaledImage(String path, int size) {
        // always is false, so a picture that already fits returns its own path and no temporary
        // file is written.
        return getScaledImage(path, tempFile(path).getAbsolutePath(), size, size, false);
    }

    /** A copy of the picture that fits width x height, in the temporary image folder. */
    public static String getScaledImage(String path, int width, int height) {
        return getScaledImage(path, tempFile(path).getAbsolutePath(), width, height, false);
    }

    /** A copy of the picture that fits size pixels, written to toPath. */
    public static String getScaledImage(String path, String toPath, int size) {
        // always is true, so toPath holds the picture afterwards even when no scaling was needed.
        return getScaledImage(path, toPath, size, size, true);
    }

    /**
     * Writes a copy of the picture that fits width x height to toPath and returns toPath. A
     * picture that already fits, a GIF or an unreadable file is not rewritten and its own path is
     * returned, unless always is set: then toPath always gets the picture (copied as it is when
     * it fits).
     */
    public static String getScaledImage(String path, String toPath, int width, int height, boolean always) {
        String from = toPath(path);
        BitmapFactory.Options options = getBitmapOptions(from);
        // An unreadable file has -1 for both sizes and also counts as fitting; the next test
        // treats both cases alike.
        boolean fits = options.outWidth <= width && options.outHeight <= height;
        try {
            if (options.outWidth <= 0 || isGif(from) || fits) {
                // Copying a file onto itself would truncate it before reading, so equal paths
                // return at once.
                if (!always || from.equals(toPath)) {
                    return from;
                }
                copy(new File(from), new File(toPath));
                return toPath;
            }
            // The smaller ratio keeps the aspect: 4000 x 3000 into 800 x 800 gives min(0.2, 0.267)
            // = 0.2 and a copy of 800 x 600.
            float ratio = Math.min((float) width / options.outWidth, (float) height / options.outHeight);
            writeScaled(from, toPath, options, Math.round(options.outWidth * ratio), Math.round(options.outHeight * ratio));
            return toPath;
        } catch (IOException e) {
            EMLog.e(TAG, "getScaledImage " + path, e);
            // On a failure the source path comes back, so the caller still has a readable picture.
            return from;
        }
    }

    /**
     * Scales the pictures of a mail's files (FILE_PATH) by scale into toPath, off the main thread,
     * and points FILE_PATH and FILE_SIZE at the copies; files already on the server (SERV_FILE_ID),
     * GIFs and other files stay as they are. Then calls the callback.
     */
    public static void batchScaledImage(final List<Bean> files, final String toPath, final float scale, final CmdCallback callback) {
        // The work runs on the network thread pool, and CmdCallbackUtils is called from that pool
        // thread once the list is done.
        NetWorkThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // mkdirs changes nothing when the folder already exists.
                    new File(toPath).mkdirs();
                    for (Bean file : files) {
                        String path = file.getStr("FILE_PATH");
                        // A scale of 1 or more never shrinks anything, so every file is skipped
                        // and the callback still reports success.
                        if (file.isNotEmpty("SERV_FILE_ID") || scale >= 1f || isGif(path)) {
                            continue;
                        }
                        BitmapFactory.Options options = getBitmapOptions(path);
                        // Files that do not decode as pictures, such as documents or unreadable
                        // files, keep their path.
                        if (options.outWidth <= 0) {
                            continue;
                        }
                        File target = new File(toPath, new File(path).getName());
                        // Name clashes go into numbered subfolders: if toPath/a.jpg exists,
                        // toPath/1/a.jpg is tried, then toPath/2/a.jpg, so no earlier copy is
                        // overwritten.
                        for (int n = 1; target.exists(); n++) {
                            target = new File(new File(toPath, String.valueOf(n)), new File(path).getName());
                        }
                        target.getParentFile().mkdirs();
                        // Math.max keeps each side at least 1 pixel: a 3-pixel side at scale 0.1
                        // rounds to 0, which createScaledBitmap rejects.
                        writeScaled(path, target.getAbsolutePath(), options,
                                Math.max(1, Math.round(options.outWidth * scale)), Math.max(1, Math.round(options.outHeight * scale)));
                        // The beans are changed in place, so afterwards the caller's list points
                        // at the copies.
                        file.set("FILE_PATH", target.getAbsolutePath());
                        file.set("FILE_SIZE", target.length());
                    }
                    CmdCallbackUtils.success(callback, new OutBean().setOk());
                } catch (IOException e) {
                    EMLog.e(TAG, "batchScaledImage", e);
                    CmdCallbackUtils.error(callback, e.getMessage());
                }
            }
        });
    }

    /** Deletes a scaled copy made by getScaledImage; any other file is left alone. */
    public static void deleteTempImage(String path) {
        if (path == null) {
            return;
        }
        File file = new File(toPath(path));
        // Only files directly in the temp folder are deleted, so a caller may pass any path
        // getScaledImage returned, including an original it returned unchanged.
        if (tempDir().equals(file.getParentFile()) && file.isFile()) {
            file.delete();
        }
    }

    private static File tempDir() {
        // mkdirs runs on every call, so the folder exists before a copy is written into it.
        File dir = new File(StorageHelper.getInstance().getImagePath(), "temp");
        dir.mkdirs();
        return dir;
    }

    private static File tempFile(String path) {
        String name = new File(toPath(path)).getName();
        // The millisecond prefix keeps copies of the same name apart, as <millis>_a.jpg.
        return new File(tempDir(), System.currentTimeMillis() + "_" + name);
    }

    private static void writeScaled(String from, String to, BitmapFactory.Options bounds, int width, int height) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding at a power-of-two reduction first keeps memory low; createScaledBitmap then
        // gives the exact size.
        options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, width, height);
        Bitmap decoded = BitmapFactory.decodeFile(from, options);
        if (decoded == null) {
            // A null decode becomes an IOException, so callers handle it like any other I/O
            // failure.
            throw new IOException("cannot decode " + from);
        }
        // true turns on filtering for a smoother result.
        Bitmap scaled = Bitmap.createScaledBitmap(decoded, width, height, true);
        File target = new File(to);
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        OutputStream out = new FileOutputStream(target);
        try {
            // PNG sources stay PNG so their transparency survives; everything else is written as
            // JPEG at quality 90, whatever the target's name.
            boolean png = "png".equals(suffixOf(from));
            scaled.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            // Closed in finally so the file handle is released even if compress throws.
            out.close();
        }
    }

    /** Largest power of two that keeps the decoded picture at least width x height. */
    private static int sampleSize(int outWidth, int outHeight, int width, int height) {
        int sample = 1;
        // Doubles while halving once more would still cover the target: 4000 x 3000 for 1000 x 700
        // goes 1, 2, 4 (1000 x 750) and stops before 8 (500 x 375).
        while (outWidth / (sample * 2) >= width && outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        return sample;
    }

    private static void copy(File from, File to) throws IOException {
        if (to.getParentFile() != null) {
            to.getParentFile().mkdirs();
        }
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // The nested finally blocks close the output and then the input, even when a write
                // fails.
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /** A path given as a path or as a file: URL. */
    private static String toPath(String path) {
        if (path != null && path.startsWith("file:")) {
            return Uri.parse(path).getPath();
        }
        return path;
    }

    /** Lower-case suffix of the last path segment, without the query. */
    private static String suffixOf(String path) {
        // getImageId already drops the query and the folders: <server>x/a.JPG?size=2 gives "jpg",
        // and a name without a dot gives "".
        String name = getImageId(path);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Text on a disc whose colour follows the text, for people and apps without a picture. */
    private static class TextIconDrawable extends Drawable {

        private final String text;
        private final Paint discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        TextIconDrawable(String text) {
            this.text = text;
            // hashCode can be negative, and so can the remainder, hence Math.abs: a hash of -7
            // gives -7 % 6 = -1, so index 1.
            discPaint.setColor(TEXT_ICON_COLORS[Math.abs(text.hashCode() % TEXT_ICON_COLORS.length)]);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // The disc fills the shorter side of the bounds and is centred.
            float radius = Math.min(bounds.width(), bounds.height()) / 2f;
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, discPaint);
            if (text.length() > 0) {
                // One character is drawn at the radius, more than one at 0.8 of it: bounds of 100
                // x 100 give a text size of 50 or 40.
                textPaint.setTextSize(radius * (text.length() > 1 ? 0.8f : 1f));
                // ascent is negative and descent positive, so subtracting their average moves the
                // baseline until the glyphs sit centred.
                float y = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
                canvas.drawText(text, bounds.exactCenterX(), y, textPaint);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            // Alpha goes to both paints so the disc and the text fade together.
            discPaint.setAlpha(alpha);
            textPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            // The filter also goes to both paints, keeping the disc and the text consistent.
            discPaint.setColorFilter(colorFilter);
            textPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // TRANSLUCENT, because the area outside the disc stays transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}

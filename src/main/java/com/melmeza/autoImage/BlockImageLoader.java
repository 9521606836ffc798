package com.melmeza.autoImage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import com.melmeza.factory.BitmapDecoderFactory;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Decodes parts of a large image off the main thread: a whole-image preview at a coarse sample
 * size, and the visible region at the sample size the current zoom needs. Only the newest request
 * of each kind is delivered.
 */
public class BlockImageLoader {

    public interface OnImageLoadListener {

        void onLoadImageSize(int imageWidth, int imageHeight);

        void onLoadFail(Exception e);
    }

    interface Callback {
        void onDecoded(Bitmap bitmap, Rect imageRect, int sampleSize);
    }

    private static final ExecutorService DECODER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "BlockImageLoader");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BitmapRegionDecoder decoder;

    private int imageWidth;

    private int imageHeight;

    private int previewRequest;

    private int regionRequest;

    /**
     * Opens the decoder now, on the caller's thread, so a stream behind the factory may be closed
     * as soon as this returns.
     */
    void open(BitmapDecoderFactory factory) throws IOException {
        close();
        decoder = factory.made();
        imageWidth = decoder.getWidth();
        imageHeight = decoder.getHeight();
    }

    synchronized void close() {
        previewRequest++;
        regionRequest++;
        if (decoder != null) {
            final BitmapRegionDecoder old = decoder;
            decoder = null;
            DECODER.execute(new Runnable() {
                @Override
                public void run() {
                    old.recycle();
                }
            });
        }
        imageWidth = 0;
        imageHeight = 0;
    }

    boolean isOpen() {
        return decoder != null;
    }

    int getImageWidth() {
        return imageWidth;
    }

    int getImageHeight() {
        return imageHeight;
    }

    void loadPreview(int sampleSize, Callback callback) {
        load(new Rect(0, 0, imageWidth, imageHeight), sampleSize, callback, true);
    }

    void loadRegion(Rect imageRect, int sampleSize, Callback callback) {
        load(imageRect, sampleSize, callback, false);
    }

    private synchronized void load(final Rect rect, final int sampleSize, final Callback callback, final boolean preview) {
        final BitmapRegionDecoder current = decoder;
        if (current == null) {
            return;
        }
        final int request = preview ? ++previewRequest : ++regionRequest;
        DECODER.execute(new Runnable() {
            @Override
            public void run() {
                if (!isLatest(current, request, preview)) {
                    return;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                final Bitmap bitmap;
                try {
                    bitmap = current.decodeRegion(rect, options);
                } catch (RuntimeException | OutOfMemoryError e) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null && isLatest(current, request, preview)) {
                            callback.onDecoded(bitmap, rect, sampleSize);
                        }
                    }
                });
            }
        });
    }

    private synchronized boolean isLatest(BitmapRegionDecoder current, int request, boolean preview) {
        return current == decoder && request == (preview ? previewRequest : regionRequest);
    }
}

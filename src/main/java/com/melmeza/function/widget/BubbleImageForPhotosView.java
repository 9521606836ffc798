/*
 * Builds a chat-bubble photo thumbnail and paints a time label and an optional centered icon over
 * it. setLocalImageBitmap loads a local file synchronously and crops it. getRoundCornerImage then
 * masks the photo into the nine-patch bubble shape, and getShardImage redraws the bubble under
 * that result with a thin border. getShardImage also stores the icon resource and text in fields
 * that onDraw reads on every pass, so the overlays only appear after that chain has run.
 */
package com.melmeza.function.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;

import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.DensityUtil;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.note.util.BitmapUtils;

public class BubbleImageForPhotosView extends CacheImageView {

    /**
     * Pixel size of 0.5 dp, computed once per instance from the application context; getShardImage
     * leaves this much of the bubble visible around the photo.
     */
    int dp_0_5 = DensityUtil.dip2px(EchatAppUtil.getAppContext(), 0.5F);
    /**
     * Label drawn near the bottom right in onDraw; it is replaced only when getShardImage gets
     * non-empty text, so empty text keeps the previous label.
     */
    private String time;
    /**
     * Selects the horizontal offsets that onDraw uses for the label and icon.
     */
    private boolean isReceive = false;
    /**
     * Kept by every constructor for the resource and unit lookups in onDraw and the screen-size
     * helpers.
     */
    private Context context;
    /**
     * Icon drawable overlaid in onDraw, where 0 means none; getShardImage sets it only to a
     * nonzero value, so an earlier icon stays when a later call passes 0.
     */
    private int resUp = 0;

    public BubbleImageForPhotosView(Context context) {
        super(context);
        this.context = context;
    }

    public BubbleImageForPhotosView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public BubbleImageForPhotosView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public void setLocalImageBitmap(Uri uri, int res, int resup, String text, boolean isReceive) {
        this.isReceive = isReceive;
        Bitmap pribtmp = ImageLoaderService.getInstance().loadImageSync(("file://" + uri.toString()), ImagebaseUtils.getDefaultOptions(), ImageLoaderParam.getDefaultImageParam());
        Bitmap cropBtmp = BitmapUtils.cropImageToView(pribtmp, 200, 110);
        // Falls back to the uncropped image when cropping returns null.
        cropBtmp = cropBtmp == null ? pribtmp : cropBtmp;
        // Both steps below build a NinePatch from this bitmap's chunk.
        Bitmap bitmap_bg = BitmapFactory.decodeResource(getResources(), res);

            try {
                Bitmap bp = getRoundCornerImage(bitmap_bg, cropBtmp);
                Bitmap bp2 = getShardImage(bitmap_bg, bp, resup, text);
                setImageBitmap(bp2);
            }catch (Exception e){
                // If building the bubble throws, the cropped photo is shown without a bubble.
                setImageBitmap(cropBtmp);
            }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int bubblePx = DensityUtil.dip2px(getContext(), 5);
        if (StringUtils.isNotEmpty(time)) {
            Rect textRect = new Rect();
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setTextSize(DensityUtil.sp2px(context, 10));
            // Bounds are measured at 10 sp, although the text is then drawn at the 12 dp size set
            // below.
            paint.getTextBounds(time, 0, time.length(), textRect);
            int textWidth = textRect.width();
            int textHeight = textRect.height();
            paint.setColor(Color.WHITE);
            paint.setTextSize(DensityUtil.dip2px(context, 12));
            float x;
            // Example: a view width of 300, text width 40, text height 10 and bubblePx 10 give x =
            // 240 for a received bubble and 230 for a sent one. The baseline sits one text height
            // above the bottom.
            if (isReceive) {
                x = getWidth() - textWidth - textHeight * 2;
            } else {
                x = getWidth() - textWidth - textHeight * 2 - bubblePx;
            }
            canvas.drawText(time, x, getHeight() - textHeight, paint);
        }
        if (resUp!=0) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Decoded again on every draw pass.
            Bitmap bitmapUp = BitmapFactory.decodeResource(context.getResources(), resUp, opts);
            int widthUp = bitmapUp.getWidth();
            int heightUp = bitmapUp.getHeight();
            int widthShow;
            int heightShow;
            // A wide icon takes half the view width with its height scaled, so 80x40 in a 300-wide
            // view shows as 150x75. Otherwise the icon's own height is halved, so 40x80 shows as
            // 20x40.
            if (widthUp > heightUp) {
                widthShow = getWidth() / 2;
                heightShow = (widthShow * heightUp / widthUp);
            } else {
               heightShow = heightUp / 2;
              widthShow = (heightShow * widthUp / heightUp);
            }
            Rect rectUp = new Rect(0, 0, widthUp, heightUp);
            Rect rectUpDes;
            // The icon is centered, then shifted by bubblePx/4, to the right for received bubbles
            // and to the left for sent ones.
            if (isReceive) {
                rectUpDes = new Rect((getWidth() - widthShow + bubblePx / 2) / 2, (getHeight() - heightShow) / 2, (getWidth() + bubblePx / 2 - widthShow) / 2 + widthShow, (getHeight() - heightShow) / 2 + heightShow);
            } else {
                rectUpDes = new Rect((getWidth() - widthShow - bubblePx / 2) / 2, (getHeight() - heightShow) / 2, (getWidth() - bubblePx / 2 - widthShow) / 2 + widthShow, (getHeight() - heightShow) / 2 + heightShow);
            }
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            canvas.drawBitmap(bitmapUp, rectUp, rectUpDes, paint);
        }
    }

    /**
     * Returns a 220x120 dp bitmap. The nine-patch fills it, then SRC_IN keeps photo pixels only
     * where the bubble is opaque, with the whole photo scaled to the full rect. bitmap_in is
     * recycled here, so callers must not use it afterwards.
     */
    public Bitmap getRoundCornerImage(Bitmap bitmap_bg, Bitmap bitmap_in) {
        int width = DensityUtil.dip2px(EchatAppUtil.getAppContext(), 220);
        int height = DensityUtil.dip2px(EchatAppUtil.getAppContext(), 120);
        Bitmap roundConcerImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(roundConcerImage);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, width, height);
        Rect rectF = new Rect(0, 0, bitmap_in.getWidth(), bitmap_in.getHeight());
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        NinePatch patch = new NinePatch(bitmap_bg,
                bitmap_bg.getNinePatchChunk(), null);
        patch.draw(canvas, rect);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap_in, rectF, rect, paint);
        try {
            bitmap_in.recycle();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return roundConcerImage;
    }

    /**
     * Returns a bitmap the size of bitmap_in, with the bubble underneath and bitmap_in inset on
     * each side. Both inputs are recycled, and resUp and text are kept for onDraw.
     */
    public Bitmap getShardImage(Bitmap bitmap_bg, Bitmap bitmap_in, int resUp, String text) {
        int width = bitmap_in.getWidth();
        int height = bitmap_in.getHeight();
        Bitmap roundConcerImage = Bitmap.createBitmap(width,
                height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(roundConcerImage);
        Paint paint = new Paint();

        Rect rect = new Rect(0, 0, width, height);
        paint.setAntiAlias(true);

        NinePatch patch = new NinePatch(bitmap_bg,
                bitmap_bg.getNinePatchChunk(), null);
        patch.draw(canvas, rect);

        // The source rect covers all of bitmap_in, so the photo is shrunk by dp_0_5 per side
        // rather than cropped.
        Rect rect2 = new Rect(dp_0_5, dp_0_5, width - dp_0_5, height - dp_0_5);
        canvas.drawBitmap(bitmap_in, rect, rect2, paint);
        if (resUp!=0){
            this.resUp=resUp;

        }
        if (StringUtils.isNotEmpty(text)){
            this.time=text;
        }

        try {
            bitmap_in.recycle();
            bitmap_bg.recycle();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return roundConcerImage;
    }

    public int getScreenWidth(Context ctx) {
        WindowManager wm = (WindowManager) ctx
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display.getWidth();
    }

    public int getScreenHeight(Context ctx) {
        WindowManager wm = (WindowManager) ctx
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display.getHeight();
    }

    /**
     * One third of the screen width, so 360 on a screen 1080 pixels wide.
     */
    public int getBitmapWidth() {
        return getScreenWidth(context) / 3;
    }

    /**
     * One quarter of the screen height.
     */
    public int getBitmapHeight() {
        return getScreenHeight(context) / 4;
    }
}

/*
 * Draws an animated scanner overlay: a dimmed surround with a square window in the middle, a green
 * corner bracket at each corner of the window, a horizontal line that sweeps down the window and
 * wraps back to the top, and an optional progress bar below it. onMeasure fixes the geometry
 * (centre cx/cy, window side scanWidth, starting scanY). A Handler loop started in inits and
 * restarted in onAttachedToWindow moves scanY every 20 ms and calls invalidate. onDraw then paints
 * each layer from those shared fields with one shared Paint.
 */
package com.melmeza.cochat.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class FindView extends View {

    /**
     * Shared by every draw method, so each one sets its own colour and style first; otherwise it
     * would inherit whatever the previous layer left.
     */
    private Paint paint;
    /**
     * Centre rounded from the measured size; the draw code uses 2*cx and 2*cy as the right and
     * bottom edges of the view.
     */
    private int cx, cy;
    //控件的高
    private int rHeight;
    //控件的宽
    private int rWidth;
    //外框颜色
    private int frameColor = 0xff32fa3c;
    //进度条颜色
    private int progressColor = 0xff818c84;
    //扫描条颜色
    private int scanColor = 0xa132fa3c;
    //背景颜色
    private int backgroungColor = 0x38121111;
    //进度圆形颜色
    private int pCColor = 0xff116edf;
    //扫描框的边长
    private int scanWidth;
    //扫描条的y坐标
    private int scanY;
    //扫描速度
    private int speed = 3;
    //进度条的值
    private float progress = 0;
    //是否继续刷新view
    private boolean isLoad = true;
    /**
     * Off by default, so the progress bar is not drawn until setShowProgress(true).
     */
    private boolean isShowProgress = false;
    /**
     * Created without a Looper argument, so it posts to the thread that built the view, normally
     * the UI thread, where invalidate may be called directly.
     */
    private Handler handler;
    private Runnable loop;
    private Context context;

    public FindView(Context context) {
        super(context);
        inits(context);
    }

    public FindView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inits(context);
    }

    public FindView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inits(context);
    }

    private void inits(Context context) {
        this.context = context;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(frameColor);
        paint.setStrokeWidth(dip2px(2));
        paint.setStyle(Paint.Style.STROKE);
        handler = new Handler();
        // Animation loop. The first tick runs after 200 ms, then one every 20 ms. Once isLoad is
        // false the runnable stops reposting, and only reattaching the view starts it again, so
        // setLoad(true) alone does not resume the sweep.
        handler.postDelayed(loop = new Runnable() {
            @Override
            public void run() {
                if (isLoad) {
                    scanY += speed;
                    // Wraps once the line passes the window's bottom edge. With cy=600 and
                    // scanWidth=600 the line runs from 300 to 900 in steps of 3, about 200 ticks
                    // per sweep.
                    if (scanY > cy + scanWidth / 2f) {
                        scanY = (int) (cy - scanWidth / 2f + 0.5);
                    }
                    invalidate();
                    handler.postDelayed(this, 20);
                }
            }
        }, 200);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The constructor has already posted the loop once; removing it first keeps a single chain
        // of ticks, and two chains would double the sweep speed.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, 200);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the ticks so a detached view is not redrawn every 20 ms.
        handler.removeCallbacks(loop);
        super.onDetachedFromWindow();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Order sets the stacking: the overlay does not cover the brackets because its hole is 3dp
        // wider than the window, and the scan line and progress bar are drawn on top.
        drawFrame(canvas);
        drawBackground(canvas);
        drawScaning(canvas);
        if (isShowProgress) {
            drawProgress(canvas);
        }
        super.onDraw(canvas);
    }

    private void drawProgress(Canvas canvas) {
        paint.setColor(progressColor);
        paint.setStyle(Paint.Style.STROKE);
        // Grey track 30dp inside each side edge and 30dp below the window.
        canvas.drawLine(0 + dip2px(30), cy + scanWidth / 2f + dip2px(30), 2 * cx - dip2px(30), cy + scanWidth / 2f + dip2px(30), paint);
        if (progress >= 0 && progress <= 100) {
            // Example at density 1 with cx=450: the track spans 30 to 870, and progress 50 gives
            // 30 + 2*420*50/100 = 450, the midpoint. Values outside 0 to 100 leave only the grey
            // track.
            float currentX = dip2px(30) + 2 * (cx - dip2px(30)) * progress / 100;
            paint.setColor(frameColor);
            canvas.drawLine(0 + dip2px(30), cy + scanWidth / 2f + dip2px(30), currentX, cy + scanWidth / 2f + dip2px(30), paint);
            paint.setColor(pCColor);
            // Paint is still in STROKE style here, so the 4dp marker is drawn as a ring, not a
            // filled dot.
            canvas.drawCircle(currentX, cy + scanWidth / 2f + dip2px(30), dip2px(4), paint);
        }
    }

    private void drawScaning(Canvas canvas) {
        paint.setColor(scanColor);
        paint.setStyle(Paint.Style.STROKE);
        // The line is inset 10dp from each side of the window, so it never touches the brackets.
        canvas.drawLine(cx - scanWidth / 2f + dip2px(10), scanY, cx + scanWidth / 2f - dip2px(10), scanY, paint);
    }

    private void drawBackground(Canvas canvas) {
        // Fills four trapezoids, top, bottom, right and left, each running from a view edge to a
        // square 3dp larger than the window on every side, leaving that square unfilled.
        Path path = new Path();
        paint.setColor(backgroungColor);
        paint.setStyle(Paint.Style.FILL);
        path.moveTo(0, 0);
        path.lineTo(cx * 2, 0);
        path.lineTo(cx + scanWidth / 2f + dip2px(3), cy - scanWidth / 2f - dip2px(3));
        path.lineTo(cx - scanWidth / 2f - dip2px(3), cy - scanWidth / 2f - dip2px(3));
        path.close();
        canvas.drawPath(path, paint);
        path.reset();

        path.moveTo(0, cy * 2);
        path.lineTo(cx - scanWidth / 2f - dip2px(3), cy + scanWidth / 2f + dip2px(3));
        path.lineTo(cx + scanWidth / 2f + dip2px(3), cy + scanWidth / 2f + dip2px(3));
        path.lineTo(cx * 2, cy * 2);
        path.close();
        canvas.drawPath(path, paint);
        path.reset();

        path.moveTo(cx * 2, 0);
        path.lineTo(cx + scanWidth / 2f + dip2px(3), cy - scanWidth / 2f - dip2px(3));
        path.lineTo(cx + scanWidth / 2f + dip2px(3), cy + scanWidth / 2f + dip2px(3));
        path.lineTo(cx * 2, cy * 2);
        path.close();
        canvas.drawPath(path, paint);
        path.reset();

        path.moveTo(0, 0);
        path.lineTo(cx - scanWidth / 2f - dip2px(3), cy - scanWidth / 2f - dip2px(3));
        path.lineTo(cx - scanWidth / 2f - dip2px(3), cy + scanWidth / 2f + dip2px(3));
        path.lineTo(0, cy * 2);
        path.close();
        canvas.drawPath(path, paint);
        path.reset();
    }


    private void drawFrame(Canvas canvas) {
        canvas.save();
        Path path = new Path();
        paint.setColor(frameColor);
        paint.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < 4; i++) {
            // The rotation builds up across iterations (save and restore wrap the whole loop), so
            // the same top-left L lands in all four corners in turn.
            canvas.rotate(90, cx, cy);
            // L shape with 20dp arms meeting at the window's top-left corner.
            path.moveTo(cx - scanWidth / 2f, cy - scanWidth / 2f + dip2px(20));
            path.lineTo(cx - scanWidth / 2f, cy - scanWidth / 2f);
            path.lineTo(cx - scanWidth / 2f + dip2px(20), cy - scanWidth / 2f);
            canvas.drawPath(path, paint);
            path.reset();
        }
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        rHeight = getMeasuredHeight();
        rWidth = getMeasuredWidth();
        int temp;
        if (rHeight > rWidth) {
            temp = rWidth;
        } else {
            temp = rHeight;
        }
        // Window side is two thirds of the smaller dimension. Example: 900x1200 gives 600, with
        // cx=450, cy=600 and scanY starting at the top edge, 300.
        scanWidth = (int) (temp * 2 / 3.0 + 0.5);
        cx = (int) (rWidth / 2.0 + 0.5);
        cy = (int) (rHeight / 2.0 + 0.5);
        scanY = (int) (cy - scanWidth / 2f + 0.5);
    }


    public void setFrameColor(int frameColor) {
        this.frameColor = frameColor;
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
    }

    public void setScanColor(int scanColor) {
        this.scanColor = scanColor;
    }

    public void setBackgroungColor(int backgroungColor) {
        this.backgroungColor = backgroungColor;
    }

    public void setpCColor(int pCColor) {
        this.pCColor = pCColor;
    }


    public void setLoad(boolean load) {
        isLoad = load;
    }

    public void setShowProgress(boolean showProgress) {
        isShowProgress = showProgress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }


    public int dip2px(float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 2dp at density 2.75 gives (int)(5.5+0.5) = 6.
        return (int) (dpValue * scale + 0.5f);
    }


}

/*
 * Draws a white speech-bubble shape with a black outline: a rounded box inset by padding dp on the
 * top, left and right and by paddingBottom dp at the bottom, plus a downward pointer between 62%
 * and 78% of the width. drawBg paints in a fixed order: fill the box, stroke it, cover a stretch
 * of the bottom border with a white strip, then fill and stroke the pointer. This order makes the
 * pointer's outline join the box without a line across its base.
 */
package com.melmeza.cochat.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class RadiuLinearlayout extends View {
    /**
     * These three values are in dp and are converted to pixels with dip2px on every draw, so the
     * shape scales with screen density.
     */
    private int padding = 10;
    private int paddingBottom = 15;
    private int radius = 5;
    public RadiuLinearlayout(Context context) {
        super(context);
    }

    public RadiuLinearlayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadiuLinearlayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBg(canvas);
    }

    public void drawBg(Canvas canvas) {

        //方框
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#FFFFFFFF"));
        paint.setAntiAlias(true);       // 设置抗锯齿
        // Example: width 300 px and density 2 give left 20, top 20, right 280 and bottom at height
        // minus 30.
        RectF roundRect = new RectF(dip2px(getContext(),padding), dip2px(getContext(),padding), getWidth()-dip2px(getContext(),padding), getHeight()-dip2px(getContext(),paddingBottom));
        canvas.drawRoundRect(roundRect,dip2px(getContext(),radius),dip2px(getContext(),radius), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        canvas.drawRoundRect(roundRect,dip2px(getContext(),radius),dip2px(getContext(),radius), paint);

        //下边线
        paint.setColor(Color.parseColor("#FFFFFFFF"));
        paint.setStyle(Paint.Style.FILL);
        // White strip 2 dp tall over the box's bottom border between 62% and 78% of getWidth(),
        // erasing the border where the arrow joins.
        RectF bottomLine = new RectF((float)(getWidth()*0.62), getHeight()-dip2px(getContext(),paddingBottom+1), (float)(getWidth()*0.78), getHeight()-dip2px(getContext(),paddingBottom-1));
        canvas.drawRect(bottomLine,paint);

        //箭头
        Path path = new Path();

        path.moveTo((float)(getWidth()*0.62),getHeight()-dip2px(getContext(),paddingBottom));
        // paddingBottom/2 is integer division, so 15 becomes 7 and the tip sits 7 dp above the
        // bottom edge, inside the 15 dp bottom margin.
        path.lineTo((float)(getWidth()*0.7),getHeight()-dip2px(getContext(),paddingBottom/2));
        // The path is left open, so the fill closes it implicitly while the later stroke draws
        // only the two slanted sides, leaving the base open over the erased border.
        path.lineTo((float)(getWidth()*0.78),getHeight()-dip2px(getContext(),paddingBottom));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#FFFFFFFF"));
        canvas.drawPath(path, paint);

        //箭头边框
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        canvas.drawPath(path, paint);
    }

    public static int dip2px(Context context, float dpValue)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel; for example 10 dp at density
        // 2.75 gives 27.5 + 0.5 = 28.
        return (int)(dpValue * scale + 0.5f);
    }

    public static int px2dip(Context context, float pxValue)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Inverse of dip2px with the same rounding; for example 28 px at density 2.75 gives about
        // 10.18 + 0.5, which truncates to 10.
        return (int)(pxValue / scale + 0.5f);
    }
}

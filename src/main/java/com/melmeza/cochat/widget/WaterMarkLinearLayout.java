/*
 * Draws a line of gray text, 40 px in size, at x 10 px with its baseline at half the layout's
 * height, behind the layout's children. The text is drawn before super.onDraw, and child views are
 * drawn after onDraw, so the children cover it.
 */
package com.melmeza.cochat.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class WaterMarkLinearLayout extends LinearLayout {

    public WaterMarkLinearLayout(Context context) {
        super(context);
        // LinearLayout skips onDraw by default, so this flag is needed for the text to appear.
        setWillNotDraw(false);
    }

    public WaterMarkLinearLayout(Context context, AttributeSet attr){
        super(context,attr);
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        int height = this.getHeight();
        paint.setColor(Color.GRAY);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(40);

        canvas.drawText("这是一个测试的文本", 10, height / 2, paint);
        super.onDraw(canvas);
    }

}

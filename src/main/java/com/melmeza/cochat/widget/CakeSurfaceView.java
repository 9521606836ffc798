/*
 * Everything is drawn in onDraw from the current list. It sums the values, sweeps one arc per
 * entry in proportion to its share, and then writes one legend row per entry with a colour square
 * and a rounded percent. Each setter replaces its value and invalidates, so the next draw picks it
 * up. The list given to setData is held by reference.
 */
package com.melmeza.cochat.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Pie of named values (storage use) with a legend of names and shares below or beside it.
 */
public class CakeSurfaceView extends View {

    public enum Gravity {
        bottom, right
    }

    public static class CakeValue {
        String name;
        float value;
        String color;

        /** color: "#RRGGBB", or empty for the next colour of the default set. */
        public CakeValue(String name, float value, String color) {
            this.name = name;
            this.value = value;
            this.color = color;
        }
    }

    /**
     * Entries without a colour pick from this set by list index, cyclically, so a sixth uncoloured
     * entry repeats the first colour.
     */
    private static final int[] DEFAULT_COLORS = {0xff33b5e5, 0xffffbb33, 0xff99cc00, 0xffaa66cc, 0xffff4444};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private List<CakeValue> data = new ArrayList<CakeValue>();
    private Gravity gravity = Gravity.bottom;
    private int detailTopSpacing;

    public CakeSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(List<CakeValue> data) {
        this.data = data;
        invalidate();
    }

    public void setGravity(Gravity gravity) {
        this.gravity = gravity;
        invalidate();
    }

    /** Space in dp between the pie and the legend. */
    public void setDetailTopSpacing(int spacing) {
        this.detailTopSpacing = spacing;
        invalidate();
    }

    private int colorOf(int index) {
        String color = data.get(index).color;
        // A non-empty colour goes through Color.parseColor, which throws IllegalArgumentException
        // on an unknown string, so a bad colour stops the draw.
        return TextUtils.isEmpty(color) ? DEFAULT_COLORS[index % DEFAULT_COLORS.length] : Color.parseColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float textSize = 14 * density;
        // Each legend row takes 1.5 text heights. With density 2 and four entries, 4 * 28 * 1.5 =
        // 168 px is reserved for the legend.
        float legendSize = data.size() * textSize * 1.5f;
        float spacing = detailTopSpacing * density;
        // With the legend at the bottom, the pie may use the full width but leaves room for the
        // spacing and the legend. With the legend at the right, the pie takes at most half the
        // width.
        float diameter = gravity == Gravity.bottom
                ? Math.min(getWidth(), getHeight() - legendSize - spacing)
                : Math.min(getWidth() / 2f, getHeight());
        // A view too small for the legend gives a zero or negative diameter, and then nothing is
        // drawn, not even the legend.
        if (diameter <= 0 || data.isEmpty()) {
            return;
        }
        float total = 0;
        for (CakeValue value : data) {
            total += value.value;
        }
        float left = gravity == Gravity.bottom ? (getWidth() - diameter) / 2 : 0;
        oval.set(left, 0, left + diameter, diameter);
        paint.setStyle(Paint.Style.FILL);
        // An angle of -90 degrees is the top of the oval, so the first slice starts at twelve
        // o'clock and the slices follow clockwise.
        float start = -90;
        for (int i = 0; i < data.size(); i++) {
            // Each sweep is its share of 360, so values 1, 1 and 2 give 90, 90 and 180 degrees. A
            // zero total draws zero-width slices instead of dividing by zero.
            float sweep = total > 0 ? 360f * data.get(i).value / total : 0;
            paint.setColor(colorOf(i));
            canvas.drawArc(oval, start, sweep, true, paint);
            start += sweep;
        }
        paint.setTextSize(textSize);
        float x = gravity == Gravity.bottom ? left : diameter + spacing;
        // y is a text baseline. The first row sits one text height below the pie and spacing, or
        // one text height from the top when the legend is on the right.
        float y = gravity == Gravity.bottom ? diameter + spacing + textSize : textSize;
        for (int i = 0; i < data.size(); i++) {
            CakeValue value = data.get(i);
            paint.setColor(colorOf(i));
            // The colour square is 0.8 text heights on a side and ends at the baseline; the label
            // starts 1.2 text heights from x.
            canvas.drawRect(x, y - textSize * 0.8f, x + textSize * 0.8f, y, paint);
            paint.setColor(Color.DKGRAY);
            // Percents are rounded one by one, so values 1, 1 and 1 each show 33% and the shown
            // percents may not add up to 100.
            int percent = total > 0 ? Math.round(value.value * 100 / total) : 0;
            canvas.drawText(value.name + " " + percent + "%", x + textSize * 1.2f, y, paint);
            y += textSize * 1.5f;
        }
    }
}

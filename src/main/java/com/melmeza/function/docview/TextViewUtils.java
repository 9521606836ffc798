/*
 * Lays out text with a StaticLayout built from the TextView's own paint, line spacing and font
 * padding, so the measurements match what the view would draw. getHeight and canRenderNum both go
 * through makeLayout and take the view's outer size, and the paddings are subtracted inside.
 * createColorStateList is unrelated to them and maps view states to colours.
 */
package com.melmeza.function.docview;

import android.content.res.ColorStateList;
import android.text.Layout;
import android.text.StaticLayout;
import android.widget.TextView;

/**
 * Text measuring for the document pages (how much text fits a page) and text colour states.
 */
public class TextViewUtils {

    /**
     * Height in px the text takes in the TextView at the given width, paddings included.
     */
    public static float getHeight(TextView textView, String text, int width) {
        StaticLayout layout = makeLayout(textView, text, width);
        return layout.getHeight() + textView.getPaddingTop() + textView.getPaddingBottom();
    }

    /**
     * How many characters of the text fit in width x height: the end of the last whole line that
     * fits; 0 when not even one line does.
     */
    public static int canRenderNum(TextView textView, String text, int width, int height) {
        StaticLayout layout = makeLayout(textView, text, width);
        // room is the inner height. When the paddings exceed height, room is negative, no line
        // fits and the result is 0.
        int room = height - textView.getPaddingTop() - textView.getPaddingBottom();
        int lines = 0;
        // Counts the leading lines whose bottom is within room. With line bottoms 40, 80 and 120
        // and room 100, lines ends at 2, and the result is getLineEnd(1), the index just past the
        // second line.
        while (lines < layout.getLineCount() && layout.getLineBottom(lines) <= room) {
            lines++;
        }
        // getLineEnd is exclusive, so the result can serve directly as a substring end. The check
        // on 0 avoids calling it with -1.
        return lines == 0 ? 0 : layout.getLineEnd(lines - 1);
    }

    private static StaticLayout makeLayout(TextView textView, String text, int width) {
        // StaticLayout.Builder does not accept a negative width, so a width smaller than the
        // paddings becomes 0.
        int textWidth = Math.max(0, width - textView.getPaddingLeft() - textView.getPaddingRight());
        return StaticLayout.Builder.obtain(text, 0, text.length(), textView.getPaint(), textWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(textView.getLineSpacingExtra(), textView.getLineSpacingMultiplier())
                .setIncludePad(textView.getIncludeFontPadding())
                .build();
    }

    /**
     * Text colours for the states: normal, pressed, focused and disabled.
     */
    public static ColorStateList createColorStateList(int normal, int pressed, int focused, int unable) {
        // ColorStateList uses the first row whose states all match, so the order matters. The
        // pressed and focused rows also require enabled, so a disabled view gets unable. The empty
        // row matches any state and has to stay last, as the default for normal.
        int[][] states = new int[][]{
                {android.R.attr.state_pressed, android.R.attr.state_enabled},
                {android.R.attr.state_focused, android.R.attr.state_enabled},
                {-android.R.attr.state_enabled},
                {}
        };
        int[] colors = new int[]{pressed, focused, unable, normal};
        return new ColorStateList(states, colors);
    }
}

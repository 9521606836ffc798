/*
 * Tracks one pressed ClickableSpan across a touch. ACTION_DOWN finds the span under the finger and
 * lays the shared grey span over its range. ACTION_UP removes the grey span and clicks only if the
 * finger is still on the same span, while ACTION_CANCEL just removes it. While a span is pressed,
 * every event is consumed. Touches on plain text, or on text that is not Spannable, go to TextView
 * as usual.
 */
package com.melmeza.cochat.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * TextView whose clickable spans get a grey background while pressed, and are clicked on release.
 */
public class CanChangeSpanBgTextview extends TextView {
    /**
     * One instance serves every press. Setting a span that is already attached moves it, so only
     * one range is ever highlighted.
     */
    private final BackgroundColorSpan pressedSpan = new BackgroundColorSpan(Color.LTGRAY);
    /**
     * Non-null only between a DOWN that hit a span and the UP or CANCEL that ends that touch.
     */
    private ClickableSpan pressed;

    public CanChangeSpanBgTextview(Context context) {
        super(context);
    }

    public CanChangeSpanBgTextview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CanChangeSpanBgTextview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Spanned text is kept spannable, so the pressed background can be put on it.
        super.setText(text, text instanceof Spanned ? BufferType.SPANNABLE : type);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!(getText() instanceof Spannable)) {
            return super.onTouchEvent(event);
        }
        Spannable text = (Spannable) getText();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressed = spanAt(text, event);
                if (pressed != null) {
                    text.setSpan(pressedSpan, text.getSpanStart(pressed), text.getSpanEnd(pressed),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Returning true claims the gesture, so the MOVE and UP events that follow
                    // come back here.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (pressed != null) {
                    text.removeSpan(pressedSpan);
                    // The spans are compared by identity, so lifting over a different span, or
                    // over no span, only clears the highlight.
                    if (pressed == spanAt(text, event)) {
                        pressed.onClick(this);
                    }
                    pressed = null;
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (pressed != null) {
                    text.removeSpan(pressedSpan);
                    pressed = null;
                    return true;
                }
                break;
            default:
                // Moves during a press are swallowed, so TextView does not act on them while a
                // span is highlighted.
                if (pressed != null) {
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    private ClickableSpan spanAt(Spannable text, MotionEvent event) {
        Layout layout = getLayout();
        if (layout == null) {
            return null;
        }
        // Touch coordinates become layout coordinates by removing the total padding and adding the
        // scroll, as Layout expects.
        int x = (int) event.getX() - getTotalPaddingLeft() + getScrollX();
        int y = (int) event.getY() - getTotalPaddingTop() + getScrollY();
        int line = layout.getLineForVertical(y);
        // Without this check, a touch in the empty space after a short line would map to the
        // line's last character and hit a span ending there.
        if (x > layout.getLineRight(line)) {
            return null;
        }
        int offset = layout.getOffsetForHorizontal(line, x);
        ClickableSpan[] spans = text.getSpans(offset, offset, ClickableSpan.class);
        for (ClickableSpan span : spans) {
            // getSpans with an empty range also returns spans that end exactly at offset. This
            // check keeps only spans that cover the character at offset.
            if (offset < text.getSpanEnd(span)) {
                return span;
            }
        }
        return null;
    }
}

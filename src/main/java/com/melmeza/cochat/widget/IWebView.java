/*
 * Calls the listener for every touch event, moves included, before the WebView handles the event,
 * choosing onTouchPointerMult while more than one finger is down. The WebView's own handling is
 * unchanged.
 */
package com.melmeza.cochat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView that tells its ITouch whether a touch uses one finger or several.
 */
public class IWebView extends WebView {

    public interface ITouch {
        void onTouchPointerSingle();

        void onTouchPointerMult();
    }

    private ITouch iTouch;

    public IWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setITouch(ITouch iTouch) {
        this.iTouch = iTouch;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (iTouch != null) {
            // A two-finger gesture begins with one finger, so the listener first gets single calls
            // and then multi calls once the second finger is down.
            if (event.getPointerCount() > 1) {
                iTouch.onTouchPointerMult();
            } else {
                iTouch.onTouchPointerSingle();
            }
        }
        return super.onTouchEvent(event);
    }
}

/*
 * A TextView that handles touches only while a click listener is set. It feeds those touches to a
 * GestureDetector, and each tap schedules message 1 on a Handler. The handler then calls the
 * stored listener. setOnClickListener stores the listener in this class and does not pass it to
 * the base View.
 */
package com.melmeza.cochat.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public class SortTextView extends AppCompatTextView {
    public SortTextView(Context context) {
        super(context);
    }

    public SortTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SortTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }


    /**
     * Each tap restarts a 100 ms timer, so a burst of taps yields a single click 100 ms after
     * the last one.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Debounce taps into a single delayed click
        if(listener!=null){
            detector.onTouchEvent(event);
            // Returning true for every event, including the down event, keeps the rest of the
            // gesture coming here, so the detector also sees the up event that completes a tap.
            return true;
        }
        // With no listener, touches are not consumed and the base TextView touch handling is
        // skipped.
        return false;
    }
    private final GestureDetector detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Removing the pending message before posting a new one is what restarts the delay.
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1,100);
            return true;
        }
    });
    private View.OnClickListener listener;
    @Override
    public void setOnClickListener(@Nullable View.OnClickListener l) {
        // Only this field is set, so the base View click dispatch never calls this listener; the
        // listener is reached only through the handler.
        listener = l;
    }

    /**
     * A Handler built with no Looper binds to the thread that creates the view, so onClick runs on
     * that thread.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            listener.onClick(SortTextView.this);
        }
    };

}

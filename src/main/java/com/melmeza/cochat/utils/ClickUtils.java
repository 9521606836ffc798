/*
 * Offers a time-window guard against repeated clicks and a long-press detector driven by raw touch
 * events.
 */
package com.melmeza.cochat.utils;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

public class ClickUtils {
	@SuppressWarnings("unused") 
    private  final static String TAG ="ClickUtils"; 
    /**
     * A single timestamp shared by every caller in the process, kept separate from the one in
     * DelayHandleUtil.
     */
    private static long lastTime = 0;
    public static boolean doubleClickCheck(long time){
        // Rejected calls leave lastTime unchanged, so the window counts from the last accepted
        // click. For example, with time 500 and an accepted click at 1000, a call at 1300 returns
        // true, while a call at 1600 returns false and resets lastTime to 1600.
        if (lastTime != 0 && System.currentTimeMillis() - lastTime < time) {
            return true;
        }
        
           lastTime =System.currentTimeMillis();
        
        return false;
    }
    
    /**
     * 设置长按监听，按下超过delayMillis且未滑动时触发
     */
    public static void setLongClick(final Handler handle, final View longClickView,
            final long delayMillis, final View.OnLongClickListener longClickListener) {
        
        // Replaces any touch listener the view already had.
        longClickView.setOnTouchListener(new View.OnTouchListener() {
            private int mLastMotionX, mLastMotionY;
            // Movement slop in pixels, since getX and getY report pixel coordinates.
            private int TOUCH_MAX = 50;
            private Runnable run = new Runnable() {
                @Override
                public void run() {
                    if (longClickListener != null) {
                        longClickListener.onLongClick(longClickView);
                    }
                }
            };

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Clearing the pending callback first stops repeated downs from stacking
                        // several long-press runs.
                        handle.removeCallbacks(run);
                        mLastMotionX = x;
                        mLastMotionY = y;
                        handle.postDelayed(run, delayMillis);
                        break;
                    }
                    case MotionEvent.ACTION_MOVE:
                        // 检查判断当前是否滑动
                        if (Math.abs(mLastMotionX - x) <= TOUCH_MAX
                                && Math.abs(mLastMotionY - y) <= TOUCH_MAX) {
                            break;
                        } else {
                            handle.removeCallbacks(run);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        handle.removeCallbacks(run);
                        break;
                }

                // Returning false leaves the event to the view's own touch handling, so normal
                // clicks still work.
                return false;
            }
        });
    }
}

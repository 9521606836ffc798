/*
 * A timer button that shows elapsed recording time as mm:ss. startTimer records the start time and
 * schedules a task at once and then every 1000 ms. The task runs on the Timer thread and only
 * sends a message, and the Handler updates the label on the thread that created the view.
 * stopTimer must follow startTimer, because it cancels the timer that startTimer creates.
 */
package com.melmeza.cochat.editor.common.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.utils.DateUtils;
import com.melmeza.echat.R;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class RecoderTimerButton extends RelativeLayout {
    public RecoderTimerButton(Context context) {
        this(context, null);
    }

    public RecoderTimerButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private TextView tv_record_time;

    public RecoderTimerButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        tv_record_time = (TextView) LayoutInflater.from(context).inflate(R.layout.button_recoder_timer, this).findViewById(R.id.tv_record_time);
    }

    public void startTimer() {
        startTime = System.currentTimeMillis();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0);
            }
        }, new Date(startTime), 1000);
    }

    private long startTime;
    private Timer timer;
    /**
     * Created with the no-argument constructor, so messages are handled on the looper of the
     * thread that built the view.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                long currentTime = System.currentTimeMillis();
                // The label shows the difference between now and startTime in milliseconds,
                // formatted with the mm:ss pattern.
                String mmss = DateUtils.longToStr(currentTime - startTime, "mm:ss");
                tv_record_time.setText(mmss);
            }
        }
    };


    public void stopTimer() {
        timer.cancel();
    }
}

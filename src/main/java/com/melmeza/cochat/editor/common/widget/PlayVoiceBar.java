/*
 * A voice playback bar with a play/pause toggle, a stop button, a seek bar and current and total
 * time labels. User actions go to a PlayorPauseListener. The player drives the view through
 * setPlayStatus, updateProcess, setPause and onCompletion. The isPlayStatus flag decides whether a
 * tap on the toggle means pause or restart.
 */
package com.melmeza.cochat.editor.common.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melmeza.echat.R;
import com.melmeza.function.editor.util.VoiceUtil;

public class PlayVoiceBar extends LinearLayout {
    private SeekBar seekbar;
    private ImageView play_pause;
    private RelativeLayout rl_play_pause;
    private TextView cur_time;
    private TextView total_time;

    public PlayVoiceBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View view = LayoutInflater.from(context).inflate(R.layout.voice_play_progressbar, this);
        seekbar = (SeekBar) view.findViewById(R.id.sb_seekbar);
        play_pause = (ImageView) view.findViewById(R.id.play_pause);
        rl_play_pause = (RelativeLayout) view.findViewById(R.id.rl_play_pause);
        cur_time = (TextView) view.findViewById(R.id.cur_time);
        total_time = (TextView) view.findViewById(R.id.total_time);
        // Seeking is reported only when a drag starts and when it ends, not on each progress
        // change.
        seekbar.setOnSeekBarChangeListener(new voiceSeekbarChangeListener());
        rl_play_pause.setOnClickListener(new PlayPauseClickListener());
        // The stop button hides the bar and tells the listener to stop. listener must be set
        // before any of these controls is used.
        View end_play = view.findViewById(R.id.end_play);
        end_play.setOnClickListener(new EndPlayClickListener());

    }

    public PlayVoiceBar(Context context) {
        this(context, null);
    }

    public PlayVoiceBar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public interface PlayorPauseListener {
        void onPause();

        void onRestart();

        void onStop();

        void onChangeProcess(boolean status);

        void onSelectProcess(int progress);


    }

    private PlayorPauseListener listener;

    public void setOnPlayorPauseListener(PlayorPauseListener listener) {
        this.listener = listener;
    }

    /**
     * True between setPlayStatus and the next setPause or onCompletion. It picks which listener
     * call the toggle makes.
     */
    private boolean isPlayStatus = false;

    public void onCompletion() {
        isPlayStatus = false;
        play_pause.setImageResource(R.drawable.voiceplayer_play);

    }

    /**
     * Sets the seek bar max to totalTime, so the positions later passed to updateProcess must use
     * the same unit. The total label is formatted from the same value.
     */
    public void setPlayStatus(int totalTime) {
        isPlayStatus = true;
        play_pause.setImageResource(R.drawable.voiceplayer_pause);
        seekbar.setMax(totalTime);
        String totalTimeStr = VoiceUtil.getTimeStr(totalTime);
        total_time.setText(totalTimeStr);


    }

    public void setPause() {
        isPlayStatus = false;
        play_pause.setImageResource(R.drawable.voiceplayer_play);

    }

    private String voiceIndex;

    /**
     * The bar moves before the label is formatted. If formatting throws IllegalStateException, the
     * bar still moves and the previous time text stays.
     */
    public void updateProcess(int currentPosition) {
        seekbar.setProgress(currentPosition);
        try {
            String timeStr = VoiceUtil.getTimeStr(currentPosition);
            cur_time.setText(timeStr);

        } catch (IllegalStateException e) {
        }
    }

    /**
     * Only shows the bar. The play icon and flag change when the player calls setPlayStatus.
     */
    public void startPlay(String voiceIndex) {
        this.voiceIndex = voiceIndex;
        setVisibility(VISIBLE);
    }

    private class EndPlayClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            setVisibility(GONE);
            listener.onStop();
        }
    }

    private class PlayPauseClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // A tap while playing asks the listener to pause; otherwise it asks to restart. The
            // icon changes only when the player calls back.
            if (isPlayStatus) {
                listener.onPause();
            } else {
                listener.onRestart();
            }
        }
    }

    private class voiceSeekbarChangeListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            listener.onChangeProcess(true);
        }

        /**
         * Releasing the thumb first ends the drag state, then reports the chosen position in
         * seek-bar units.
         */
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            listener.onChangeProcess(false);
            listener.onSelectProcess(seekBar.getProgress());
        }
    }

}

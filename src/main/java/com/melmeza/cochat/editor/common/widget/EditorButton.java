/*
 * A toolbar for the note editor with four actions: choose a photo, take a photo, get the location
 * and record. Each action is forwarded to a single EditorButtonListener. The toolbar also switches
 * between the plain record icon and a running RecoderTimerButton, and it shows an overlay view
 * when it is made unclickable.
 */
package com.melmeza.cochat.editor.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.melmeza.echat.R;

public class EditorButton extends RelativeLayout {
    /**
     * Static record icon, shown while no recording runs; it swaps visibility with recoder_timer.
     */
    private View recoder_nomal;
    /**
     * Timer view shown in place of the record icon while recording; it counts elapsed time.
     */
    private RecoderTimerButton recoder_timer;

    public EditorButton(Context context) {
        this(context, null);
    }

    public EditorButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Overlay view that is visible exactly when the button is set not clickable.
     */
    private View iv_click;

    public EditorButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View view = LayoutInflater.from(context).inflate(R.layout.layout_editor_button, this);
        View choose_photo = view.findViewById(R.id.choose_photo);
        View take_photo = view.findViewById(R.id.take_photo);
        View get_location = view.findViewById(R.id.get_location);
        View do_record = view.findViewById(R.id.do_record);
        recoder_nomal = view.findViewById(R.id.iv_record);
        recoder_timer = (RecoderTimerButton) view.findViewById(R.id.rtb_recoder_timer);
        iv_click = view.findViewById(R.id.iv_click);
        // Each handler reads listener at click time, so setEditorButtonListener must be called
        // before the first click.
        choose_photo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.choosePhoto();
            }
        });
        take_photo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.openCamera();
            }
        });
        get_location.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.doLocation();
            }
        });
        do_record.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.doRecord();
            }
        });
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        // Clickable hides the overlay and unclickable shows it, so the overlay reflects the
        // inverse of the flag.
        iv_click.setVisibility(clickable ? GONE : VISIBLE);
    }

    public interface EditorButtonListener {
        public void choosePhoto();

        public void openCamera();

        public void doLocation();

        public void doRecord();
    }

    private EditorButtonListener listener;

    public void setEditorButtonListener(EditorButtonListener listener) {
        this.listener = listener;
    }

    /**
     * Enters recording mode and starts the timer. setNomalStatus should come after this, since its
     * stopTimer call cancels the timer created here.
     */
    public void setRecoderStatus() {
        recoder_nomal.setVisibility(GONE);
        recoder_timer.setVisibility(VISIBLE);
        recoder_timer.startTimer();
    }

    /**
     * Leaves recording mode. The timer is cancelled and hidden, and the plain icon comes back.
     */
    public void setNomalStatus() {
        recoder_nomal.setVisibility(VISIBLE);
        recoder_timer.setVisibility(GONE);
        recoder_timer.stopTimer();
    }


}

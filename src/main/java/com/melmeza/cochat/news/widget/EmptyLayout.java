/*
 * Builds its spinner and message in code, stacked and centred, and starts in the loading state.
 * setErrorType records the state and also sets visibility, so every call except HIDE_LAYOUT makes
 * the layout visible again. One click handler on the layout forwards taps to the listener from
 * setOnLayoutClickListener, except while loading.
 */
package com.melmeza.cochat.news.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmeza.echat.R;

/**
 * Placeholder over a news list: loading, network error, no data, or hidden (setErrorType). Taps on
 * the error and no-data states go to the listener given with setOnLayoutClickListener.
 */
public class EmptyLayout extends LinearLayout {
    /**
     * Only 1, 2 and 4 have their own cases in setErrorType; any other value shows the no-data
     * text.
     */
    public static final int NETWORK_ERROR = 1;
    public static final int NETWORK_LOADING = 2;
    public static final int HIDE_LAYOUT = 4;

    private final ProgressBar progressBar;
    private final TextView textView;
    private OnClickListener listener;
    private int errorType = NETWORK_LOADING;

    public EmptyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        progressBar = new ProgressBar(context);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // The loading gate is the layout's own click listener, and the caller's handler is kept
        // separately in listener; a later setOnClickListener on this view would replace the gate.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (errorType != NETWORK_LOADING && listener != null) {
                    listener.onClick(v);
                }
            }
        });
        setErrorType(NETWORK_LOADING);
    }

    public void setOnLayoutClickListener(OnClickListener listener) {
        this.listener = listener;
    }

    public void setErrorType(int type) {
        errorType = type;
        // Made visible first so that every state shows the layout; HIDE_LAYOUT then hides it
        // again.
        setVisibility(VISIBLE);
        switch (type) {
            case NETWORK_ERROR:
                progressBar.setVisibility(GONE);
                textView.setText(R.string.empty_layout_network_error);
                break;
            case NETWORK_LOADING:
                progressBar.setVisibility(VISIBLE);
                textView.setText(R.string.empty_layout_loading);
                break;
            case HIDE_LAYOUT:
                setVisibility(GONE);
                break;
            default:
                // no data: callers pass 3, 5 or 7
                progressBar.setVisibility(GONE);
                textView.setText(R.string.empty_layout_no_data);
                break;
        }
    }

    /**
     * Replaces the current state's text; the next setErrorType overwrites it, so call this after
     * setErrorType.
     */
    public void setErrorMessage(String message) {
        textView.setText(message);
    }
}

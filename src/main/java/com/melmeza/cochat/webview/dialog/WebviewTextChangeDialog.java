/*
 * Builds a dialog around the inflated layout and shows it at once. Each finished drag of its seek
 * bar is sent to the caller's handler as a Bundle message, and no other seek bar event is
 * forwarded. The Dialog stays private; callers reach only the seek bar, through getSeekBar, so
 * they can set its position.
 */
package com.melmeza.cochat.webview.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.SeekBar;

import com.melmeza.echat.R;

/**
 * Text-size dialog of the web view: a 0-100 seek bar; on release the position (percent) goes to
 * the handler as float "key", which snaps it and applies the size.
 */
public class WebviewTextChangeDialog {
    private final Dialog dialog;
    private final SeekBar seekBar;

    public WebviewTextChangeDialog(Activity activity, int layoutRes, final Handler handler) {
        dialog = new Dialog(activity, R.style.ui7_dialog);
        View view = View.inflate(activity, layoutRes, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        // The layout must contain resize_seekbar and resize_close; if either is missing,
        // findViewById returns null and the constructor throws.
        seekBar = (SeekBar) view.findViewById(R.id.resize_seekbar);
        seekBar.setMax(100);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // A message goes out only when a drag is released, so the size changes once per
                // gesture rather than on every step.
                Message message = new Message();
                Bundle bundle = new Bundle();
                // Progress is scaled to a percent of max, so with max 100 a progress of 37 gives
                // 37.0. The result stays within 0 to 100 even if max is changed later.
                bundle.putFloat("key", bar.getProgress() * 100f / bar.getMax());
                message.setData(bundle);
                handler.sendMessage(message);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            }
        });
        view.findViewById(R.id.resize_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }
}

/*
 * Shows a layout in a themed AlertDialog pinned to the top of the screen, full width and sized to
 * its content. The window is set up right after show, and callers use findViewById to reach the
 * controls and setHeight or setFullHeight to resize while the dialog is open.
 */
package com.melmeza.cochat.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.melmeza.echat.R;

/**
 * A layout shown at the top of the screen, full width, as soon as it is made (the mail search
 * bar); its height can be changed while it shows.
 */
public class CommonDialogActivity {
    private final AlertDialog dialog;
    private final View layout;

    public CommonDialogActivity(Activity activity, int layoutRes) {
        dialog = new AlertDialog.Builder(activity, R.style.myDialogTheme).create();
        layout = View.inflate(activity, layoutRes, null);
        dialog.show();
        Window window = dialog.getWindow();
        window.setGravity(Gravity.TOP);
        // Clearing this flag lets the soft keyboard show for text fields in the dialog.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.setContentView(layout);
        // The size is set after the content, so the window spans the full width and is as tall as
        // the layout needs.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public AlertDialog getAlertDialog() {
        // Gives callers the dialog itself, for listeners or other settings this class does not
        // cover.
        return dialog;
    }

    public View findViewById(int id) {
        // The search is made within the inflated layout, not the whole window.
        return layout.findViewById(id);
    }

    public void setFullHeight() {
        // Keeps the full width and lets the window fill the height as well.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    /** Height in pixels. */
    public void setHeight(int height) {
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, height);
    }

    public void dismiss() {
        dialog.dismiss();
    }
}

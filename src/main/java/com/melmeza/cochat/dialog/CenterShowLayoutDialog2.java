/*
 * Builds a themed AlertDialog and, unless the activity is finishing, shows it with the given
 * layout in the centre of the screen.
 */
package com.melmeza.cochat.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;

import com.melmeza.echat.R;

/**
 * A tip layout shown in the middle of the screen as soon as it is made; tapping outside closes it.
 */
public class CenterShowLayoutDialog2 {
    private final AlertDialog dialog;

    public CenterShowLayoutDialog2(Activity activity, int layoutRes) {
        dialog = new AlertDialog.Builder(activity, R.style.myDialogTheme).create();
        dialog.setCanceledOnTouchOutside(true);
        // Showing a window for a finishing activity is not done; the dialog is still created, so
        // dismiss can be called, but nothing appears.
        if (activity.isFinishing()) {
            return;
        }
        dialog.show();
        // The gravity is set on the window once it is showing, before the content is set.
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.setContentView(View.inflate(activity, layoutRes, null));
    }

    public void dismiss() {
        dialog.dismiss();
    }
}

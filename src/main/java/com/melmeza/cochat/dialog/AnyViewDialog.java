/*
 * Wraps an AlertDialog that shows a layout inflated from a resource. The dialog is shown from the
 * constructor, and getview gives callers the inflated view so they can find its controls.
 */
package com.melmeza.cochat.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.melmeza.echat.R;

/**
 * A dialog showing any layout; it is shown as soon as it is made.
 */
public class AnyViewDialog {
    private final AlertDialog dialog;
    private final View view;

    public AnyViewDialog(Activity activity, int layoutRes) {
        // The dialog is built with the app's myDialogTheme, not a default alert style.
        dialog = new AlertDialog.Builder(activity, R.style.myDialogTheme).create();
        view = View.inflate(activity, layoutRes, null);
        // AlertDialog installs its own layout when first shown, so the content is set after show().
        dialog.show();
        dialog.setContentView(view);
    }

    public View getview() {
        return view;
    }

    public void setListener(DialogInterface.OnDismissListener listener) {
        // Runs on every dismissal, including a back press or a dismiss call.
        dialog.setOnDismissListener(listener);
    }

    public void show() {
        // Shows the same dialog again with the same inflated content.
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}

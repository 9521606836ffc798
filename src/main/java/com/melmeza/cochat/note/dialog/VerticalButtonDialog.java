/*
 * Wraps an AlertDialog that shows a title, a description, two stacked action buttons and a cancel
 * button, sized to 80% of the screen width. The constructor shows the dialog immediately and
 * installs the dialog_vertical_button layout. Callers then set texts, listeners and visibility
 * through setters that return the dialog for chaining. Cancel dismisses by default; the two action
 * buttons get no listener here.
 */
package com.melmeza.cochat.note.dialog;

import android.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;

public class VerticalButtonDialog {

    private AlertDialog dialog;
    private LinearLayout ll_content;
    private TextView title;
    private TextView desc;
    private TextView but1;
    private TextView but2;
    private TextView cancel;

    public VerticalButtonDialog(BaseActivity activity){
        dialog = new AlertDialog.Builder(activity).create();
        dialog.setCanceledOnTouchOutside(true);
        // show comes first: the window attributes are adjusted on the shown window, and the custom
        // layout then replaces the one that AlertDialog installed while showing.
        dialog.show();

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // For example, a 720-pixel-wide display gives a 576-pixel-wide dialog.
        params.width = (int) (dm.widthPixels * 0.8);
        window.setAttributes(params);

        View viewDiaog = View.inflate(activity, R.layout.dialog_vertical_button,null);
        dialog.setContentView(viewDiaog);
        // ll_content is the container that addContentView appends extra views to, at its end.
        ll_content = (LinearLayout) viewDiaog.findViewById(R.id.ll_content);
        title = viewDiaog.findViewById(com.melmeza.R.id.title);
        desc = viewDiaog.findViewById(R.id.desc);
        but1 = viewDiaog.findViewById(R.id.but1);
        but2 = viewDiaog.findViewById(R.id.but2);
        cancel = viewDiaog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void addContentView(View view){
        ll_content.addView(view);
    }

    /**
     * Replaces the listener set in the constructor; the new one must call dismiss itself to close
     * the dialog.
     */
    public VerticalButtonDialog setCancelListener(View.OnClickListener onClickListener){
        cancel.setOnClickListener(onClickListener);
        return  this;
    }

    /**
     * Attaches the listener for the first action; nothing dismisses the dialog after the click
     * unless that listener does.
     */
    public VerticalButtonDialog setBut1istener(View.OnClickListener onClickListener){
        but1.setOnClickListener(onClickListener);
        return this;
    }
    public VerticalButtonDialog setBut2istener(View.OnClickListener onClickListener){
        but2.setOnClickListener(onClickListener);
        return this;
    }

    public VerticalButtonDialog setTitleText(String str){
        title.setText(str);
        // Titles of 14 or more characters become left-aligned; every text setter except
        // setCancelText applies the same rule.
        if (str != null && str.length() >= 14) {
            title.setGravity(Gravity.LEFT);
        }
        return this;
    }

    public VerticalButtonDialog setDescText(String str){
        desc.setText(str);
        if (str  != null && str.length() >= 14) {
            desc.setGravity(Gravity.LEFT);
        }
        return this;
    }

    public VerticalButtonDialog setBut1Text(String str){
        but1.setText(str);
        if (str  != null && str.length() >= 14) {
            but1.setGravity(Gravity.LEFT);
        }
        return this;
    }

    public VerticalButtonDialog setBut2Text(String str){
        but2.setText(str);
        if (str  != null && str.length() >= 14) {
            but2.setGravity(Gravity.LEFT);
        }
        return this;
    }

    public VerticalButtonDialog setCancelText(String str){
        cancel.setText(str);
        return this;
    }

    public void dismiss(){
        if (dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
    }

    public VerticalButtonDialog hideCancelBtn(){
        cancel.setVisibility(View.GONE);
        return this;
    }

    /**
     * Hiding uses GONE, so the button also gives up its space in the layout.
     */
    public VerticalButtonDialog hideBtn1(){
        but1.setVisibility(View.GONE);
        return this;
    }
    public VerticalButtonDialog hideBtn2(){
        but2.setVisibility(View.GONE);
        return this;
    }

    public void setCanceledOnTouchOutside(boolean b) {
        dialog.setCanceledOnTouchOutside(b);
    }
    
}

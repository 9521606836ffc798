/*
 * Wraps an AlertDialog that holds a title, a description, a text field, and cancel and confirm
 * buttons, sized to 80% of the screen width. The constructor shows the dialog at once and installs
 * the dialog_edit layout. Callers then configure it through setters that return the dialog for
 * chaining, and read the input with getEditStr.
 */
package com.melmeza.cochat.note.dialog;

import android.app.AlertDialog;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;

public class EditDialog {

    private AlertDialog dialog;
    private LinearLayout ll_content;
    private TextView title;
    private TextView desc;
    private EditText edit;
    private TextView cancel;
    private TextView confirm;

    public EditDialog(BaseActivity activity){
        dialog = new AlertDialog.Builder(activity).create();
        dialog.setCanceledOnTouchOutside(true);
        // An EditText is set as the view before show so that AlertDialog creates its window as one
        // that takes text input; the field in the layout installed later can then bring up the
        // soft keyboard.
        EditText editText = new EditText(activity);
        dialog.setView(editText);
        dialog.show();

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // The width is 80% of the display width in pixels, truncated; a 1080-pixel-wide screen
        // gives 864.
        params.width = (int) (dm.widthPixels * 0.8);
        window.setAttributes(params);

        View viewDiaog = View.inflate(activity, R.layout.dialog_edit,null);
        // This runs after show, when AlertDialog has already put in its own layout, so this layout
        // replaces it instead of being overwritten by it; the placeholder EditText is dropped with
        // it.
        dialog.setContentView(viewDiaog);
        ll_content = (LinearLayout) viewDiaog.findViewById(R.id.ll_content);
        title = viewDiaog.findViewById(com.melmeza.R.id.title);
        desc = viewDiaog.findViewById(R.id.desc);
        edit = viewDiaog.findViewById(R.id.edit);
        cancel = viewDiaog.findViewById(R.id.cancel);
        confirm = viewDiaog.findViewById(R.id.confirm);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    public void addContentView(View view){
        ll_content.addView(view);
    }

    /**
     * Replaces the listener that dismisses, so the given listener must call dismiss itself if the
     * dialog should close.
     */
    public EditDialog setCancelListener(View.OnClickListener onClickListener){
        cancel.setOnClickListener(onClickListener);
        return  this;
    }

    public EditDialog setConfirmListener(View.OnClickListener onClickListener){
        confirm.setOnClickListener(onClickListener);
        return this;
    }

    public EditDialog setTitleText(String str){
        title.setText(str);
        // Text of 14 or more characters is left-aligned; a 13-character string keeps the gravity
        // from the layout.
        if (str != null && str.length() >= 14) {
            title.setGravity(Gravity.LEFT);
        }
        return this;
    }

    public EditDialog setDescText(String str){
        desc.setText(str);
        if (str  != null && str.length() >= 14) {
            desc.setGravity(Gravity.LEFT);
        }
        return this;
    }

    public EditDialog setEditHint(String str){
        edit.setHint(str);
        if (str  != null && str.length() >= 14) {
            edit.setGravity(Gravity.LEFT);
        }
        return this;
    }
    public EditDialog setEditStr(String str){
        edit.setText(str);
        // Puts the cursor after the last character; for "abc" the selection goes to 3.
        edit.setSelection(str.length());
        return this;
    }
    public String getEditStr(){
        // Leading and trailing whitespace is trimmed, so input of only spaces comes back as an
        // empty string.
        return edit.getText().toString().trim();
    }

    public EditDialog setCancelText(String str){
        cancel.setText(str);
        return this;
    }

    public EditDialog setConfirmText(String str){
        confirm.setText(str);
        return this;
    }

    public EditDialog setConfirmTextColor(String color){
        // A string that Color.parseColor rejects, such as "xyz", leaves the text black; "#FF0000"
        // gives red.
        int iColor = Color.BLACK;
        try{
            iColor = Color.parseColor(color);
        }catch (Exception e){
        }
        confirm.setTextColor(iColor);
        return this;
    }

    public void dismiss(){
        if (dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
    }

    public EditDialog hideCancelBtn(){
        cancel.setVisibility(View.GONE);
        return this;
    }

    public EditDialog hideConfirmBtn(){
        confirm.setVisibility(View.GONE);
        return this;
    }

    public void setCanceledOnTouchOutside(boolean b) {
        dialog.setCanceledOnTouchOutside(b);
    }

}

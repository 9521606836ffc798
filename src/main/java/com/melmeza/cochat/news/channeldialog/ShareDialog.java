/*
 * Shows a full-width share sheet pinned to the bottom of the screen, with three share options and
 * a cancel label. The dialog opens as soon as the constructor runs, and each option tap is passed
 * to the ClickListenerInterface given to setClicklistener, which therefore has to be set before
 * the user taps an option. Cancel closes the dialog directly.
 */
package com.melmeza.cochat.news.channeldialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.echat.R;

public class ShareDialog {
    private LinearLayout mail_share;
    private TextView tv_cencel;
    private LinearLayout group_share;
    private LinearLayout friends_share;
    private Activity activity;
    private AlertDialog dialog;
    private ClickListenerInterface clickListenerInterface;

    /**
     * Each method matches one share option. The choice of action is left to the caller.
     */
    public interface ClickListenerInterface {

        void ShareToFriends();

        void ShareToMail();

        void ShareToGrop();
    }
    public void setClicklistener(ClickListenerInterface clickListenerInterface) {
        this.clickListenerInterface = clickListenerInterface;
    }
    public ShareDialog(Activity context) {

        this.activity = context;

        // show() comes before setContentView so that AlertDialog's own layout, installed on first
        // show, does not replace the custom view.
        dialog = new AlertDialog.Builder(activity).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        View view = View.inflate(context, R.layout.share_dialog, null);


        dialog.setContentView(view);

        Window win = dialog.getWindow();
        win.setGravity(Gravity.BOTTOM);

        WindowManager.LayoutParams params = win.getAttributes();
        WindowManager mWindowManager = (WindowManager)EChatApp.applicationContext.getSystemService(Context.WINDOW_SERVICE);
        // The window takes the full display width and keeps full opacity, with slide animations
        // from the bottom style.
        params.width = mWindowManager.getDefaultDisplay().getWidth();
        params.alpha = 1f;
        win.setAttributes(params);
        win.setWindowAnimations(R.style.AnimBottom);

        tv_cencel=(TextView)view.findViewById(R.id.tv_cencel);
        mail_share=(LinearLayout)view.findViewById(R.id.mail_share);
        group_share=(LinearLayout)view.findViewById(R.id.group_share);
        friends_share=(LinearLayout)view.findViewById(R.id.friends_share);
        friends_share.setOnClickListener(new clickListener());
        group_share.setOnClickListener(new clickListener());
        mail_share.setOnClickListener(new clickListener());
        tv_cencel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * One shared handler picks the callback by the clicked view's id. Option taps do not dismiss
     * the dialog here.
     */
    private class clickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.friends_share:
                    clickListenerInterface.ShareToFriends();

                    break;
                case R.id.mail_share:
                    clickListenerInterface.ShareToMail();

                    break;
                case R.id.group_share:
                    clickListenerInterface.ShareToGrop();

                    break;
            }
        }
    }

}

/*
 * Camera-or-album chooser that works for the web view screen. It shows a bottom menu with two
 * items. Picking one opens the camera or the album on the MelmezaWebViewActivity instance, which
 * receives the result, and then this activity finishes. Dismissing the menu without a choice also
 * finishes it. finish is overridden to drop the exit animation.
 */
package com.melmeza.cochat.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.melmeza.cochat.dialog.CommonBottomMenuDialog;
import com.melmeza.cochat.utils.CameraHelper;
import com.melmeza.cochat.webview.activity.MelmezaWebViewActivity;
import com.melmeza.echat.R;
import com.melmeza.function.widget.CommonMenuItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 选择拍照或相册，结果交给网页界面处理
 */
public class SdkImageJumpActivity extends BaseActivity {
    private File mCurrentPhotoFile;
    private Activity context;
    private MelmezaWebViewActivity activity;
    private Intent intent;

    String filePath = "";

    /**
     * The pattern puts the literal IMG and an underscore before the date, with no separator
     * between the day and the hour, and ".png" is appended. It uses the default locale, and two
     * calls within the same second return the same name.
     */
    @Override
    public String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyy-MM-ddHHmmss");
        return dateFormat.format(date) + ".png";
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_change_icon_dialog);

        context = new Activity();
        List<CommonMenuItem> menuList = new ArrayList<CommonMenuItem>();

        // These codes, "Camera" and "mebile_photo", must match the case labels in the click
        // handler below, or a tap does nothing.
        menuList.add(CommonMenuItem.create("Camera", this.getString(com.melmeza.base.R.string.attach_take_pic)));
        menuList.add(CommonMenuItem.create("mebile_photo", this.getString(com.melmeza.base.R.string.phone_photo)));

        CommonBottomMenuDialog popup = new CommonBottomMenuDialog(this, menuList, null);
        // Dismissing the menu finishes the activity, so backing out of the chooser leaves no empty
        // screen behind.
        popup.setDissmissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });
        popup.itemClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                CommonMenuItem item = (CommonMenuItem) view.getTag();

                switch (item.getCode()) {
                    case "Camera":
                        // The camera and album are opened on the MelmezaWebViewActivity instance,
                        // not on this activity. This one then finishes at once.
                        CameraHelper.openCamera(MelmezaWebViewActivity.getInstence());
                        SdkImageJumpActivity.this.finish();
                        break;
                    case "mebile_photo":
                        // The album is opened on the web view instance with 2 passed as given to
                        // CameraHelper.openAlbum.
                        CameraHelper.openAlbum(MelmezaWebViewActivity.getInstence(), 2);
                        SdkImageJumpActivity.this.finish();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Does nothing when no file is set or the file no longer exists.
     */
    private void deleteTempFile() {
        if (mCurrentPhotoFile != null && mCurrentPhotoFile.exists()) {
            mCurrentPhotoFile.delete();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result that is not OK deletes the temp file; an OK result is left as it is here.
        if (resultCode != RESULT_OK) {
            deleteTempFile();
            return;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The temp file is also removed when the activity is destroyed, whatever the result was.
        deleteTempFile();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings menu item is consumed here with no action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * 关闭当前页面时不使用动画效果
     */
    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations after super.finish() turns off the closing transition.
        overridePendingTransition(0, 0);
    }
}

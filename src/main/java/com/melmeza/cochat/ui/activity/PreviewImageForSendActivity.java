/*
 * Lets the user preview picked images and videos before sending, built on ImageViewActivity, which
 * supplies fileUrls, currentItem, refresh and the page-change callback. The "original" checkbox
 * reads and writes the static MultiImageSelectorFragment.isOrg flag, so the choice is shared with
 * the selector. The edit button opens the image editor on the current page. dealWithEditImage then
 * swaps the edited file into fileUrls and broadcasts the change. The right bar button ends the
 * activity with RESULT_OK, and a registered receiver opens SelectChartletActivity on request.
 */
package com.melmeza.cochat.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;

import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.album.activity.MultiImageSelectorFragment;
import com.melmeza.echat.R;
import com.yjing.imageeditlibrary.editimage.EditImageActivity;

import hei.permission.PermissionActivity;

import java.io.File;

/**
 * 预览选中图像界面。
 *
 */
public class PreviewImageForSendActivity extends ImageViewActivity {
    /**
     * Action string for the receiver registered in onCreate; a broadcast with this action opens
     * SelectChartletActivity.
     */
    private static final String SELECT_IMAGE_RECEIVER_ACTION = "SELECT_IMAGE_RECEIVER_ACTION";
    /**
     * Intent extra key holding the caption for the right bar button.
     */
    public static final String RIGHT_TEXT = "RIGHT_TEXT";

    /**
     * Checkbox for sending the original image; its checked state always mirrors
     * MultiImageSelectorFragment.isOrg.
     */
    private CheckBox mArtwork;
    private View mEditImage;

    /**
     * Ignores the requested layout and always inflates activity_send_preview_image, so any
     * setContentView call made by the base class gets this screen.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.activity_send_preview_image);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mArtwork = (CheckBox) findViewById(R.id.artwork);
        mArtwork.setText(com.melmeza.base.R.string.original);
        mArtwork.setChecked(MultiImageSelectorFragment.isOrg);
        mEditImage = findViewById(R.id.edit);
        // The checkbox and edit button are made visible here only when the caller passes
        // SHOW_ORIGINAL as "IS_SHOW" and the first file is not a video; handleCurrentPosition can
        // still change them per page.
        String show = getIntent().getStringExtra("SHOW_ORIGINAL");
        if (StringUtils.isNotEmpty(show) && show.equals("IS_SHOW")) {
            if (!ImagebaseUtils.isVideo(fileUrls[0])) {
                mArtwork.setVisibility(View.VISIBLE);
                mEditImage.setVisibility(View.VISIBLE);
            }
        }
        mArtwork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the new checked state back into the shared static flag, so the selector
                // sees the same choice.
                if (mArtwork.isChecked()) {
                    MultiImageSelectorFragment.isOrg = true;
                } else {
                    MultiImageSelectorFragment.isOrg = false;
                }
            }
        });
        mEditImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String currentPagePath = null;

                // Only indices 0 through 9 produce a path; any other currentItem leaves it null,
                // which shows a toast instead of opening the editor.
                if (currentItem >= 0 && currentItem < 10) {
                    currentPagePath = fileUrls[currentItem];
                }
                if (currentPagePath == null) {
                    ToastUtils.shortMsg("没有获取到有效的url");
                    return;
                }
                // Both paths are computed before the permission check so the callback can use them
                // as finals; the output file sits in the app's storage directory.
                final File outputFile = new File(StorageHelper.getInstance().getFilePath(), getPhotoFileName());
                final String finalCurrentPagePath = ImagebaseUtils.getLocalUri(currentPagePath).getPath();
                // The editor starts only from the permission callback, after storage read and
                // write access is granted.
                checkReadandWriteSDPermiss(new PermissionActivity.CheckPermListener() {
                    @Override
                    public void superPermission() {
                        // Request code 111 tags this editor launch so its result can be told
                        // apart.
                        EditImageActivity.start(activity, finalCurrentPagePath, outputFile.getAbsolutePath(), 111);
                    }
                });
            }
        });
        setBarRightText(getIntent().getStringExtra(RIGHT_TEXT), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirms the selection; no data intent is attached, only RESULT_OK.
                setResult(RESULT_OK);
                finish();
            }
        });
        registerReceiver(SELECT_IMAGE_RECEIVER_ACTION, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i("melmeza", "收到广播啦。" + SELECT_IMAGE_RECEIVER_ACTION);
                Intent intent1 = new Intent(context, SelectChartletActivity.class);
                // The no-animation flag together with startActivityNoTransition opens the chartlet
                // screen without a transition.
                intent1.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityNoTransition(intent1);
            }
        });
    }

    //处理当前页面的动作，由子类实现。index：当前页码
    @Override
    public void handleCurrentPosition(int index) {
        // Runs on each page change: it shows the file size in the checkbox label and hides both
        // controls when the page is a video.
        Uri uri = ImagebaseUtils.getLocalUri(fileUrls[index]);
        File file = new File(uri.getPath());

        long length;
        length = file.length();
        mArtwork.setText("原图(" + StorageHelper.getInstance().getFormatSize(length) + ")");
        if (ImagebaseUtils.isVideo(file.getPath())) {
            mArtwork.setVisibility(View.GONE);
            mEditImage.setVisibility(View.GONE);
        } else {
            mArtwork.setVisibility(View.VISIBLE);
            mEditImage.setVisibility(View.VISIBLE);
        }
    }

    //剪辑图片后
    @Override
    protected void dealWithEditImage(Intent data) {
        try {
            // The editor reports the saved path and whether anything was edited; when
            // image_is_edit is false or missing, nothing changes.
            String newFilePath = data.getStringExtra("save_file_path");
            boolean isImageEdit = data.getBooleanExtra("image_is_edit", false);
            if (isImageEdit) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    intent = new Intent().putExtra("RESULTLIST_CHANGE", newFilePath)
                            .putExtra("RESULTLIST_CHANGE_OLD_URI", fileUrls[currentItem]);
                    fileUrls[currentItem] = newFilePath;
                }else{
                    intent = new Intent().putExtra("RESULTLIST_CHANGE", newFilePath)
                            .putExtra("RESULTLIST_CHANGE_OLD_URI", fileUrls[currentItem].substring("file://".length()));
                    fileUrls[currentItem] = "file://" + newFilePath;
                }
                // The page is refreshed first, then the RESULTLIST_CHANGE broadcast carries the
                // new path and the old value so listeners can replace that entry.
                intent.setAction("RESULTLIST_CHANGE");
                refresh(currentItem);
                PreviewImageForSendActivity.this.sendBroadcast(intent);
            }
        } catch (Exception e) {
            // Any failure, such as a null data intent, is only printed and the list stays as it
            // was.
            e.printStackTrace();
        }
    }

}

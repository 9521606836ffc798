/*
 * Hosts a JCameraView that takes a photo or records a video, then returns the file paths to the
 * caller through setResult. The caller supplies the photo path, the video directory and the
 * thumbnail path as intent extras. After a photo, the bitmap is saved as a JPEG at IMAGE_PATH.
 * After a video, a thumbnail is generated and saved, and FILETYPE tells the caller which result
 * keys to read. The camera is resumed only once storage and camera permissions are known to be
 * granted, either at startup or in the permission callback.
 */
package com.melmeza.cochat.tools;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;

import com.cjt2325.cameralibrary.CameraInterface;
import com.cjt2325.cameralibrary.JCameraView;
import com.cjt2325.cameralibrary.lisenter.ErrorLisenter;
import com.cjt2325.cameralibrary.lisenter.JCameraLisenter;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Result key whose value is IMAGE or VIDEO; it tells the caller which path extras were set.
     */
    public final static String FILETYPE = "FILETYPE";
    public final static String IMAGE_PATH = "IMAGE_PATH";
    public final static String THUMPATH = "THUMPATH";
    public final static String VIDEO_PATH = "VIDEO_PATH";
    public final static String IMAGE = "IMAGE";
    public final static String VIDEO = "VIDEO";
    /**
     * Destinations taken from the launching intent; both must be non-null paths before a capture
     * or recording finishes, since each is wrapped in a File.
     */
    private String imagePath, video_thum;

    private JCameraView jCameraView;
    private final int GET_PERMISSION_REQUEST = 100; //权限申请自定义码
    /**
     * Set by getPermissions and by the permission callback; onResume uses it to start the camera
     * only once access is confirmed.
     */
    private boolean granted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        jCameraView = (JCameraView) findViewById(R.id.jcameraview);
        imagePath = getIntent().getStringExtra(IMAGE_PATH);
        String video_path = getIntent().getStringExtra(VIDEO_PATH);
        video_thum = getIntent().getStringExtra("VIDEO_THUM");
        jCameraView.setSaveVideoPath(video_path);
        jCameraView.setErrorLisenter(new ErrorLisenter() {
            @Override
            public void onError() {
                // Finishes first, then posts the toast through runOnUiThread so it is shown on the
                // UI thread whichever thread raised the error.
                CameraActivity.this.finish();
                Log.i("melmeza", "setErrorLisenter_onError");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.shortMsg("不能打开相机。请到设置-权限管理中开启照相权限");
                    }
                });
            }

            @Override
            public void AudioPermissionError() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.shortMsg("不能长按录视频。请到设置-权限管理中开启语音权限");
                    }
                });
                Log.i("melmeza", "setErrorLisenter_AudioPermissionError");
            }
        });

        jCameraView.setJCameraLisenter(new JCameraLisenter() {
            @Override
            public void captureSuccess(Bitmap bitmap) {
                Log.i("JCameraView", "bitmap = " + bitmap.getWidth());
                // Writes the captured bitmap to the caller's path before reporting it, so the
                // caller can read the file as soon as the result arrives.
                saveBitmap(bitmap, new File(imagePath));
                Intent intent = new Intent();
                intent.putExtra(FILETYPE, IMAGE);
                intent.putExtra(IMAGE_PATH, imagePath);
                setResult(RESULT_OK, intent);
                CameraActivity.this.finish();
            }

            @Override
            public void recordSuccess(String url, Bitmap bitmap) {
                Log.i("JCameraView", "url = " + url);
                // The thumbnail is written to the path given in the VIDEO_THUM extra.
                Bitmap video = ThumbnailUtils.createVideoThumbnail(url, MediaStore.Images.Thumbnails.MINI_KIND);
                saveBitmap(video, new File(video_thum));
                Intent intent = new Intent();
                intent.putExtra(FILETYPE, VIDEO);
                intent.putExtra(VIDEO_PATH, url);
                intent.putExtra(THUMPATH, video_thum);
                setResult(RESULT_OK, intent);
                // Finishing right after setResult delivers both paths to the caller's
                // onActivityResult.
                CameraActivity.this.finish();
            }

            @Override
            public void quit() {
                CameraActivity.this.finish();
            }

        });
        // Runs at the end of onCreate so that granted is already set when the lifecycle reaches
        // onResume.
        getPermissions();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On KitKat and above, immersive sticky mode hides both the bars and keeps them hidden
        // after swipes; older versions can only hide the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 沉浸式全屏：隐藏状态栏和导航栏
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }
        if (jCameraView != null) {
            jCameraView.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While the permission request is pending, granted is false and the camera stays idle;
        // onRequestPermissionsResult resumes it instead.
        if (granted) {
            jCameraView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        jCameraView.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (jCameraView != null) {
            jCameraView.onStop();
        }
    }

    private void getPermissions() {
        // Below Android M, permissions are granted at install time, so no runtime request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PermissionUtil.selfPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && PermissionUtil.selfPermissionGranted(Manifest.permission.CAMERA)) {
                granted = true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, GET_PERMISSION_REQUEST);
                // The request is asynchronous, so granted stays false until
                // onRequestPermissionsResult reports back.
                granted = false;
            }
        } else {
            granted = true;
        }
    }


    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are passed to super and otherwise ignored.
        if (requestCode == GET_PERMISSION_REQUEST) {
            // Counts how many of the requested permissions were denied; only a count of zero lets
            // the camera start.
            int size = 0;
            if (grantResults.length >= 1) {
                boolean writePermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (!writePermission) {
                    size++;
                }
                // Results come in request order from getPermissions: index 0 is storage, index 1
                // is camera.
                int cameraPermissionResult = grantResults[1];
                boolean cameraPermission = cameraPermissionResult == PackageManager.PERMISSION_GRANTED;
                if (!cameraPermission) {
                    size++;
                }
                if (size == 0) {
                    granted = true;
                    // onResume has already run and skipped the camera, so it is resumed here
                    // directly.
                    jCameraView.onResume();
                } else {
                    ToastUtils.shortMsg("请到设置-权限管理中开启");
                    // Denying either permission closes the screen without setting a result.
                    finish();
                }
            } else {
                ToastUtils.shortMsg("请到设置-权限管理中开启");
                finish();
            }
        }
    }

    /**
     * Saves at JPEG quality 100; an IOException is only printed, so callers still go on to report
     * the path even if nothing was written.
     */
    public static void saveBitmap(Bitmap bitmap, File file) {
        try {
            FileOutputStream fout = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(fout);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tears down the camera library's shared camera instance once this screen is gone.
        CameraInterface.destroyCameraInterface();
    }
}

// Stand-in for the yjing image edit library (EditImageActivity): shows the picture given as "file_path" and saves it
// to "extra_output". The library's drawing tools (paint, text, crop, rotate) are not part of this stand-in, so the
// saved picture is the original one.
package com.yjing.imageeditlibrary.editimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * saveBtn saves through SaveBtnClick; saveImage writes the picture off the main thread and reports on it; the
 * result of the activity is RESULT_OK with "file_path" = saveFilePath once something was saved.
 */
public class EditImageActivity extends AppCompatActivity {

    public static final String FILE_PATH = "file_path";
    public static final String EXTRA_OUTPUT = "extra_output";

    protected String filePath;
    protected String saveFilePath;
    protected View saveBtn;
    private ImageView mainImage;
    private Bitmap mainBitmap;
    private boolean saved = false;

    public static void start(Activity context, String filePath, String outputPath, int requestCode) {
        Intent it = new Intent(context, EditImageActivity.class);
        it.putExtra(FILE_PATH, filePath);
        it.putExtra(EXTRA_OUTPUT, outputPath);
        context.startActivityForResult(it, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filePath = getIntent().getStringExtra(FILE_PATH);
        saveFilePath = getIntent().getStringExtra(EXTRA_OUTPUT);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        mainImage = new ImageView(this);
        mainImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(mainImage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        Button save = new Button(this);
        save.setText("保存");
        root.addView(save, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        setContentView(root);
        saveBtn = save;
        saveBtn.setOnClickListener(new SaveBtnClick());

        if (filePath != null) {
            mainBitmap = BitmapFactory.decodeFile(filePath);
            mainImage.setImageBitmap(mainBitmap);
        }
    }

    public class SaveBtnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            saveImage(new SaveImageTaskInte() {
                @Override
                public void completed(Boolean result) {
                    if (result) {
                        resetOpTimes();
                        finish();
                    }
                }
            });
        }
    }

    public void resetOpTimes() {
        // this stand-in has no edit operations to count
    }

    protected void saveImage(final SaveImageTaskInte callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean ok = write();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            saved = true;
                        }
                        if (callback != null) {
                            callback.completed(ok);
                        }
                    }
                });
            }
        }).start();
    }

    private boolean write() {
        if (mainBitmap == null || saveFilePath == null) {
            return false;
        }
        try {
            File out = new File(saveFilePath);
            if (out.getParentFile() != null) {
                out.getParentFile().mkdirs();
            }
            OutputStream os = new FileOutputStream(out);
            try {
                return mainBitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
            } finally {
                os.close();
            }
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void finish() {
        if (saved) {
            setResult(RESULT_OK, new Intent().putExtra(FILE_PATH, saveFilePath));
        }
        super.finish();
    }
}

/*
 * QR-code screen. It hosts ShowMeBarcodeFragment in the my_erweima container. The top-right button
 * opens a menu with two actions. Save draws the container into a bitmap, writes it as a JPEG under
 * the storage helper's camera path and registers it with the gallery. Scan starts ScanActivity for
 * a result, and the scanned value is opened as a BAR_CODE web page through OpenUrlUtils.
 */
package com.melmeza.cochat.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.huawei.hms.ml.scan.HmsScan;
import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.utils.CommTypeUtils;
import com.melmeza.cochat.dialog.CommonBottomMenuDialog;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.cochat.ui.fragment.ShowMeBarcodeFragment;
import com.melmeza.cochat.utils.PhonePhotosRefreshUtils;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.echat.R;
import com.melmeza.function.widget.CommonMenuItem;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ShowActivity extends BaseActivity {

    private RelativeLayout my_erweima;
    private ShowMeBarcodeFragment showMeBarcodeFragment;
    /**
     * Request code that ties ScanActivity's result back to onActivityResult.
     */
    private static final int ERWEIMA = 0x004e;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show);
        setBarTitle(com.melmeza.base.R.string.erweima);

        my_erweima = (RelativeLayout) findViewById(R.id.my_erweima);


        // The fragment is added only on a fresh start. After recreation the FragmentManager
        // restores it, so it is looked up by container id instead of being added a second time.
        if (savedInstanceState == null) {
            showMeBarcodeFragment = new ShowMeBarcodeFragment();

            getSupportFragmentManager().beginTransaction().add(R.id.my_erweima,
                    showMeBarcodeFragment).show(showMeBarcodeFragment).commit();
        } else {
            showMeBarcodeFragment = (ShowMeBarcodeFragment) getSupportFragmentManager().findFragmentById(R.id.my_erweima);
        }
        // right_image is a field initializer, and those run during construction, so the listener
        // already exists when onCreate passes it here.
        setBarRightDrawable(getResources().getDrawable(R.drawable.barbuttonicon_mo), right_image);


    }

    View.OnClickListener right_image = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            List<CommonMenuItem> list = new ArrayList<CommonMenuItem>();
            list.add(CommonMenuItem.create("save", "保存图片", 0, "red"));
            list.add(CommonMenuItem.create("sao", "扫描二维码"));
            final CommonBottomMenuDialog commonMenuDialog = new CommonBottomMenuDialog(ShowActivity.this, list);
            commonMenuDialog.itemClick(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The menu is closed before the action runs.
                    commonMenuDialog.dismiss();
                    CommonMenuItem tag = (CommonMenuItem) view.getTag();
                    if (tag.getCode().equals("save")) {
                        // The whole my_erweima container is drawn, not just the fragment's own
                        // view, and the file is written on the main thread.
                        saveBitmapFile(createViewBitmap(my_erweima));
                        showShortMsg("保存成功");
                    }else if("sao".equals(tag.getCode())){
                        startActivityForResult(new Intent(ShowActivity.this, ScanActivity.class),ERWEIMA);
                    }
                }
            });

        }
    };

    public void saveBitmapFile(Bitmap bitmap) {
        // The file goes into the storage helper's camera folder, named by getPhotoFileName.
        File file = new File(StorageHelper.getInstance().getRealCameraPath(), getPhotoFileName());//将要保存图片的路径
        try {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            // JPEG quality 100 is the highest compression setting, and it drops any transparency
            // in the ARGB bitmap.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The absolute path is handed to the gallery refresh helper so the saved image shows up in
        // the phone's photos.
        PhonePhotosRefreshUtils.saveImgToGallery(EChatApp.getInstance(), file.getAbsolutePath());

    }

    /**
     * The bitmap matches the view's current size. A view with zero width or height makes
     * createBitmap throw, and ARGB_8888 uses 4 bytes per pixel, so 1080 x 1080 takes about 4.7 MB.
     */
    public Bitmap createViewBitmap(View v) {
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The view is drawn onto the canvas as it is currently laid out.
        v.draw(canvas);

        return bitmap;
    }

    @Override
    public void back(View view) {
        // The title bar's back action just finishes this screen.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // A null data Intent, as when the scan is cancelled, is ignored.
        if(data!=null){
            switch (requestCode) {
                case ERWEIMA:
                    // ScanActivity is expected to return its result under "scanResult". Its
                    // originalValue, the raw decoded text, becomes the URL opened below.
                    HmsScan hmsScan = (HmsScan) data.getParcelableExtra("scanResult");
                    WebviewParam param = new WebviewParam();
                    param.appId = "ERWEIMA";
                    param.type = CommTypeUtils.BAR_CODE;
                    param.url = hmsScan.originalValue;
                    OpenUrlUtils.open(this,param);
                    break;
            }
        }
    }
}

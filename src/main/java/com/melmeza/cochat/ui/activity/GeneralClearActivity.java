/*
 * Shows how much of the external storage the app takes up, next to other used data and free space,
 * as labels and as a pie chart. Each onResume calls Refresh. Refresh measures the app's folders
 * through StorageHelper, writes the total into zhongxin_size and hands the data folder size to
 * getSize. getSize reads the volume's block counts and fills the other two labels and the hint. It
 * then parses the three formatted labels back into megabytes with transform to feed the chart. The
 * clear button opens ClearListActivity; returning from it fires onResume, so the figures are
 * measured again.
 */
package com.melmeza.cochat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.melmeza.R;
import com.melmeza.base.helper.StorageHelper;
import com.melmeza.cochat.setting.activity.ClearListActivity;
import com.melmeza.cochat.widget.CakeSurfaceView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GeneralClearActivity extends BaseActivity {
    private TextView zhongxin_size;
    private TextView other_size;
    private TextView abailable_size;
    private TextView clear_hint;
    private Button clear_btn;

    /**
     * Works only while external storage is mounted; a removed card shows a message, and any other
     * state leaves the views unchanged. cacheSzie is the data folder size alone, not the larger
     * total shown in zhongxin_size.
     */
    void getSize(long cacheSzie) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File path = Environment.getExternalStorageDirectory();
            StatFs statfs = new StatFs(path.getPath());
            long blocSize = statfs.getBlockSize();
            long blocCount = statfs.getBlockCount();
            long availaBlock = statfs.getAvailableBlocks();
            // Used space minus the app's share: total blocks times block size, less cacheSzie,
            // less the free bytes.
            other_size.setText(StorageHelper.getInstance().getFormatSize(blocCount * blocSize - cacheSzie - availaBlock * blocSize));
            abailable_size.setText(StorageHelper.getInstance().getFormatSize(availaBlock * blocSize));

            // Integer division truncates before 1 is added, so the percentage is at least 1; e.g.
            // 3 GB of 64 GB gives 300/64 = 4, shown as 5.
            int as = Integer.parseInt(cacheSzie * 100 / (blocCount * blocSize) + "") + 1;
            // Above 20 percent the hint recommends clearing; otherwise it says free space is
            // ample.
            if (as > 20) {
                clear_hint.setText(getString(R.string.app_name) + "已占据" + as + "%" + "的空间,建议清理");
            } else {
                clear_hint.setText(getString(R.string.app_name) + "仅占据不到" + as + "%" + "的空间,可用空间充裕,可不清理");
            }
            CakeSurfaceView pie = (CakeSurfaceView) findViewById(com.melmeza.echat.R.id.pie);
            List<CakeSurfaceView.CakeValue> cakeValues2 = new ArrayList<CakeSurfaceView.CakeValue>();
            // Chart values are read back from the label text, so they carry its rounding and
            // depend on transform recognising its unit suffix.
            float zhongxin = transform(zhongxin_size.getText().toString());
            float all = transform(other_size.getText().toString()) + transform(abailable_size.getText().toString());
            // A share of 1 percent or less is raised to 1/80 of the rest so the slice stays
            // visible; e.g. 100 MB against 64000 MB becomes 800 MB. When all is 0 the ratio is
            // NaN, the test still passes and zhongxin becomes 0.
            if (!(zhongxin / all > 0.01)) {
                zhongxin = all / 80;
            }

            cakeValues2.add(new CakeSurfaceView.CakeValue("本应用", zhongxin, ""));
            cakeValues2.add(new CakeSurfaceView.CakeValue("其他", transform(other_size.getText().toString()), ""));
            cakeValues2.add(new CakeSurfaceView.CakeValue("可用", transform(abailable_size.getText().toString()), ""));
            pie.setData(cakeValues2);
            pie.setGravity(CakeSurfaceView.Gravity.bottom);
            pie.setDetailTopSpacing(15);
        } else if (Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
            showShortMsg("没有sdCard");
        }
    }

    /**
     * Converts a label ending in a two-letter unit to megabytes, e.g. "1.5GB" gives 1536. Any
     * other suffix returns 0. A string shorter than two characters or a non-numeric prefix throws,
     * and Refresh swallows that.
     */
    private float transform(String ss) {

        String sss = ss.substring(0, ss.length() - 2);
        float aa = 0;
        if (ss.endsWith("KB")) {
            aa = Float.parseFloat(sss) / 1024;
        } else if (ss.endsWith("MB")) {
            aa = Float.parseFloat(sss);
        } else if (ss.endsWith("GB")) {
            aa = Float.parseFloat(sss) * 1024;
        } else if (ss.endsWith("TB")) {
            aa = Float.parseFloat(sss) * 1024 * 1024;
        }
        return aa;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires this call before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(com.melmeza.echat.R.layout.activity_general_clear);
        setBarTitle(com.melmeza.base.R.string.clear_zhongxin);
        zhongxin_size = (TextView) findViewById(com.melmeza.echat.R.id.zhongxin_size);
        other_size = (TextView) findViewById(com.melmeza.echat.R.id.other_size);
        abailable_size = (TextView) findViewById(com.melmeza.echat.R.id.abailable_size);
        clear_hint = (TextView) findViewById(com.melmeza.echat.R.id.clear_hint);
        clear_btn = (Button) findViewById(com.melmeza.echat.R.id.clear_btn);
        clear_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(GeneralClearActivity.this, ClearListActivity.class));
            }
        });
    }

    /**
     * Any exception, including those from transform or getTotalCacheSize, is swallowed, and the
     * labels keep their previous text.
     */
    private void Refresh() {
        try {
            // The data folder is taken as three parent levels above StorageHelper's file path.
            File dataDir = StorageHelper.getInstance().getFilePath().getParentFile().getParentFile().getParentFile();
            long cacheSzie = StorageHelper.getInstance().getFolderSize(dataDir);
            zhongxin_size.setText(getTotalCacheSize(GeneralClearActivity.this));
            getSize(cacheSzie);
        } catch (Exception e) {
        }
    }

    /**
     * Sums the internal cache, the external cache when storage is mounted, and the data folder,
     * then formats the sum. The result is larger than the cacheSzie handed to getSize by the size
     * of the cache folders.
     */
    public static String getTotalCacheSize(Context context) throws Exception {
        long cacheSize = StorageHelper.getInstance().getFolderSize(context.getCacheDir());
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheSize += StorageHelper.getInstance().getFolderSize(context.getExternalCacheDir());
        }
        final File dataDir = StorageHelper.getInstance().getFilePath().getParentFile().getParentFile().getParentFile();
        cacheSize += StorageHelper.getInstance().getFolderSize(dataDir);
        return StorageHelper.getInstance().getFormatSize(cacheSize);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Refresh();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed without any action.
        if (id == com.melmeza.echat.R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

// Stand-in for Huawei Scan Kit (com.huawei.hms.ml.scan.HmsBuildBitmapOption): colours of a generated barcode bitmap.
package com.huawei.hms.ml.scan;

import android.graphics.Color;

/**
 * Black modules on a white background unless set otherwise.
 */
public class HmsBuildBitmapOption {

    public final int bitmapColor;
    public final int backgroundColor;

    private HmsBuildBitmapOption(int bitmapColor, int backgroundColor) {
        this.bitmapColor = bitmapColor;
        this.backgroundColor = backgroundColor;
    }

    public static class Creator {

        private int bitmapColor = Color.BLACK;
        private int backgroundColor = Color.WHITE;

        public HmsBuildBitmapOption create() {
            return new HmsBuildBitmapOption(bitmapColor, backgroundColor);
        }
    }
}

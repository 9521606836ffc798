// Stand-in for Huawei Scan Kit (com.huawei.hms.ml.scan.HmsBuildBitmapOption): options of a generated barcode bitmap.
package com.huawei.hms.ml.scan;

/**
 * The app only builds the default options.
 */
public class HmsBuildBitmapOption {

    private HmsBuildBitmapOption() {
    }

    public static class Creator {

        public HmsBuildBitmapOption create() {
            return new HmsBuildBitmapOption();
        }
    }
}

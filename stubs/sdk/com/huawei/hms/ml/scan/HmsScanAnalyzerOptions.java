// Stand-in for Huawei Scan Kit (com.huawei.hms.ml.scan.HmsScanAnalyzerOptions): which barcode types a decode looks for.
package com.huawei.hms.ml.scan;

/**
 * Built by Creator; the stand-in ScanUtil has no decoder, so the chosen types are not kept.
 */
public class HmsScanAnalyzerOptions {

    private HmsScanAnalyzerOptions() {
    }

    public static class Creator {

        public Creator setHmsScanTypes(int type, int... moreTypes) {
            return this;
        }

        public HmsScanAnalyzerOptions create() {
            return new HmsScanAnalyzerOptions();
        }
    }
}

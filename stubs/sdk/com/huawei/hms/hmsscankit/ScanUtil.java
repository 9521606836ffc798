// Stand-in for Huawei Scan Kit (com.huawei.hms.hmsscankit.ScanUtil): barcode decoding and generation. This build has no
// barcode codec library, so decoding finds no code and generation fails with WriterException, as Scan Kit does when its
// engine is unavailable.
package com.huawei.hms.hmsscankit;

import android.content.Context;
import android.graphics.Bitmap;

import com.huawei.hms.ml.scan.HmsBuildBitmapOption;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

/**
 * decodeWithBitmap returns the codes found (none here); buildBitmap reports that no encoder is available.
 */
public class ScanUtil {

    public static HmsScan[] decodeWithBitmap(Context context, Bitmap bitmap, HmsScanAnalyzerOptions options) {
        return new HmsScan[0];
    }

    public static Bitmap buildBitmap(String content, int type, int width, int height, HmsBuildBitmapOption options)
            throws WriterException {
        throw new WriterException("no barcode encoder available");
    }
}

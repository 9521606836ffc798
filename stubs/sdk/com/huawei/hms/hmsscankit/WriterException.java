// Stand-in for Huawei Scan Kit (com.huawei.hms.hmsscankit.WriterException): a barcode could not be generated.
package com.huawei.hms.hmsscankit;

/**
 * Thrown by ScanUtil.buildBitmap.
 */
public class WriterException extends Exception {

    public WriterException(String message) {
        super(message);
    }
}

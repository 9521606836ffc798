// Stand-in for Huawei Scan Kit (com.huawei.hms.ml.scan.HmsScan): one decoded barcode, passed back as the "scanResult" extra.
package com.huawei.hms.ml.scan;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The barcode's raw text (originalValue).
 */
public class HmsScan implements Parcelable {

    public static final int QRCODE_SCAN_TYPE = 1;
    public static final int DATAMATRIX_SCAN_TYPE = 1 << 2;

    /**
     * Only the raw text is kept here; Scan Kit's HmsScan also holds format and corner points.
     */
    public String originalValue;

    public HmsScan(String originalValue) {
        this.originalValue = originalValue;
    }

    protected HmsScan(Parcel in) {
        originalValue = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(originalValue);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<HmsScan> CREATOR = new Creator<HmsScan>() {
        @Override
        public HmsScan createFromParcel(Parcel in) {
            return new HmsScan(in);
        }

        @Override
        public HmsScan[] newArray(int size) {
            return new HmsScan[size];
        }
    };
}

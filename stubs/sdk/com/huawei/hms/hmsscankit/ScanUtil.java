// Stand-in for Huawei Scan Kit (com.huawei.hms.hmsscankit.ScanUtil): barcode decoding and generation, handed on to
// ZXing (com.google.zxing:core).
package com.huawei.hms.hmsscankit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.huawei.hms.ml.scan.HmsBuildBitmapOption;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * decodeWithBitmap returns the codes found in a bitmap (none, or the one ZXing reads); buildBitmap draws a code in
 * black on white, its text in UTF-8.
 */
public class ScanUtil {

    public static HmsScan[] decodeWithBitmap(Context context, Bitmap bitmap, HmsScanAnalyzerOptions options) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats(options == null ? 0 : options.mode));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            Result r = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(w, h, pixels))), hints);
            return new HmsScan[]{new HmsScan(r.getText())};
        } catch (NotFoundException e) {
            return new HmsScan[0];
        }
    }

    /**
     * options is ignored here, so Scan Kit colour and margin settings do nothing; a type that maps
     * to neither QR nor Data Matrix fails with WriterException.
     */
    public static Bitmap buildBitmap(String content, int type, int width, int height, HmsBuildBitmapOption options)
            throws WriterException {
        BitMatrix m;
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            m = new MultiFormatWriter().encode(content, formats(type).get(0), width, height, hints);
        } catch (Exception e) {
            throw new WriterException(e.getMessage());
        }
        int[] pixels = new int[m.getWidth() * m.getHeight()];
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                pixels[y * m.getWidth() + x] = m.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
    }

    // Scan types are bit flags; 0 (no choice) means every type.
    private static List<BarcodeFormat> formats(int mode) {
        // Only QR and Data Matrix are mapped, so even mode 0 decodes just these two, while Scan
        // Kit also reads EAN, Code 128 and other formats.
        List<BarcodeFormat> f = new ArrayList<>();
        if (mode == 0 || (mode & HmsScan.QRCODE_SCAN_TYPE) != 0) {
            f.add(BarcodeFormat.QR_CODE);
        }
        if (mode == 0 || (mode & HmsScan.DATAMATRIX_SCAN_TYPE) != 0) {
            f.add(BarcodeFormat.DATA_MATRIX);
        }
        return f;
    }
}

/*
 * Declares a source of BitmapRegionDecoder instances, which may throw IOException, plus image info
 * as an int array.
 */
package com.melmeza.factory;

import android.graphics.BitmapRegionDecoder;

import java.io.IOException;

public interface BitmapDecoderFactory {

    BitmapRegionDecoder made() throws IOException;

    int[] getImageInfo();
}

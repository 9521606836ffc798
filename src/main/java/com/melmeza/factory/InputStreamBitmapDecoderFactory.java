package com.melmeza.factory;

import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decoders over an image stream. The stream is read whole on the first call, so the caller may
 * close it right after that; later calls work from the bytes read.
 */
public class InputStreamBitmapDecoderFactory implements BitmapDecoderFactory {

    private InputStream inputStream;

    private byte[] data;

    public InputStreamBitmapDecoderFactory(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    @Override
    public BitmapRegionDecoder made() throws IOException {
        byte[] bytes = read();
        return BitmapRegionDecoder.newInstance(bytes, 0, bytes.length, false);
    }

    /**
     * {width, height} of the image, or {0, 0} when it cannot be read.
     */
    @Override
    public int[] getImageInfo() {
        try {
            byte[] bytes = read();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            return new int[]{Math.max(options.outWidth, 0), Math.max(options.outHeight, 0)};
        } catch (IOException e) {
            return new int[]{0, 0};
        }
    }

    private synchronized byte[] read() throws IOException {
        if (data == null) {
            data = IOUtils.toByteArray(inputStream);
            inputStream = null;
        }
        return data;
    }
}

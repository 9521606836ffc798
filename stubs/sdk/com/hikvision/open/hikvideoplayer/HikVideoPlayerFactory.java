// Stand-in for the Hikvision HikVideoPlayer SDK (HikVideoPlayerFactory). The vendor's native stream decoder is not
// here: a preview is refused with an error code, so the app shows its "preview failed" text; snapshot, record and
// sound need a playing stream and so fail too.
package com.hikvision.open.hikvideoplayer;

import android.graphics.SurfaceTexture;
import android.text.TextUtils;

/**
 * initLib records the library settings; provideHikVideoPlayer hands out a new player.
 */
public class HikVideoPlayerFactory {

    /** the URI is empty or not a stream address */
    public static final int ERROR_BAD_URI = 0x00000017;
    /** no stream decoder on this device */
    public static final int ERROR_NO_DECODER = 0x0000001b;
    /** no surface to draw on */
    public static final int ERROR_NO_SURFACE = 0x00000012;

    private static String sLogPath;
    private static boolean sPrintLog;

    public static void initLib(String logPath, boolean printLog) {
        sLogPath = logPath;
        sPrintLog = printLog;
    }

    public static HikVideoPlayer provideHikVideoPlayer() {
        return new Player();
    }

    private static class Player implements HikVideoPlayer {

        private SurfaceTexture surface;
        private int lastError;

        @Override
        public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
            surface = surfaceTexture;
        }

        @Override
        public boolean startRealPlay(String uri, HikVideoPlayerCallback callback) {
            if (TextUtils.isEmpty(uri) || !uri.contains("://")) {
                lastError = ERROR_BAD_URI;
            } else if (surface == null) {
                lastError = ERROR_NO_SURFACE;
            } else {
                lastError = ERROR_NO_DECODER;
            }
            return false;
        }

        @Override
        public int getLastError() {
            return lastError;
        }

        @Override
        public void stopPlay() {
        }

        @Override
        public boolean capturePicture(String path) {
            lastError = ERROR_NO_DECODER;
            return false;
        }

        @Override
        public boolean startRecord(String path) {
            lastError = ERROR_NO_DECODER;
            return false;
        }

        @Override
        public void stopRecord() {
        }

        @Override
        public boolean enableSound(boolean enable) {
            lastError = ERROR_NO_DECODER;
            return false;
        }
    }
}

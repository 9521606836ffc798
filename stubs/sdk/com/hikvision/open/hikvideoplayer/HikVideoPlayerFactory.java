// Stand-in for the Hikvision HikVideoPlayer SDK (HikVideoPlayerFactory). The vendor's native stream decoder is not
// here: a preview is refused with an error code, so the app shows its "preview failed" text; snapshot, record and
// sound need a playing stream and so fail too.
package com.hikvision.open.hikvideoplayer;

import android.graphics.SurfaceTexture;

/**
 * provideHikVideoPlayer hands out a new player; initLib has no library to set up.
 */
public class HikVideoPlayerFactory {

    /** no stream decoder on this device */
    private static final int ERROR_NO_DECODER = 0x0000001b;

    public static void initLib(String logPath, boolean printLog) {
    }

    public static HikVideoPlayer provideHikVideoPlayer() {
        return new Player();
    }

    private static class Player implements HikVideoPlayer {

        private int lastError;

        @Override
        public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        }

        @Override
        public boolean startRealPlay(String uri, HikVideoPlayerCallback callback) {
            lastError = ERROR_NO_DECODER;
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

// Stand-in for the Hikvision HikVideoPlayer SDK (HikVideoPlayerCallback): play status reported by the player.
package com.hikvision.open.hikvideoplayer;

/**
 * Status of a preview: SUCCESS, FAILED (param = error code) or EXCEPTION while streaming.
 */
public interface HikVideoPlayerCallback {

    enum Status {
        SUCCESS, FAILED, EXCEPTION
    }

    void onPlayerStatus(Status status, int param);
}

// Stand-in for the Hikvision HikVideoPlayer SDK (HikVideoPlayer): the camera-stream player.
package com.hikvision.open.hikvideoplayer;

import android.graphics.SurfaceTexture;

/**
 * Live preview of a camera stream onto a surface, with snapshot, recording and sound.
 */
public interface HikVideoPlayer {

    void setSurfaceTexture(SurfaceTexture surfaceTexture);

    boolean startRealPlay(String uri, HikVideoPlayerCallback callback);

    int getLastError();

    void stopPlay();

    boolean capturePicture(String path);

    boolean startRecord(String path);

    void stopRecord();

    boolean enableSound(boolean enable);
}

// Stand-in for CameraView (cjt2325) ErrorLisenter: told when the camera cannot be opened or audio cannot be recorded.
package com.cjt2325.cameralibrary.lisenter;

public interface ErrorLisenter {
    void onError();

    void AudioPermissionError();
}

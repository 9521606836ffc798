// Stand-in for CameraView (cjt2325) JCameraLisenter: receives the taken photo, the recorded video, or the user's quit.
package com.cjt2325.cameralibrary.lisenter;

import android.graphics.Bitmap;

public interface JCameraLisenter {
    void captureSuccess(Bitmap bitmap);

    void recordSuccess(String url, Bitmap firstFrame);

    void quit();
}

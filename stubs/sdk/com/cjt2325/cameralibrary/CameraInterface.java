// Stand-in for CameraView (cjt2325) CameraInterface: owns the one open android.hardware.Camera shared by the camera view.
package com.cjt2325.cameralibrary;

import android.hardware.Camera;

public class CameraInterface {
    private static CameraInterface instance;
    private Camera camera;

    static synchronized CameraInterface getInstance() {
        if (instance == null) {
            instance = new CameraInterface();
        }
        return instance;
    }

    synchronized Camera open() {
        if (camera == null) {
            camera = Camera.open();
        }
        return camera;
    }

    synchronized void release() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public static synchronized void destroyCameraInterface() {
        if (instance != null) {
            instance.release();
            instance = null;
        }
    }
}

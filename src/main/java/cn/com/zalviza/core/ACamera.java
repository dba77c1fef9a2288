/*
 * Selects one camera backend from Manager.cameraId on first use and keeps it as a shared static
 * instance that every caller of getInstance() receives. release() runs the backend's own teardown,
 * clears the previewing flag and drops the instance, so the next getInstance() picks a backend
 * again from the current cameraId.
 */
package cn.com.zalviza.core;

import android.hardware.Camera;

import java.util.List;

abstract class ACamera {
    static ACamera aCamera;
    protected boolean previewing = false;

    /**
     * Synchronized so that concurrent first calls create only one backend; if cameraId matches
     * none of the cases, aCamera stays null and null is returned.
     */
    static synchronized ACamera getInstance() {
        if (aCamera == null) {
            switch (Manager.cameraId) {
                case CAMERA_FRONT:
                case CAMERA_BACK:
                    aCamera = AndroidCamera.getSingleton();
                    break;
                case CAMERA_HIK_IN:
                case CAMERA_HIK_EXT:
                    aCamera = HikCamera.getSingleton();
                    break;
                case CAMERA_UM030C:
                    aCamera = UmCamera.getSingleton();
                    break;
                //为新添加相机加入相应选择
            }
        }
        return aCamera;
    }

    boolean isPreviewing() {
        return previewing;
    }

    abstract boolean startPreview();

    abstract boolean stopPreview();

    abstract String takePicture(String path, int photo_width, int photo_height);

    abstract void setCameraParameters();

    abstract void doRelease();

    abstract List<Camera.Size> getSupportedPictureSizes();

    abstract List<int[]> getSupportedFps();

    void release() {
        doRelease();
        previewing = false;
        // Clearing the static reference is what lets getInstance() build a fresh backend, possibly
        // a different type, after a release.
        aCamera = null;
    }

}

package com.garleria.camera;

import android.hardware.Camera;

public class CameraUtil {

    /** The id of the first camera facing that way, or -1 when there is none. */
    public static int findCamera(boolean frontFacing) {
        int facing = frontFacing ? Camera.CameraInfo.CAMERA_FACING_FRONT
                : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    public static boolean hasFrontFacingCamera() {
        return findCamera(true) >= 0;
    }
}

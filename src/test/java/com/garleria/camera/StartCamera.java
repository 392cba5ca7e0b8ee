/*
 * Registers a back and a front camera with Robolectric's ShadowCamera, then builds CameraActivity
 * in landscape through the full setup() lifecycle. It hands the preview view the surface callbacks
 * a phone would send, draws the window's decor view into a bitmap and writes it as a PNG. The
 * cameras are registered before the activity is built, so they already exist when setup() runs.
 */
package com.garleria.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.io.FileOutputStream;

/** Starts CameraActivity as a phone does and saves a picture of its window in target/start.png. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class StartCamera {

    /**
     * Adds an entry to ShadowCamera's static camera table under the given id, with only the facing
     * set.
     */
    static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** Builds the activity through setup(), then plays the part of its preview surface. */
    static ActivityController<CameraActivity> start(Intent intent) {
        ActivityController<CameraActivity> controller =
                Robolectric.buildActivity(CameraActivity.class, intent).setup();
        FilterSurfaceView preview = controller.get().findViewById(R.id.sv_camera_preview);
        // Robolectric creates no real surface, so the created-then-changed callbacks are called by
        // hand, in that order, using the view's laid-out size.
        preview.surfaceCreated(preview.getHolder());
        preview.surfaceChanged(preview.getHolder(), PixelFormat.RGBA_8888, preview.getWidth(),
                preview.getHeight());
        return controller;
    }

    @Test
    public void start() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        View window = start(new Intent()).get().getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        // The relative path resolves against the working directory; if the target directory is
        // missing, FileOutputStream throws.
        FileOutputStream out = new FileOutputStream("target/start.png");
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}

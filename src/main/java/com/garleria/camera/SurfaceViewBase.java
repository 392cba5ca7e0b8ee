package com.garleria.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

/**
 * Owns the camera while the surface exists. The camera's preview goes to an off-screen texture;
 * the frames reach onPreviewFrame, and the view's own surface shows what the subclass draws.
 */
public abstract class SurfaceViewBase extends SurfaceView implements SurfaceHolder.Callback,
        Camera.PreviewCallback {

    public interface OnCameraChangedListener {
        void onCameraParamsChanged(Camera.Parameters params);
    }

    Camera mCamera;
    // The open camera's preview size, read once per open rather than on every frame.
    Camera.Size mPreviewSize;
    private boolean mFrontFacing = false;
    private String mFlashMode;
    private SurfaceTexture mPreviewTexture;
    private OnCameraChangedListener mListener;

    public SurfaceViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setOnCameraChangedListener(OnCameraChangedListener listener) {
        mListener = listener;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    private void openCamera() {
        releaseCamera();
        mCamera = Camera.open(CameraUtil.findCamera(mFrontFacing));
        try {
            if (mPreviewTexture == null) {
                mPreviewTexture = new SurfaceTexture(0);
            }
            mCamera.setPreviewTexture(mPreviewTexture);
        } catch (IOException e) {
            e.printStackTrace();
        }
        applyFlashMode();
        mCamera.setPreviewCallback(this);
        mCamera.startPreview();
        Camera.Parameters params = mCamera.getParameters();
        mPreviewSize = params.getPreviewSize();
        if (mListener != null) {
            mListener.onCameraParamsChanged(params);
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /** Reopens with the camera facing that way; false when there is none. */
    public boolean switchCamera(boolean frontFacing) {
        if (CameraUtil.findCamera(frontFacing) < 0) {
            return false;
        }
        mFrontFacing = frontFacing;
        openCamera();
        return true;
    }

    /** Kept for every later open; set on the open camera when it supports the mode. */
    public void setCameraFlashMode(String mode) {
        mFlashMode = mode;
        if (mCamera != null) {
            applyFlashMode();
        }
    }

    private void applyFlashMode() {
        Camera.Parameters params = mCamera.getParameters();
        List<String> modes = params.getSupportedFlashModes();
        if (modes != null && modes.contains(mFlashMode)) {
            params.setFlashMode(mFlashMode);
            mCamera.setParameters(params);
        }
    }

    /** ratio: 0..1 of the camera's max zoom. */
    public void setCameraZoom(float ratio) {
        if (mCamera == null) {
            return;
        }
        Camera.Parameters params = mCamera.getParameters();
        if (params.isZoomSupported()) {
            params.setZoom((int) (ratio * params.getMaxZoom()));
            mCamera.setParameters(params);
        }
    }

    public void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback jpeg) {
        mCamera.takePicture(shutter, raw, jpeg);
    }

    /** Taking a picture drops the preview callback; this sets it again. */
    public void resetPreviewCallback() {
        mCamera.setPreviewCallback(this);
    }
}

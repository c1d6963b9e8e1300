/*
 * Opens the camera facing the way CameraLoader's mFacingFront asks, sets the supported preview
 * size nearest to the requested one, and forwards each preview callback buffer with that size to
 * onPreviewFrame. onResume and onPause pair up around mCamera: isOpen reports it and onPause
 * clears it.
 */
package com.netease.messiah.camera;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import java.io.IOException;
import java.util.List;

/** Camera preview through android.hardware.Camera, for devices below API 21. */
public class Camera1Loader extends CameraLoader {

    private final Activity mActivity;
    private Camera mCamera;
    private int mCameraId;

    public Camera1Loader(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onResume(int width, int height) {
        mWidth = width;
        mHeight = height;
        // Kept in a field so getCameraOrientation later reads the same camera; it stays 0 until
        // the first onResume.
        mCameraId = cameraId(mFacingFront);
        mCamera = Camera.open(mCameraId);
        Camera.Parameters parameters = mCamera.getParameters();
        List<Camera.Size> supported = parameters.getSupportedPreviewSizes();
        int[][] sizes = new int[supported.size()][];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = new int[] { supported.get(i).width, supported.get(i).height };
        }
        // Example: supported sizes 1280x720, 640x480 and 320x240 with a request of 640x360 give
        // distances 1000, 120 and 440, so 640x480 is used.
        final Camera.Size size = supported.get(nearestSize(sizes, width, height));
        parameters.setPreviewSize(size.width, size.height);
        mCamera.setParameters(parameters);
        // No preview format is set, so frames arrive in the default NV21 format; the captured
        // final size reports the chosen preview size, not the requested one.
        mCamera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                if (onPreviewFrame != null) {
                    onPreviewFrame.invoke(data, size.width, size.height);
                }
            }
        });
        try {
            // The preview runs only with a surface to draw into; frames come through the callback.
            mCamera.setPreviewTexture(new SurfaceTexture(0));
        } catch (IOException e) {
            Log.e("Messiah Camera1Loader", "setPreviewTexture", e);
        }
        mCamera.startPreview();
    }

    @Override
    public void onPause() {
        // The callback is cleared before stopping so no frame reaches the listener after release;
        // nulling mCamera turns a second onPause into a no-op and makes isOpen false.
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    protected boolean isOpen() {
        return mCamera != null;
    }

    @Override
    public boolean hasMultipleCamera() {
        return Camera.getNumberOfCameras() > 1;
    }

    @Override
    public int getCameraOrientation() {
        // Reads the camera opened last, so a front camera's mirrored view is turned the other way
        // by frameRotation.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        return frameRotation(mActivity, info.orientation, info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /** The first camera that faces as asked, else camera 0. */
    private static int cameraId(boolean front) {
        int facing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return 0;
    }
}

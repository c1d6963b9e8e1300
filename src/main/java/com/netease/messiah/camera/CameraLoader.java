package com.netease.messiah.camera;

import android.app.Activity;
import android.view.Surface;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * Opens a camera and hands each preview frame, as NV21 bytes with its width and height, to the
 * listener. Creating a loader opens nothing; onResume opens the camera.
 */
public abstract class CameraLoader {

    protected Function3<byte[], Integer, Integer, Unit> onPreviewFrame;
    protected boolean mFacingFront = false;
    protected int mWidth;
    protected int mHeight;

    public void setOnPreviewFrameListener(Function3<byte[], Integer, Integer, Unit> listener) {
        onPreviewFrame = listener;
    }

    public abstract int getCameraOrientation();

    public abstract void onResume(int width, int height);

    public abstract void onPause();

    public void setFacingFront(boolean front) {
        mFacingFront = front;
    }

    /** Turns to the other facing, and reopens the camera if it is open. */
    public void switchCamera() {
        mFacingFront = !mFacingFront;
        if (isOpen()) {
            onPause();
            onResume(mWidth, mHeight);
        }
    }

    protected abstract boolean isOpen();

    public abstract boolean hasMultipleCamera();

    /**
     * The rotation that turns a frame of a camera mounted at sensorOrientation upright on the
     * activity's display: the display's rotation is added for the front camera, which is seen
     * mirrored, and taken away for the back one.
     */
    protected static int frameRotation(Activity activity, int sensorOrientation, boolean front) {
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        if (front) {
            return (sensorOrientation + degrees) % 360;
        }
        return (sensorOrientation - degrees + 360) % 360;
    }

    /** Index of the size, given as width and height pairs, nearest to width x height. */
    protected static int nearestSize(int[][] sizes, int width, int height) {
        int best = 0;
        long bestDiff = Long.MAX_VALUE;
        for (int i = 0; i < sizes.length; i++) {
            long diff = Math.abs((long) sizes[i][0] - width) + Math.abs((long) sizes[i][1] - height);
            if (diff < bestDiff) {
                best = i;
                bestDiff = diff;
            }
        }
        return best;
    }
}

/*
 * Runs a camera preview for native code and passes each preview frame to NativeOnPreviewFrame
 * together with the camera's orientation. initialize publishes the instance, registers the natives
 * and picks a Camera1 or Camera2 loader by Android version. It must run before start, stop,
 * switchFace or the lifecycle hooks, which all use the loader. Camera work is posted to the UI
 * thread as small runnables that share the static loader, facing flag, size and previewing flag.
 */
package com.netease.messiah;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.netease.messiah.camera.Camera1Loader;
import com.netease.messiah.camera.Camera2Loader;
import com.netease.messiah.camera.CameraLoader;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public class Photographer {

    public static Photographer instance;
    private Activity mActivity = null;
    private static CameraLoader mCameraLoader;
    /**
     * Tracks the loader's current facing, so StartCameraRunnable calls setFacingFront only when
     * the facing changes. SwitchFaceRunnable flips it together with the loader.
     */
    private static boolean mFacingFront = false;
    private static int mWidth;
    private static int mHeight;
    /**
     * Set by start and cleared by stop; onPause and onResume touch the camera only while it is
     * true.
     */
    private static boolean mPreviewing;

    static {
        System.loadLibrary("Game");
    }

    public Photographer(Activity activity) {
        this.mActivity = activity;
    }

    public static Photographer getInstance() {
        if (null == instance) {
            Log.e("Messiah Photographer", "instance is null");
        }
        return instance;
    }

    public native static void NativeRegisterClass();

    public native static void NativeOnPreviewFrame(byte[] data, int width, int height, int orientation);

    public void initialize() {
        instance = this;
        NativeRegisterClass();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mCameraLoader = new Camera1Loader(mActivity);
        } else {
            mCameraLoader = new Camera2Loader(mActivity);
        }
        // The loader supplies each frame's width and height, and the orientation is read anew for
        // every frame.
        mCameraLoader.setOnPreviewFrameListener(new Function3<byte[], Integer, Integer, Unit>() {
            @Override
            public Unit invoke(byte[] data, Integer width, Integer height) {
                NativeOnPreviewFrame(data, width, height, mCameraLoader.getCameraOrientation());
                return null;
            }
        });
    }

    public void start(boolean facing, int width, int height) {
        // The size is kept so that onResume and StartCameraRunnable can open the camera at the
        // requested dimensions.
        mWidth = width;
        mHeight = height;
        mPreviewing = true;
        mActivity.runOnUiThread(new StartCameraRunnable(facing));
    }

    public void stop() {
        // Cleared on the calling thread, as start sets it, so a start queued after this stop keeps
        // its flag, and a later onResume leaves a stopped camera closed.
        mPreviewing = false;
        mActivity.runOnUiThread(new StopCameraRunnable());
    }

    //CAN SWITCH BETWEEN FACINGS WHEN WORKING
    public void switchFace() {
        mActivity.runOnUiThread(new SwitchFaceRunnable());
    }

    public void onPause() {
        if (mPreviewing) {
            mCameraLoader.onPause();
        }
    }

    public void onResume() {
        if (mPreviewing) {
            mCameraLoader.onResume(mWidth, mHeight);
        }
    }

    public static class StartCameraRunnable implements Runnable {

        boolean facing;

        public StartCameraRunnable(boolean _facing) {
            facing = _facing;
        }

        public void run() {
            if (facing != mFacingFront) {
                mCameraLoader.setFacingFront(facing);
                mFacingFront = facing;
            }
            // Runs on the UI thread and opens the camera at the size stored by start.
            mCameraLoader.onResume(mWidth, mHeight);
        }
    }

    public static class StopCameraRunnable implements Runnable {

        public void run() {
            mCameraLoader.onPause();
        }
    }

    public static class SwitchFaceRunnable implements Runnable {

        public void run() {
            // With a single camera the facing flag is left unchanged.
            if (!mCameraLoader.hasMultipleCamera())
                return;
            mFacingFront = !mFacingFront;
            mCameraLoader.switchCamera();
        }
    }
}

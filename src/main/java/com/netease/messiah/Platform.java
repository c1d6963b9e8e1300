package com.netease.messiah;

import android.app.Activity;

/**
 * The activity's callbacks into the engine: screen orientation, unzipped files, permission
 * answers, the patcher's buttons and the ambient light level.
 */
public class Platform {

    private Activity mActivity;

    static {
        System.loadLibrary("Game");
    }

    public Platform(Activity activity) {
        mActivity = activity;
    }

    public void initialize() {
        NativeRegisterClass();
    }

    /** The light sensor's level in lux, handed on to the engine. */
    public void setIlluminance(float illuminance) {
        OnIlluminanceChanged(illuminance);
    }

    public static native void NativeRegisterClass();

    public static native void SetScreenOrientation(int orientation);

    public static native void OnFileUnzipped(String path, boolean success);

    public static native void OnRequestPermissionsResult(String permission, int result);

    public static native void OnPatcherRepair();

    public static native void OnPatcherAlert(int button);

    public static native void OnIlluminanceChanged(float illuminance);
}

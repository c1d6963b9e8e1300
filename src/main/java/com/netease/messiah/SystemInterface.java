/*
 * Holds the activity and the Platform it was built with, loads the Game native library on class
 * load, and calls native NativeRegisterClass from initialize.
 */
package com.netease.messiah;

import android.app.Activity;

public class SystemInterface {

    private Activity mActivity;
    private Platform mPlatform;

    static {
        System.loadLibrary("Game");
    }

    public SystemInterface(Activity activity, Platform platform) {
        mActivity = activity;
        mPlatform = platform;
    }

    public void initialize() {
        NativeRegisterClass();
    }

    public static native void NativeRegisterClass();
}

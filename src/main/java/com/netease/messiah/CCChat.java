/*
 * Loads the Game native library with the class and calls the native NativeRegisterClass when
 * initialize runs; keeps the given activity.
 */
package com.netease.messiah;

import android.app.Activity;

public class CCChat {

    private Activity mActivity;

    static {
        System.loadLibrary("Game");
    }

    public CCChat(Activity activity) {
        mActivity = activity;
    }

    public void initialize() {
        NativeRegisterClass();
    }

    public static native void NativeRegisterClass();
}

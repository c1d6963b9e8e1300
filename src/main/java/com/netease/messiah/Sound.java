/*
 * The Game native library loads with the class; initialize registers through native
 * NativeRegisterClass, and the activity is stored.
 */
package com.netease.messiah;

import android.app.Activity;

public class Sound {

    private Activity mActivity;

    static {
        System.loadLibrary("Game");
    }

    public Sound(Activity activity) {
        mActivity = activity;
    }

    public void initialize() {
        NativeRegisterClass();
    }

    public static native void NativeRegisterClass();
}

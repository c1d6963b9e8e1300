/*
 * Loads the Game native library on class load and registers with native code through
 * NativeRegisterClass when initialize is called.
 */
package com.netease.messiah;

import android.app.Activity;

public class Dump {

    private Activity mActivity;

    static {
        System.loadLibrary("Game");
    }

    public Dump(Activity activity) {
        mActivity = activity;
    }

    public void initialize() {
        NativeRegisterClass();
    }

    public static native void NativeRegisterClass();
}

/*
 * Keeps the given activity; the class load pulls in the Game library, and initialize calls native
 * NativeRegisterClass.
 */
package com.netease.messiah;

import android.app.Activity;

public class Font {

    private Activity mActivity;

    static {
        System.loadLibrary("Game");
    }

    public Font(Activity activity) {
        mActivity = activity;
    }

    public void initialize() {
        NativeRegisterClass();
    }

    public static native void NativeRegisterClass();
}

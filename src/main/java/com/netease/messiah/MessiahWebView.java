/*
 * Loads the Game native library when the class loads; initialize hands registration to native
 * NativeRegisterClass, holding the activity given at construction.
 */
package com.netease.messiah;

import android.app.Activity;

public class MessiahWebView {

    private Activity mActivity;

    static {
        System.loadLibrary("Game");
    }

    public MessiahWebView(Activity activity) {
        mActivity = activity;
    }

    public void initialize() {
        NativeRegisterClass();
    }

    public static native void NativeRegisterClass();
}

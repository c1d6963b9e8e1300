/*
 * On class load the Game library is loaded; initialize then calls the native NativeRegisterClass,
 * and the activity is kept.
 */
package com.netease.messiah;

import android.app.Activity;

public class Record {

    private Activity mActivity;

    static {
        System.loadLibrary("Game");
    }

    public Record(Activity activity) {
        mActivity = activity;
    }

    public void initialize() {
        NativeRegisterClass();
    }

    public static native void NativeRegisterClass();
}

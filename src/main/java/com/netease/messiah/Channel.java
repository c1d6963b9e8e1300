/*
 * Wraps the channel SDK for the activity: preinitialize gives the SDK's singleton the activity,
 * and initialize registers with native code and only then marks the bridge initialized. Of the
 * lifecycle hooks, only onActivityResult reaches the SDK; the rest are empty so a subclass can
 * override them.
 */
package com.netease.messiah;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.netease.ntunisdk.base.SdkMgr;

/**
 * The activity's bridge to the channel SDK (sign-in, payment, sharing). It hands the SDK the
 * activity and the activity's results; hooks with nothing to hand on stay empty.
 */
public class Channel {

    private Activity mActivity;
    private boolean mInitialized = false;

    static {
        // Loads libGame before NativeRegisterClass can be called; a later load of the same library
        // by another class in the same class loader does nothing.
        System.loadLibrary("Game");
    }

    public Channel(Activity activity) {
        mActivity = activity;
    }

    public void preinitialize() {
        SdkMgr.getInst().setActivity(mActivity);
    }

    public void initialize() {
        NativeRegisterClass();
        // Set only after native registration returns, so isInitialized stays false if
        // NativeRegisterClass throws.
        mInitialized = true;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    /**
     * Asks Play services for the advertising ID tied to the activity's context.
     */
    public String getAdvertisingId() {
        return AdvertisingIdClient.getAdvertisingIdInfo(mActivity).getId();
    }

    public void onStart() {
    }

    public void onRestart() {
    }

    public void onResume() {
    }

    /**
     * Callers and overrides must use this capitalised name; the subclass in ActivityJobsTest
     * overrides OnPause, not onPause.
     */
    public void OnPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request and result codes reach the SDK unchanged, so it can match results to its own
        // requests.
        SdkMgr.getInst().onActivityResult(requestCode, resultCode, data);
    }

    public void onNewIntent(Intent intent) {
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onBackPressed() {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public static native void NativeRegisterClass();
}

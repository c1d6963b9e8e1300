/*
 * Stand-in for the push client SDK (com.netease.pushclient), which no package registry serves; the
 * push server is not rebuilt. It keeps what it is told and gives the device a push id made once
 * per install.
 */
package com.netease.pushclient;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {

    public interface PushManagerCallback {
        void onInitSuccess();

        void onInitFailed(String cause);
    }

    static Context sContext;
    private static int sNiepushMode;
    private static boolean sStarted;
    private static boolean sSound;
    private static boolean sVibrate;
    private static boolean sRepeatProtect;

    public static void init(Context context, PushManagerCallback callback) {
        sContext = context;
        callback.onInitSuccess();
    }

    public static void setNiepushMode(int mode) {
        sNiepushMode = mode;
    }

    public static void startService() {
        sStarted = true;
    }

    public static void enableSound(boolean enable) {
        sSound = enable;
    }

    public static void enableVibrate(boolean enable) {
        sVibrate = enable;
    }

    public static void enableRepeatProtect(boolean enable) {
        sRepeatProtect = enable;
    }

    public static String getDevId() {
        SharedPreferences prefs = sContext.getSharedPreferences("push_client", Context.MODE_PRIVATE);
        String id = prefs.getString("dev_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("dev_id", id).apply();
        }
        return id;
    }

    /** The stand-in asks for no permission, so an answer changes nothing. */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}

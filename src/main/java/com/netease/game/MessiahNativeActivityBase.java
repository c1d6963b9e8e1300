package com.netease.game;

import android.app.Activity;
import android.os.Bundle;

/**
 * The game activity's base. It keeps the activity that was created last, for the plug-ins that
 * show their own windows over the game.
 */
public class MessiahNativeActivityBase extends Activity {

    private static Activity sActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;
    }

    public static Activity getActivity() {
        return sActivity;
    }
}

/*
 * Launches the activity once and checks its start-up effects in the recorded engine calls: every
 * listed plugin registers its class, the activity registers itself, and a layout change is
 * reported with the root view size, which must be non-zero. It also checks that the window keeps
 * the screen on and that the requested orientation is sensor landscape.
 */
package com.netease.game;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.WindowManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LaunchTest extends GameTest {

    @Test
    public void launchRegistersEveryPluginAndReportsTheLayout() throws Exception {
        Activity activity = Start.launch();

        assertTrue(activity instanceof MessiahNativeActivity);
        for (String plugin : new String[] { "MessiahNativeActivity", "Channel", "Dump", "Platform",
                "SystemInterface", "MessiahWebView", "CCChat", "CCLive", "Photo", "Photographer", "Sound",
                "Font", "Social", "Record", "NGPush" }) {
            // The plugin name is the assertion message, so a failure names the registration that
            // is missing.
            assertTrue(plugin, engine().contains(plugin + ".NativeRegisterClass()"));
        }
        assertTrue(engine().contains("MessiahNativeActivity.NativeRegisterActivity()"));
        assertTrue(engine().contains("MessiahNativeActivity.NativeOnGlobalLayoutChanged("
                + MessiahNativeActivity.getRootViewWidth() + ", " + MessiahNativeActivity.getRootViewHeight() + ", false)"));
        assertTrue(MessiahNativeActivity.getRootViewWidth() > 0);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }
}

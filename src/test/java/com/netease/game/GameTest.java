package com.netease.game;

import android.os.Looper;

import com.netease.messiah.SplashDialog;

import enginestub.EngineRecorder;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Each test is a new process on a new device: the activity's static state starts as the class
 * declares it, and the engine stand-in has recorded nothing yet.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {

    @Before
    public void newProcess() throws Exception {
        set(MessiahNativeActivity.class, "appFileDirectoryGuard", false);
        set(MessiahNativeActivity.class, "deviceInfoGuard", false);
        set(MessiahNativeActivity.class, "obbInit", false);
        set(MessiahNativeActivity.class, "obbMpkInit", false);
        set(MessiahNativeActivity.class, "obbMpkMainPath", null);
        set(MessiahNativeActivity.class, "obbMpkPatchPath", null);
        set(MessiahNativeActivity.class, "unzipAssetOnce", false);
        set(MessiahNativeActivity.class, "mOrientation", 4);
        set(MessiahNativeActivity.class, "rootViewWidth", 0);
        set(MessiahNativeActivity.class, "rootViewHeight", 0);
        set(MessiahNativeActivity.class, "alertdialog", null);
        set(MessiahNativeActivity.class, "alertStyle", 0);
        set(SplashDialog.class, "sDialog", null);
        EngineRecorder.clear();
    }

    /** Sets a static field, as the engine can through JNI. */
    protected static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static List<String> engine() {
        return EngineRecorder.calls();
    }
}

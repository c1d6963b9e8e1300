/*
 * Tests the camera plugin through its static camera loader: a camera2 path on the simulated camera
 * manager, and a camera1 loader put in that loader's place. The static preview and facing flags
 * are reset before and after each test because static state outlives the activity. Camera opens
 * run on the main looper, so each start, switch or resume is followed by idle() before the
 * loader's private camera and session fields are read.
 */
package com.netease.game;

import android.app.Activity;
import android.app.Instrumentation;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.media.ImageReader;
import android.util.Size;
import android.view.Surface;

import com.netease.messiah.Photographer;
import com.netease.messiah.camera.Camera1Loader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.*;

import static android.graphics.ImageFormat.YUV_420_888;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.getStaticField;

public class PhotographerTest extends GameTest {

    @Before
    @After
    public void noPreview() throws Exception {
        set(Photographer.class, "mFacingFront", false);
        set(Photographer.class, "mPreviewing", false);
    }

    @Test
    public void startSwitchPauseResumeAndStopTheCamera() throws Exception {
        Activity activity = Start.launch();
        ShadowCameraManager cameras = shadowOf(activity.getSystemService(CameraManager.class));
        cameras.addCamera("0", lens(CameraCharacteristics.LENS_FACING_BACK));
        cameras.addCamera("1", lens(CameraCharacteristics.LENS_FACING_FRONT));
        Object loader = getStaticField(Photographer.class, "mCameraLoader");
        Photographer photographer = Photographer.getInstance();
        Instrumentation android = ShadowInstrumentation.getInstrumentation();

        // A stop right after start, both before the looper runs, leaves no camera open.
        photographer.start(true, 640, 480);
        photographer.stop();
        idle();
        assertNull(getField(loader, "mCamera"));
        // Stop and start are called from another thread and both queued before the main looper
        // runs, so afterwards the front camera must be open.
        Thread game = new Thread(() -> { photographer.stop(); photographer.start(true, 640, 480); });
        game.start();
        game.join(); // the engine's stop and start, both queued before the UI thread runs either
        idle();
        CameraDevice front = camera(loader, "1");
        // Asked for 640 by 480 against sizes 320x180, 640x360 and 1280x720, the reader gets 640 by
        // 360.
        assertEquals(360, ((ImageReader) getField(loader, "mImageReader")).getHeight()); // nearest size
        // Pausing the activity closes the camera, and resuming opens it again as a new device.
        android.callActivityOnPause(activity);
        assertNull(getField(loader, "mCamera"));
        android.callActivityOnResume(activity);
        idle();
        assertNotSame(front, camera(loader, "1"));

        photographer.switchFace();
        idle();
        CameraDevice back = camera(loader, "0");
        // With the front camera removed, switching back to it leaves the open back camera as it
        // was.
        cameras.removeCamera("1");
        photographer.switchFace();
        idle();
        assertSame(back, camera(loader, "0"));

        // After stop, a pause and resume must not reopen the camera.
        photographer.stop();
        android.callActivityOnPause(activity);
        android.callActivityOnResume(activity);
        idle();
        assertNull(getField(loader, "mCamera"));
    }

    @Test
    public void camera1FrameReachesTheEngineWithItsSizeAndOrientation() throws Exception {
        Activity activity = Start.launch();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 90;
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // A device below API 21: Photographer's own listener on a Camera1Loader.
        Camera1Loader loader = new Camera1Loader(activity);
        // The listener is read from the loader the plugin already holds, so frames take the
        // plugin's usual route to the engine.
        loader.setOnPreviewFrameListener(getField(getStaticField(Photographer.class, "mCameraLoader"), "onPreviewFrame"));
        set(Photographer.class, "mCameraLoader", loader);

        // Asked for 600 by 400, the frame is reported at 640 by 480.
        Photographer.getInstance().start(true, 600, 400);
        // 460800 bytes is 640 * 480 * 1.5, one YUV frame of that size; a front camera at 90 with
        // the display rotated 90 is reported as 180.
        shadowOf((Camera) getField(loader, "mCamera")).invokePreviewCallback(new byte[460800]);
        assertTrue(engine().contains("Photographer.NativeOnPreviewFrame(460800 bytes, 640, 480, 180)"));
    }

    /**
     * Gives a camera three YUV output sizes, 320x180, 640x360 and 1280x720, and the given facing.
     */
    private static CameraCharacteristics lens(int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
        for (int width : new int[] { 320, 640, 1280 }) {
            sizes.addOutputSize(YUV_420_888, new Size(width, width * 9 / 16));
        }
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        return characteristics;
    }

    /** The open camera, its preview session configured. */
    private static CameraDevice camera(Object loader, String id) {
        // Asserts that the loader's open camera has that id and that its preview session is set.
        CameraDevice camera = getField(loader, "mCamera");
        assertEquals(id, camera.getId());
        assertNotNull(getField(loader, "mSession"));
        return camera;
    }
}

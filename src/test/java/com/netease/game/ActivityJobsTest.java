/*
 * Robolectric tests that start MessiahNativeActivity, drive its static jobs and lifecycle, and
 * check both the Android-side effects and the list engine() returns, written as Platform native
 * calls with their arguments. Shadows supply the sensors, storage volumes, display, memory,
 * package signature, vibrator and permission requests. ReflectionHelpers swaps static
 * collaborators (Photographer's camera loader, the activity's channel) and resets static guards so
 * the activity's choices can run again in one process. Each test starts from launch, which empties
 * the engine record left by start-up.
 */
package com.netease.game;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.*;
import android.os.storage.StorageManager;
import android.view.OrientationEventListener;

import com.netease.messiah.*;
import com.netease.messiah.camera.Camera2Loader;
import com.netease.push.utils.NotifyMessage;
import com.soundcloud.android.crop.Crop;

import enginestub.EngineRecorder;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.zip.*;

import static com.netease.game.MessiahNativeActivity.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.*;

public class ActivityJobsTest extends GameTest {

    /**
     * 262144 blocks of 4096 bytes make 1,073,741,824 bytes, one GiB.
     */
    static final int GIB = 262144; // blocks of ShadowStatFs.BLOCK_SIZE, 4096 bytes

    /**
     * Clearing after start-up keeps start-up's native calls out of each test's expected list.
     */
    static MessiahNativeActivity launch() throws Exception {
        MessiahNativeActivity a = (MessiahNativeActivity) Start.launch();
        EngineRecorder.clear();
        return a;
    }

    static ShadowSensorManager sensors() {
        return shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
    }

    /**
     * Registered before launch so the activity can find a light sensor when it starts listening.
     */
    static Sensor light() {
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        sensors().addSensor(light);
        return light;
    }

    /**
     * Decodes with the platform's default charset.
     */
    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /**
     * Total, free and available blocks are all set to blocks, and the directory is added as a
     * mounted volume, so the app-file-directory choice can see it with that much room.
     */
    static File volume(Context context, String name, int blocks) {
        File volume = new File(context.getCacheDir(), name);
        volume.mkdirs();
        ShadowStatFs.registerStats(volume, blocks, blocks, blocks);
        shadowOf((StorageManager) context.getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(
                new StorageVolumeBuilder(name, volume, name, UserHandle.SYSTEM, Environment.MEDIA_MOUNTED).build());
        return volume;
    }

    /**
     * Resets the static appFileDirectoryGuard before asking again, so each call is checked against
     * the storage state set just before it.
     */
    static String chooseAgain() throws Exception {
        set(MessiahNativeActivity.class, "appFileDirectoryGuard", false);
        return getAppFileDirectory();
    }

    /** Stored entries with an extra field, as in an mpk obb: each entry's data follows its local header. */
    static void zip(File file, String... namesAndTexts) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        // STORED entries need their size and CRC set before putNextEntry, or ZipOutputStream
        // throws ZipException.
        zip.setMethod(ZipOutputStream.STORED);
        // Arguments come in name and text pairs.
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            byte[] data = namesAndTexts[i + 1].getBytes();
            ZipEntry entry = new ZipEntry(namesAndTexts[i]);
            CRC32 crc = new CRC32();
            crc.update(data);
            entry.setSize(data.length);
            entry.setCrc(crc.getValue());
            // Four extra bytes in the local header put each entry's data after the name and the
            // extra field, so offsets looked up later must count the extra field.
            entry.setExtra(new byte[4]);
            zip.putNextEntry(entry);
            zip.write(data);
        }
        zip.close();
    }

    @Test
    public void lifecycleReachesCameraChannelSensorAndPush() throws Exception {
        light();
        MessiahNativeActivity a = launch();
        final List<String> seen = new ArrayList<>();
        set(Photographer.class, "mCameraLoader", new Camera2Loader(a) {
            public void onResume(int width, int height) { seen.add("camera resume " + width); }
            public void onPause() { seen.add("camera pause"); }
        });
        set(MessiahNativeActivity.class, "channel", new Channel(a) {
            public boolean isInitialized() { return true; }
            public void onResume() { seen.add("channel resume"); }
            public void OnPause() { seen.add("channel pause"); }
            public void onActivityResult(int code, int result, Intent data) { seen.add("channel result " + code); }
            public void onNewIntent(Intent intent) { seen.add("channel intent"); }
        });
        // Starts the camera with width 640, which becomes the first entry in seen.
        Photographer.instance.start(false, 640, 480);
        a.onPause();
        // Pausing must unregister the activity from the light sensor, and resuming must register
        // it again.
        assertFalse(sensors().hasListener(a));
        a.onResume();
        assertTrue(sensors().hasListener(a));
        // The crop result is expected to stay away from the channel; only request 77 appears in
        // seen.
        a.onActivityResult(Crop.REQUEST_CROP, 0, null);
        a.onActivityResult(77, 0, null);
        Intent push = new Intent();
        // A push message with title t, message m and extra e, which onNewIntent is expected to log
        // under the Messiah_NGPush_G99 tag.
        new NotifyMessage("t", "m", "e").putTo(push);
        a.onNewIntent(push);
        a.onConfigurationChanged(a.getResources().getConfiguration());
        Photographer.instance.stop();

        // Order matters: on pause the camera stops before the channel, and on resume the camera
        // restarts before the channel resumes.
        assertEquals(asList("camera resume 640", "camera pause", "channel pause", "camera resume 640",
                "channel resume", "channel result 77", "channel intent", "camera pause"), seen);
        // The only native call expected across all of the steps above.
        assertEquals(asList("Platform.SetScreenOrientation(4)"), engine());
        assertTrue(ShadowLog.getLogsForTag("Messiah_NGPush_G99").stream().anyMatch(l -> l.msg.equals("new intent title:t msg:m ext:e")));
        a.onPause();
        set(MessiahNativeActivity.class, "channel", new Channel(a));
        a.onResume();
        assertFalse(sensors().hasListener(a));
    }

    @Test
    public void deviceFactsComeFromTheDevice() throws Exception {
        MessiahNativeActivity a = launch();
        ShadowDisplay display = shadowOf(a.getWindowManager().getDefaultDisplay());
        display.setXdpi(200);
        display.setYdpi(301);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 300000000;
        ShadowActivityManager activities = shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE));
        activities.setMemoryInfo(memory);
        ShadowStatFs.registerStats(getAppFileDirectory(), 100, 10, 5);
        byte[] cert = { 1, 2, 3 };
        shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).signatures =
                new Signature[] { new Signature(cert) };
        shadowOf(a).setInMultiWindowMode(true);
        // Expected values come from the host's /proc/cpuinfo: Hardware from a line containing
        // "Hardware", otherwise empty, and CPU from the text after the first colon of the first
        // line.
        String hardware = "", cpu[] = read(new File("/proc/cpuinfo")).split("\n");
        for (String line : cpu) if (line.contains("Hardware")) hardware = line.split(":")[1];

        assertEquals(Build.MODEL, getDeviceInfo("model"));
        assertEquals(hardware, getDeviceInfo("Hardware"));
        assertEquals(cpu[0].split(":")[1], getDeviceInfo("CPU"));
        // Each GL query is expected to return the literal "unknow".
        for (String gl : new String[] { "gl_renderer", "gl_vendor", "gl_version", "gpu" }) assertEquals("unknow", getDeviceInfo(gl));
        assertEquals("", getDeviceInfo("battery"));
        assertEquals(251, getDensityDpi());
        assertEquals(300000000, getAvailableMemory());
        // 3 << 30 is 3,221,225,472, past Integer.MAX_VALUE of 2,147,483,647, so getAvailableMemory
        // is expected to report the int maximum.
        memory.availMem = 3L << 30; // past an int
        activities.setMemoryInfo(memory);
        assertEquals(Integer.MAX_VALUE, getAvailableMemory());
        assertEquals(20, getAvailableSize());
        // Follows the multi-window flag set on the shadow above.
        assertTrue(isGameInMultiWindowMode());
        assertEquals("com.netease.skzdhlr", getPackageIdentifier());
        // Expected as the Base64 of the SHA-1 of the signing certificate's bytes, ending in a
        // newline.
        assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(cert)) + "\n", getSignature());
    }

    @Test
    public void appFileDirectoryIsChosenRecordedAndGivenToPhoto() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File external = app.getExternalFilesDir(null);
        // External storage gets one GiB total and free but one block less available; sd1 gets 3
        // GiB and sd2 2 GiB.
        ShadowStatFs.registerStats(external, GIB, GIB, GIB - 1);
        File roomiest = new File(volume(app, "sd1", 3 * GIB), app.getPackageName());
        volume(app, "sd2", 2 * GIB);
        MessiahNativeActivity a = launch();

        // The roomiest volume wins, with the package name appended as a subdirectory.
        assertEquals(roomiest.getPath(), getAppFileDirectory());
        // Photo picks up the chosen directory for its capture folder.
        assertEquals(roomiest + "/LocalData/capture_img", getField(Photo.getInstance(), "m_pick_root"));
        // Even with external storage at a full GiB available, sd1's 3 GiB still wins.
        ShadowStatFs.registerStats(external, GIB, GIB, GIB);
        assertEquals(roomiest.getPath(), chooseAgain());
        assertTrue(roomiest.delete());
        // Once sd1's package directory is gone, external storage is chosen and written to the
        // messiah_app_file_directory file.
        assertEquals(external.getPath(), chooseAgain());
        assertEquals(external.getPath(), read(new File(a.getFilesDir(), "messiah_app_file_directory")));
        ShadowEnvironment.setExternalStorageRemovable(Environment.getExternalStorageDirectory(), true);
        // Removable external storage is passed over for the internal files directory.
        assertEquals(a.getFilesDir().getPath(), chooseAgain());
    }

    @Test
    public void assetsAreCopiedOutOfTheApk() throws Exception {
        MessiahNativeActivity a = launch();
        String dir = getAppFileDirectory();
        File copied = new File(dir, "Data/a.txt");
        File stamp = new File(a.getFilesDir(), "messiah_unzip_tag");
        // Without unzipAssetOnce, the copy writes no stamp.
        unzipAssets();
        assertFalse(stamp.exists());
        set(MessiahNativeActivity.class, "unzipAssetOnce", true);
        // A stamp holding a different version forces a fresh copy, which then writes the current
        // version.
        Files.write(stamp.toPath(), "1.0.42".getBytes());
        assertTrue(copied.delete());
        unzipAssets();
        unzipItem("Engine");
        unzipFile("TotalPackage/Script/main.txt");
        unzipPackageFile("Script/main.txt");
        // A missing package file is reported to the engine with false.
        unzipPackageFile("Script/none.txt");

        for (String path : new String[] { "Data/a.txt", "Data/sub/b.txt", "Engine/Config/Built.version", "TotalPackage/Script/main.txt" }) {
            // Each copied file must match its source under src/test/assets.
            assertEquals(read(new File("src/test/assets", path)), read(new File(dir, path)));
        }
        // unzipPackageFile writes under LocalData/Patch with the TotalPackage prefix dropped.
        assertEquals("print('patch')\n", read(new File(dir, "LocalData/Patch/Script/main.txt")));
        assertEquals(asList("Platform.OnFileUnzipped(Script/main.txt, true)",
                "Platform.OnFileUnzipped(Script/none.txt, false)"), engine());
        assertEquals("1.0.43-test", read(stamp));
        assertTrue(copied.delete());
        // With the stamp now matching, unzipAssets copies nothing, so the deleted file stays gone.
        unzipAssets();
        assertFalse(copied.exists());
    }

    @Test
    public void obbFilesAreUnzippedAndMpkEntriesLocated() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MessiahNativeActivity a = launch();
        File obbs = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + a.getPackageName());
        obbs.mkdirs();
        File main = new File(obbs, "main.1." + a.getPackageName() + ".obb");
        // Only the main obb holds Resources.mpkinfo.
        zip(main, "Resources.mpkinfo", "mpk", "TotalPackage/Script/m.txt", "main");
        zip(new File(obbs, "patch.2." + a.getPackageName() + ".obb"), "TotalPackage/Script/p.txt", "patch");

        // The boolean picks the patch obb; p.txt exists only there, so asking the main obb for it
        // reports false.
        unzipObbFile("Script/m.txt", false);
        unzipObbFile("Script/p.txt", true);
        unzipObbFile("Script/p.txt", false);
        assertEquals(asList("Platform.OnFileUnzipped(Script/m.txt, true)", "Platform.OnFileUnzipped(Script/p.txt, true)",
                "Platform.OnFileUnzipped(Script/p.txt, false)"), engine());
        // Extracted entries land under LocalData/Patch with TotalPackage dropped.
        assertEquals("main", read(new File(getAppFileDirectory(), "LocalData/Patch/Script/m.txt")));
        ZipFile[] opened = { getStaticField(MessiahNativeActivity.class, "mainObbFile"),
                getStaticField(MessiahNativeActivity.class, "patchObbFile") };
        // finishUnzip must close both ZipFiles; size() on a closed ZipFile throws
        // IllegalStateException.
        finishUnzip();
        for (ZipFile obb : opened) try {
            obb.size();
            fail();
        } catch (IllegalStateException closed) {
        }

        // Only the obb holding Resources.mpkinfo counts as an mpk; the patch obb gives false and
        // an empty path.
        assertTrue(obbMpkExists(false));
        assertFalse(obbMpkExists(true));
        assertEquals(main.getPath(), obbMpkGetFilePath(false));
        assertEquals("", obbMpkGetFilePath(true));
        // Offset and size point at the stored bytes inside the obb file itself, which the check
        // reads back directly.
        int at = (int) obbMpkGetFileOffset("TotalPackage/Script/m.txt", false);
        int size = (int) obbMpkGetFileSize("TotalPackage/Script/m.txt", false);
        assertEquals("main", new String(Files.readAllBytes(main.toPath()), at, size));
        // An entry absent from the main obb gives -1 for both offset and size.
        assertEquals(-1, obbMpkGetFileOffset("TotalPackage/Script/p.txt", false));
        assertEquals(-1, obbMpkGetFileSize("TotalPackage/Script/p.txt", false));
    }

    @Test
    public void permissionsAreAskedAndAnswersReachTheEngine() throws Exception {
        MessiahNativeActivity a = launch();
        // The short name maps to android.permission.CAMERA, requested with code 1.
        requestPermission("CAMERA");
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertArrayEquals(new String[] { Manifest.permission.CAMERA }, asked.requestedPermissions);
        // Code 1 forwards the denial as CAMERA with -1.
        a.onRequestPermissionsResult(1, asked.requestedPermissions, new int[] { -1 });
        // Code 2 with empty arrays is expected to report STORAGE with -999.
        a.onRequestPermissionsResult(2, new String[0], new int[0]);
        // Code 9 is expected to send nothing to the engine.
        a.onRequestPermissionsResult(9, asked.requestedPermissions, new int[] { 0 });
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Once the permission is granted, asking again reports the full permission name with 0.
        requestPermission("CAMERA");

        assertEquals(asList("Platform.OnRequestPermissionsResult(CAMERA, -1)",
                "Platform.OnRequestPermissionsResult(STORAGE, -999)",
                "Platform.OnRequestPermissionsResult(android.permission.CAMERA, 0)"), engine());
        // queryPermission accepts both the short and the full name; RECORD is not granted.
        assertTrue(queryPermission("CAMERA"));
        assertTrue(queryPermission(Manifest.permission.CAMERA));
        assertFalse(queryPermission("RECORD"));
    }

    @Test
    public void vibratePlaysThePatternOnce() throws Exception {
        MessiahNativeActivity a = launch();
        ShadowVibrator vibrator = shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE));
        // A pattern with a non-digit token starts no vibration.
        vibrate("0 2OO");
        assertFalse(vibrator.isVibrating());
        vibrate("0 200 100 200");
        assertArrayEquals(new long[] { 0, 200, 100, 200 }, vibrator.getPattern());
        // A repeat index of -1 means the pattern plays once.
        assertEquals(-1, vibrator.getRepeat());
    }

    @Test
    public void orientationChangesAndLightReachTheEngine() throws Exception {
        Sensor light = light();
        launch();
        OrientationEventListener listener = getStaticField(MessiahNativeActivity.class, "mOrientationListener");
        // Eight angles yield only three engine calls, so five of these angles are expected to send
        // nothing.
        for (int degrees : new int[] { 270, 90, 120, 180, -1, 300, 0, 100 }) listener.onOrientationChanged(degrees);
        // A 42.5 lux reading is expected to reach OnIlluminanceChanged unchanged.
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] { 42.5f }).build());
        assertEquals(asList("Platform.SetScreenOrientation(3)", "Platform.SetScreenOrientation(4)",
                "Platform.SetScreenOrientation(3)", "Platform.OnIlluminanceChanged(42.5)"), engine());
        // The last orientation sent, 3, is the one kept.
        assertEquals(3, getScreenOrientation());
    }
}

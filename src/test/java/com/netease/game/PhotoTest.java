/*
 * Tests the photo plugin's pick, capture and crop flow on a launched activity whose app file
 * directory is created first. Selecting shows a source chooser. Its buttons start a picker or a
 * camera capture, and that result starts the crop activity, which writes to a file named cropped
 * in the cache. The crop result is scaled within the plugin's maximum clip size, saved as a
 * numbered JPEG under LocalData/capture_img, and reported to the engine with path, width and
 * height. Test images are blank bitmaps, and saved quality is checked by comparing JPEG
 * quantization tables.
 */
package com.netease.game;

import android.app.*;
import android.content.Intent;
import android.graphics.*;
import android.net.Uri;

import com.netease.messiah.Photo;
import com.soundcloud.android.crop.*;

import org.junit.Test;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

import static android.app.Activity.RESULT_OK;
import static android.app.AlertDialog.*;
import static android.provider.MediaStore.*;
import static com.netease.game.MessiahNativeActivity.getAppFileDirectory;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PhotoTest extends GameTest {

    private MessiahNativeActivity activity;

    @Test
    public void libraryPickIsCroppedScaledAndReported() throws Exception {
        // A square selection crops at 1:1. The 2400 square is scaled to the 1024 limit, and
        // quality 100 * (1 - 0.3 * 1) = 70 is the low end of the area formula, reached at the full
        // limit area.
        start().setMaxClipSize(1024, 1024);
        AlertDialog dialog = select(true);
        assertEquals("Choose a picture", shadowOf(dialog).getTitle());
        dialog.getButton(BUTTON_NEUTRAL).performClick();
        idle();
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Crop.REQUEST_PICK, pick.requestCode);

        Uri source = jpeg("source.jpg", 3000, 2000);
        shadowOf(activity).receiveResult(pick.intent, RESULT_OK, new Intent().setData(source));
        IntentForResult crop = cropStarted(source, 1, 1);
        // The crop activity's result is simulated by writing a file under the cropped name.
        Uri cropped = jpeg("cropped", 2400, 2400);
        shadowOf(activity).receiveResult(crop.intent, RESULT_OK, new Intent().putExtra(EXTRA_OUTPUT, cropped));
        assertPhoto("photo-2.jpg", 1024, 1024, 70);
        // The intermediate cropped file is deleted once the photo is saved.
        assertFalse(new File(cropped.getPath()).exists());
    }

    @Test
    public void cameraCaptureThroughTheProviderToACropOfItsAspect() throws Exception {
        Photo photo = start();
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(ACTION_IMAGE_CAPTURE),
                ShadowResolveInfo.newResolveInfo("Camera", "camera", "camera.Capture"));
        // A non-square selection's positive button starts a capture, which needs an app that
        // resolves the capture intent, registered above.
        select(false).getButton(BUTTON_POSITIVE).performClick();
        idle();
        IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        // The capture request code is the absolute hash of the plugin instance, and the output URI
        // goes through the app's file provider.
        assertEquals(Math.abs(photo.hashCode()), capture.requestCode);
        Uri output = capture.intent.getParcelableExtra(EXTRA_OUTPUT);
        assertEquals("com.netease.skzdhlr.provider", output.getAuthority());

        // Writing a 300 by 200 JPEG to the output URI plays the camera app; with a non-square
        // selection the crop keeps the image's 300:200 aspect.
        compress(activity.getContentResolver().openOutputStream(output), 300, 200, 90); // the camera app
        shadowOf(activity).receiveResult(capture.intent, RESULT_OK, null);
        cropStarted(output, 300, 200);
    }

    @Test
    public void scaledIntoTheLimitsWithItsAspectAndQualityByArea() throws Exception {
        start().setMaxClipSize(800, 600);
        // The crop result is passed straight to onActivityResult. 1000 by 500 is limited by the
        // width of 800, giving 800 by 400 at the same 2:1 aspect.
        activity.onActivityResult(Crop.REQUEST_CROP, RESULT_OK, new Intent().putExtra(EXTRA_OUTPUT, jpeg("cropped", 1000, 500)));
        // 100 * (1 - 0.3 * (800 * 400 - 256 * 256) / (800 * 600 - 256 * 256)) = 81.6
        assertPhoto("photo-1.jpg", 800, 400, 81);
    }

    @Test
    public void emptyBeforeTheDirectoryNothingOnCancelOrCropError() throws Exception {
        activity = (MessiahNativeActivity) Start.launch();
        // Before getAppFileDirectory has run, selecting shows no dialog and reports an empty path
        // with 0 by 0.
        assertNull(select(true));
        assertEquals(Arrays.asList("Photo.OnGetPhotoPathCallback(, 0, 0)"), photoCalls());

        getAppFileDirectory();
        // Once the directory exists, the negative button and a crop error each report nothing, so
        // the count stays at the one earlier call.
        select(true).getButton(BUTTON_NEGATIVE).performClick();
        idle();
        activity.onActivityResult(Crop.REQUEST_CROP, Crop.RESULT_ERROR, new Intent().putExtra("error", new Exception()));
        assertEquals(1, photoCalls().size());
        // A request code the plugin does not own is not claimed: onActivityResult returns false.
        assertFalse(Photo.getInstance().onActivityResult(0x5348, RESULT_OK, null)); // the channel's share
    }

    private Photo start() throws Exception {
        activity = (MessiahNativeActivity) Start.launch();
        getAppFileDirectory();
        return Photo.getInstance();
    }

    private static AlertDialog select(boolean asSquare) {
        Photo.getInstance().selectPhoto(asSquare);
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<String> photoCalls() {
        return engine().stream().filter(c -> c.startsWith("Photo.OnGet")).toList();
    }

    /**
     * Checks the crop intent: crop request code, the crop activity, the source as data, output at
     * cache/cropped, and the aspect extras.
     */
    private IntentForResult cropStarted(Uri source, int aspectX, int aspectY) {
        IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        Intent intent = crop.intent;
        assertEquals(Crop.REQUEST_CROP, crop.requestCode);
        assertEquals(CropImageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(source, intent.getData());
        assertEquals(Uri.fromFile(new File(activity.getCacheDir(), "cropped")), Crop.getOutput(intent));
        assertEquals(aspectX + ":" + aspectY, intent.getIntExtra("aspect_x", 0) + ":" + intent.getIntExtra("aspect_y", 0));
        return crop;
    }

    private Uri jpeg(String name, int width, int height) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        compress(new FileOutputStream(file), width, height, 90);
        return Uri.fromFile(file);
    }

    /**
     * Encodes a blank bitmap of that size as JPEG at the given quality, then closes the stream.
     */
    private static void compress(OutputStream out, int width, int height, int quality) throws IOException {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, out);
        out.close();
    }

    /** Reported, of that size, with the JPEG quantization table of that quality. */
    private static void assertPhoto(String name, int width, int height, int quality) throws Exception {
        File photo = new File(getAppFileDirectory(), "LocalData/capture_img/" + name);
        assertEquals(Arrays.asList("Photo.OnGetPhotoPathCallback(" + photo + ", " + width + ", " + height + ")"), photoCalls());
        Bitmap bitmap = BitmapFactory.decodeFile(photo.getPath());
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
        ByteArrayOutputStream reference = new ByteArrayOutputStream();
        // An 8 by 8 reference at the expected quality gives the table to compare, since the
        // encoder's table follows the quality setting and not the image content.
        compress(reference, 8, 8, quality);
        assertEquals(dqt(reference.toByteArray()), dqt(Files.readAllBytes(photo.toPath())));
    }

    /**
     * Returns the first quantization-table segment: the FF DB marker, two length bytes, one
     * precision-and-id byte and 64 table bytes, 69 in all. ISO-8859-1 maps each byte to one char,
     * so string indices equal byte offsets.
     */
    private static String dqt(byte[] jpeg) {
        String s = new String(jpeg, ISO_8859_1);
        int i = s.indexOf("\u00ff\u00db");
        return s.substring(i, i + 69);
    }
}

/*
 * Checks the patcher UI that the activity's static methods drive: a hint dialog that can gain a
 * repair button, and alerts whose style decides their buttons and whether they can be cancelled.
 * Each show call is posted, so the tests run the main looper before reading the latest dialog.
 * Engine callbacks are checked in the recorded calls.
 */
package com.netease.game;

import android.app.*;
import android.content.res.Configuration;
import android.view.View;
import android.widget.TextView;

import com.netease.messiah.*;

import org.junit.Test;
import org.robolectric.shadows.*;

import java.util.Arrays;

import static android.app.AlertDialog.*;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static com.netease.game.MessiahNativeActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PatcherTest extends GameTest {

    @Test
    public void hintAndRepairScreen() throws Exception {
        MessiahNativeActivity activity = (MessiahNativeActivity) Start.launch();
        showPatcherHint("Checking files", "42%");
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Checking files 42%", text(dialog));
        View repair = dialog.findViewById(R.id.messiah_splash_repair);
        assertEquals(View.GONE, repair.getVisibility());

        showPatcherRepair("Files are damaged");
        idle();
        // The repair screen reuses the hint dialog instead of opening a new one.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        // text() joins hint and progress with a space, so a repair message with no progress ends
        // in a trailing space.
        assertEquals("Files are damaged ", text(dialog));
        assertEquals(View.VISIBLE, repair.getVisibility());
        repair.performClick();
        assertTrue(engine().contains("Platform.OnPatcherRepair()"));

        // The window is shrunk first, so the landscape change must itself set the height back to
        // MATCH_PARENT.
        dialog.getWindow().setLayout(10, 10);
        Configuration landscape = new Configuration();
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        activity.onConfigurationChanged(landscape);
        assertEquals(MATCH_PARENT, dialog.getWindow().getAttributes().height);
    }

    @Test
    public void alertStylesButtonsAndClose() throws Exception {
        Start.launch();
        setPatcherAlertStyle(0);
        AlertDialog first = alert("Download 30 MB?");
        assertEquals("Download 30 MB?", shadowOf(first).getMessage());
        AlertDialog second = alert("Download 31 MB?");
        // Showing a second alert dismisses the first.
        assertFalse(first.isShowing());
        // In style 0 the negative button reports 0; in style 1 it is hidden, the alert cannot be
        // cancelled, and the positive button reports 1.
        second.getButton(BUTTON_NEGATIVE).performClick();

        setPatcherAlertStyle(1);
        AlertDialog third = alert("Network error");
        assertEquals(View.GONE, third.getButton(BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(third).isCancelable());
        third.getButton(BUTTON_POSITIVE).performClick();
        AlertDialog fourth = alert("Retry?");
        // closePatcherAlert dismisses the open alert without a callback, so only two alert
        // callbacks are recorded.
        closePatcherAlert();
        idle();
        assertFalse(fourth.isShowing());
        assertEquals(Arrays.asList("Platform.OnPatcherAlert(0)", "Platform.OnPatcherAlert(1)"),
                engine().stream().filter(c -> c.startsWith("Platform.OnPatcherAlert")).toList());
    }

    /**
     * Every alert is shown with the title Patch, which this helper checks before returning the
     * dialog.
     */
    private static AlertDialog alert(String message) {
        showPatcherAlert(message, "Patch");
        idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Patch", shadowOf(alert).getTitle());
        return alert;
    }

    private static String text(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.messiah_splash_hint)).getText() + " "
                + ((TextView) dialog.findViewById(R.id.messiah_splash_progress)).getText();
    }
}

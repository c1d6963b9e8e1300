package com.netease.messiah;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.game.MessiahNativeActivityBase;

import java.io.File;

/**
 * The patcher's full-screen window over the game: a splash image, a hint, a progress text and a
 * repair button whose click goes to the activity's onClickPatchRepair.
 */
public class SplashDialog {

    // The patcher may put its own splash image here, under the app file directory.
    private static final String SPLASH_IMAGE = "splash.png";

    private static String sAppFileDirectory;
    private static Dialog sDialog;

    public static void initPath(String appFileDirectory) {
        sAppFileDirectory = appFileDirectory;
    }

    public static void showPatcherHint(String tip, String progress) {
        Dialog dialog = show();
        ((TextView) dialog.findViewById(R.id.messiah_splash_hint)).setText(tip);
        ((TextView) dialog.findViewById(R.id.messiah_splash_progress)).setText(progress);
        dialog.findViewById(R.id.messiah_splash_repair).setVisibility(View.GONE);
    }

    public static void showPatcherRepair(String tip) {
        Dialog dialog = show();
        ((TextView) dialog.findViewById(R.id.messiah_splash_hint)).setText(tip);
        ((TextView) dialog.findViewById(R.id.messiah_splash_progress)).setText("");
        dialog.findViewById(R.id.messiah_splash_repair).setVisibility(View.VISIBLE);
    }

    public static void onConfigurationChanged(Activity activity) {
        if (sDialog != null && sDialog.isShowing()) {
            fillScreen(sDialog);
        }
    }

    /** Shows the dialog on the game activity unless it is showing already. */
    private static Dialog show() {
        if (sDialog == null || !sDialog.isShowing()) {
            Activity activity = MessiahNativeActivityBase.getActivity();
            sDialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
            sDialog.setContentView(R.layout.messiah_splash);
            File image = new File(sAppFileDirectory, SPLASH_IMAGE);
            if (image.isFile()) {
                ((ImageView) sDialog.findViewById(R.id.messiah_splash_image))
                        .setImageBitmap(BitmapFactory.decodeFile(image.getPath()));
            }
            sDialog.show();
            fillScreen(sDialog);
        }
        return sDialog;
    }

    private static void fillScreen(Dialog dialog) {
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}

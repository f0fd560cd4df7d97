package com.lorrabex.player;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Test helpers: fresh preferences, views found by their text, the latest dialog and toast. */
final class Ui {
    private Ui() {}

    /** Prefs keeps one instance per run; a test that drops it reads its own application's preferences. */
    static void freshPrefs() { ReflectionHelpers.setStaticField(Prefs.class, "instance", null); }

    static TextView find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    static Dialog dialog() { return ShadowDialog.getLatestDialog(); }

    static String dialogTitle() { return Shadows.shadowOf((android.app.AlertDialog) dialog()).getTitle().toString(); }

    /** Clicks the view with this text in the latest dialog, then lets the app settle. */
    static void tap(String text) { tap(dialog(), text); }

    static void tap(Dialog d, String text) {
        find(d.getWindow().getDecorView(), text).performClick();
        Start.settle();
    }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** Copies the sample media into dir and serves it as the phone's media store. */
    static void sampleMedia(java.io.File dir) throws java.io.IOException {
        for (String n : new String[]{"trip_360.mp4", "street.mp4", "pano_360.png", "photo.png"})
            java.nio.file.Files.copy(new java.io.File("src/test/resources/media", n).toPath(), new java.io.File(dir, n).toPath());
        media.FolderMediaStore.install(dir);
    }

    /** The media-store uri under which the stand-in serves the file of this name. */
    static android.net.Uri mediaUri(String name, boolean image) {
        return android.net.Uri.withAppendedPath(image ? android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(media.FolderMediaStore.idOf(new java.io.File(name))));
    }
}

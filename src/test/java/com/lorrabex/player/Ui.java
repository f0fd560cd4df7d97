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
}

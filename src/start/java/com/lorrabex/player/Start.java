/*
 * The start: runs MainActivity through Robolectric on a folder of media files (-Dmedia=DIR) as a
 * phone would, accepts the privacy gate and grants the permission request the activity made,
 * and prints what the screen shows. With -Dtap=N it then taps grid item N and prints the player.
 */
package com.lorrabex.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Runs as a Robolectric test so that the activity, dialogs and main looper are shadowed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Lets worker threads finish and runs what they posted to the main thread. */
    static void settle() {
        // Twenty rounds of a 50 ms sleep, then draining the main looper, give workers about one
        // second in total.
        for (int i = 0; i < 20; i++) {
            try { Thread.sleep(50); } catch (InterruptedException ignored) {}
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void print(String screen, View v) {
        System.out.println("== " + screen + " ==");
        walk(v);
    }

    private static void walk(View v) {
        // An invisible view is skipped along with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText());
        // The grid is printed from its adapter rather than its child views, so every item appears
        // even if it is not laid out. Its children are not walked.
        if (v instanceof GridView) {
            VideoAdapter a = (VideoAdapter) ((GridView) v).getAdapter();
            for (int i = 0; i < a.getCount(); i++) {
                VideoItem it = a.getItemAt(i);
                System.out.println("  [" + i + "] " + it.title + " | " + it.metaText() + " | "
                        + (it.isImage ? "图片" : VideoItem.formatTime(it.durationMs)) + " | " + it.tagText());
            }
            return;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i));
    }

    @Test
    public void run() {
        // The media property must be set, because new File(null) throws a NullPointerException.
        media.FolderMediaStore.install(new File(System.getProperty("media")));
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The most recent dialog is taken to be the privacy gate and must be an AlertDialog.
        AlertDialog gate = (AlertDialog) ShadowDialog.getLatestDialog();
        if (gate != null && gate.isShowing()) {
            Button agree = gate.getButton(AlertDialog.BUTTON_POSITIVE);
            System.out.println("== 隐私门 == " + Shadows.shadowOf(gate).getTitle() + " → " + agree.getText());
            agree.performClick();
            settle();
        }
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(main).getLastRequestedPermission();
        if (asked != null) {
            String[] perms = asked.requestedPermissions;
            // Granting on the application shadow makes permission checks pass. Robolectric does
            // not answer the request itself, so the callback is delivered by hand.
            Shadows.shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(perms);
            int[] granted = new int[perms.length];
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            main.onRequestPermissionsResult(asked.requestCode, perms, granted);
        }
        settle();
        print("媒体库", main.getWindow().getDecorView());

        // Without a tap value the run stops after the library screen.
        String tap = System.getProperty("tap");
        if (tap == null || tap.isEmpty()) return;
        GridView grid = main.findViewById(R.id.grid);
        int pos = Integer.parseInt(tap);
        // Clicks with a null view at position pos. The resulting intent is what launches the
        // player below.
        grid.performItemClick(null, pos, grid.getAdapter().getItemId(pos));
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        Activity player = Robolectric.buildActivity(PlayerActivity.class, next).setup().get();
        settle();
        print("播放器", player.getWindow().getDecorView());
    }
}

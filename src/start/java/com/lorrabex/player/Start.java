/*
 * The start: runs MainActivity through Robolectric on a folder of media files (-Dmedia=DIR) as a
 * phone would, accepts the privacy gate and the media permission request as a user who agrees,
 * and prints what the screen shows. With -Dtap=N it then taps grid item N and prints the player.
 */
package com.lorrabex.player;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Lets worker threads finish and runs what they posted to the main thread. */
    static void settle() {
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
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText());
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
        media.FolderMediaStore.install(new File(System.getProperty("media")));
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog gate = (AlertDialog) ShadowDialog.getLatestDialog();
        if (gate != null && gate.isShowing()) {
            System.out.println("== 隐私门 == " + Shadows.shadowOf(gate).getTitle() + " → 同意并继续");
            gate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        String[] perms = {Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES};
        Shadows.shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(perms);
        main.onRequestPermissionsResult(10, perms,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        settle();
        print("媒体库", main.getWindow().getDecorView());

        String tap = System.getProperty("tap");
        if (tap == null || tap.isEmpty()) return;
        GridView grid = main.findViewById(R.id.grid);
        int pos = Integer.parseInt(tap);
        grid.performItemClick(null, pos, grid.getAdapter().getItemId(pos));
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        Activity player = Robolectric.buildActivity(PlayerActivity.class, next).setup().get();
        settle();
        print("播放器", player.getWindow().getDecorView());
    }
}

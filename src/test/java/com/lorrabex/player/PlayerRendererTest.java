/*
 * Checks the renderer's uniforms directly: open builds a VR player for a media uri with the given
 * title, takes its private renderer by reflection, runs the surface callbacks at 1600x800 and
 * idles the main looper; frame draws once and returns what GlRecorder captured for one uniform.
 */
package com.lorrabex.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.lorrabex.player.gl.VrRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlRecorder.class)
public class PlayerRendererTest {

    private VrRenderer open(String title) throws Exception {
        Intent i = new Intent().setData(Uri.parse("content://media/external/video/media/1"))
                .putExtra("title", title).putExtra("vr", true);
        PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class, i).setup().get();
        java.lang.reflect.Field f = PlayerActivity.class.getDeclaredField("renderer");
        f.setAccessible(true);
        VrRenderer r = (VrRenderer) f.get(a);
        r.onSurfaceCreated(null, null);
        r.onSurfaceChanged(null, 1600, 800);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return r;
    }

    private static float[] frame(VrRenderer r, String uniform) {
        r.onDrawFrame(null);
        return GlRecorder.uniforms.get(uniform);
    }

    @Test
    public void stereoHalfSetsCropIpdShiftAndFisheyeCircle() throws Exception {
        VrRenderer r = open("trip_360_sbs.mp4");   // detected: 360° side by side
        // The four uCrop values act as x scale, y scale, x offset and y offset: side by side takes
        // the left half, and the swap moves the offset to 0.5.
        assertArrayEquals(new float[]{0.5f, 1, 0, 0}, frame(r, "uCrop"), 0);
        r.setEyeSwap(true);
        assertArrayEquals(new float[]{0.5f, 1, 0.5f, 0}, frame(r, "uCrop"), 0);
        r.setFlipY(true);
        // Flipping Y negates the y scale and sets its offset to 1.
        assertArrayEquals(new float[]{0.5f, -1, 0.5f, 1}, frame(r, "uCrop"), 0);
        r.setStereo(2);   // top-bottom: the swapped eye takes the bottom half
        r.setFlipY(false);
        assertArrayEquals(new float[]{1, 0.5f, 0, 0}, frame(r, "uCrop"), 0);
        r.setVideoSize(3840, 1920);   // fisheye circle: inscribed in the half's shorter side
        r.setProjection(3);
        // In 3840x1920 top-bottom each half is 3840x960 and the inscribed circle's radius is 480:
        // 0.125 of the half's width and 0.5 of its height; side by side, halves of 1920x1920 give
        // 960, 0.5 both ways.
        assertArrayEquals(new float[]{0.125f, 0.5f}, frame(r, "uFish"), 0);
        r.setStereo(1);
        assertArrayEquals(new float[]{0.5f, 0.5f}, frame(r, "uFish"), 0);
        r.setEye(2); r.setIpd(63);   // dual eye: the IPD shifts a side-by-side source only
        float[] even = frame(r, "uMvp");
        r.setIpd(73);
        assertFalse(Arrays.equals(even, frame(r, "uMvp")));
        r.setStereo(2);
        assertArrayEquals(even, frame(r, "uMvp"), 0);
    }

    @Test
    public void fovFitDragAndColourChangeWhatIsDrawn() throws Exception {
        VrRenderer r = open("street.mp4");
        r.setProjection(0);   // flat screen
        // Flat screen at the starting FOV; the FOV change alone must alter the matrix.
        float[] base = frame(r, "uMvp");
        r.setFov(100);
        assertFalse(Arrays.equals(base, frame(r, "uMvp")));
        r.setTracker(null);   // manual view: a drag turns it
        r.drag(200, 0);
        float[] turned = frame(r, "uMvp");
        r.setFitMode(2);   // contain: head-locked, the drag no longer turns the screen
        float[] locked = frame(r, "uMvp");
        r.drag(200, 0);
        assertArrayEquals(locked, frame(r, "uMvp"), 0);
        assertFalse(Arrays.equals(turned, locked));
        r.setCurvature(50);
        // Curvature 50 comes out as π/2 in uScreen's third value.
        assertEquals((float) Math.PI / 2, frame(r, "uScreen")[2], 1e-6);
        r.setContrast(150); r.setSaturation(0); r.setHue(180);
        // uColor carries contrast as a factor (150 → 1.5), saturation 0 as 0 and hue 180 as π
        // radians.
        assertArrayEquals(new float[]{1.5f, 0, (float) Math.PI}, frame(r, "uColor"), 1e-6f);
    }
}

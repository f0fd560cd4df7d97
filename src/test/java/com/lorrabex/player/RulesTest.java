package com.lorrabex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private static String kind(String name) {
        VrContent c = VrContent.detect(name, true);
        return c == null ? null : c.projection + "/" + c.stereo + "/" + c.lensFov;
    }

    @Test
    public void detectsContentFromNames() {
        assertEquals("3/1/200", kind("clip_mkx200.mp4"));     // fisheye without 180 → 200
        assertEquals("3/2/220", kind("Dive_Fisheye220_TB.mp4"));
        assertEquals("2/2/180", kind("city_360_tb.mp4"));    // top-bottom outranks side-by-side
        assertEquals("1/1/180", kind("concert_180_sbs.mp4"));
        assertEquals("2/1/180", kind("house_tour_360_sbs.mp4"));   // "ou" inside a word is no layout
        assertEquals("2/2/180", kind("beach 360 OU.mp4"));
        assertEquals("2/0/180", kind("PANO 360.jpg"));
        assertNull(kind("holiday.mp4"));                       // unknown: left to the user
        assertEquals("平面 2D", VrContent.detect("holiday.mp4", false).label);
        assertEquals(5, VrContent.indexOf(3, 1, 200));
        assertEquals(-1, VrContent.indexOf(2, 2, 180));
    }

    @Test
    public void pickedEntriesSurviveTheStoreAndBadOnesAreDropped() {
        Context ctx = RuntimeEnvironment.getApplication();
        VideoItem it = new VideoItem();
        it.uri = Uri.parse("content://docs/document/7");
        it.title = "two\nlines.png";
        it.isImage = true;
        it.sizeBytes = 1234;
        it.width = 40;
        it.height = 20;
        it.dateAdded = 99;
        PickedStore.save(ctx, Collections.singleton(PickedMedia.encode(it)));
        VideoItem back = PickedMedia.decode(PickedStore.load(ctx).iterator().next());
        assertEquals(it.uri, back.uri);
        assertEquals("two lines.png", back.title);
        assertEquals(true, back.isImage && back.picked);
        assertEquals(1234 + "/" + 40 + "x" + 20 + "@" + 99, back.sizeBytes + "/" + back.width + "x" + back.height + "@" + back.dateAdded);
        assertNull(PickedMedia.decode("content://x\u0001only two"));
        assertNull(PickedMedia.decode("u\u0001t\u00010\u0001big\u00010\u00010\u00010"));
    }

    @Test
    public void formatsTimes() {
        assertEquals("1:02:05", VideoItem.formatTime(3725000));
        assertEquals("01:05", VideoItem.formatTime(65000));
        assertEquals("00:00", VideoItem.formatTime(-5));
    }
}

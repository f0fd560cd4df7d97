/*
 * Drives the player activity under Robolectric, with GlRecorder capturing the uniforms the
 * renderer sets and UsbFeed shadowing the glasses' USB side. Before each test the sample files are
 * copied into a fresh temporary folder that serves as the media store, and preferences are reset.
 * open builds the activity from an intent and settles it; tests then click, slide or advance the
 * main looper and check views, saved preferences, system services or the uMvp matrix of a frame
 * drawn on demand. CodecPlayer is also driven directly to check its clock.
 */
package com.lorrabex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorrabex.player.gl.VrRenderer;
import com.lorrabex.player.imu.UsbFeed;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GlRecorder.class, UsbFeed.class})
public class PlayerActivityTest {
    // A new folder per test, removed afterwards, so the copies made in media() never meet an
    // existing file, which Files.copy would reject.
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private Prefs prefs;

    @Before
    public void media() throws Exception {
        // The files must be installed before any mediaUri call, since the ids come from this
        // folder.
        Ui.sampleMedia(tmp.getRoot());
        Ui.freshPrefs();
        prefs = Prefs.get(app);
    }

    /** Opens the player as the library does: the item's uri with its title and VR flag. */
    private PlayerActivity open(String name, boolean image, boolean vr) {
        return open(new Intent().setData(Ui.mediaUri(name, image)).putExtra("title", name).putExtra("vr", vr));
    }

    private PlayerActivity open(Intent i) {
        // setup() takes the activity through create, start and resume; Start.settle follows, as in
        // Ui.tap, before callers inspect views.
        PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class, i).setup().get();
        Start.settle();
        return a;
    }

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    private static void click(Activity a, int id) { a.findViewById(id).performClick(); }

    // Moves the main looper clock forward by ms and runs each task that falls due, which is how
    // delayed hides, label updates and scheduled errors are reached.
    private static void idle(long ms) { Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    private static int icon(Activity a) {
        // Reads the resource id the play button's drawable was created from, which tells the play
        // and pause icons apart.
        return Shadows.shadowOf(((ImageView) a.findViewById(R.id.btnPlay)).getDrawable()).getCreatedFromResId();
    }

    /** Moves a seek bar as a finger would: its listener hears a change from the user. */
    private static void slide(Activity a, int id, int progress) {
        SeekBar bar = a.findViewById(id);
        // setProgress alone reports the change with fromUser false, so the listener is taken from
        // SeekBar's private field and called again with fromUser true.
        bar.setProgress(progress);
        ((SeekBar.OnSeekBarChangeListener) ReflectionHelpers.getField(bar, "mOnSeekBarChangeListener"))
                .onProgressChanged(bar, progress, true);
    }

    private static float[] frame(Activity a) {
        VrRenderer r = ReflectionHelpers.getField(a, "renderer");
        // Draws one frame with the activity's own renderer; the clone keeps this result fixed if
        // the recorded array is written again, since tests compare two frames.
        r.onDrawFrame(null);
        return GlRecorder.uniforms.get("uMvp").clone();
    }

    @Test
    public void playsAVideoWithTimeSeekPauseAndSpeed() {
        PlayerActivity a = open("street.mp4", false, false);
        assertEquals(View.GONE, a.findViewById(R.id.hint).getVisibility());
        assertEquals("01:05", text(a, R.id.timeTotal));
        assertEquals(R.drawable.ic_pause, icon(a));
        click(a, R.id.btnPlay);
        assertEquals(R.drawable.ic_play, icon(a));
        click(a, R.id.btnFwd10);
        // Forward 10 s from 0 reaches 00:10; idling lets queued UI updates run before the label is
        // read.
        idle(600);
        assertEquals("00:10", text(a, R.id.timeNow));
        click(a, R.id.btnBack10);
        click(a, R.id.btnBack10);   // clamped at the start
        idle(600);
        // Two steps back from 10 s would give -10 s, and the clamp leaves 0.
        assertEquals("00:00", text(a, R.id.timeNow));
        click(a, R.id.btnSpeed);
        assertEquals("1.5x", text(a, R.id.btnSpeed));
        click(a, R.id.btnSpeed);
        click(a, R.id.btnSpeed);
        assertEquals("0.5x", text(a, R.id.btnSpeed));
    }

    @Test
    public void hardwareDecodingEndsAndHoldsItsClockWhilePaused() throws Exception {
        // Each codec copies its 64-byte input buffer straight to output, so the dummy 256-byte
        // samples decode under both mime types.
        ShadowMediaCodec.CodecConfig copy = new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in));
        ShadowMediaCodec.addDecoder("video/avc", copy);
        ShadowMediaCodec.addDecoder("audio/raw", copy);
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 64, 32);
        // The extractor duration is in microseconds; 60 000 000 µs is the 60000 ms that onPrepared
        // must report.
        video.setLong(MediaFormat.KEY_DURATION, 60_000_000L);
        Uri both = Ui.mediaUri("street.mp4", false), silent = Ui.mediaUri("trip_360.mp4", false);
        // street.mp4 gets a video and an audio track and trip_360.mp4 video only, covering a file
        // with sound and a silent one.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, both, null), video, new byte[256]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, both, null), MediaFormat.createAudioFormat("audio/raw", 8000, 1), new byte[256]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, silent, null), video, new byte[256]);
        // A copy-on-write list, since callbacks may arrive off the test thread while it polls.
        java.util.List<String> heard = new java.util.concurrent.CopyOnWriteArrayList<>();
        CodecPlayer.Listener l = new CodecPlayer.Listener() {
            public void onPrepared(int w, int h, long ms) { heard.add("prepared " + ms); }
            public void onCompleted() { heard.add("completed"); }
            public void onError(String m) { heard.add(m); }
        };
        Surface surface = new Surface(new android.graphics.SurfaceTexture(0));
        new CodecPlayer(app, both, surface, false, l);   // a file with sound ends too
        // Up to 60 polls 50 ms apart, about 3 s; the assert then requires prepared before
        // completed and no error text.
        for (int i = 0; i < 60 && !heard.contains("completed"); i++) Thread.sleep(50);
        assertEquals("[prepared 60000, completed]", heard.toString());
        heard.clear();
        CodecPlayer p = new CodecPlayer(app, silent, surface, false, l);
        for (int i = 0; i < 60 && !heard.contains("completed"); i++) Thread.sleep(50);
        // Once paused, the position must hold across a 1 s clock jump and across a speed change.
        p.pause();
        long at = p.getPositionMs();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertEquals(at, p.getPositionMs());
        p.setSpeed(2f);
        assertEquals(at, p.getPositionMs());
        p.start();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // After start at speed 2, one second of clock time must add 2000 ms of position.
        assertEquals(at + 2000, p.getPositionMs());
    }

    @Test
    public void videoThatCannotOpenOrPlayShowsAHint() {
        Uri bad = Ui.mediaUri("gone.mp4", false);
        // Preparing this uri throws, and the hint must show its fixed prefix followed by the
        // exception's message.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, bad), new java.io.IOException("no such file"));
        PlayerActivity a = open(new Intent().setData(bad).putExtra("title", "gone.mp4"));
        assertEquals("打开失败：no such file", text(a, R.id.hint));

        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(65000, 0);
        // The error fires 100 ms into the 65000 ms media, so the 1000 ms idle reaches it and the
        // hint must carry both codes.
        info.scheduleErrorAtOffset(100, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Ui.mediaUri("street.mp4", false)), info);
        a = open("street.mp4", false, false);
        idle(1000);
        assertTrue(text(a, R.id.hint).startsWith("无法播放这个文件\n错误码 1 / -1004"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.hint).getVisibility());
    }

    @Test
    public void showsAnImageWithoutSeekOrSpeedAndSaysWhenOneCannotOpen() {
        PlayerActivity a = open("pano_360.png", true, true);
        assertEquals(View.GONE, a.findViewById(R.id.hint).getVisibility());
        assertEquals("图片", text(a, R.id.timeTotal));
        assertFalse(a.findViewById(R.id.seek).isEnabled());
        assertFalse(a.findViewById(R.id.btnSpeed).isEnabled());
        a = open("gone.png", true, false);   // no longer on the phone
        assertEquals("无法打开这张图片\n格式可能不受系统支持（可试试转成 JPG/PNG）", text(a, R.id.hint));
    }

    @Test
    public void opensWhatAnotherAppSendsAndGuessesItsKind() throws Exception {
        File f = new File(tmp.getRoot(), "city_360_tb.mp4");
        // Copied under a name whose 360 and tb parts make the kind detectable from the uri alone.
        Files.copy(new File("src/test/resources/media/trip_360.mp4").toPath(), f.toPath());
        // A 5000 ms media info for the file uri lets the player prepare it, hence 00:05.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(f)), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // ACTION_VIEW carries no title extra, so the shown title must come from the file name in
        // the uri.
        PlayerActivity a = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
        assertEquals("city_360_tb.mp4", text(a, R.id.titleText));
        assertEquals("360° TB", text(a, R.id.btnProj));
        assertEquals("00:05", text(a, R.id.timeTotal));
        // A media-store photo: no name in the uri, so the kind stays and the resolver's type says image.
        a = open(new Intent(Intent.ACTION_VIEW, Ui.mediaUri("photo.png", true)));
        assertEquals("360° TB", text(a, R.id.btnProj));
        assertEquals("图片", text(a, R.id.timeTotal));
    }

    @Test
    public void projectionFitAndFovButtonsCycleAndSave() {
        PlayerActivity a = open("street.mp4", false, false);   // flat 2D
        assertEquals("正常", text(a, R.id.btnFit));
        click(a, R.id.btnFit);
        assertEquals("铺满", text(a, R.id.btnFit));
        click(a, R.id.btnFit);
        click(a, R.id.btnFit);
        // Three clicks from mode 0 come back to 0 after passing another label, so fit has three
        // modes, and the choice is saved.
        assertEquals(0, prefs.fitMode());
        click(a, R.id.btnProj);
        assertEquals("180°", text(a, R.id.btnProj));
        assertEquals(View.GONE, a.findViewById(R.id.btnFit).getVisibility());
        click(a, R.id.btnProj);
        click(a, R.id.btnProj);
        assertEquals("鱼眼180", text(a, R.id.btnProj));
        // Three clicks from flat reach the 180 fisheye, saved as projection 3.
        assertEquals(3, prefs.projection());
        click(a, R.id.btnFov);
        assertEquals(View.VISIBLE, a.findViewById(R.id.settingsPanel).getVisibility());
        View panel = a.findViewById(R.id.settingsContent);
        Ui.find(panel, "广角 100°").performClick();
        assertEquals("FOV 100°", text(a, R.id.btnFov));
        Ui.find(a.findViewById(R.id.settingsContent), "220° VRCA").performClick();
        assertEquals("鱼眼220", text(a, R.id.btnProj));
    }

    @Test
    public void settingsPanelTabsApplyContentScreenColourAndView() {
        PlayerActivity a = open("street.mp4", false, false);
        click(a, R.id.btnSettings);
        Ui.find(a.findViewById(R.id.settingsContent), "360° SBS").performClick();
        assertTrue(Ui.toast().startsWith("已应用：360° SBS"));
        // The content preset saves projection 2 and stereo 1, the same pair RulesTest expects for
        // a 360 sbs name.
        assertEquals("2/1", prefs.projection() + "/" + prefs.stereo());
        Ui.find(a.findViewById(R.id.settingsContent), "上下").performClick();
        assertEquals("360° TB", text(a, R.id.btnProj));
        Ui.find(a.findViewById(R.id.settingsContent), "平面").performClick();
        Ui.find(a.findViewById(R.id.settingsContent), "画面").performClick();
        Ui.find(a.findViewById(R.id.settingsContent), "舒适 75°").performClick();
        Ui.find(a.findViewById(R.id.settingsContent), "↺ 恢复银幕默认（50° / 200% / 100%）").performClick();
        // Flat is chosen before the screen tab; there a preset and then the reset set the view
        // FOV, ending at 50 on the button.
        assertEquals("FOV 50°", text(a, R.id.btnFov));
        TextView box = Ui.find(a.findViewById(R.id.settingsContent), "50");   // the view FOV's number box
        // Focusing the 50 box first gives + that box to step: 50 → 51, read back from the saved
        // fov.
        box.requestFocus();
        Ui.find(a.findViewById(R.id.settingsContent), "+").performClick();
        box.clearFocus();   // leaving the box keeps the stepped value
        assertEquals(51, prefs.fov());
        Ui.find(a.findViewById(R.id.settingsContent), "色彩").performClick();
        Ui.find(a.findViewById(R.id.settingsContent), "鲜艳").performClick();
        // The vivid preset raises contrast to 115 and saturation to 135 and leaves hue at 0; the
        // reset below returns 100/100/0.
        assertEquals("115/135/0", prefs.contrast() + "/" + prefs.saturation() + "/" + prefs.hue());
        Ui.find(a.findViewById(R.id.settingsContent), "↺ 恢复原始色彩").performClick();
        assertEquals("100/100/0", prefs.contrast() + "/" + prefs.saturation() + "/" + prefs.hue());
        Ui.find(a.findViewById(R.id.settingsContent), "视角").performClick();
        Ui.find(a.findViewById(R.id.settingsContent), "关闭").performClick();
        assertEquals("手动视角 · 在画面上滑动调整", text(a, R.id.trackText));
        assertEquals(2, prefs.tracking());
    }

    @Test
    public void tapTogglesTheBarsWhichHideByThemselvesAndADragTurnsTheView() {
        // Tracking 2 is the manual view, so a drag, not a sensor, turns it.
        prefs.setTracking(2);
        PlayerActivity a = open("street.mp4", false, false);
        View top = a.findViewById(R.id.topBar);
        idle(4300);
        assertEquals(View.GONE, top.getVisibility());
        click(a, R.id.glView);
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.bottomBar).getVisibility());
        click(a, R.id.glView);
        assertEquals(View.GONE, top.getVisibility());
        // A steady drag in steps smaller than the slop turns the view and is no tap.
        ((VrRenderer) ReflectionHelpers.getField(a, "renderer")).onSurfaceCreated(null, null);
        float[] still = frame(a);
        View gl = a.findViewById(R.id.glView);
        gl.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // Ten 10 px moves sum to a 100 px drag along x.
        for (int x = 110; x <= 200; x += 10) gl.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 100, 0));
        gl.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200, 100, 0));
        assertEquals(View.GONE, top.getVisibility());
        assertNotEquals(still[0], frame(a)[0], 1e-3f);
        click(a, R.id.glView);
        click(a, R.id.btnSettings);   // an open panel keeps them up
        idle(4300);
        // After one click shows the bars, the open settings panel keeps them up through 4300 ms.
        assertEquals(View.VISIBLE, top.getVisibility());
    }

    @Test
    public void phoneSensorTurnsTheViewAndItRecentersOnceSettled() {
        prefs.setTracking(1);
        Sensor s = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
        SensorManager sm = app.getSystemService(SensorManager.class);
        // Tracking 1 reads the phone; a game rotation vector sensor is added so the activity finds
        // one.
        Shadows.shadowOf(sm).addSensor(s);
        PlayerActivity a = open("trip_360.mp4", false, true);
        VrRenderer r = ReflectionHelpers.getField(a, "renderer");
        r.onSurfaceCreated(null, null);
        r.onSurfaceChanged(null, 1600, 800);
        assertEquals("手机传感器", text(a, R.id.trackText));
        float[] still = frame(a);
        // With h = sin 45°, values (0, 0, h, h) are a rotation vector's x, y, z and w: a 90° turn
        // about z.
        float h = (float) Math.sin(Math.PI / 4);
        Shadows.shadowOf(sm).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(s).setValues(new float[]{0, 0, h, h}).build());
        float[] turned = frame(a);
        assertNotEquals(still[0], turned[0], 1e-3f);
        idle(1400);
        // 1400 ms without new motion lets the view recentre, so the matrix leaves the turned pose.
        assertNotEquals(turned[0], frame(a)[0], 1e-3f);
    }

    @Test
    public void glassesOrMissingSensorsShowInTheTrackingStatus() {
        PlayerActivity a = open("trip_360.mp4", false, true);   // glasses IMU, none attached
        assertEquals("未检测到眼镜", text(a, R.id.trackText));
        // Permission granted and the IMU interface present, so a newly built player reports the
        // glasses connected.
        UsbFeed.attach(true, true);
        org.robolectric.android.controller.ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class,
                new Intent().setData(Ui.mediaUri("trip_360.mp4", false)).putExtra("title", "trip_360.mp4")).setup();
        Start.settle();
        assertEquals("眼镜 IMU 已连接", text(c.get(), R.id.trackText));
        c.pause();   // leaving the player stops reading the glasses
        prefs.setTracking(1);   // a phone without attitude sensors
        a = open("trip_360.mp4", false, true);
        assertEquals("设备没有姿态传感器", text(a, R.id.trackText));
    }

    @Test
    public void volumeAndBrightnessSlidersReachTheSystemAndTheWindow() {
        PlayerActivity a = open("street.mp4", false, false);
        slide(a, R.id.volume, 3);
        // slide reports a user change, so index 3 reaches STREAM_MUSIC.
        assertEquals(3, app.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));
        slide(a, R.id.brightness, 30);
        assertEquals(30, prefs.screenBrightness());
        assertEquals(0.3f, a.getWindow().getAttributes().screenBrightness, 1e-6f);
        // Brightness 30 gives a 0.3 window override and a system value of 76; 30% of 255 is 76.5.
        assertEquals(76, android.provider.Settings.System.getInt(app.getContentResolver(),
                android.provider.Settings.System.SCREEN_BRIGHTNESS, 0));
    }
}

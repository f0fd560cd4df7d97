package com.lorrabex.player.imu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbFeed.class)
public class ImuTest {
    private final List<String> said = new ArrayList<>();

    private XrealImuTracker tracker() {
        XrealImuTracker t = new XrealImuTracker(RuntimeEnvironment.getApplication());
        t.setListener((text, connected) -> said.add(text));
        return t;
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void readsReportsIntoHeadOrientation() throws Exception {
        UsbFeed.attach(true, true);
        XrealImuTracker t = tracker();
        // A report with a wrong marker byte and a first report only seed nothing / the clock.
        byte[] bad = UsbFeed.report(1_000_000L, 0, 0, 0, 0, 0, 0);
        bad[27] = 0;
        UsbFeed.reports.add(bad);
        // Gyro -1 rad/s about the sensor's y axis for 0.5 s, no accelerometer: 100 reports 5 ms apart.
        int raw = -Math.round(1f / 4.1611893e-06f);
        for (int i = 0; i <= 100; i++) UsbFeed.reports.add(UsbFeed.report(5_000_000L * (i + 1), 0, raw, 0, 0, 0, 0));
        t.start();
        waitFor(() -> UsbFeed.reports.isEmpty() && said.contains("眼镜 IMU 已连接"));
        assertArrayEquals(new byte[]{(byte) 0xAA, (byte) 0xC5, (byte) 0xD1, 0x21, 0x42, 0x04, 0x00, 0x19, 0x01}, UsbFeed.sent.get(0));
        Thread.sleep(100);
        float[] q = new float[4];
        t.getQuaternion(q);
        // Sensor quaternion (cos .25, 0, -sin .25, 0) published as (w, x, y, z) = (-q1, q0, q3, -q2).
        assertArrayEquals(new float[]{0f, (float) Math.cos(0.25), 0f, (float) Math.sin(0.25)}, q, 0.01f);
        // No more reports: six empty reads end the stream.
        waitFor(() -> said.contains("眼镜数据中断"));
        assertEquals(false, t.isRunning());
        t.stop();
        // A stop while the device is being opened leaves no stream behind.
        UsbFeed.onClaim = t::stop;
        int sent = UsbFeed.sent.size();
        try {
            t.start();
            waitFor(() -> UsbFeed.sent.size() == sent + 1);
            Thread.sleep(200);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertEquals(false, t.isRunning());
            assertEquals(1, java.util.Collections.frequency(said, "眼镜 IMU 已连接"));
        } finally {
            UsbFeed.onClaim = () -> {};
        }
    }

    @Test
    public void reportsMissingDevicePermissionAndInterface() throws Exception {
        XrealImuTracker t = tracker();
        t.start();
        assertEquals("未检测到眼镜", t.status());

        UsbDevice dev = UsbFeed.attach(false, true);
        t.start();
        assertEquals("等待 USB 授权…", t.status());
        Intent answer = new Intent("com.lorrabex.player.USB_PERMISSION")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra(UsbManager.EXTRA_DEVICE, dev);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(answer).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        waitFor(() -> said.contains("USB 授权被拒绝"));
        // A grant flag from anyone but the USB service opens nothing; the service's own grant does.
        Intent granted = new Intent(answer).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
        RuntimeEnvironment.getApplication().sendBroadcast(granted);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        assertEquals("USB 授权被拒绝", t.status());
        UsbFeed.attach(true, true);
        RuntimeEnvironment.getApplication().sendBroadcast(granted);
        waitFor(() -> said.contains("眼镜 IMU 已连接"));
        t.stop();

        UsbFeed.attach(true, false);
        XrealImuTracker t2 = tracker();
        t2.start();
        waitFor(() -> said.contains("未找到 IMU 接口"));
    }

    @Test
    public void ahrsFollowsGravitySkipsBadStepsAndFlipsAnInvertedAccelerometer() {
        MahonyAhrs plain = new MahonyAhrs();
        float[] q = new float[4];
        plain.update(1f, 0f, 0f, 0f, 1f, 0f, 0.5f);   // a step over 0.2 s is dropped
        plain.getQuaternion(q);
        assertArrayEquals(new float[]{1, 0, 0, 0}, q, 0f);
        MahonyAhrs flipped = new MahonyAhrs();
        for (int i = 0; i < 200; i++) flipped.update(0, 0, 0, 0, 0, -1f, 0.01f); // gravity upside down for 2 s
        for (int i = 0; i < 3000; i++) {
            plain.update(0, 0, 0, 0, 1f, 0, 0.01f);
            flipped.update(0, 0, 0, 0, 1f, 0, 0.01f);
        }
        assertEquals(1f, gravityY(plain), 0.02f);
        assertEquals(-1f, gravityY(flipped), 0.02f);
    }

    /** The y part of the gravity direction that the filter's quaternion predicts. */
    private static float gravityY(MahonyAhrs a) {
        float[] q = new float[4];
        a.getQuaternion(q);
        return 2f * (q[0] * q[1] + q[2] * q[3]);
    }
}

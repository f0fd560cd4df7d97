/*
 * A Robolectric shadow for UsbDeviceConnection that swaps the glasses' USB traffic for in-memory
 * queues. A test calls attach to register a fake device with the shadow UsbManager, fills reports
 * with packets built by report, and then reads sent to see what the code under test wrote. The
 * queues and the onClaim hook are static, so every connection shares them, and they keep their
 * contents between tests unless a test clears them.
 */
package com.lorrabex.player.imu;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Test shadow for the glasses' USB connection: IN reads take queued reports, OUT writes are kept. */
@Implements(UsbDeviceConnection.class)
public class UsbFeed {
    /**
     * Each element answers exactly one IN transfer, in first-in, first-out order.
     */
    public static final BlockingQueue<byte[]> reports = new LinkedBlockingQueue<>();
    /**
     * Holds copies cut to len, so a caller that reuses its buffer cannot change the writes already
     * recorded.
     */
    public static final List<byte[]> sent = new CopyOnWriteArrayList<>();

    /** Runs while the tracker claims the interface, as a stop from another thread might. */
    public static Runnable onClaim = () -> {};

    /**
     * Runs the hook and then always reports success, so a test can change state partway through
     * the claim.
     */
    @Implementation protected boolean claimInterface(UsbInterface i, boolean force) { onClaim.run(); return true; }
    @Implementation protected boolean releaseInterface(UsbInterface i) { return true; }

    @Implementation
    protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int len, int timeout) {
        // An OUT write is recorded and reported as fully written.
        if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
            sent.add(Arrays.copyOf(buf, len));
            return len;
        }
        try {
            // Waits up to timeout ms; an empty queue gives -1, as a transfer with no data would.
            byte[] p = reports.poll(timeout, TimeUnit.MILLISECONDS);
            if (p == null) return -1;
            // The whole report is copied and len is not checked, so buf must be at least as long
            // as the queued packet.
            System.arraycopy(p, 0, buf, 0, p.length);
            return p.length;
        } catch (InterruptedException e) {
            return -1;
        }
    }

    /** Attaches glasses with one HID interface (id 3, 64-byte IN and an OUT endpoint) or, if hid is false, none. */
    public static UsbDevice attach(boolean permission, boolean hid) {
        UsbInterface ui = new UsbInterface(3, 0, "imu", hid ? UsbConstants.USB_CLASS_HID : UsbConstants.USB_CLASS_AUDIO, 0, 0);
        // Address 0x81 has the direction bit set (IN endpoint 1), and 0x02 is OUT endpoint 2. Both
        // use type 3, interrupt transfers, with 64-byte packets.
        ui.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, 3, 64, 1), new UsbEndpoint(0x02, 3, 64, 1)});
        UsbConfiguration c = new UsbConfiguration(1, "c", 0, 100);
        c.setInterfaces(new UsbInterface[]{ui});
        UsbDevice d = new UsbDevice.Builder("/dev/bus/usb/001/002", XrealUsb.VENDOR_ID, 0x0424, 0, 0, 0,
                "m", "glasses", "1", new UsbConfiguration[]{c}, "s", false, false, false, false, false).build(new IUsbSerialReader() {
                    public String getSerial(String pkg) { return "s"; }
                    public android.os.IBinder asBinder() { return null; }
                });
        Application app = RuntimeEnvironment.getApplication();
        // The permission flag decides what UsbManager.hasPermission reports for this device.
        Shadows.shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(d, permission);
        return d;
    }

    /** One 64-byte IMU report: timestamp in ns, raw 24-bit gyro and accelerometer values. */
    public static byte[] report(long nanos, int gx, int gy, int gz, int ax, int ay, int az) {
        byte[] p = new byte[64];
        // Fixed header bytes that every report carries; only the timestamp and the sensor fields
        // vary.
        p[0] = 1; p[1] = 2; p[12] = (byte) 0xA0; p[13] = 0x0F; p[27] = 0x20;
        // The timestamp is stored little-endian in bytes 4 to 11.
        for (int i = 0; i < 8; i++) p[4 + i] = (byte) (nanos >> (8 * i));
        // Slots 3 and 4 (bytes 27 to 32) are skipped, which keeps byte 27. Gyro lands in bytes 18
        // to 26 and accelerometer in bytes 33 to 41. Each value is written as its low three bytes,
        // little-endian, so gx = -1 gives FF FF FF.
        int[] v = {gx, gy, gz, 0, 0, ax, ay, az};
        for (int k = 0; k < 8; k++) if (k != 3 && k != 4)
            for (int i = 0; i < 3; i++) p[18 + 3 * k + i] = (byte) (v[k] >> (8 * i));
        return p;
    }
}

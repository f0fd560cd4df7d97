/*
 * Streams head orientation from USB glasses. start locates the device and asks for USB permission
 * if needed, then opens it on a background thread. Opening picks a HID interface, claims it, sends
 * the start command and launches a read thread. That thread parses 64-byte reports and feeds their
 * gyro and accelerometer samples into a MahonyAhrs filter, whose remapped quaternion is published
 * under the tracker's lock, so getQuaternion reads one whole sample from any thread. Status text is
 * set immediately and delivered to the listener on the main looper. stop ends the read loop, closes
 * the connection and unregisters the permission receiver.
 */
package com.lorrabex.player.imu;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * 通过 USB HID 读取 XREAL 眼镜 IMU 的头部追踪。
 */
public class XrealImuTracker implements HeadTracker {
    private static final String TAG = "XrealImu";
    /**
     * The same action builds the PendingIntent and the receiver's filter, and onReceive ignores
     * any other action.
     */
    private static final String ACTION = "com.lorrabex.player.USB_PERMISSION";

    // 开启 IMU 数据流的命令。
    private static final byte[] START_CMD = {
            (byte) 0xAA, (byte) 0xC5, (byte) 0xD1, 0x21, 0x42, 0x04, 0x00, 0x19, 0x01
    };

    // 24 位原始值的换算系数（陀螺 → rad/s，加计 → g）。
    private static final float GYRO_SCALE = 4.1611893e-06f;
    private static final float ACCEL_SCALE = 1.9073486e-06f;

    private final Context ctx;
    /**
     * Listener callbacks are posted here so they arrive on the main thread even when raised from
     * the open or read threads.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Touched only by the read thread, through handlePacket.
     */
    private final MahonyAhrs ahrs = new MahonyAhrs();

    private HeadTracker.Listener listener;

    private UsbDeviceConnection connection;
    private UsbInterface imuInterface;
    private UsbEndpoint epIn;
    private UsbEndpoint epOut;
    /**
     * Set true only after the interface is claimed; cleared by stop or when readLoop exits, and it
     * is the read loop's exit condition.
     */
    private volatile boolean running;
    private Thread thread;
    /**
     * Bumped by stop, so an open thread begun before it gives up its connection instead of
     * starting the read loop.
     */
    private int generation;
    private BroadcastReceiver receiver;
    /**
     * Keeps repeated start calls without permission from registering the receiver more than once.
     */
    private boolean receiverRegistered;

    // 读线程写入、渲染线程读取的最新姿态。
    private final float[] tmpQ = new float[4];
    private float qw = 1f, qx = 0f, qy = 0f, qz = 0f;
    private volatile String status = "未连接";

    public XrealImuTracker(Context ctx) {
        this.ctx = ctx.getApplicationContext();
    }

    @Override public void setListener(HeadTracker.Listener listener) { this.listener = listener; }
    @Override public String status() { return status; }
    @Override public boolean isRunning() { return running; }

    @Override
    public synchronized void getQuaternion(float[] outQuat) {
        outQuat[0] = qw;
        outQuat[1] = qx;
        outQuat[2] = qy;
        outQuat[3] = qz;
    }

    @Override
    public void start() {
        // Returns early only while the read loop is active.
        if (running) return;
        UsbManager um = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        if (um == null) {
            postStatus("系统不支持 USB Host", false);
            return;
        }
        UsbDevice dev = XrealUsb.findGlasses(ctx);
        if (dev == null) {
            postStatus("未检测到眼镜", false);
            return;
        }
        // Without permission the flow continues later: the receiver calls openAsync once access is
        // granted.
        if (!um.hasPermission(dev)) {
            requestPermission(um, dev);
            return;
        }
        openAsync(um, dev);
    }

    private void requestPermission(final UsbManager um, final UsbDevice dev) {
        registerReceiver();
        postStatus("等待 USB 授权…", false);
        // setPackage makes the broadcast explicit, addressed to this app's own receiver.
        Intent intent = new Intent(ACTION).setPackage(ctx.getPackageName());
        // FLAG_UPDATE_CURRENT makes repeated requests reuse one PendingIntent with request code 0,
        // replacing its extras.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 31) {
            flags |= PendingIntent.FLAG_MUTABLE; // 系统需要写入授权结果
        }
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, intent, flags);
        um.requestPermission(dev, pi);
    }

    private void registerReceiver() {
        if (receiverRegistered) return;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Runs on the main thread; a refusal only posts status and leaves the receiver
                // registered until stop. The device opens only when the USB service holds the
                // grant, whatever the intent's flag says.
                if (!ACTION.equals(intent.getAction())) return;
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                @SuppressWarnings("deprecation")
                UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (!granted) {
                    postStatus("USB 授权被拒绝", false);
                    return;
                }
                UsbManager um = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
                if (um != null && dev != null && um.hasPermission(dev)) openAsync(um, dev);
            }
        };
        IntentFilter filter = new IntentFilter(ACTION);
        // From API 33 a runtime-registered receiver must state its export flag, so the
        // three-argument form is used there.
        if (Build.VERSION.SDK_INT >= 33) {
            ctx.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            ctx.registerReceiver(receiver, filter);
        }
        receiverRegistered = true;
    }

    private void openAsync(final UsbManager um, final UsbDevice dev) {
        // Opening runs off the caller's thread because openDevice, claiming and the start transfer
        // can block, the last for up to 300 ms.
        final int gen = generation;
        new Thread(new Runnable() {
            @Override public void run() { open(um, dev, gen); }
        }, "xreal-open").start();
    }

    private void open(UsbManager um, UsbDevice dev, int gen) {
        UsbInterface iface = null;
        UsbEndpoint in = null;
        UsbEndpoint out = null;

        // 遍历全部接口，挑选同时有 IN（包长 >=32）与 OUT 端点的 HID 接口。
        for (int i = 0; i < dev.getInterfaceCount(); i++) {
            UsbInterface ui = dev.getInterface(i);
            if (ui.getInterfaceClass() != UsbConstants.USB_CLASS_HID) continue;
            UsbEndpoint candIn = null;
            UsbEndpoint candOut = null;
            for (int e = 0; e < ui.getEndpointCount(); e++) {
                UsbEndpoint ep = ui.getEndpoint(e);
                int type = ep.getType();
                if (type != UsbConstants.USB_ENDPOINT_XFER_BULK
                        && type != UsbConstants.USB_ENDPOINT_XFER_INT) continue;
                // Within one interface a later matching endpoint replaces an earlier one, so the
                // last qualifying IN and OUT are kept.
                if (ep.getDirection() == UsbConstants.USB_DIR_IN && ep.getMaxPacketSize() >= 32) {
                    candIn = ep;
                } else if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    candOut = ep;
                }
            }
            // The first qualifying interface is held as a fallback, and one with id 3 replaces it
            // and ends the search. For example, qualifying interfaces 2 and 3 give 3, while 2 and
            // 4 give 2.
            if (candIn != null && candOut != null) {
                if (ui.getId() == 3) {
                    iface = ui;
                    in = candIn;
                    out = candOut;
                    break; // 优先使用 3 号接口
                }
                if (iface == null) {
                    iface = ui;
                    in = candIn;
                    out = candOut;
                }
            }
        }

        if (iface == null) {
            postStatus("未找到 IMU 接口", false);
            return;
        }

        UsbDeviceConnection conn = um.openDevice(dev);
        if (conn == null) {
            postStatus("无法打开 USB 设备", false);
            return;
        }
        // The force flag asks the system to detach any kernel driver bound to the interface; on
        // failure the connection is closed before returning.
        if (!conn.claimInterface(iface, true)) {
            conn.close();
            postStatus("IMU 接口被占用", false);
            return;
        }

        // 发送启动 IMU 数据流的命令。
        int sent = conn.bulkTransfer(out, START_CMD, START_CMD.length, 300);
        Log.i(TAG, "start command -> " + sent + " bytes, interface " + iface.getId());

        // Fields are stored before running is set and the thread started, so readLoop starts with
        // a non-null connection and endpoint. A stop since openAsync closes the connection here
        // instead.
        synchronized (this) {
            if (gen != generation) {
                conn.close();
                return;
            }
            connection = conn;
            imuInterface = iface;
            epIn = in;
            epOut = out;
            running = true;
            postStatus("眼镜 IMU 已连接", true);

            thread = new Thread(new Runnable() {
                @Override public void run() { readLoop(); }
            }, "xreal-imu");
            thread.start();
        }
    }

    /**
     * Runs on the xreal-imu thread until running is cleared or the device fails. Each read waits
     * up to 400 ms, and six failed reads with no full report between them end the loop, which is
     * about 2.4 s of timeouts. Short reads are skipped but do not clear the drop count. On any
     * exit the loop clears running and closes the connection itself.
     */
    private void readLoop() {
        byte[] buf = new byte[64];
        int drops = 0;
        long prevTime = 0;
        while (running) {
            int n;
            try {
                n = connection.bulkTransfer(epIn, buf, buf.length, 400);
            } catch (Exception e) {
                // Checking running keeps a read that fails because stop closed the connection from
                // being reported as an error.
                if (running) postStatus("读取异常：" + e.getMessage(), false);
                break;
            }
            if (n < 0) {
                if (running && ++drops >= 6) {
                    postStatus("眼镜数据中断", false);
                    break;
                }
                continue;
            }
            if (n < 64) continue;
            drops = 0;
            // prevTime carries the last device timestamp between reports. It starts at 0, so the
            // first report only seeds the clock.
            prevTime = handlePacket(buf, prevTime);
        }
        running = false;
        closeQuietly();
    }

    /**
     * 解析一帧 64 字节 IMU 报文：
     *   校验 [0]=0x01、[1]=0x02、[12..13]=0xA0 0x0F、[27]=0x20、[42]=0x00；
     *   [4..11] 小端 64 位纳秒时间戳；
     *   [18..26] 陀螺 x/y/z，[33..41] 加计 x/y/z，均为小端有符号 24 位。
     * 返回新时间戳；不是 IMU 报文时返回原时间戳。
     */
    private long handlePacket(byte[] p, long prevTime) {
        if ((p[0] & 0xff) != 0x01) return prevTime;
        if ((p[1] & 0xff) != 0x02) return prevTime;
        if ((p[12] & 0xff) != 0xA0 || (p[13] & 0xff) != 0x0F) return prevTime;
        if ((p[27] & 0xff) != 0x20) return prevTime;
        if ((p[42] & 0xff) != 0x00) return prevTime;

        long nanos = (p[4] & 0xffL)
                | ((p[5] & 0xffL) << 8)
                | ((p[6] & 0xffL) << 16)
                | ((p[7] & 0xffL) << 24)
                | ((p[8] & 0xffL) << 32)
                | ((p[9] & 0xffL) << 40)
                | ((p[10] & 0xffL) << 48)
                | ((p[11] & 0xffL) << 56);

        int gx = readInt24(p, 18);
        int gy = readInt24(p, 21);
        int gz = readInt24(p, 24);
        int ax = readInt24(p, 33);
        int ay = readInt24(p, 36);
        int az = readInt24(p, 39);

        float gyroX = gx * GYRO_SCALE;
        float gyroYaw = gy * GYRO_SCALE;
        float gyroRoll = gz * GYRO_SCALE;
        float accelX = ax * ACCEL_SCALE;
        float accelY = ay * ACCEL_SCALE;
        float accelZ = az * ACCEL_SCALE;

        // Integration needs a previous timestamp and strictly increasing time. A step of 5,000,000
        // ns gives dt 0.005. Gaps above 0.2 s are clamped to 0.2, which MahonyAhrs still accepts,
        // and steps under 0.2 ms are skipped.
        if (prevTime > 0 && nanos > prevTime) {
            float dt = (nanos - prevTime) / 1_000_000_000f;
            if (dt > 0.2f) dt = 0.2f;
            if (dt > 0.0002f) {
                ahrs.update(gyroX, gyroYaw, gyroRoll, accelX, accelY, accelZ, dt);
                ahrs.getQuaternion(tmpQ);
                // 眼镜传感器坐标系 → 渲染坐标系
                synchronized (this) {
                    qw = -tmpQ[1];
                    qx = tmpQ[0];
                    qy = tmpQ[3];
                    qz = -tmpQ[2];
                }
            }
        }
        // Returned even when the step was skipped or went backwards, so that timestamp becomes the
        // new reference and the skipped interval is not carried forward.
        return nanos;
    }

    /**
     * Assembles three little-endian bytes and sign-extends bit 23 into the top byte. FF FF FF
     * gives 0xFFFFFF, then -1; 00 00 80 gives -8388608; 01 00 00 gives 1.
     */
    private static int readInt24(byte[] p, int o) {
        int v = (p[o] & 0xff) | ((p[o + 1] & 0xff) << 8) | ((p[o + 2] & 0xff) << 16);
        if ((v & 0x800000) != 0) v |= 0xff000000;
        return v;
    }

    /**
     * Clears running, then waits up to 800 ms, twice the 400 ms read timeout, for the read thread
     * to leave its loop before closing here too. It neither posts a status nor resets the filter.
     */
    @Override
    public void stop() {
        Thread t;
        synchronized (this) {
            generation++;
            running = false;
            t = thread;
            thread = null;
        }
        if (t != null) {
            try { t.join(800); } catch (InterruptedException ignored) {}
        }
        closeQuietly();
        if (receiverRegistered && receiver != null) {
            try { ctx.unregisterReceiver(receiver); } catch (Exception ignored) {}
            receiverRegistered = false;
            receiver = null;
        }
    }

    private void closeQuietly() {
        // The connection field is nulled before closing, so a later call from readLoop or stop
        // finds null and skips the release.
        UsbDeviceConnection c = connection;
        connection = null;
        if (c != null) {
            try { if (imuInterface != null) c.releaseInterface(imuInterface); } catch (Exception ignored) {}
            try { c.close(); } catch (Exception ignored) {}
        }
        imuInterface = null;
        epIn = null;
        epOut = null;
    }

    /**
     * status changes at once for pollers, while the listener call is queued to the main looper
     * with the text and flag captured here.
     */
    private void postStatus(final String text, final boolean connected) {
        status = text;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onStatus(text, connected);
            }
        });
    }
}

/*
 * Finds the glasses among attached USB devices by vendor ID and formats a device description for
 * logs.
 */
package com.lorrabex.player.imu;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/** 找到 XREAL 眼镜 USB 设备。 */
public class XrealUsb {
    public static final int VENDOR_ID = 0x3318; // 13080

    // 已知的眼镜 PID 列表
    public static final int[] PRODUCT_IDS = {
            0x0424, // 1060
            0x0428, // 1064
            0x0432, // 1074
            0x0426, // 1062
            0x0433  // 1075
    };

    /**
     * Returns the first attached device whose vendor ID matches, whatever its product ID. The
     * device map's iteration order decides between several matches, and null means none matched or
     * there is no USB service.
     */
    public static UsbDevice findGlasses(Context ctx) {
        UsbManager um = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        if (um == null) return null;
        for (UsbDevice d : um.getDeviceList().values()) {
            if (d.getVendorId() != VENDOR_ID) continue;
            for (int pid : PRODUCT_IDS) {
                if (d.getProductId() == pid) return d;
            }
            // PID 不在列表中也接受同厂商设备
            return d;
        }
        return null;
    }

    /**
     * Prints the IDs as four-digit uppercase hex, so vendor 0x3318 shows as VID:3318, followed by
     * the system device path.
     */
    public static String describe(UsbDevice d) {
        if (d == null) return "none";
        return String.format("VID:%04X PID:%04X %s",
                d.getVendorId(), d.getProductId(), d.getDeviceName());
    }
}

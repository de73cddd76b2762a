package com.elterix.common.util;

/**
 * The SDK's hex helper (upper case, two digits a byte), where a null response stays null.
 */
public class ByteHelperUtil extends com.yunos.cloudkit.devices.device.bluetoothdevice.ByteHelperUtil {
    public static String toHexString(byte[] bytes) {
        return bytes == null ? null
                : com.yunos.cloudkit.devices.device.bluetoothdevice.ByteHelperUtil.toHexString(bytes);
    }
}

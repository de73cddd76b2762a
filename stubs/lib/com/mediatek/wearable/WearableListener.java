/*
 * Stand-in for the MediaTek wearable SDK (not served by any registry; shared/DESIGN.md: a plain
 * device stand-in): what WearableManager tells its listeners. Connection states: 0 none,
 * 2 connecting, 3 connected, 4 connect failed.
 */
package com.mediatek.wearable;

import android.bluetooth.BluetoothDevice;

public interface WearableListener {
    void onConnectChange(int oldState, int newState);

    void onDeviceChange(BluetoothDevice device);

    void onDeviceScan(BluetoothDevice device);

    void onModeSwitch(int mode);
}

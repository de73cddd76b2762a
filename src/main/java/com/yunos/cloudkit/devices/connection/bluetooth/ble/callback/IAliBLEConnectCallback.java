/*
 * Reports a BLE link's lifecycle; disconnection hands back the BluetoothDev wrapper rather than
 * the platform device.
 */
package com.yunos.cloudkit.devices.connection.bluetooth.ble.callback;

import android.bluetooth.BluetoothDevice;

import com.yunos.cloudkit.devices.device.bluetoothdevice.BluetoothDev;

public interface IAliBLEConnectCallback {
    void onConnected(BluetoothDevice bleDevice);

    void onDisconnected(BluetoothDev bleDev);

    void onConnecting(BluetoothDevice bleDevice);
}

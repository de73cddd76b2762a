/*
 * Callback contract for device state changes and for received string data with its length.
 */
package com.yunos.cloudkit.devices.device.bluetoothdevice;

public interface BluetoothDeviceListener {
    abstract void onDeviceStateChange(int state);

    abstract void onReceiveData(String data, int length);

}

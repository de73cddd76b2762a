/*
 * Holds one scan hit: the platform device, its signal strength and the raw advertisement bytes as
 * received.
 */
package com.yunos.cloudkit.devices.connection.bluetooth.ble.callback;

import android.bluetooth.BluetoothDevice;

public class ScanBluetoothDevice {
    public BluetoothDevice mDevice;
    public int mRssi;
    public byte[] mScanRecord;

    public ScanBluetoothDevice(BluetoothDevice device, int rssi, byte[] scanRecord){
        mDevice = device;
        mRssi = rssi;
        mScanRecord = scanRecord;
    }
}

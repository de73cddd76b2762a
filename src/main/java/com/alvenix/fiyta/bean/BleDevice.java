/*
 * Pairs a Bluetooth device with its rssi; compareTo returns o.rssi minus this.rssi, so -40 sorts
 * before -70.
 */
package com.alvenix.fiyta.bean;

import android.bluetooth.BluetoothDevice;

import java.io.Serializable;

public class BleDevice implements Comparable<BleDevice>,Serializable{
    public BluetoothDevice device;
    public int rssi;

    @Override
    public int compareTo(BleDevice o) {
        return o.rssi-this.rssi;
    }
}

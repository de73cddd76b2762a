/*
 * Lists the kinds a BLE device can be classified as.
 */
package com.yunos.cloudkit.devices.connection.bluetooth.ble.bledevice;

public enum BLEDeviceType {
    WATCH, OTHER, NULL
}

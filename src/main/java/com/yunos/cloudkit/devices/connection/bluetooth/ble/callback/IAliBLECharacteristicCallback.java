/*
 * Receives GATT characteristic read, write and change events, each naming the device and
 * identifying the characteristic by service and characteristic UUID strings.
 */
package com.yunos.cloudkit.devices.connection.bluetooth.ble.callback;

import android.bluetooth.BluetoothDevice;

public interface IAliBLECharacteristicCallback {

    void onCharacteristicRead(BluetoothDevice device, String serviceUUID, String characteristicUUID, byte[] value, int status);

    void onCharacteristicWrite(BluetoothDevice device, String serviceUUID, String characteristicUUID, byte[] value, int status);

    /**
     * Change notifications carry no status code, unlike reads and writes.
     */
    void onCharacteristicChanged(BluetoothDevice device, String serviceUUID, String characteristicUUID, byte[] value);
}

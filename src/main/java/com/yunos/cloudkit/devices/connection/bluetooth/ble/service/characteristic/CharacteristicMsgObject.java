/*
 * Carries one characteristic event as a mutable record: device, sequence and client ids, UUIDs,
 * value bytes and status.
 */
package com.yunos.cloudkit.devices.connection.bluetooth.ble.service.characteristic;

import android.bluetooth.BluetoothDevice;

public class CharacteristicMsgObject {
    public BluetoothDevice device;
    public int seqId;
    public String serviceUuid;
    public String characteristicUuid;
    public byte[] characteristicValue;
    public int clientId;
    public int status;
}

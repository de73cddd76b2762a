/*
 * Stand-in for the Quintic BLE OTA library's link (shared/DESIGN.md: a plain device stand-in):
 * holds the GATT connection the app opened and writes OTA packets to the OTA data characteristic.
 */
package com.quintic.libota;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

public class BluetoothLeInterface {

    private BluetoothGatt gatt;

    public boolean bleInterfaceInit(BluetoothGatt bluetoothGatt) {
        gatt = bluetoothGatt;
        return gatt != null;
    }

    boolean hasOtaService() {
        return gatt != null && gatt.getService(bleGlobalVariables.UUID_QUINTIC_OTA_SERVICE) != null;
    }

    @SuppressWarnings("deprecation")
    boolean write(byte[] packet) {
        if (!hasOtaService()) {
            return false;
        }
        BluetoothGattService service = gatt.getService(bleGlobalVariables.UUID_QUINTIC_OTA_SERVICE);
        BluetoothGattCharacteristic data = service.getCharacteristic(bleGlobalVariables.UUID_OTA_DATA_CHARACTERISTIC);
        if (data == null) {
            return false;
        }
        data.setValue(packet);
        return gatt.writeCharacteristic(data);
    }
}

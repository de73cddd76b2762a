/*
 * Receives scan start and stop events and the list of devices found.
 */
package com.yunos.cloudkit.devices.connection.bluetooth.ble.callback;

import java.util.List;

public interface IAliBLEScanCallback {

    void onScannedBLEDevicesUpdated(List<ScanBluetoothDevice> scanBluetoothDevices);

    void onScanStart();

    void onScanStop();
}

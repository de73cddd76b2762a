/*
 * Abstract listener for BLE scans: subclasses are told when a scan starts and stops and receive
 * updated lists of scanned devices, and they keep the Handler given at construction.
 */
package com.yunos.cloudkit.api.callback;

import android.os.Handler;

import com.yunos.cloudkit.devices.connection.bluetooth.ble.callback.ScanBluetoothDevice;

import java.util.List;

public abstract class ScanBluetoothDevicesCallback {
	public Handler mListenerHandler;

	public ScanBluetoothDevicesCallback(Handler handler) {
		mListenerHandler = handler;
	}

	public abstract void onScannedBLEDevicesUpdated(
			List<ScanBluetoothDevice> devices);
		
	public abstract void onScanStart();
	
	public abstract void onScanStop();
	
}

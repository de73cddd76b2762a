/*
 * Holds one GATT link to the watch at a time and turns each link event into an app-local
 * broadcast. A client binds, gets the service through LocalBinder, and calls initialize before
 * connect(address). From there the GATT callback drives the steps in order: connected, then
 * service discovery, then notifications enabled on the OTA characteristic, then the
 * services-discovered broadcast. The gatt field is the only shared state; connect, close and
 * onUnbind all replace or clear it.
 */
package com.alvenix.fiyta.activity;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.quintic.libota.bleGlobalVariables;

import java.util.UUID;

/**
 * The GATT link HomeFragment opens to the watch for the firmware transfer (Quintic OTA). It
 * connects to the watch's address, discovers its services, turns on notifications of the OTA
 * characteristic and broadcasts each event as a com.quintic.ble.ota.* action: connected,
 * disconnected, services discovered, data available (EXTRA_DATA) and write status (the GATT
 * status of each packet written). Unbinding closes the link.
 */
public class BluetoothLeService extends Service {

    private static final String TAG = "BluetoothLeService";
    private static final String PREFIX = "com.quintic.ble.ota.";
    public static final String ACTION_GATT_CONNECTED = PREFIX + "ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = PREFIX + "ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = PREFIX + "ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = PREFIX + "ACTION_DATA_AVAILABLE";
    public static final String ACTION_WRITE_STATUS = PREFIX + "ACTION_WRITE_STATUS";
    public static final String EXTRA_DATA = PREFIX + "EXTRA_DATA";
    /**
     * Standard Bluetooth Client Characteristic Configuration descriptor (0x2902). Writing it is
     * what makes the remote device start sending notifications.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter adapter;
    /**
     * Null before connect and after close; connect closes any earlier link before opening a new
     * one.
     */
    private BluetoothGatt gatt;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Releases the link when the last client unbinds. Returning super's result means onRebind
        // is not called on a later bind.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Must run before connect. It returns false when there is no Bluetooth manager or adapter, and
     * connect then refuses every address.
     */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        return adapter != null;
    }

    public boolean connect(String address) {
        // checkBluetoothAddress accepts only upper-case, colon-separated addresses such as
        // "00:11:22:AA:BB:CC". A lower-case address fails here.
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            Log.w(TAG, "not initialized or no address: " + address);
            return false;
        }
        // Closing first keeps an earlier link from staying open behind the new one.
        close();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // With autoConnect false this makes a direct connection attempt. Its results arrive on the
        // callback below, not on the caller's thread.
        gatt = device.connectGatt(this, false, callback);
        // True only means the attempt started; a real link is reported by ACTION_GATT_CONNECTED.
        return gatt != null;
    }

    public BluetoothGatt getBluetoothGatt() {
        return gatt;
    }

    public BluetoothGattService getGattService(UUID uuid) {
        // Null before connect, after close, or when discovery has not found the service.
        return gatt == null ? null : gatt.getService(uuid);
    }

    public void close() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
    }

    private void broadcast(Intent intent) {
        // Limiting the intent to this package keeps the broadcasts inside the app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @SuppressWarnings("deprecation")
    private void enableOtaNotifications(BluetoothGatt g) {
        BluetoothGattService ota = g.getService(bleGlobalVariables.UUID_QUINTIC_OTA_SERVICE);
        BluetoothGattCharacteristic notify = ota == null ? null
                : ota.getCharacteristic(bleGlobalVariables.UUID_OTA_NOTIFY_CHARACTERISTIC);
        if (notify == null) {
            return;
        }
        // This only routes incoming notifications to onCharacteristicChanged. The descriptor write
        // below is what asks the watch to send them.
        g.setCharacteristicNotification(notify, true);
        BluetoothGattDescriptor cccd = notify.getDescriptor(CCCD);
        if (cccd != null) {
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // The descriptor write is asynchronous, and its completion is not watched here.
            g.writeDescriptor(cccd);
        }
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // status is not checked. A disconnect only broadcasts and leaves gatt open until
            // close, connect or unbind.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(new Intent(ACTION_GATT_CONNECTED));
                // Discovery starts only once connected; its result comes back in
                // onServicesDiscovered.
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcast(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                enableOtaNotifications(g);
                // Notifications are requested before the broadcast, so listeners hear of discovery
                // only after the descriptor write has been issued.
                broadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            } else {
                Log.w(TAG, "service discovery failed: " + status);
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // The broadcast carries the characteristic's bytes as they are when this callback
            // runs.
            broadcast(new Intent(ACTION_DATA_AVAILABLE).putExtra(EXTRA_DATA, characteristic.getValue()));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // The extra's key is the ACTION_WRITE_STATUS string itself, so receivers must read it
            // with that key. GATT_SUCCESS is 0.
            broadcast(new Intent(ACTION_WRITE_STATUS).putExtra(ACTION_WRITE_STATUS, status));
        }
    };
}

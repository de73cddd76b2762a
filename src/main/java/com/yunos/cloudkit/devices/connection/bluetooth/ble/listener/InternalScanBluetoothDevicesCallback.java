/*
 * Forwards scan events to a ScanBluetoothDevicesCallback, running each one on the callback's
 * handler when it has one. All three methods follow the same pattern and share one piece of state,
 * the wrapped callback, fixed at construction. A null callback turns every event into a no-op.
 * Events posted to a handler arrive later, in posting order; without a handler they run
 * synchronously before the method returns.
 */
package com.yunos.cloudkit.devices.connection.bluetooth.ble.listener;

import com.yunos.cloudkit.api.callback.ScanBluetoothDevicesCallback;
import com.yunos.cloudkit.devices.connection.bluetooth.ble.callback.ScanBluetoothDevice;

import java.util.List;

public class InternalScanBluetoothDevicesCallback {
    /**
     * May be null; every method checks it before use.
     */
    protected ScanBluetoothDevicesCallback mCallback;

    public InternalScanBluetoothDevicesCallback(ScanBluetoothDevicesCallback callback) {
        mCallback = callback;
    }

    // Delivers on the listener's handler when one is set, otherwise on the calling thread.
    public final void onScannedBLEDevicesUpdatedInternal(final List<ScanBluetoothDevice> result) {
        if (mCallback != null) {
            if (mCallback.mListenerHandler != null) {
                mCallback.mListenerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The same list reference is delivered, so changes the caller makes after
                        // posting are visible when this runs.
                        mCallback.onScannedBLEDevicesUpdated(result);
                    }
                });
            } else {
                mCallback.onScannedBLEDevicesUpdated(result);
            }
        }
    }

    public final void onScanStartInternal() {
        if (mCallback != null) {
            if (mCallback.mListenerHandler != null) {
                mCallback.mListenerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onScanStart();
                    }
                });
            } else {
                mCallback.onScanStart();
            }
        }
    }

    public final void onScanStopInternal() {
        if (mCallback != null) {
            if (mCallback.mListenerHandler != null) {
                mCallback.mListenerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onScanStop();
                    }
                });
            } else {
                mCallback.onScanStop();
            }
        }
    }
}

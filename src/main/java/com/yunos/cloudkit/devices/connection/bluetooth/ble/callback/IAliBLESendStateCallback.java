package com.yunos.cloudkit.devices.connection.bluetooth.ble.callback;

/**
 * Outcome of writing one message to a device. Failure codes: 10051 Bluetooth off, 10055 the
 * message is not JSON, 10056 the write failed.
 */
public interface IAliBLESendStateCallback {

    void onSendMessageFailed(String mac, String message, int errCode);

    void onSendMessageCompleted(String mac, String message);
}

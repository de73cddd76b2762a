package com.yunos.cloudkit.devices.device.bluetoothdevice;

/**
 * A Bluetooth device as the SDK reports it: its address and the name it advertised.
 */
public class BluetoothDev {
    private final String mAddress;
    private final String mName;

    public BluetoothDev(String address, String name) {
        mAddress = address;
        mName = name;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getName() {
        return mName;
    }
}

/*
 * Holds one stored device of the active account and picks its transport once, at construction,
 * from the bind type. BINDER_JSONINFO devices get a DBus connection and binder, fed with the
 * stored QR code JSON. All other types get a Bluetooth connection and a BLE binder. The property
 * object reads through that same connection. The cuuid starts from the stored value and is
 * replaced through setCuuid when the device list is synced.
 */
package com.yunos.cloudkit.devices.impl;

import com.yunos.cloudkit.devices.api.AlipayBinder;
import com.yunos.cloudkit.devices.api.BindType;
import com.yunos.cloudkit.devices.api.Device;
import com.yunos.cloudkit.devices.api.DeviceBinder;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.devices.api.DeviceProperty;
import com.yunos.cloudkit.devices.api.QrcodeInterpreter;
import com.yunos.cloudkit.utils.SharedPreferencesUtil;
import com.yunos.cloudkit.utils.StringUtils;

/**
 * A device of the active account: a watch on BLE, or a device reached through the cloud
 * (BINDER_JSONINFO, described by its QR code JSON).
 */
public class DeviceImpl implements Device {
    private final String mAddress;
    private final BindType mType;
    /**
     * volatile makes a cuuid written by setCuuid on one thread visible to readers on other
     * threads, which compare it without holding this object's lock.
     */
    private volatile String mCuuid;
    private final DeviceConnectionImplBase mConnection;
    private final DeviceBinderImplBase mBinder;
    private final DevicePropertyImpl mProperty;

    public DeviceImpl(String address, BindType type) {
        mAddress = address;
        mType = type;
        // This can be empty for a device that was never synced, and such a device matches no
        // pushed message in DeviceManagerImpl.dispatch.
        mCuuid = SharedPreferencesUtil.getCuuid(address);
        if (type == BindType.BINDER_JSONINFO) {
            // The stored QR JSON is read once here and handed to the connection, so it has to be
            // stored before the device is built.
            mConnection = new DBusDeviceConnection(this, SharedPreferencesUtil.getQrcodejson(address));
            mBinder = new DeviceBinderDBus(this);
        } else {
            mConnection = new BluetoothDeviceConnection(this);
            mBinder = new DeviceBinderBle(this);
        }
        // Properties go over the same connection object, so they always use the transport chosen
        // above.
        mProperty = new DevicePropertyImpl(mConnection);
    }

    @Override
    public String getAddress() {
        return mAddress;
    }

    @Override
    public String getCuuid() {
        return mCuuid;
    }

    public void setCuuid(String cuuid) {
        mCuuid = cuuid;
    }

    public BindType getType() {
        return mType;
    }

    /** The model id from the device's QR code; 0 when it has none. */
    public int getMid() {
        // Reads the stored JSON on every call rather than caching it. No stored JSON, or JSON that
        // the interpreter returns null for, gives 0.
        String qrcode = SharedPreferencesUtil.getQrcodejson(mAddress);
        QrcodeInterpreter.QrCodeJsonInfo info = StringUtils.isEmpty(qrcode) ? null : QrcodeInterpreter.getQrJsonCode(qrcode);
        return info == null ? 0 : info.mid;
    }

    @Override
    public DeviceConnection getDefaultDeviceConnection() {
        return mConnection;
    }

    @Override
    public DeviceBinder getDeviceBinder() {
        return mBinder;
    }

    @Override
    public DeviceProperty getDeviceProperty() {
        return mProperty;
    }

    @Override
    public AlipayBinder getAlipayBinder() {
        // Only Bluetooth-connected devices have an Alipay binder, and a new one is built on each
        // call. BINDER_JSONINFO devices always get null.
        return mConnection instanceof BluetoothDeviceConnection
                ? new AlipayBinderImpl((BluetoothDeviceConnection) mConnection) : null;
    }

    @Override
    public String toString() {
        return "Device [address=" + mAddress + ", type=" + mType + ", cuuid=" + mCuuid + "]";
    }
}

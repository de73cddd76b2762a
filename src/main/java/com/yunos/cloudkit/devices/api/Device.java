package com.yunos.cloudkit.devices.api;

/**
 * <h2>描述</h2>
 * 设备
 * <h2>功能</h2>
 * <li>{@link #getAddress()}: 设备地址</li>
 * <li>{@link #getCuuid()}: 设备cuuid</li>
 * <li>{@link #getDefaultDeviceConnection()}: 设备连接</li>
 * <li>{@link #getDeviceBinder()}: 设备绑定器</li>
 * <li>{@link #getDeviceProperty()}: 设备属性</li>
 */
public interface Device {
    String getAddress();

    String getCuuid();

    DeviceConnection getDefaultDeviceConnection();

    DeviceBinder getDeviceBinder();

    DeviceProperty getDeviceProperty();

    /** Binds Alipay to a watch on BLE; null for other devices. */
    AlipayBinder getAlipayBinder();
}

package com.yunos.cloudkit.devices.api;

/**
 * <h2>描述</h2>
 * 设备接入的类型
 * <h2>功能</h2>
 * <li>{@link #BT_DEVICE_Direct}: 经典蓝牙类型的快捷设备</li>
 * <li>{@link #BT_DEVICE_Secondary}: 经典蓝牙类型的设备</li>
 * <li>{@link #CARRIER_DEVICE}: 通过手机入网的设备</li>

 */
public enum AccessType {
    /** 经典蓝牙类型的快捷设备 */
    BT_DEVICE_Direct,
    /** BLE蓝牙类型的快捷设备 */
    BLE_DEVICE_Direct,
    /** 经典蓝牙类型的设备 */
    BT_DEVICE_Secondary,
    /** BLE蓝牙类型的设备 */
    BLE_DEVICE_Secondary,
    /** 通过手机入网的设备 */
    CARRIER_DEVICE,
}

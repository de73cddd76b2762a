package com.yunos.cloudkit.devices.api;

/**
 * <h2>描述</h2>
 * 设备绑定的类型
 * <h2>功能</h2>
 * <li>{@link #BINDER_BT}: 传统蓝牙绑定</li>
 * <li>{@link #BINDER_BLE}: BLE蓝牙绑定</li>
 * <li>{@link #BINDER_JSONINFO}: json信息绑定</li>

 */
public enum BindType {
    /** 传统蓝牙绑定*/
    BINDER_BT,
    /** BLE蓝牙绑定 */
    BINDER_BLE,
    /** json信息绑定 */
    BINDER_JSONINFO,
}

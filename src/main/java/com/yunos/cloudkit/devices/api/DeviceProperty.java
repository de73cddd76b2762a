package com.yunos.cloudkit.devices.api;

import com.yunos.cloudkit.api.callback.ResponseCode;

/**
 * <h2>描述</h2>
 * 读取设备属性相关的需实现的接口
 * <h2>功能</h2>
 * <li>{@link #getType()}: 获取设备类型 </li>
 * <li>{@link #toString()}: 把设备属性转换成字符串输出</li>
 * <li>{@link #getModel()}: 获取设备Model</li>
 * <li>{@link #getVersion()}: 获取设备版本信息</li>
 * <li>{@link #getManufacturer()}: 获取设备厂家信息</li>
 * <li>{@link #getDevicePhoneNumber()}: 获取设备手机号信息</li>
 * <li>{@link #getInternalName()}: 获取设备内部Name信息</li>
 * <li>{@link #getDeviceModel()}: 获取设备内部Model信息</li>
 * <li>{@link #getInternalVersion()}: 获取设备内部版本信息</li>
 * <li>{@link #getBleVersion()}: 获取设备BLE版本信息</li>
 */
public interface DeviceProperty {
    /**
     * <h3>描述</h3>
     * 获取设备类型
     * @return 返回代表设备类型的字符串。
     */
    String getType();

    /**
     * <h3>描述</h3>
     * 强制抽象类实现toString方法，便于日志输出
     * @return 以字符串描述的设备属性
     */
    @Override
    String toString();

    /**
     * <h3>描述</h3>
     * 获取设备Model
     * @return Model字符串。
     */
    String getModel();

    /**
     * <h3>描述</h3>
     * 获取设备版本信息
     * @return Version字符串。
     */
    String getVersion();

    /**
     * <h3>描述</h3>
     * 获取设备厂家信息
     * @return Manufacturer字符串。
     */
    String getManufacturer();

    /**
     * <h3>描述</h3>
     * 获取设备手机号信息
     * @return DevicePhoneNumber字符串。
     */
    String getDevicePhoneNumber();

    /**
     * <h3>描述</h3>
     * 获取设备内部Name的信息
     * @return InternalName字符串。
     */
    String getInternalName();

    /**
     * <h3>描述</h3>
     * 获取设备内部Model信息
     * @return DeviceModel字符串。
     */
    String getDeviceModel();

    /**
     * <h3>描述</h3>
     * 获取设备内部版本信息
     * @return InternalVersion字符串。
     */
    String getInternalVersion();

    /**
     * <h3>描述</h3>
     * 获取设备BLE版本信息
     * @return BleVersion字符串。
     */
    String getBleVersion();

    /**
     * <h3>描述</h3>
     * 读取设备属性
     * @param itf 结果监听器，成功时通过onSuccess()通知，失败时通过onFail(int code)通知
     */
    void RefreshProperty(PropertyListener itf);

    public interface PropertyListener extends ResponseCode {

        void onSuccess();

        void onFail(int code);
    }
}

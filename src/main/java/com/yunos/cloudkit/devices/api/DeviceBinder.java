package com.yunos.cloudkit.devices.api;

import com.yunos.cloudkit.api.callback.BindingListener;

/**
 * <h2>描述</h2>
 * 绑定与解绑相关的需实现的接口
 * <h2>功能</h2>
 * <li>{@link #bindDevice(DeviceConnection, BindingListener)}: 绑定设备 </li>
 * <li>{@link #unbindDevice(DeviceConnection, BindingListener)}: 解绑设备</li>
 * <li>{@link #cancel()}: 取消绑定操作</li>
 * <li>{@link #isBinded()}: 是否已绑定</li>
 * <li>{@link #isBindedByOther()}: 是否已绑定其它帐号</li>
 */
public interface DeviceBinder {
    /**
     * <h3>描述</h3>
     * 绑定设备
     * @param connection 传入的设备连接
     * @param bindingListener 结果监听器
     */
    public void bindDevice(DeviceConnection connection, BindingListener bindingListener);
    /**
     * <h3>描述</h3>
     * 解绑设备
     * @param connection 传入的设备连接
     * @param bindingListener 结果监听器
     */
    public void unbindDevice(DeviceConnection connection, BindingListener bindingListener);
    /**
     * <h3>描述</h3>
     * 取消绑定
     */
    void cancel();
    /**
     * <h3>描述</h3>
     * 是否已经绑定
     * @return true/false
     */
    public boolean isBinded();
    /**
     * <h3>描述</h3>
     * 是否已经被绑定其它帐号
     * @return true/false
     */
    public boolean isBindedByOther();
}

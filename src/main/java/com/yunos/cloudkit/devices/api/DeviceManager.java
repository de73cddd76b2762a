/*
 * Public entry point to the account's devices. The abstract methods are implemented by
 * DeviceManagerImpl, and instance() returns DeviceManagerImpl.instance() on every call, so all
 * callers share whatever object that returns.
 */
package com.yunos.cloudkit.devices.api;

import com.yunos.cloudkit.api.callback.OnResultCallback;
import com.yunos.cloudkit.devices.impl.DeviceManagerImpl;

import java.util.List;

/**
 * <h2>描述</h2>
 * 设备管理器：当前账号的设备
 * <h2>功能</h2>
 * <li>{@link #addDevice(String, BindType)}: 添加设备</li>
 * <li>{@link #removeDevice(Device)}: 删除设备</li>
 * <li>{@link #SyncDeviceList(OnResultCallback)}: 从云端同步已绑定的设备</li>
 * <li>{@link #registerServerDataObserver(ServerDataObserver, String)}: 监听服务器推送的命令</li>
 */
public abstract class DeviceManager {

    public static DeviceManager instance() {
        return DeviceManagerImpl.instance();
    }

    public abstract List<Device> getAllDevices();

    public abstract List<Device> getBindedDevices();

    /** 按序号取设备，没有时为null */
    public abstract Device getDevice(int index);

    public abstract Device getDeviceByAddr(String address);

    /** 已有同地址的设备时返回它 */
    public abstract Device addDevice(String address, BindType type);

    public abstract void removeDevice(Device device);

    /**
     * The sync result arrives through the callback, not as a return value.
     */
    public abstract void SyncDeviceList(OnResultCallback callback);

    /**
     * The observer is registered for one command name, given as cmd.
     */
    public abstract void registerServerDataObserver(ServerDataObserver observer, String cmd);

    /** 服务器推送的命令：message 为命令名，detail 为其内容 */
    public interface ServerDataObserver {
        /**
         * A different type from DeviceConnection.ServerDataObserver, which takes (data, cmd,
         * occurTime).
         */
        void onReceiveData(String message, String detail, int code);
    }
}

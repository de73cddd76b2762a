/*
 * Contract for one device link. It offers state queries, connect and disconnect, sending JSON data
 * with a category plus an optional timeout and destination package, replying to the device's dbus
 * requests, and an observer type for data the server pushes. Results come back through listeners
 * and callbacks, not return values.
 */
package com.yunos.cloudkit.devices.api;

import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.api.callback.SendDataCallback;

import org.json.JSONObject;

/**
 * <h2>描述</h2>
 * 设备连接
 * <h2>功能</h2>
 * <li>{@link #connectToDevice(DeviceConnectListener)}: 连接设备</li>
 * <li>{@link #disconnectFromDevice()}: 断开连接</li>
 * <li>{@link #sendData(JSONObject, int, SendDataCallback)}: 给设备发送数据</li>
 */
public interface DeviceConnection {
    String getAddress();

    String getCuuid();

    AccessType getAccessType();

    boolean isConnected();

    boolean isConnecting();

    boolean isBinded();

    boolean isBindedByOther();

    /**
     * Progress and outcome arrive through the listener; the call itself returns nothing.
     */
    void connectToDevice(DeviceConnectListener listener);

    void disconnectFromDevice();

    /** 从服务器获取设备信息 */
    void getDeviceInfoFromServer();

    void sendData(JSONObject data, int category, SendDataCallback callback);

    /** timeout: 毫秒 */
    void sendData(JSONObject data, int category, int timeout, SendDataCallback callback);

    /**
     * The timed form above plus destPackageName; the timeout is given as in that form.
     */
    void sendData(JSONObject data, int category, String destPackageName, int timeout, SendDataCallback callback);

    /** 回复设备的dbus请求 */
    void sendRspDbusData(String method, JSONObject params, int privilege, int rspId, String destPkg,
                         CallCloudCallback callback);

    /** 服务器推送数据的监听器 */
    interface ServerDataObserver {
        /**
         * A different type from DeviceManager.ServerDataObserver, whose method takes (message,
         * detail, int code); the two are not interchangeable.
         */
        void onReceiveData(String data, String cmd, String occurTime);
    }
}

package com.yunos.cloudkit.devices.api;

/**
 * <h2>描述</h2>
 * 连接状态监听器集合
 * <h2>功能</h2>
 * <li>{@link #onConnected(DeviceConnection, int)}: 连接成功</li>
 * <li>{@link #onConnecting(DeviceConnection)}: 正在连接</li>
 * <li>{@link #onDisconnected(DeviceConnection)}: 未连接</li>

 */
public interface DeviceConnectListener {
    /**
     * <h3>描述</h3>
     * 连接成功
     * @param connection 传入的设备连接
     * @param auth 认证状态,取值如下<p>
     * {@link #AUTH_CONNECTED}: 已连接<p>
     * {@link #AUTH_BINDED}: 已绑定<p>
     * {@link #AUTH_BINDBYOTHER}: 已绑定其它帐号
     */
    void onConnected(DeviceConnection connection, int auth);
    /**
     * <h3>描述</h3>
     * 正在连接
     * @param connection 传入的设备连接
     */
    void onConnecting(DeviceConnection connection);
    /**
     * <h3>描述</h3>
     * 未连接
     * @param connection 传入的设备连接
     */
    void onDisconnected(DeviceConnection connection);
    public static final int AUTH_CONNECTED = 5;
    public static final int AUTH_BINDED = 6;
    public static final int AUTH_BINDBYOTHER = 7;
}

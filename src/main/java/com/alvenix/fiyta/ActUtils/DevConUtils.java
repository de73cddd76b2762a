/*
 * Keeps one shared BLE connection to a single device address through the cloudkit DeviceManager.
 * It reports the connection state to one OnConnectedListener and as EventData posts on the default
 * EventBus: 0 on connect, and 1 before an attempt or after a drop. connect(String) stores the
 * address and calls startConnect, which calls addDevice, takes the default connection and either
 * reports it as connected or starts connectToDevice. With cycling on, each disconnect triggers a
 * reconnect spaced at least five seconds from the previous one. A drop after a successful connect
 * may also ring or vibrate, depending on the stored settings.
 */
package com.alvenix.fiyta.ActUtils;

import android.os.Handler;
import android.text.TextUtils;

import com.alvenix.fiyta.application.BaseApplication;
import com.alvenix.fiyta.bean.EventData;
import com.alvenix.fiyta.utils.BluetoothUtils;
import com.alvenix.fiyta.utils.L;
import com.alvenix.fiyta.utils.PersionUtis;
import com.yunos.cloudkit.devices.api.BindType;
import com.yunos.cloudkit.devices.api.Device;
import com.yunos.cloudkit.devices.api.DeviceConnectListener;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.devices.api.DeviceManager;

import de.greenrobot.event.EventBus;

/**
 * 维护device链接，状态刷新，重连
 */
public class DevConUtils {

    public static final String TAG = "DevConUtils";

    /**
     * Created lazily by instance() under a class lock; because the field is public, callers can
     * also read or overwrite it directly.
     */
    public static DevConUtils instance;

    /**
     * The first call also constructs the Handler field, which binds to the calling thread's
     * Looper, so that call must come from a thread that has one, such as the main thread.
     */
    public static DevConUtils instance() {
        if (instance == null) {
            synchronized (DevConUtils.class) {
                if (instance == null) {
                    instance = new DevConUtils();
                }
            }
        }
        return instance;
    }

    //用于延迟连接
    Handler handler = new Handler();

    Device dev;

    /**
     * Replaced on every startConnect; the callbacks below use this field rather than their
     * deviceConnection argument, so they act on whichever connection is current.
     */
    DeviceConnection conn;

    /**
     * Holds at most one listener, which a later setOnConnectedListener replaces; every callback
     * null-checks it.
     */
    OnConnectedListener onConnectedListener;

    public interface OnConnectedListener {
        void onConnected(DeviceConnection conn);

        void onConnecting(DeviceConnection conn);

        void onDisconnected(DeviceConnection conn);
    }

    /**
     * Last address passed to connect(String); connect() and every automatic reconnect reuse it.
     */
    String mac;

    /**
     * Set on each successful connect and cleared at the next disconnect, so the ring or vibrate
     * alert fires at most once per loss of connection, and only while cycling is on.
     */
    boolean loseAway = false;

    boolean isCycle = false;

    //上一次连接的时间，避免频繁连接
    long time = 0;
    /**
     * Milliseconds compared against time in onDisconnected. Because time starts at 0, the first
     * drop always reconnects at once.
     */
    Long spanTime = 5 * 1000L;

    public void connect() {
        // A null or empty address ends the call with only a log line, so connect(String) must have
        // run earlier.
        if (TextUtils.isEmpty(mac)) {
            L.d(TAG, "地址为空，不能连接");
        } else {
            connect(mac);
        }
    }

    /**
     * 连接指定地址的设备
     *
     * @param mac 设备地址
     */
    public void connect(String mac) {
        this.mac = mac;
        startConnect();
    }

    private void startConnect() {
        // addDevice runs on every attempt, reconnects included, and its default connection
        // replaces conn.
        dev = DeviceManager.instance().addDevice(mac, BindType.BINDER_BLE);
        conn = dev.getDefaultDeviceConnection();

        try {
            // The cuuid is only logged; the catch keeps a failure in this lookup from stopping the
            // connection attempt.
            if (conn != null) {
                String cuuid = conn.getCuuid();
                L.d(TAG, "cuuid = " + cuuid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        L.d(TAG, "conn.isConnected() = " + conn.isConnected() + " , conn.isConnecting() = " + conn.isConnecting() + " , isCycle = " + isCycle+" , mac = "+mac);
        // An already-connected link skips connectToDevice: the listener is told directly, but no
        // EventBus event is posted and loseAway is not set on this path.
        if (conn.isConnected()) {
            L.d(TAG, "conn.isConnected()");
            if (null != onConnectedListener) {
                onConnectedListener.onConnected(conn);
            }
        } else {
            //链接中
            EventBus.getDefault().post(new EventData(1, ""));
            L.d(TAG, "connectToDevice");
            conn.connectToDevice(new DeviceConnectListener() {
                @Override
                public void onConnecting(DeviceConnection deviceConnection) {
                    L.d(TAG, "onConnecting");
                    if (onConnectedListener != null) {
                        onConnectedListener.onConnecting(conn);
                    }
                }

                @Override
                public void onDisconnected(DeviceConnection deviceConnection) {
                    // Posts code 1, the same value posted before an attempt starts.
                    EventBus.getDefault().post(new EventData(1, ""));
                    L.d(TAG, "onDisconnected cuuid" + conn.getCuuid() + ", isCycle = " + isCycle);
                    if (onConnectedListener != null) {
                        onConnectedListener.onDisconnected(conn);
                    }
                    if (isCycle) {//循环重连

                        // Example: a drop 2000 ms after the previous reconnect fails this test and
                        // is retried 5000 ms later through the handler.
                        if (System.currentTimeMillis() - time > spanTime) {
                            time = System.currentTimeMillis();
                            connect(mac);
                        } else {
                            L.d(TAG, "5秒内不重复连接");
                            // The delayed retry rechecks isCycle, so a setCycle(false) or
                            // disconnectCon in the meantime makes it return; the runnable itself
                            // is never removed from the handler.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isCycle) {
                                        return;
                                    }
                                    time = System.currentTimeMillis();
                                    connect(mac);
                                }
                            }, 5000L);
                        }
                        L.d(TAG, "loseAway = " + loseAway);
                        // Runs alongside the reconnect scheduled above. loseAway is cleared first,
                        // so a further drop without a connect in between raises no alert.
                        if (loseAway) {
                            loseAway = false;
                            if (!BluetoothUtils.isBluetoothOpen()) {
                                L.d(TAG, "蓝牙未打开，不用提醒");
                                return;
                            }
                            // Each step of persionData is null-checked. The alert needs missphone
                            // enabled, and ring and vibration are then chosen independently.
                            if (PersionUtis.persionData != null && PersionUtis.persionData.getSettingData() != null && PersionUtis.persionData.getSettingData().isMissphone()) {
                                /**
                                 * 防丢
                                 */
                                if (PersionUtis.persionData.getSettingData().isRing()) {
                                    //响铃
                                    BluetoothUtils.startAlarm(BaseApplication.getContext());
                                }
                                if (PersionUtis.persionData.getSettingData().isVibration()) {
                                    BluetoothUtils.openVibrate(BaseApplication.getContext());
                                }

                            }
                        }
                    }
                }

                @Override
                public void onConnected(DeviceConnection deviceConnection, int authCode) {
                    L.d(TAG, "onConnected");
                    // Arms the loss alert for the next disconnect.
                    loseAway = true;
                    //链接上
                    EventBus.getDefault().post(new EventData(0, ""));
                    if (onConnectedListener != null) {
                        onConnectedListener.onConnected(conn);
                    }
                }
            });
        }
    }

    public boolean isConnected() {
        // Returns false until a startConnect has set conn.
        return conn == null ? false : conn.isConnected();
    }

    public void setCycle(boolean isCycle) {
        this.isCycle = isCycle;
    }

    public void disconnectCon() {
        // Clearing isCycle first stops onDisconnected from reconnecting and makes any pending
        // delayed retry return; conn must already be set by a connect.
        isCycle = false;
        conn.disconnectFromDevice();
    }

    public DeviceConnection getConn() {
        return conn;
    }

    public void setOnConnectedListener(OnConnectedListener onConnectedListener) {
        this.onConnectedListener = onConnectedListener;
    }

    public void removeConnectedListener() {
        this.onConnectedListener = null;
    }
}

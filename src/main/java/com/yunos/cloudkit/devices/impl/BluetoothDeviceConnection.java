package com.yunos.cloudkit.devices.impl;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.yunos.cloudkit.account.api.AccountManager;
import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.api.callback.SendDataCallback;
import com.yunos.cloudkit.cmns.CmnsProxy;
import com.yunos.cloudkit.devices.api.AccessType;
import com.yunos.cloudkit.devices.api.DeviceConnectListener;
import com.yunos.cloudkit.devices.connection.bluetooth.AliBluetoothManager;
import com.yunos.cloudkit.devices.connection.bluetooth.ble.callback.IAliBLEConnectCallback;
import com.yunos.cloudkit.devices.device.bluetoothdevice.BluetoothDev;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.tools.CommonUtils;
import com.yunos.cloudkit.tools.UTMini;
import com.yunos.cloudkit.utils.DeviceLog;
import com.yunos.cloudkit.utils.SharedPreferencesUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The BLE link to a watch, through AliBluetoothManager. The connect listener is told on the main
 * thread; send results come on the link's thread.
 */
public class BluetoothDeviceConnection extends DeviceConnectionImplBase {
    private static final String TAG = BluetoothDeviceConnection.class.getSimpleName();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mConnecting = false;

    public BluetoothDeviceConnection(DeviceImpl device) {
        super(device);
    }

    @Override
    public String getAddress() {
        return mDevice.getAddress();
    }

    @Override
    public String getCuuid() {
        return mDevice.getCuuid();
    }

    public void setCuuid(String cuuid) {
        mDevice.setCuuid(cuuid);
        SharedPreferencesUtil.setCuuid(getAddress(), cuuid);
    }

    @Override
    public AccessType getAccessType() {
        return AccessType.BLE_DEVICE_Direct;
    }

    @Override
    public boolean isConnected() {
        return AliBluetoothManager.instance().isConnected(getAddress());
    }

    @Override
    public boolean isConnecting() {
        return mConnecting;
    }

    /** The watch accepted the bind: from now on it holds this account. */
    void setBinded() {
        SharedPreferencesUtil.setDeviceBindInfo(getAddress(), DeviceConnectListener.AUTH_BINDED);
    }

    @Override
    public boolean isBinded() {
        return SharedPreferencesUtil.getDeviceBindInfo(getAddress()) == DeviceConnectListener.AUTH_BINDED;
    }

    @Override
    public boolean isBindedByOther() {
        return SharedPreferencesUtil.getDeviceBindInfo(getAddress()) == DeviceConnectListener.AUTH_BINDBYOTHER;
    }

    @Override
    public void connectToDevice(final DeviceConnectListener listener) {
        final Map<String, String> param = new HashMap<String, String>();
        param.put("uuid", getCuuid());
        param.put("address", getAddress());
        UTMini.sendUTData("ck_connection_bt_connect", param);

        mConnecting = true;
        AliBluetoothManager.instance().connect(getAddress(), new IAliBLEConnectCallback() {
            @Override
            public void onConnecting(BluetoothDevice bleDevice) {
                tell(listener, -1);
            }

            @Override
            public void onConnected(BluetoothDevice bleDevice) {
                mConnecting = false;
                UTMini.sendUTData("ck_connection_bt_connect_success", param);
                DeviceLog.getInstance().timerOperation(DeviceLog.CONNECTED_LOG, BluetoothDeviceConnection.this);
                tell(listener, isBinded() ? DeviceConnectListener.AUTH_BINDED
                        : isBindedByOther() ? DeviceConnectListener.AUTH_BINDBYOTHER : DeviceConnectListener.AUTH_CONNECTED);
            }

            @Override
            public void onDisconnected(BluetoothDev bleDev) {
                mConnecting = false;
                UTMini.sendUTData("ck_connection_bt_disconnect", param);
                tell(listener, 0);
            }
        });
    }

    /** auth -1: connecting, 0: disconnected, else connected with that auth state. */
    private void tell(final DeviceConnectListener listener, final int auth) {
        if (listener == null) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (auth == -1) {
                    listener.onConnecting(BluetoothDeviceConnection.this);
                } else if (auth == 0) {
                    listener.onDisconnected(BluetoothDeviceConnection.this);
                } else {
                    listener.onConnected(BluetoothDeviceConnection.this, auth);
                }
            }
        });
    }

    @Override
    public void disconnectFromDevice() {
        AliBluetoothManager.instance().disconnect(getAddress());
    }

    @Override
    public void getDeviceInfoFromServer() {
        if (getCuuid() == null || getCuuid().isEmpty()) {
            return;
        }
        CmnsProxy.instance().getDeviceInfo(getCuuid(), new CallCloudCallback() {
            @Override
            public void onSuccess(String data) {
                try {
                    SharedPreferencesUtil.setDeviceInfo(getAddress(),
                            CommonUtils.parseDeviceInfoBySearchKey(new JSONObject(data)).toString());
                } catch (JSONException e) {
                    CKLOG.Error(TAG, "getDeviceInfoFromServer: " + data);
                }
            }

            @Override
            public void onFail(int code) {
                CKLOG.Debug(TAG, "getDeviceInfoFromServer fail:" + code);
            }
        });
    }

    @Override
    public void sendData(JSONObject data, int category, SendDataCallback callback) {
        sendData(data, category, callback.getTimeout() * 1000, callback);
    }

    /** The frame carries the callback's category. timeout: milliseconds. */
    @Override
    public void sendData(JSONObject data, int category, int timeout, SendDataCallback callback) {
        AliBluetoothManager.instance().sendData(getAddress(), data, timeout, callback);
    }

    @Override
    public void sendData(JSONObject data, int category, String destPackageName, int timeout, SendDataCallback callback) {
        sendData(data, category, timeout, callback);
    }

    @Override
    public void sendRspDbusData(String method, JSONObject params, int privilege, int rspId, String destPkg,
                                CallCloudCallback callback) {
        CmnsProxy.instance().sendRspDBusCommond(AccountManager.instance().getDBusSessionId(), getCuuid(), destPkg,
                method, params, privilege, rspId, callback);
    }
}

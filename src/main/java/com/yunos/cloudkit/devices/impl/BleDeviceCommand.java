package com.yunos.cloudkit.devices.impl;

import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.api.callback.ResponseCode;
import com.yunos.cloudkit.api.callback.SendDataCallback;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.devices.device.DeviceInfo;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.tools.CommonUtils;
import com.yunos.cloudkit.utils.SharedPreferencesUtil;
import com.yunos.cloudkit.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The watch's own commands: category 8 {"cmd":"get","type":...} asks for its device info, cuuid
 * or mac address, category 6 for its battery; the answers come as {"content":{...}}.
 */
public class BleDeviceCommand {
    private static final String TAG = BleDeviceCommand.class.getSimpleName();
    public static final int CATEGORY_DEVICE = 8;
    public static final int CATEGORY_BATTERY = 6;

    /** False (and the callback told FAIL_CATEGORY) when the callback is not made for category. */
    public static boolean isCategoryValid(SendDataCallback callback, int category) {
        if (callback == null) {
            return false;
        }
        if (callback.getCatigory() != category) {
            CKLOG.Error(TAG, "category " + callback.getCatigory() + " where " + category + " is needed");
            callback.onFail(ResponseCode.FAIL_CATEGORY);
            return false;
        }
        return true;
    }

    private static void get(DeviceConnection conn, int category, String type, SendDataCallback callback) {
        if (!isCategoryValid(callback, category)) {
            return;
        }
        try {
            conn.sendData(new JSONObject().put("cmd", "get").put("type", type), category, callback);
        } catch (JSONException e) {
            callback.onFail(ResponseCode.FAIL_JSON);
        }
    }

    /** Asks the watch for {"content":{"mac_address"}}. */
    public static void getDeviceAddr(SendDataCallback callback, DeviceConnection conn) {
        get(conn, CATEGORY_DEVICE, "mac_address", callback);
    }

    public static void getBatteryLevel(SendDataCallback callback, DeviceConnection conn) {
        get(conn, CATEGORY_BATTERY, "battery", callback);
    }

    /**
     * Asks the watch for its device info and stores it under the connection's address; the
     * callback gets the stored JSON.
     */
    public static void getDeviceInfoFromDevice(final DeviceConnection conn, final CallCloudCallback callback) {
        get(conn, CATEGORY_DEVICE, "device_info", new SendDataCallback(CATEGORY_DEVICE) {
            @Override
            public void onSuccess(String reply) {
                DeviceInfo info;
                try {
                    info = CommonUtils.parseDeviceInfo(new JSONObject(reply).getJSONObject("content"));
                } catch (JSONException e) {
                    callback.onFail(ResponseCode.FAIL_DEVICE_RESPONSE_ERROR);
                    return;
                }
                SharedPreferencesUtil.setDeviceInfo(conn.getAddress(), info.toString());
                callback.onSuccess(info.toString());
            }

            @Override
            public void onFail(int code) {
                callback.onFail(code);
            }
        });
    }

    /** The callback gets the watch's cuuid as it stands; a watch without one fails FAIL_GET_CUUID. */
    public static void getCuuidFromBTDevice(final CallCloudCallback callback, BluetoothDeviceConnection conn) {
        get(conn, CATEGORY_DEVICE, "cuuid", new SendDataCallback(CATEGORY_DEVICE) {
            @Override
            public void onSuccess(String reply) {
                String cuuid;
                try {
                    cuuid = new JSONObject(reply).getJSONObject("content").optString("cuuid");
                } catch (JSONException e) {
                    callback.onFail(ResponseCode.FAIL_DEVICE_RESPONSE_ERROR);
                    return;
                }
                if (StringUtils.isEmpty(cuuid)) {
                    callback.onFail(ResponseCode.FAIL_GET_CUUID);
                } else {
                    callback.onSuccess(cuuid);
                }
            }

            @Override
            public void onFail(int code) {
                callback.onFail(code);
            }
        });
    }

    /** The bind command that lets a payment platform (type) act for this phone (deviceId). */
    public static JSONObject packBindAuthInfo(String type, int escape, String deviceId) {
        try {
            return new JSONObject().put("cmd", "set").put("action", "bindauth").put("type", type)
                    .put("escape", escape).put("deviceId", deviceId);
        } catch (JSONException e) {
            return null;
        }
    }
}

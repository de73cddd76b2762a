/*
 * Runs the Bluetooth bind flow as a chain of asynchronous steps: read device info from the device,
 * read or create the cuuid, register the device with the cloud data center, send a "bind" command
 * to the device, and finally bind through CmnsProxy. Most steps put their callback in
 * mCurrentCallback before sending the request, so cancel() in the base class targets the step in
 * flight. Each callback returns early once mCanceled is set, so a cancelled flow reports nothing
 * further. Unbinding runs in the other order: the cloud unbind comes first, then an "unbind"
 * command to the device whose outcome does not change the result. Each outcome also sends an
 * analytics event through UTMini.
 */
package com.yunos.cloudkit.devices.impl;

import com.yunos.cloudkit.account.api.AccountManager;
import com.yunos.cloudkit.api.callback.BindingListener;
import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.api.callback.ResponseCode;
import com.yunos.cloudkit.api.callback.SendDataCallback;
import com.yunos.cloudkit.api.callback.SimpleCallback;
import com.yunos.cloudkit.cloud.impl.CloudDataCenter;
import com.yunos.cloudkit.cmns.CmnsProxy;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.devices.device.DeviceInfo;
import com.yunos.cloudkit.init.YunOSCloudKit;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.tools.UTMini;
import com.yunos.cloudkit.utils.SharedPreferencesUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bluetooth binder; the flow relies on the connection being a BluetoothDeviceConnection, because
 * later steps cast conn to that type.
 */
public class DeviceBinderBle extends DeviceBinderImplBase {
    private static final String TAG = DeviceBinderBle.class.getSimpleName();

    public DeviceBinderBle(DeviceImpl device) {
        super(device);
    }

    /**
     * First step of the bind: on success the flow moves on to getOrGenerateCuuid, and on failure
     * the bind ends with FAIL_DEV_INFO. conn must be a BluetoothDeviceConnection, or the cast in
     * onSuccess throws.
     */
    @Override
    protected void doBind(final DeviceConnection conn, final BindingListener listener) {
        CKLOG.Debug(TAG, "starting bindDevice process...");
        Map<String, String> param = new HashMap<String, String>();
        param.put("uuid", mDevice.getCuuid());
        param.put("address", this.mDevice.getAddress());
        param.put("mid", mDevice.getMid() + "");
        UTMini.sendUTData("ck_binder_bt_bind", param);

        // Assigned before the request is sent, so a cancel() during the request reaches this
        // callback.
        mCurrentCallback = new CallCloudCallback() {
            @Override
            public void onSuccess(String responseData) {
                if (mCanceled) {
                    return;
                }
                CKLOG.Debug(TAG, "get device info success");
                getOrGenerateCuuid((BluetoothDeviceConnection) conn, listener);
            }

            @Override
            public void onFail(int responseCode) {
                if (mCanceled) {
                    return;
                }
                CKLOG.Debug(TAG, "get device info failed:" + responseCode);
                // The listener gets the fixed FAIL_DEV_INFO code, not the device's code; the raw
                // code only reaches analytics as ck_code.
                listener.onFail(ResponseCode.FAIL_DEV_INFO);

                Map<String, String> param = new HashMap<String, String>();
                param.put("uuid", mDevice.getCuuid());
                param.put("address", mDevice.getAddress());
                param.put("mid", mDevice.getMid() + "");
                param.put("ck_code", String.valueOf(responseCode));
                param.put("ck_msg", "code=" + responseCode + ";" + "msg=get device info failed");
                UTMini.sendUTData("ck_binder_bt_bind_failed", param);
            }
        };
        BleDeviceCommand.getDeviceInfoFromDevice(conn, mCurrentCallback);
    }

    /**
     * The cloud unbind goes first, and the device is told only after it succeeds. A cloud failure
     * passes the raw responseCode to the listener, and no command reaches the device.
     */
    @Override
    protected void doUnBind(final DeviceConnection conn, final BindingListener listener) {
        final Map<String, String> param = new HashMap<String, String>();
        param.put("uuid", conn.getCuuid());
        param.put("address", conn.getAddress());
        param.put("mid", mDevice.getMid() + "");
        UTMini.sendUTData("ck_binder_bt_unbind", param);

        mCurrentCallback = new CallCloudCallback() {
            @Override
            public void onSuccess(String responseData) {
                if (mCanceled) {
                    return;
                }
                // send cmd to device and end the app side unbinding process.
                mCurrentCallback = new CallCloudCallback() {
                    @Override
                    public void onSuccess(String responseData) {
                        if (mCanceled) {
                            return;
                        }
                        listener.onSuccess(0);
                    }

                    @Override
                    public void onFail(int reponseCode) {
                        if (mCanceled) {
                            return;
                        }
                        // Both outcomes report success, so once the cloud unbind has succeeded, a
                        // device that rejects the command or never answers still counts as
                        // unbound.
                        listener.onSuccess(0);
                    }
                };
                // The unbind timeout value is 8000, against 35000 for the bind command in
                // bind2Device.
                sendBindCmd2Device(conn, "unbind", 8000, mCurrentCallback);

                // This event is sent right after the command is dispatched, before the device
                // replies, so it marks only the cloud unbind.
                final Map<String, String> param = new HashMap<String, String>();
                param.put("uuid", conn.getCuuid());
                param.put("address", conn.getAddress());
                param.put("mid", mDevice.getMid() + "");
                UTMini.sendUTData("ck_binder_bt_unbind_success", param);
            }

            @Override
            public void onFail(int responseCode) {
                if (mCanceled) {
                    return;
                }
                final Map<String, String> param = new HashMap<String, String>();
                param.put("uuid", conn.getCuuid());
                param.put("address", conn.getAddress());
                param.put("mid", mDevice.getMid() + "");
                param.put("ck_code", String.valueOf(responseCode));
                param.put("ck_msg", "code=" + responseCode + ";" + "msg=" + "doUnBind onFail");
                UTMini.sendUTData("ck_binder_bt_unbind_failed", param);
                listener.onFail(responseCode);
            }
        };

        CmnsProxy.instance().deviceUnbind(conn.getCuuid(), mCurrentCallback);
    }

    /**
     * The cuuid is first read from the device; if that fails, DeviceIDManager creates one. Either
     * way the cuuid is stored on conn and registerDevice follows, and getCuuidFromDevice's reply
     * is the only place this step can end the bind without cloud work.
     */
    private void getOrGenerateCuuid(final BluetoothDeviceConnection conn, final BindingListener listener) {
        CKLOG.Debug(TAG, "getOrGenerateCuuid...");
        // try to get the exact cuuid, if return exception, then initialize the
        // cuuid
        mCurrentCallback = new CallCloudCallback() {
            @Override
            public void onSuccess(String responseData) {
                if (mCanceled) {
                    return;
                }
                // The whole response string is used as the cuuid, unparsed.
                conn.setCuuid(responseData);
                registerDevice(conn, listener);
            }

            @Override
            public void onFail(int failcode) {
                if (mCanceled) {
                    return;
                }
                CKLOG.Debug(TAG, "getCuuidFromDevice failed, begin the cuuid initialazation...");

                Map<String, String> param = new HashMap<String, String>();
                param.put("uuid", mDevice.getCuuid());
                param.put("address", mDevice.getAddress());
                param.put("mid", mDevice.getMid() + "");
                UTMini.sendUTData("ck_active_uuid", param);

                // This callback is not stored in mCurrentCallback, so it checks mCanceled itself.
                DeviceIDManager.instance().initCUUID(conn, new SimpleCallback() {

                    @Override
                    public void onSuccess(String cuuid) {
                        if (mCanceled) {
                            return;
                        }
                        conn.setCuuid(cuuid);
                        // registerDevice starts before the success event is built, and the event
                        // reports the cuuid passed in here rather than mDevice's.
                        registerDevice(conn, listener);
                        final Map<String, String> param = new HashMap<String, String>();
                        param.put("uuid", cuuid);
                        param.put("address", mDevice.getAddress());
                        param.put("mid", mDevice.getMid() + "");
                        // mHardwareId is read from DeviceIDManager after initCUUID has run.
                        param.put("ck_hardwareid", DeviceIDManager.instance().mHardwareId);
                        UTMini.sendUTData("ck_active_uuid_success", param);

                    }

                    @Override
                    public void onFail(String errorMessage) {
                        if (mCanceled) {
                            return;
                        }
                        listener.onFail(ResponseCode.FAIL_INIT_CUUID);
                        Map<String, String> param = new HashMap<String, String>();
                        param.put("uuid", mDevice.getCuuid());
                        param.put("address", mDevice.getAddress());
                        param.put("mid", mDevice.getMid() + "");
                        param.put("ck_hardwareid", DeviceIDManager.instance().mHardwareId);
                        param.put("ck_msg", "msg=" + errorMessage);
                        UTMini.sendUTData("ck_active_uuid_failed", param);
                    }
                });
            }
        };
        // An exception thrown synchronously while sending the request ends the bind with
        // FAIL_OTHER; failures that arrive later go through the callback's onFail.
        try {
            BleDeviceCommand.getCuuidFromBTDevice(mCurrentCallback, conn);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onFail(ResponseCode.FAIL_OTHER);
        }
    }

    /**
     * Updates the locally saved DeviceInfo for this address, then registers the device with the
     * cloud under the connection's cuuid, and on success continues to bind2Device. A failure ends
     * the bind with FAIL_REGISTER_DEVICE, not the cloud's code.
     */
    protected void registerDevice(DeviceConnection conn, final BindingListener listener) {
        CKLOG.Debug(TAG, "registerDevice...");
        DeviceInfo tmpdeviceinfo = SharedPreferencesUtil.getDeviceInfo(mDevice.getAddress());
        // The saved record takes the cuuid chosen in getOrGenerateCuuid.
        tmpdeviceinfo.setCuuid(conn.getCuuid());

        // The detail is replaced as a whole, not merged: for address A it becomes
        // {"qrcode":{"id":"A","con":1}}, and any earlier detail is dropped.
        JSONObject tmpdetailobj = new JSONObject();
        try {
            JSONObject confObj = new JSONObject();
            confObj.put("id", mDevice.getAddress());
            confObj.put("con", 1);
            tmpdetailobj.put("qrcode", confObj);
        } catch (JSONException e1) {
        }
        tmpdeviceinfo.setDetail(tmpdetailobj.toString());

        // Saved before the cloud call, so the local copy keeps the new cuuid and detail even if
        // the registration fails.
        SharedPreferencesUtil.setDeviceInfo(mDevice.getAddress(), tmpdeviceinfo.toString());
        final DeviceInfo deviceInfo = tmpdeviceinfo;

        mCurrentCallback = new CallCloudCallback() {
            @Override
            public void onSuccess(String responseData) {
                if (mCanceled) {
                    return;
                }
                bind2Device(conn, listener);
            }

            @Override
            public void onFail(int responseCode) {
                if (mCanceled) {
                    return;
                }
                CKLOG.Debug(TAG, "bindDeviceToCloud failed..." + "responseCode=" + responseCode);
                listener.onFail(ResponseCode.FAIL_REGISTER_DEVICE);

                Map<String, String> param = new HashMap<String, String>();
                param.put("uuid", mDevice.getCuuid());
                param.put("address", mDevice.getAddress());
                param.put("mid", mDevice.getMid() + "");
                param.put("ck_code", String.valueOf(responseCode));
                param.put("ck_msg", "code=" + responseCode + ";" + "msg=" + "registerDevice bindDeviceToCloud failed");
                UTMini.sendUTData("ck_binder_bt_bind_failed", param);
            }
        };
        CloudDataCenter.instance().registerDevice(conn.getCuuid(), deviceInfo, mCurrentCallback);
    }

    /*
     * send the bind command to the device; once the device accepts it, bind
     * the device to the cloud.
     */
    protected void bind2Device(final DeviceConnection conn, final BindingListener listener) {
        // The device reply must have a "content" object whose "ack" equals "bindsuccess", ignoring
        // case; only then is the connection marked bound and the cloud bind started.
        mCurrentCallback = new CallCloudCallback() {
            @Override
            public void onSuccess(String responseData) {
                if (mCanceled) {
                    return;
                }
                CKLOG.Debug(TAG, "sendBindCmd2Device success..");
                JSONObject internalObj = null;
                try {
                    internalObj = new JSONObject(responseData);
                    JSONObject contentObj = internalObj.getJSONObject("content");
                    if (contentObj.getString("ack").equalsIgnoreCase("bindsuccess")) {
                        ((BluetoothDeviceConnection) conn).setBinded();
                        bindDeviceToCloud(conn, listener);
                    } else {
                        // Any other ack maps the device code to a listener code: 102 becomes -46,
                        // 103 becomes -47, and anything else becomes -45. That includes a missing
                        // code, which optInt reads as 0, so {"content":{"ack":"fail"}} gives -45.
                        int code = contentObj.optInt("code");
                        if (code == 102) {
                            code = -46;
                        } else if (code == 103) {
                            code = -47;
                        } else {
                            code = -45;
                        }
                        listener.onFail(code);
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON, or that lacks "content" or "ack", makes getString
                    // or getJSONObject throw, and the bind fails with FAIL_JSON.
                    CKLOG.Error(TAG, "bindBTDevice json exception..data:" + responseData);
                    listener.onFail(ResponseCode.FAIL_JSON);
                }
            }

            @Override
            public void onFail(int failCode) {
                if (mCanceled) {
                    return;
                }
                CKLOG.Error(TAG, "sendBindCmd2Device failed: failCode=" + failCode);
                // Send failures pass the connection's own failCode through unchanged.
                listener.onFail(failCode);
            }
        };
        sendBindCmd2Device(conn, "bind", 35000, mCurrentCallback);
    }

    /**
     * Last bind step: asks CmnsProxy to bind the app to the device's cuuid. Its success is the
     * only place the Bluetooth bind reports success to the listener.
     */
    protected void bindDeviceToCloud(DeviceConnection conn, final BindingListener listener) {
        CKLOG.Debug(TAG, "bindDeviceToCloud cuuid=" + conn.getCuuid());
        // The proxy id is read as an int from the same "userbind_proxyId" key that the base class
        // checks as a string before binding.
        long proxyId = SharedPreferencesUtil.getIntValue("userbind_proxyId");
        String cuuid = conn.getCuuid();
        String appName = YunOSCloudKit.mContext.getPackageName();

        final DeviceConnection devConn = conn;
        mCurrentCallback = new CallCloudCallback() {
            @Override
            public void onSuccess(String responseData) {
                if (mCanceled) {
                    return;
                }
                CKLOG.Debug(TAG, "SUCCESS_FINALLY");
                listener.onSuccess(0);
                final Map<String, String> param = new HashMap<String, String>();
                param.put("uuid", devConn.getCuuid());
                param.put("address", devConn.getAddress());
                param.put("mid", mDevice.getMid() + "");
                UTMini.sendUTData("ck_binder_bt_bind_success", param);
            }

            @Override
            public void onFail(int responseCode) {
                if (mCanceled) {
                    return;
                }
                listener.onFail(responseCode);
                final Map<String, String> param = new HashMap<String, String>();
                param.put("uuid", devConn.getCuuid());
                param.put("address", devConn.getAddress());
                param.put("mid", mDevice.getMid() + "");
                param.put("ck_code", String.valueOf(responseCode));
                param.put("ck_msg", "code=" + responseCode + ";" + "msg=" + "bindDeviceToCloud failed");
                UTMini.sendUTData("ck_binder_bt_bind_failed", param);
            }
        };
        // The app's own package name is passed both as the app name and as the device app name,
        // with 0 as the fifth argument; the DBus binder passes the device's package name and 1.
        CmnsProxy.instance().deviceBind(proxyId, appName, cuuid, appName, 0, mCurrentCallback);
    }

    /**
     * Sends {"cmd":"set","action":action,"escape":0,"kp":userId} over conn and relays the reply. A
     * null callback is allowed, and results are then dropped. If the JSON cannot be built, nothing
     * is sent and the callback gets FAIL_PARAM.
     */
    private void sendBindCmd2Device(final DeviceConnection conn, String action, int timeout,
            final CallCloudCallback callback) {
        JSONObject dataObj = null;
        try {
            AccountManager mAccountMgr = AccountManager.instance();
            dataObj = new JSONObject().put("cmd", "set").put("action", action).put("escape", 0)
                    .put("kp", mAccountMgr.getUserId());
        } catch (JSONException e) {
            if (callback != null) {
                callback.onFail(ResponseCode.FAIL_PARAM);
            }
            return;
        }
        // The same value 15 goes to sendData and to the SendDataCallback constructor.
        conn.sendData(dataObj, 15, timeout, new SendDataCallback(15) {
            @Override
            public void onSuccess(String responseData) {
                if (callback != null) {
                    callback.onSuccess(responseData);
                }
            }

            @Override
            public void onFail(int failCode) {
                if (callback != null) {
                    callback.onFail(failCode);
                }
            }
        });
    }
}

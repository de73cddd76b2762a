/*
 * Binds and unbinds a device without a pairing exchange with it: the bind calls
 * CmnsProxy.deviceBind directly with the device's saved package name. The unbind sends an "unbind"
 * command to the device and, if that send fails, has the cloud push an unbind notice instead.
 * Neither flow stores a callback in mCurrentCallback or checks mCanceled, so cancel() here only
 * resets the base class flags.
 */
package com.yunos.cloudkit.devices.impl;

import com.yunos.cloudkit.account.AccountManagerImpl;
import com.yunos.cloudkit.account.api.AccountManager;
import com.yunos.cloudkit.api.callback.BindingListener;
import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.api.callback.OnResultCallback;
import com.yunos.cloudkit.api.callback.ResponseCode;
import com.yunos.cloudkit.api.callback.SendDataCallback;
import com.yunos.cloudkit.cloud.api.CloudManager;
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

public class DeviceBinderDBus extends DeviceBinderImplBase {
    private static final String TAG = DeviceBinderDBus.class.getSimpleName();

    public DeviceBinderDBus(DeviceImpl device) {
        super(device);
    }

    /**
     * Needs a DeviceInfo saved for this address; without one the bind ends at once with -10000.
     * Otherwise one cloud call decides the result, and its code goes to the listener unchanged on
     * failure.
     */
    @Override
    protected void doBind(final DeviceConnection conn, final BindingListener listener) {
        final Map<String, String> param = new HashMap<String, String>();
        param.put("uuid", mDevice.getCuuid());
        param.put("address", mDevice.getAddress());
        param.put("mid", mDevice.getMid() + "");
        UTMini.sendUTData("ck_binder_json_bind", param);

        DeviceInfo tmpdeviceinfo = SharedPreferencesUtil.getDeviceInfo(mDevice.getAddress());
        if (tmpdeviceinfo != null) {
            try {
                // A detail string that is not valid JSON makes the constructor throw, and the
                // detail is left as it was.
                JSONObject tmpdetailobj = new JSONObject(tmpdeviceinfo.getDetail());
                tmpdetailobj.put("adminkp", SharedPreferencesUtil.getKp());
                tmpdeviceinfo.setDetail(tmpdetailobj.toString());
            } catch (JSONException e1) {
            }
        }
        final DeviceInfo deviceInfo = tmpdeviceinfo;

        // bindNotify, not listener.onFail, reports this case, so mCurrentCallback is also cleared.
        if (deviceInfo == null) {
            param.put("ck_code", String.valueOf(-10000));
            param.put("ck_msg", "code=-10000;msg=" + "deviceInfo == null");
            UTMini.sendUTData("ck_binder_json_bind_failed", param);
            bindNotify(listener, false, -10000);
            return;
        }

        CKLOG.Debug(TAG, "dobind-bindRemoteDevice cuuid=" + mDevice.getCuuid());
        long proxyId = SharedPreferencesUtil.getIntValue("userbind_proxyId");
        String cuuid = mDevice.getCuuid();
        String appName = YunOSCloudKit.mContext.getPackageName();
        // The device's package name is looked up by cuuid, and 1 is passed as the fifth argument
        // where the Bluetooth binder passes 0.
        String deviceAppName = SharedPreferencesUtil.getPackageName(cuuid);
        CmnsProxy.instance().deviceBind(proxyId, appName, cuuid, deviceAppName, 1, new CallCloudCallback() {

            @Override
            public void onSuccess(String responseData) {
                listener.onSuccess(0);
                final Map<String, String> param = new HashMap<String, String>();
                param.put("uuid", mDevice.getCuuid());
                param.put("address", mDevice.getAddress());
                param.put("mid", mDevice.getMid() + "");
                UTMini.sendUTData("ck_binder_json_bind_success", param);
            }

            @Override
            public void onFail(int responseCode) {
                listener.onFail(responseCode);
                final Map<String, String> param = new HashMap<String, String>();
                param.put("uuid", mDevice.getCuuid());
                param.put("address", mDevice.getAddress());
                param.put("mid", mDevice.getMid() + "");
                param.put("ck_code", String.valueOf(responseCode));
                param.put("ck_msg", "code=" + responseCode + ";" + "msg=" + "bindDeviceToCloud onFail");
                UTMini.sendUTData("ck_binder_json_bind_failed", param);
            }
        });
    }

    /**
     * Turns the unbind result code into listener calls: 0 means success, and any other code goes
     * to onFail unchanged.
     */
    @Override
    protected void doUnBind(DeviceConnection conn, final BindingListener listener) {
        UTMini.sendUTData("ck_binder_json_unbind");
        unBindRemoteDevice(conn, conn.getCuuid(), new OnResultCallback() {
            @Override
            public void onResult(int code) {
                if (code == 0) {
                    listener.onSuccess(0);
                } else {
                    listener.onFail(code);
                }
            }
        });
    }

    /**
     * Sends the unbind command and reports one result code to callback. A reply ack of
     * "unbindsuccess" gives SUCCESS, an unexpected reply gives FAIL_DEVICE_RESPONSE_ERROR, and a
     * failed send falls back to a cloud push whose code is passed on.
     */
    private void unBindRemoteDevice(final DeviceConnection conn, final String cuuid, final OnResultCallback callback) {
        CKLOG.Debug(TAG, "unbindRemoteDevice...");
        JSONObject param;
        try {
            AccountManager mAccountMgr = AccountManager.instance();
            param = new JSONObject().put("cmd", "set").put("action", "unbind").put("ver", "1.1")
                    .put("kp", mAccountMgr.getUserId()).put("userid", AccountManagerImpl.instance().getUserId());

            // 500 goes both to sendData and to the SendDataCallback constructor, with a timeout
            // value of 10000.
            conn.sendData(param, 500, 10000, new SendDataCallback(500) {

                @Override
                public void onSuccess(String responseData) {
                    try {
                        // The reply is nested as strings:
                        // {"dat":"{\"result\":\"{\\\"ack\\\":\\\"unbindsuccess\\\"}\"}"} is parsed
                        // three times before the ack is reached. A missing "dat" or "result"
                        // throws and is reported as FAIL_DEVICE_RESPONSE_ERROR.
                        JSONObject obj_back = new JSONObject(responseData);
                        String dat = obj_back.getString("dat");
                        JSONObject obj_back_dat = new JSONObject(dat);
                        String result = obj_back_dat.getString("result");
                        // {"ack":"unbindsuccess"}
                        JSONObject res = new JSONObject(result);
                        if (res.optString("ack").equalsIgnoreCase("unbindsuccess")) {
                            CKLOG.Debug(TAG, "unBindRemoteDevice successfully!");
                            callback.onResult(ResponseCode.SUCCESS);
                        } else {
                            CKLOG.Error(TAG, "fail to unBindRemoteDevice..." + responseData);
                            callback.onResult(ResponseCode.FAIL_DEVICE_RESPONSE_ERROR);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onResult(ResponseCode.FAIL_DEVICE_RESPONSE_ERROR);
                    }

                }

                @Override
                public void onFail(int failCode) {
                    // the device did not answer, ask the cloud to deliver the unbind notice instead
                    JSONObject jobject = new JSONObject();
                    try {
                        // The notice wraps the same command object that was sent to the device,
                        // under "data" with cmd "SUNBIND".
                        jobject.put("cmd", "SUNBIND").put("data", param);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    CloudManager.instance().pushNotice(cuuid, SharedPreferencesUtil.getPackageName(cuuid), "unbinddevice", 1003016,
                            jobject, new OnResultCallback() {
                                @Override
                                public void onResult(int code) {
                                    CKLOG.Debug(TAG, "call pushNotice to unbind device, code: " + code);
                                    // The push result is passed straight through, so a code of 0
                                    // here counts as a successful unbind in doUnBind.
                                    callback.onResult(code);
                                }
                            });
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            // Only a failure while building the command lands here; nothing has been sent yet.
            callback.onResult(ResponseCode.FAIL_PARAM);
        }
    }
}

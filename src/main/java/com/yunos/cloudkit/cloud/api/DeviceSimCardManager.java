/*
 * Queries a device's SIM data (data flow, balance and phone number) and handles SMS verification
 * codes. Each device query registers an observer on the device's default connection for the
 * server's pushed answer, then sends the request through CloudDataCenter. The observer removes
 * itself once it handles an answer, and its timeout removes it too. The accessor returns null
 * until the kit is initialized, so callers must check the result.
 */
package com.yunos.cloudkit.cloud.api;

import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.api.callback.ResponseCode;
import com.yunos.cloudkit.cloud.impl.CloudDataCenter;
import com.yunos.cloudkit.devices.api.Device;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.devices.impl.DeviceConnectionImplBase;
import com.yunos.cloudkit.devices.impl.ServerDataObserverModel;
import com.yunos.cloudkit.init.YunOSCloudKit;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.tools.UTMini;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSimCardManager {
    private static final String TAG = DeviceSimCardManager.class.getSimpleName();
    private static DeviceSimCardManager sInstance = null;

    private DeviceSimCardManager() {

    }

    /**
     * The instance is created before the init check, so it already exists when null is returned;
     * after initialization the same object comes back.
     */
    public synchronized static DeviceSimCardManager instance() {
        if (sInstance == null) {
            sInstance = new DeviceSimCardManager();
        }
        if(!YunOSCloudKit.hasInit("DeviceSimCardManager's instance")){
            return null;
        }
        return sInstance;
    }

    public void getDeviceDataflow(Device device, String deviceSIMCard, final CallCloudCallback listener){
        UTMini.sendUTData("ck_deviceSimCardManager_getDevDataflow");
        final CallCloudCallback tlistener = listener;
        // The key "opFlow" is sent with the request and also picks out the data-flow reply among
        // "result.device.mobilePackage" messages.
        getDeviceMobileInfo(device, "opFlow", deviceSIMCard, new CallCloudCallback() {

            @Override
            public void onSuccess(String data) {
                tlistener.onSuccess(data);
                UTMini.sendUTData("ck_deviceSimCardManager_getDevDataflow_success");
            }

            @Override
            public void onFail(int reponseCode) {
                // Failure is recorded before the listener is told; on success the order is the
                // reverse.
                UTMini.sendUTData("ck_deviceSimCardManager_getDevDataflow_failed", reponseCode,"");
                tlistener.onFail(reponseCode);
            }
        });
    }

    public void getDeviceChargeBalance(Device device, String deviceSIMCard, final CallCloudCallback listener){
        UTMini.sendUTData("ck_deviceSimCardManager_getDevChargeBalance");
        final CallCloudCallback tlistener = listener;
        // Same flow as getDeviceDataflow, but the key "opBalance" selects the balance reply.
        getDeviceMobileInfo(device, "opBalance", deviceSIMCard, new CallCloudCallback() {

            @Override
            public void onSuccess(String data) {
                tlistener.onSuccess(data);
                UTMini.sendUTData("ck_deviceSimCardManager_getDevChargeBalance_success");
            }

            @Override
            public void onFail(int reponseCode) {
                UTMini.sendUTData("ck_deviceSimCardManager_getDevChargeBalance_failed", reponseCode,"");
                tlistener.onFail(reponseCode);
            }
        });
    }

    /**
     * The number arrives in an "idc.sms.pushPhone" message whose JSON has a "phone" field; only
     * that string is passed to onSuccess.
     */
    public void getDevicePhoneNumber(Device device, final CallCloudCallback callback){
        UTMini.sendUTData("ck_deviceSimCardManager_getDevicePhoneNumber");
        final DeviceConnectionImplBase conn = ((DeviceConnectionImplBase) device.getDefaultDeviceConnection());
        if(conn != null){
            DeviceConnection.ServerDataObserver observer = new DeviceConnection.ServerDataObserver() {
                @Override
                public void onReceiveData(String data, String cmd, String occurTime) {
                    try {
                        JSONObject json = new JSONObject(data);
                        callback.onSuccess(json.getString("phone"));
                        UTMini.sendUTData("ck_deviceSimCardManager_getDevicePhoneNumber_success");
                    } catch (JSONException e) {
                        // A reply without a readable "phone" field is reported as FAIL_JSON, and
                        // the raw data is recorded with the failure event.
                        callback.onFail(ResponseCode.FAIL_JSON);
                        UTMini.sendUTData("ck_deviceSimCardManager_getDevicePhoneNumber_failed", -100, data);
                    }
                    // The observer is removed after either outcome, so a reply that fails to parse
                    // still ends the wait.
                    conn.unRegisterServerDataObserver(this, "idc.sms.pushPhone");
                }
            };
            // On timeout the observer is removed and the callback gets -1.
            conn.registerServerDataObserver(new ServerDataObserverModel(observer, 30000) {
                @Override
                public void onTimeout() {
                    CKLOG.Info(TAG, "getDeviceMobileInfo timeout");
                    conn.unRegisterServerDataObserver(observer, "idc.sms.pushPhone");
                    callback.onFail(-1);
                    UTMini.sendUTData("ck_deviceSimCardManager_getDevicePhoneNumber_failed", -1,"timeout");
                }
            }, "idc.sms.pushPhone");
        }
        // The same callback is also given to CloudDataCenter, so the request's own result reaches
        // it directly, besides the observer's result.
        CloudDataCenter.instance().getDevicePhoneNumber(device.getCuuid(), callback);

    }

    /**
     * Shared by the flow and balance queries: the key both names the requested item and filters
     * the pushed replies.
     */
    private void getDeviceMobileInfo(Device device, final String key, String deviceSIMCard, final CallCloudCallback listener){
        final DeviceConnectionImplBase conn = ((DeviceConnectionImplBase) device.getDefaultDeviceConnection());
        if(conn != null){
            DeviceConnection.ServerDataObserver observer = new DeviceConnection.ServerDataObserver() {
                @Override
                public void onReceiveData(String data, String cmd, String occurTime) {
                    // A reply counts as a match when its text contains the key anywhere. For
                    // example, with key "opBalance", a reply containing "opBalance" is passed on.
                    // "opFlow" and "opBalance" replies share this one command name, so the
                    // observer stays until its own reply arrives.
                    if(data.contains(key)){
                        CKLOG.Debug(TAG, key + data);
                        listener.onSuccess(data);
                        conn.unRegisterServerDataObserver(this, "result.device.mobilePackage");
                    }
                }
            };
            // On timeout the observer is removed and the listener gets -1, which the calling
            // wrapper records and passes on.
            conn.registerServerDataObserver(new ServerDataObserverModel(observer, 60000) {
                @Override
                public void onTimeout() {
                    CKLOG.Info(TAG, "getDeviceMobileInfo timeout");
                    conn.unRegisterServerDataObserver(observer, "result.device.mobilePackage");
                    listener.onFail(-1);
                }
            }, "result.device.mobilePackage");

        }

        // The listener is also handed to getDeviceBalance, so the request's own result reaches it
        // directly as well as through the observer.
        CloudDataCenter.instance().getDeviceBalance(device.getCuuid(), key, deviceSIMCard, listener);
    }


    /**
     * 获取验证码
     * @param phoneNum
     * @param callback
     */
    public void getVerificationCode(String phoneNum, CallCloudCallback callback) {
        // An empty parameter object is sent; only the phone number and the command name vary.
        CloudDataCenter.instance().doVerificationCode(phoneNum, "idc.sms.getCheckCode", new JSONObject(), callback);
    }

    /**
     * 校验验证码
     * @param phoneNum
     * @param checkCode
     * @param callback
     */
    public void checkVerificationCode(String phoneNum, String checkCode, final CallCloudCallback callback) {
        try {
            JSONObject parmas = new JSONObject();
            // The check code is the only extra parameter; if building it fails, the callback gets
            // -1.
            parmas.put("checkCode", checkCode);
            CloudDataCenter.instance().doVerificationCode(phoneNum, "idc.sms.validateCheckCode", parmas, callback);
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onFail(-1);
        }
    }
}

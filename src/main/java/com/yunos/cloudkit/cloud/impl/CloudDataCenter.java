/*
 * Sends requests to cloud targets through an injected RpcService and delivers the results to
 * callbacks. Asynchronous calls enter through requestCloud, which checks the arguments and moves
 * the work off the main thread. doRequestCloud then invokes the service with two retry budgets:
 * one for exceptions and one for responses that signal an expired session, which trigger a token
 * refresh. PushMessageToIdc wraps a function name and its params in a "context" envelope with
 * session and system metadata, sends it to the handler target, and unpacks its code and values.
 * Most other methods only build parameters and route through these two paths, while user and
 * device registration go through CmnsProxy instead.
 */
package com.yunos.cloudkit.cloud.impl;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.rpc.RpcService;
import com.alibaba.sdk.android.rpc.model.RpcRequest;
import com.yunos.cloudkit.account.api.AccountManager;
import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.api.callback.OnResultCallback;
import com.yunos.cloudkit.api.callback.ResponseCode;
import com.yunos.cloudkit.cloud.TargetConfig;
import com.yunos.cloudkit.cmns.CmnsProxy;
import com.yunos.cloudkit.devices.dbus.DBusProtocol;
import com.yunos.cloudkit.devices.device.DeviceInfo;
import com.yunos.cloudkit.init.CloudKitProfile;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.tools.UTMini;
import com.yunos.cloudkit.utils.OSUtils;
import com.yunos.cloudkit.utils.SharedPreferencesUtil;
import com.yunos.cloudkit.utils.StringUtils;
import com.yunos.cloudkit.version.Version;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * cloud version of internal interface
 *
 */
public class CloudDataCenter {

    protected static final String TAG = CloudDataCenter.class.getSimpleName();
    /**
     * Holds the lazily obtained shared instance; it is fetched from the AlibabaSDK service
     * registry rather than constructed here.
     */
    private static CloudDataCenter instance_obj = null;

    /**
     * singleton for CloudDataCenter
     *
     * @return
     */
    public static CloudDataCenter instance() {
        // Checked once outside the lock and again inside it, so that when several threads race on
        // the first call only one of them fetches the service.
        if (instance_obj == null) {
            synchronized (CloudDataCenter.class) {
                if (instance_obj == null) {
                    instance_obj = AlibabaSDK.getService(CloudDataCenter.class);
                }
            }
        }
        return instance_obj;
    }

    private RpcService rpcService;

    /**
     * The RpcService given here performs every invoke in this class, for both the synchronous and
     * the asynchronous paths.
     */
    public CloudDataCenter(RpcService rpcService) {
        this.rpcService = rpcService;
    }

    /**
     * request cloud data
     *
     * @param target
     * @param params
     * @param listener
     */
    public void requestCloud(String target, Map<String, Object> params, CallCloudCallback listener) {
        // A tryTimes of 0 means an exception from the service fails at once with no second
        // attempt.
        requestCloud(target, params, listener, 0);
    }

    /**
     * Callers that name an explicit target version get one retry after an exception.
     */
    public void requestCloud(String target, String targetVer, Map<String, Object> params, CallCloudCallback listener) {
        requestCloud(target, targetVer, params, listener, 1);
    }

    public void requestCloud(String target, Map<String, Object> params, CallCloudCallback listener, int tryTimes) {
        requestCloud(target, CloudKitProfile.instance().getVersion(), params, listener, tryTimes);
    }

    /**
     * request cloud data
     *
     * @param target
     * @param targetVer
     * @param params
     * @param listener
     * @param tryTimes
     */
    public void requestCloud(final String target, final String targetVer, final Map<String, Object> params,
                             final CallCloudCallback listener, final int tryTimes) {
        // Bad arguments are reported synchronously on the caller's thread; listener must be
        // non-null, since it is called with no check.
        if (TextUtils.isEmpty(target) || params == null) {
            listener.onFail(ResponseCode.FAIL_PARAM);
            return;
        }

        CKLOG.Debug(TAG, "in requestCloud params = " + params);

        // On a background thread the request runs inline and the callback fires on that same
        // thread; on the main thread a new worker thread is started, so the network call never
        // blocks the UI and the listener is called from that worker.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            doRequestCloud(target, targetVer, params, listener, tryTimes, 3);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    doRequestCloud(target, targetVer, params, listener, tryTimes, 3);
                }
            }).start();

        }
    }

    /**
     * failRetryTimes counts retries after exceptions and expiredRetrytimes counts retries after a
     * session expiry, and each budget shrinks independently. For example, failRetryTimes 1 allows
     * two invokes before FAIL_CALLBAICHUN, and expiredRetrytimes 3 allows up to three token
     * refreshes, so four invokes, before FAIL_SESSION_EXPIRED.
     */
    private void doRequestCloud(String target, String version, Map<String, Object> params,
                                final CallCloudCallback listener, int failRetryTimes, int expiredRetrytimes) {

        String response = null;
        try {

            RpcRequest request = new RpcRequest();
            request.target = target;
            request.version = version;
            request.params = params;

            response = rpcService.invoke(request);
        } catch(Exception e) {
            CKLOG.Info(TAG, "doRequestCloud exception");

            if (failRetryTimes > 0) {
                doRequestCloud(target, version, params, listener, failRetryTimes - 1, expiredRetrytimes);
                return;
            } else {
                listener.onFail(ResponseCode.FAIL_CALLBAICHUN);
                return ;
            }
        }

        // Any response text that contains this method name is treated as an expired session. The
        // token is refreshed first so that the retry, sent with the same params and the same
        // exception budget, can carry the new session.
        if (response.contains("account.get_account_by_sessionid")) {
            CKLOG.Warning(TAG, "sessionId expired!!!");

            if (expiredRetrytimes > 0) {
                AccountManager.instance().refreshToken();
                doRequestCloud(target, version, params, listener, failRetryTimes, expiredRetrytimes - 1);
            } else {
                listener.onFail(ResponseCode.FAIL_SESSION_EXPIRED);
            }

            return ;
        }

        CKLOG.Debug(TAG, "response=" + response);

        // The raw response string is handed over unparsed; interpreting its code and values is
        // left to the listener.
        listener.onSuccess(response);
    }

    /**
     *
     * sync requestCloud
     *
     */
    public String syncRequestCloud(String target, String function, JSONObject params) {
        // Blocks the calling thread and makes one attempt with no retries. It returns "" if the
        // invoke throws, and the envelope carries only function and params, without the session
        // and system fields that PushMessageToIdc adds.
        String response = "";

        Map<String, Object> msgBody = new HashMap<String, Object>();
        JSONObject obj = new JSONObject();
        try {
            obj.put("function", function);
            obj.put("params", params);
        } catch (JSONException e) {

        }

        msgBody.put("context", obj);
        try {

            RpcRequest request = new RpcRequest();
            request.target = target;
            request.version = CloudKitProfile.instance().getVersion();
            request.params = msgBody;

            response = rpcService.invoke(request);
        } catch(Exception e) {
            e.printStackTrace();
        }


        return response;
    }



    /**
     * register a user to cloud
     * 
     * @param phone
     * @param listener
     */
    public void registerUserToCloud(String phone, final CallCloudCallback listener) {
        CKLOG.Debug(TAG, "registerUserToCloud, phone = " + phone);
        // On success, proxyId and kp from the response are persisted before the listener hears
        // success with an empty string; a response that is not JSON becomes
        // FAIL_SERVER_RESPONSE_ERROR.
        CmnsProxy.instance().userRegister(phone, new CallCloudCallback() {
            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject obj = new JSONObject(data);
                    SharedPreferencesUtil.saveValue("userbind_proxyId", obj.optString("proxyId"));
                    SharedPreferencesUtil.setKp(obj.optString("kp"));

                    listener.onSuccess("");

                } catch (JSONException e) {
                    listener.onFail(ResponseCode.FAIL_SERVER_RESPONSE_ERROR);
                }
            }

            @Override
            public void onFail(int code) {
                // Each registration failure is reported to UT analytics under "ck_login_failed"
                // before the code is forwarded unchanged.
                UTMini.sendUTData("ck_login_failed", code, "fail to bindaccount");
                listener.onFail(code);
            }
        });
    }

    /**
     * register a device to cloud
     * 
     * @param cuuid
     * @param info
     * @param listener
     */
    public void registerDevice(String cuuid, DeviceInfo info, final CallCloudCallback listener){
        CKLOG.Debug(TAG, "registerDevice, cuuid = " + cuuid);
        // The device description is packed with link type "1" and sent as a JSON string alongside
        // the cuuid.
        String encodeInfo = packDeviceInfo(info, cuuid, LINKED_TYPE);
        CmnsProxy.instance().deviceRegister(cuuid, encodeInfo, new CallCloudCallback() {
            @Override
            public void onSuccess(String data) {
                listener.onSuccess("");
            }

            @Override
            public void onFail(int code) {
                UTMini.sendUTData("ck_login_failed", code, "fail to bindaccount");
                listener.onFail(code);
            }
        });
    }

    private static String LINKED_TYPE = "1";
    /**
     * Returns the device fields and the app key as one JSON string, using cuuid both as "cuuid"
     * and as "searchKey"; it returns null if building the JSON fails.
     */
    String packDeviceInfo(DeviceInfo deviceInfo, String cuuid, String linkedType) {
        String s = null;
        try {
            s = new org.json.JSONObject().
                    put("deviceInnerModel", deviceInfo.getInternalName()).
                    put("osVersion", deviceInfo.getVersion()).
                    put("osInnerVersion", deviceInfo.getInternalVersion()).
                    put("cuuid", cuuid).
                    put("deviceType", deviceInfo.getType()).
                    put("manufacturer", deviceInfo.getManufacturer()).
                    put("appKey", CloudKitProfile.instance().getAppKey()).
                    put("deviceModel", deviceInfo.getDeviceModel()).
                    put("linkType", linkedType).
                    put("searchKey", cuuid).
                    put("detail", deviceInfo.getDetail()).
                    toString();
            CKLOG.Debug(TAG, "deviceInfo result = " + s);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return s;
    }

    /**
     * get upload raw data
     * @param kp
     * @param cuuid
     * @param type
     * @param startTime
     * @param endTime
     * @param offset
     * @param limit
     * @param listener
     */
    public void getUploadRawData(String kp, String cuuid, int type,int orderType, long startTime, long endTime, int offset, int limit, final CallCloudCallback listener) {
        // The login check runs only when an AccountManager instance exists; if instance() returns
        // null, the request is sent anyway.
        if (AccountManager.instance() != null && AccountManager.instance().isLogin() == false) {
            listener.onFail(ResponseCode.FAIL_UNLOGINED);
        } else {
            Map<String,Object> params = new HashMap<String,Object>();
            params.put("kp", kp);
            params.put("cuuid", cuuid);
            params.put("domain", "taobao");
            params.put("type", type);
            params.put("offset", offset);
            params.put("limit", limit);
            params.put("orderType", orderType);
            params.put("startTime", startTime);
            params.put("endTime", endTime);

            // Uses the profile's default version and tryTimes 0, so one exception ends the
            // request.
            requestCloud(TargetConfig.getTargetName_upload(), params, listener);
        }
    }

    /**
     * get a device info for the cuuid
     * @param cuuid
     * @param listener
     */
    public void getDeviceInfo(String cuuid, final CallCloudCallback listener) {
        CKLOG.Debug(TAG, "getDeviceInfo from cloud, cuuid=" + cuuid);

        Map<String,Object> params = new HashMap<String,Object>();
        params.put("cuuid", cuuid);
        params.put("domain", "taobao");

        requestCloud(TargetConfig.getTargetName_device_get(), params, listener);
    }

    public void getDeviceBindInfo(final String cuuid, final CallCloudCallback callback) {
        CKLOG.Debug(TAG, "getDeviceBindInfo from cloud, cuuid=" + cuuid);

        JSONObject params = new JSONObject();
        try {
            params.put("cuuid", cuuid);
        } catch (JSONException e) {
            callback.onFail(ResponseCode.FAIL_PARAM);
        }

        // Bind info is fetched as an IDC function, so the callback receives the JSON array of
        // values, or "[]".
        PushMessageToIdc("yunos.idc.bindinfo.get", params, callback);
    }

    /**
     * @param function
     * @param params
     */
    public void PushMessageToIdc(final String function, final JSONObject params,
                                 final CallCloudCallback callback) {
        // A starting budget of 3 allows up to four IDC attempts; each attempt also makes its own
        // single requestCloud invoke.
        doPushMessageToIdc(function, params, 3, callback);
    }

    private void doPushMessageToIdc(final String function, final JSONObject params,
                            final int tryTimes, final CallCloudCallback callback) {
        Map<String, Object> msgBody = new HashMap<String, Object>();
        JSONObject obj = new JSONObject();
        try {

            // 不能直接修改入参, 只能另外组装
            JSONObject fullparams = new JSONObject(params.toString());
            fullparams.put("sessionId", AccountManager.getSuitableSessionId())
                    .put("deviceToken", CloudKitProfile.getAppDeviceToken())
                    .put("appPackage",  CloudKitProfile.instance().getContext().getPackageName());

            // Rebuilt on each attempt, so occurTime holds the milliseconds of that attempt and not
            // of the first call.
            JSONObject systemObj = new JSONObject();
            systemObj.put("sdkVersion", Version.getVersion()).put(
                    "mobileOs", OSUtils.getOsTypeString())
                    .put("apiVersion", CloudKitProfile.instance().getVersion())
                    .put("appKey", CloudKitProfile.instance().getAppKey())
                    .put("occurTime", System.currentTimeMillis());
            obj.put("params", fullparams);
            obj.put("function", function);
            obj.put("system", systemObj);
        } catch (JSONException e) {

        }
        msgBody.put("context", obj);

        // Only a transport failure that reaches onFail leads to another IDC attempt; a reply whose
        // code is non-zero is reported at once and never retried.
        requestCloud(TargetConfig.getTargetName_handler(), msgBody, new CallCloudCallback() {
            public void onSuccess(String data) {
                try {
                    JSONObject obj = new JSONObject(data);

                    int code = obj.getInt("code");
                    // A non-zero code becomes FAIL_SERVER_RESPONSE_ERROR, while a missing or
                    // non-numeric code makes getInt throw, which becomes FAIL_JSON.
                    if (code != 0) {
                        CKLOG.Error(TAG, "PushMessageToIdc, error: " + obj.optString("msg"));
                        callback.onFail(ResponseCode.FAIL_SERVER_RESPONSE_ERROR);
                    } else {
                        JSONArray values = obj.optJSONArray("values");

                        // A reply without a values array still yields "[]", so callers can always
                        // parse the result as a JSONArray.
                        callback.onSuccess(values == null ? "[]" : values.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFail(ResponseCode.FAIL_JSON);
                }
            }

            public void onFail(int responseCode) {
                // With a starting budget of 3, failures re-enter with 2, 1 and then 0; only a
                // failure at 0 reaches the callback, carrying the last response code.
                if (tryTimes > 0) {
                    doPushMessageToIdc(function, params, tryTimes - 1, callback);
                } else {
                    callback.onFail(responseCode);
                }
            }

        });

    }



    /**
     * request a UUID for this device from cloud
     *
     * @param context
     * @param key
     * @param listener
     */
    public void generatePhoneUuid(Context context, String key,final CallCloudCallback listener) {

        Map<String, Object> msg = new HashMap<String, Object>();

        JSONObject reqObj = new JSONObject();
        try {

            String buildtime = OSUtils.getProperty("ro.build.date.utc");
            String imei = OSUtils.getImei(context);
            String mac = OSUtils.getWifiMac(context);

            reqObj.put("buildTime", buildtime);
            reqObj.put("deviceId", imei);

            // When no key is supplied, the hardware id becomes the IMEI and the Wi-Fi MAC
            // concatenated, in that order.
            String hardwareId = key;
            if (StringUtils.isEmpty(hardwareId)) {
                hardwareId = imei + mac;
            }
            reqObj.put("hardwareId", hardwareId);
            reqObj.put("mac", mac);
            reqObj.put("productId", "android_cloudkit");

            JSONObject profile = new JSONObject();
            profile.put("ro.product.model", OSUtils.getProperty("ro.product.model"));
            profile.put("ro.build.version.release", OSUtils.getProperty("ro.build.version.release"));
            reqObj.put("profileMap", profile);

        } catch (JSONException e) {

        }

        msg.put("requestJson", reqObj.toString());
        msg.put("requestIp", OSUtils.getIpAddress(context));
        // The request JSON travels as a string under "requestJson", with signature checking
        // switched off in the message itself.
        msg.put("isVerifySign", false);

        // Because an explicit version is given, this request gets one retry after an exception and
        // up to three session-refresh retries.
        requestCloud("yunos-uuid-addandact", "1.0.0", msg, new CallCloudCallback() {
            public void onSuccess(String data) {

                try {
                    JSONObject obj = new JSONObject(data);
                    int code = obj.getInt("status");
                    // Status 0 and status 17 both count as success and return the "uuid" field;
                    // any other status is a server error, and a reply without uuid or status
                    // becomes FAIL_JSON.
                    if (code != 0 && code != 17) {
                        CKLOG.Error(TAG, "addUuid, error: " + obj.optString("message"));
                        listener.onFail(ResponseCode.FAIL_SERVER_RESPONSE_ERROR);
                    } else {
                        listener.onSuccess(obj.getString("uuid"));
                    }

                } catch (JSONException e) {
                    CKLOG.Info(TAG, "addUuid, exception:" + data);
                    listener.onFail(ResponseCode.FAIL_JSON);
                }

            }

            public void onFail(int responseCode) {
                listener.onFail(responseCode);
            }
        });
    }

    /**
     * Builds a standalone Apache client with 20-second connect and read timeouts, an 8192-byte
     * socket buffer, redirect following and a fixed desktop user agent; none of the RPC calls in
     * this class use it.
     */
    public static HttpClient getHttpClient() {
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 20 * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, 20 * 1000);
        HttpConnectionParams.setSocketBufferSize( httpParams, 8192);
        HttpClientParams.setRedirecting(httpParams, true);

        String userAgent = "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2) Gecko/20100115 Firefox/3.6";
        HttpProtocolParams.setUserAgent(httpParams, userAgent);

        return new DefaultHttpClient(httpParams);
    }

    public void getDeviceBalance(String cuuid, String type, String phonenum,final CallCloudCallback listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("cuuid", cuuid);
            params.put("phonenum", phonenum);
            params.put("type", type);
            // On success the data is only logged and the listener is not called; the listener
            // hears only failures.
            PushMessageToIdc("idc.sms.querysendcontent", params, new CallCloudCallback() {
                @Override
                public void onSuccess(String data) {
                    CKLOG.Debug(TAG, "getDeviceBalance, data:" + data);
                }

                @Override
                public void onFail(int reponseCode) {
                    listener.onFail(reponseCode);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            // A failure to build the params is reported as the code -1.
            listener.onFail(-1);
        }
    }


    public void getDevicePhoneNumber(String cuuid, final CallCloudCallback listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("cuuid", cuuid);
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onFail(-1);
        }

        // As in getDeviceBalance, a successful reply is only logged, and only failures reach the
        // listener.
        PushMessageToIdc("idc.sms.getDevicePhone", params, new CallCloudCallback() {
            @Override
            public void onSuccess(String data) {
                CKLOG.Debug(TAG, "getDevicePhoneNumber, data:" + data);
            }

            @Override
            public void onFail(int reponseCode) {
                listener.onFail(reponseCode);
            }
        });
    }


    public void doVerificationCode(String phoneNum, String function, JSONObject oldParams, final CallCloudCallback callback) {
        // params is the caller's own object, so the "phone" key is added to oldParams itself.
        // PushMessageToIdc works on a copy, so its session and app fields do not leak back to the
        // caller.
        JSONObject params = oldParams;
        try {
            params.put("phone", phoneNum);
            PushMessageToIdc(function, params, new CallCloudCallback() {
                @Override
                public void onSuccess(String data) {
                    try {
                        // Only the first element of the values array is passed on, as a JSON
                        // string; an empty array reports -1.
                        JSONArray values = new JSONArray(data);
                        if (values != null && values.length() > 0) {
                            callback.onSuccess(values.getJSONObject(0).toString());
                        } else {
                            callback.onFail(-1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onFail(-1);
                    }
                }

                @Override
                public void onFail(int reponseCode) {
                    callback.onFail(reponseCode);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onFail(-1);
        }
    }

    /**
     * test whether the device is online
     *
     * @param cuuid the UUID to test
     * @param callback the OnResultCallback
     */
    public void testDeviceIsOnline(String cuuid, final OnResultCallback callback) {
        CKLOG.Debug(TAG, "testDeviceIsOnline...");

        JSONObject params = new JSONObject();
        try {
            params.put("cuuid", cuuid);
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onResult(ResponseCode.FAIL_PARAM);

            return;
        }
        PushMessageToIdc("yunos.idc.device.isOnline", params, new CallCloudCallback() {
            @Override
            public void onSuccess(String data) {
                try {
                    JSONArray values = new JSONArray(data);
                    if (values != null && values.length() > 0) {
                        // A true "isOnline" maps to 0, while false or a missing flag maps to -1;
                        // an empty values array reports -4.
                        callback.onResult(values.getJSONObject(0).optBoolean("isOnline") ? 0 : -1);
                    } else {
                        callback.onResult(-4);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onResult(ResponseCode.FAIL_JSON);
                }
            }

            @Override
            public void onFail(int reponseCode) {
                callback.onResult(reponseCode);
            }
        });
    }

    /**
     * Sends a DBus command packed with the DBus session id and the stored uuid straight to the
     * handler target, bypassing the IDC envelope and its retries. tryTimes 1 allows one retry
     * after an exception. If cmdData does not parse, the map is sent without a context.
     */
    public void sendDBusCommondToIdc(String method, JSONObject params, int privilege, final CallCloudCallback callback) {
        String sessionId = AccountManager.instance().getDBusSessionId();
        String uuid = SharedPreferencesUtil.getUuid();
        String cmdData = DBusProtocol.packDbusCommond(uuid, sessionId, "", "", method, params, privilege, 0, 0);

        Map<String, Object> msgBody = new HashMap<String, Object>();
        try {
            JSONObject obj = new JSONObject(cmdData);
            msgBody.put("context", obj);
        } catch (JSONException e) {}

        requestCloud(TargetConfig.getTargetName_handler(), msgBody, new CallCloudCallback() {
            public void onSuccess(String data) {
                try {
                    JSONObject obj = new JSONObject(data);

                    int code = obj.getInt("code");
                    if (code != 0) {
                        CKLOG.Error(TAG, "sendDBusCommondToIdc, error: " + obj.optString("msg"));
                        callback.onFail(ResponseCode.FAIL_SERVER_RESPONSE_ERROR);
                    } else {
                        JSONArray values = obj.optJSONArray("values");

                        // As in doPushMessageToIdc, a missing values array is passed on as "[]".
                        callback.onSuccess(values == null ? "[]" : values.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFail(ResponseCode.FAIL_JSON);
                }
            }

            public void onFail(int responseCode) {
                callback.onFail(responseCode);
            }

        }, 1);
    }
}

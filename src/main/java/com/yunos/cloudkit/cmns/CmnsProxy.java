package com.yunos.cloudkit.cmns;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.yunos.cloudkit.account.api.AccountManager;
import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.api.callback.RemoteInitCallback;
import com.yunos.cloudkit.api.callback.ResponseCode;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.utils.OSUtils;
import com.yunos.cloudkit.utils.StringUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton that forwards calls to the binder of CmnsBridgeService. Until
 * onServiceConnected runs, mCmnsService is null, and each call falls back to a default value, a
 * failure code or doing nothing.
 */
public class CmnsProxy {
    private ICmnsServiceBinder mCmnsService = null;
    private CmnsServiceConnection mServiceConnection = new CmnsServiceConnection();
    private static CmnsProxy sInstance = null;
    private static final String TAG = "CmnsProxy";

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized CmnsProxy instance() {
        if (null == sInstance) {
            sInstance = new CmnsProxy();
        }
        return sInstance;
    }

    private CmnsProxy() {
    }

    /**
     * appKey and uuid are stored on the connection first because they reach the service only in
     * onServiceConnected. startService keeps the service alive apart from this binding.
     * bindService delivers the binder asynchronously, so calls made right after init still see no
     * service.
     */
    public void init(String appKey, String uuid, Context ctx) {
        CKLOG.Debug(TAG, "bindService. " + ctx.getPackageName());

        mServiceConnection.mAppKey = appKey;
        mServiceConnection.mUuid = uuid;
        Intent intent = new Intent(ctx, CmnsBridgeService.class);
        intent.setAction("com.yunos.cloudkit.cmns.CmnsBridgeService");
        ctx.startService(intent);
        ctx.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /***
     * set user account info
     * @param kp
     */
    public void setAccountInfo(String kp) {
        // The kp is kept on the connection so every later connect pushes it again. If already
        // bound, it is applied at once as well.
        mServiceConnection.mKp = kp;
        if(null != mCmnsService) {
            mCmnsService.setKp(kp);
        }
    }


    /**
     * Same pattern as setAccountInfo: remembered for the next connect and applied now if bound.
     */
    public void setInitListener(RemoteInitCallback listener) {
        mServiceConnection.mListener = listener;
        if (null != mCmnsService) {
            mCmnsService.setInitListener(listener);
        }
    }


    public String getDeviceId() {
        // Returns an empty string, not null, while unbound.
        return null != mCmnsService ? mCmnsService.getDeviceId() : "";
    }

    public String getAppDeviceToken() {
        return null!= mCmnsService ? mCmnsService.getAppDeviceToken() : "";
    }

    public boolean isCmnsConnected() {
        // Returns false while unbound.
        return null != mCmnsService ? mCmnsService.isCmnsConnected() : false;
    }

    /****
     * send message to other devices
     * @param jsondata         my data content
     * @param category         data category
     * @param destPackageName  the application to receive my message.
     * @param deviceToken      destination device token
     * @param timeout          timeout for the task
     * @param listener         callback func
     */
    public void sendMessageToDevice(JSONObject jsondata,
            int category, String destPackageName, String deviceToken, int timeout, CallCloudCallback listener) {
        // While unbound, the listener gets -10000 synchronously, so listener must not be null.
        if (null != mCmnsService) {
            mCmnsService.sendMessageToDevice(jsondata,
                    category, destPackageName, deviceToken, timeout, listener);
        }else {
            listener.onFail(ResponseCode.FAIL_OTHER);
        }
    }


    /****
     * upload data to yunos server
     * @param data   data content
     * @param type   the category of data, could be used as key name.
     * @param cuuid  the cuuid of device which will receive the data report
     * @param occurTime the data occur time
     * @param callback
     */
    public void uploadDataToServer(String data, String type, String cuuid,
            long occurTime, CallCloudCallback callback) {
        JSONObject pars = new JSONObject();
        try {
            // data must be JSON object text. Otherwise callback gets -200 and nothing is sent.
            pars.put("type",type).put("value", new JSONObject(data)).put("cuuid", cuuid).put("occurTime", occurTime);
        } catch (JSONException e) {
             callback.onFail(ResponseCode.FAIL_PARAM);
             return;
        }
        sendDBusCommondToIdc("yunos.idc.core.dataUpload", pars, 0, 15000, callback);
    }


    public void getUploadRawData(String cuuid, String type, int orderType, long start_time, long end_time,
            int offset, int limit, CallCloudCallback callback) {
        JSONObject pars = new JSONObject();
        try {
        	pars.put("cuuid", cuuid).put("type", type)
            .put("startTime",start_time).put("endTime",end_time)
            .put("offset",offset).put("limit",limit).put("orderType",orderType);
        } catch (JSONException e) {
            callback.onFail(ResponseCode.FAIL_PARAM);
            return;
        }
        sendDBusCommondToIdc("yunos.idc.core.dataGet", pars, 0, 15000, callback);
    }

    /***
     * send dbus commond to idc; the reply's "code" is checked and only its
     * "values" are passed on success.<br>
     * also see {@link #sendDBusCommond sendDBusCommond}<br>
     * @param action    dbus action
     * @param params   dbus params
     * @param privilege privilege level
     * @param timeout   timeout for the whole task
     * @param callback  call back func
     * @return The request id of this send cmd
     */
    public int sendDBusCommondToIdc(String action,
            final JSONObject params, int privilege, int timeout, final CallCloudCallback callback) {
        // Empty dest id and package. The reply is unwrapped: a non-zero "code" becomes
        // onFail(code), and code 0 passes "values" as a string, or "" if absent. A reply that is
        // not JSON or lacks "code" gives -42. Returns 0 while unbound.
        return sendDBusCommond("", "", action, params, privilege, timeout, new CallCloudCallback() {
            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject obj = new JSONObject(data);
                    if(obj.getInt("code") != 0){
                        callback.onFail(obj.getInt("code"));
                    }else {
                        callback.onSuccess(obj.optString("values"));
                    }
                } catch (JSONException e) {
                    callback.onFail(ResponseCode.FAIL_SERVER_RESPONSE_ERROR);
                }
            }

            @Override
            public void onFail(int reponseCode) {
                callback.onFail(reponseCode);
            }
        });
    }

    /***
     * send dbus commond<br>
     * also see {@link #sendDBusCommondToIdc sendDBusCommondToIdc}<br>
     * @param dest_id   typically is not used
     * @param dest_package typically is not used
     * @param action    dbus action
     * @param params   dbus params
     * @param privilege privilege level
     * @param timeout   timeout for the whole task
     * @param callback  call back func
     * @return The request id of this send cmd
     */
    public int sendDBusCommond(String dest_id, String dest_package, String action,
            JSONObject params, int privilege, int timeout, CallCloudCallback callback) {
        // tryTimes 2 allows two resends after an expired session, so at most three sends.
        return doSendDBusCommond(dest_id, dest_package, action, params, privilege, timeout, 2, callback);
    }

    /**
     * The session id is read again on each attempt, so a resend after refreshToken picks up the
     * new one. While unbound this returns 0 and the callback gets -10000, as sendMessageToDevice
     * gives.
     */
    public int doSendDBusCommond(final String dest_id, final String dest_package, final String action,
            final JSONObject params, final int privilege, final int timeout, 
            final int tryTimes, final CallCloudCallback callback) {
        int requestId = 0;
        if (null != mCmnsService) {
            String sessionId = AccountManager.instance().getDBusSessionId();
            requestId = mCmnsService.sendDBusCommond(sessionId, dest_id, dest_package,
                    action, params, privilege, timeout, 0, new CallCloudCallback() {
                @Override
                public void onSuccess(String data) {
                    try{
                        JSONObject obj = new JSONObject(data);
                        // optInt gives 0 when "code" is missing, so such replies are passed
                        // through as success.
                        if( obj.optInt("code") == 3011) {
                            //sessionid expired, generate a new sessionid.
                            CKLOG.Warning(TAG,"sessionId expired!!!");
                            if(tryTimes>0){
                                try {
                                    // refreshToken runs on its own thread. This callback waits at
                                    // most 600 ms and then resends whether or not the refresh
                                    // finished or the wait was interrupted.
                                    final CountDownLatch latch=new CountDownLatch(1);
                                    Thread thread=new Thread(new Runnable(){
                                        @Override
                                        public void run() {
                                            AccountManager.instance().refreshToken();
                                            latch.countDown();
                                        }
                                    });
                                    thread.start();
                                    latch.await(600,TimeUnit.MILLISECONDS);
                                } catch (InterruptedException e) {
                                    CKLOG.Warning(TAG,"InterruptedException!!!");
                                }
                                // The resend's request id is not returned, so the caller keeps the
                                // id of the first attempt.
                                doSendDBusCommond(dest_id, dest_package, action, params, privilege,
                                        timeout, tryTimes-1, callback);
                            }else{
                                // -41 once the retries are used up.
                                callback.onFail(ResponseCode.FAIL_SESSION_EXPIRED);
                            }
                        } else {
                            // Raw reply, including non-zero codes other than 3011.
                            // sendDBusCommondToIdc interprets them.
                            callback.onSuccess(data);
                        }
                    } catch (JSONException e) {
                        callback.onFail(ResponseCode.FAIL_SERVER_RESPONSE_ERROR);
                    }

                }
                @Override
                public void onFail(int reponseCode) {
                    callback.onFail(reponseCode);
                }
            });

        } else {
            callback.onFail(ResponseCode.FAIL_OTHER);
        }
        return requestId;
    }

    /**
     * send response for a dbus commond
     * @param token
     * @param dest_id
     * @param dest_package
     * @param action
     * @param params
     * @param privilege
     * @param rspid
     * @param callback
     */
    public void sendRspDBusCommond(String token, String dest_id, String dest_package,
            String action, JSONObject params, int privilege, int rspid, CallCloudCallback callback) {
        // Timeout -1 with rspid marks this as a response. While unbound, nothing is sent and
        // callback is not called.
        if (null != mCmnsService) {
            mCmnsService.sendDBusCommond(token, dest_id, dest_package,
                    action, params, privilege, -1, rspid, callback);
        }
    }


    /**
     * user register
     * @param phone  user's phone for the register.
     * @param callback
     */
    public void userRegister(String phone, final CallCloudCallback callback) {
        JSONObject pars = new JSONObject();
        try {
            pars.put("appPackage", OSUtils.getPackageName());
            pars.put("mobileOS", OSUtils.getOsTypeString());
            // getDeviceId() is "" while unbound. If mUuid is still null, org.json's put drops the
            // "muuid" key.
            pars.put("deviceToken", getDeviceId());
            pars.put("phone", phone);
            pars.put("muuid", mServiceConnection.mUuid);
        } catch (JSONException e) {
            CKLOG.Info(TAG,e.getMessage());
            callback.onFail(-1);
            return;
        }
        // "values" must be a JSON array. Its first element is passed on, and an empty array gives
        // -42.
        sendDBusCommondToIdc("yunos.idc.core.userRegister", pars, 0, 15000, new CallCloudCallback() {
            @Override
            public void onSuccess(String data) {
                try {
                    JSONArray array = new JSONArray(data);
                    if(array.length()>0) {
                        callback.onSuccess(array.getJSONObject(0).toString());
                    }else {
                        callback.onFail(ResponseCode.FAIL_SERVER_RESPONSE_ERROR);
                    }
                } catch (JSONException e) {
                    callback.onFail(ResponseCode.FAIL_SERVER_RESPONSE_ERROR);
                }
            }

            @Override
            public void onFail(int reponseCode) {
                CKLOG.Info(TAG,"user register, code="+reponseCode);
                callback.onFail(reponseCode);
            }
        });
    }

    /**
     * bind a device with a account
     * @param proxyid
     * @param packageName
     * @param cuuid
     * @param devPackage
     * @param needConfirm 1: add double confirm need
     * 0:no need dev confirm (app confirm is must!!!)
     * @param callback
     */
    public void deviceBind(long proxyid, String packageName, String cuuid,
            String devPackage, int needConfirm, CallCloudCallback callback) {
        JSONObject pars = new JSONObject();
        try {
            pars.put("proxyId", proxyid);
            pars.put("cuuid", cuuid);
            pars.put("appPackage", packageName);
            pars.put("devPackage", devPackage);
            // needConfirm is sent nested as extendAttrs.isDevConfirm. bindMode is always 1.
            pars.put("extendAttrs",new JSONObject().put("isDevConfirm", needConfirm));
            pars.put("bindMode",1);
        } catch (JSONException e) {
            callback.onFail(-1);
            return;
        }
        sendDBusCommondToIdc("yunos.idc.core.deviceBind", pars, 0, 15000, callback);
    }

    /**
     * user unbind a device
     * @param cuuid
     * @param callback
     */
    public void deviceUnbind(String cuuid, CallCloudCallback callback) {
        // An empty cuuid fails with -1 before anything is sent.
        if (StringUtils.isOneParamEmpty("deviceUnbind",cuuid)) {
            callback.onFail(-1);
            return;
        } else {
            JSONObject pars = new JSONObject();
            try {
                pars.put("cuuid", cuuid).put("requestType", 1);
            } catch (JSONException e) {
                callback.onFail(-1);
                return;
            }
            sendDBusCommondToIdc("yunos.idc.core.deviceUnbind", pars, 0, 15000, callback);
        }
    }

    /**
     * device register
     * @param cuuid
     * @param deviceInfoStr
     * @param callback
     */
    public void deviceRegister(String cuuid, String deviceInfoStr,
            final CallCloudCallback callback) {
        // Both arguments must be non-empty. deviceInfoStr is sent as a string value, not parsed
        // into a JSON object.
        if (StringUtils.isOneParamEmpty("deviceRegister",deviceInfoStr,cuuid)) {
            callback.onFail(-1);
            return;
        } else {
            JSONObject pars = new JSONObject();
            try {
                pars.put("deviceInfo", deviceInfoStr);
            } catch (JSONException e) {
                callback.onFail(-1);
                return;
            }
            sendDBusCommondToIdc("yunos.idc.core.deviceRegister", pars, 0, 15000, callback);
        }
    }


    /**
     * get device info
     * @param cuuid  search key
     * @param callback
     */
    public void getDeviceInfo(String cuuid, final CallCloudCallback callback) {
        JSONObject pars = new JSONObject();
        try {
            // cuuid goes under "searchKey". The reply is unwrapped to its first array element, as
            // in userRegister.
            pars.put("searchKey", cuuid);
        } catch (JSONException e) {
            callback.onFail(-1);
            return;
        }
        sendDBusCommondToIdc("yunos.idc.core.deviceInfoGet", pars, 0, 15000,
                new CallCloudCallback() {
            @Override
            public void onSuccess(String data) {
                try {
                    JSONArray array = new JSONArray(data);
                    if(array.length()>0) {
                        callback.onSuccess(array.getJSONObject(0).toString());
                    }else {
                        callback.onFail(ResponseCode.FAIL_SERVER_RESPONSE_ERROR);
                    }
                } catch (JSONException e) {
                    callback.onFail(ResponseCode.FAIL_SERVER_RESPONSE_ERROR);
                }
            }

            @Override
            public void onFail(int reponseCode) {
                callback.onFail(reponseCode);
            }
        });
    }
    
    
    /**
     * get device bind state, searched with search type 1
     * @param cuuid
     * @param callback
     */
    public void getDeviceBindState( String cuuid, CallCloudCallback callback) {
        JSONObject pars = new JSONObject();
        try {
            pars.put("cuuid", cuuid).put("searchType", 1);
        } catch (JSONException e) {
	      callback.onFail(-1);
	      return;
        }
        sendDBusCommondToIdc("yunos.idc.core.bindInfoGet", pars, 0, 15000, callback);
	}	

    /**
     * Holds the init arguments, kp and listener so they are replayed on every connect, including
     * reconnects after a disconnect.
     */
    public class CmnsServiceConnection implements ServiceConnection {
        public String mAppKey = null;
        public String mUuid;
        private String mKp = null;
        public RemoteInitCallback mListener = null;

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            CKLOG.Debug(TAG, "onServiceConnected");
            // The cast only succeeds if the service returns a local binder object implementing
            // ICmnsServiceBinder. The listener is set before init so init's outcome can reach it,
            // and kp after init.
            mCmnsService = (ICmnsServiceBinder) service;
            mCmnsService.setInitListener(mListener);
            mCmnsService.init(mAppKey, mUuid);
            mCmnsService.setKp(mKp);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // From here until the next connect, every proxy call takes its unbound fallback.
            mCmnsService = null;
            CKLOG.Debug(TAG, "onServiceDisconnected");
        }
    }

}

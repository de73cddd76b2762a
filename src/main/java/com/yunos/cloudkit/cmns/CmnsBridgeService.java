/*
 * Bridges this app to a cmns client service in the same package. init builds per-package action
 * strings and binds that service. onServiceConnected registers a connection-status receiver and a
 * message observer, then starts the connection. Status broadcasts either notify the init listener
 * or start a retry timer. Incoming JSON is routed by action: device replies complete pending sends
 * in SendP2PTaskMgr, while other device messages, cloud notices and FOTA pushes are rebroadcast to
 * this package. The binder's send methods depend on init having run and the service being
 * connected, and all of them end in sendAppData.
 */
package com.yunos.cloudkit.cmns;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import com.yunos.baseservice.cmns_client.sdk.AppDeviceToken;
import com.yunos.baseservice.cmns_client.sdk.CmnsAndroidClientSDK;
import com.yunos.baseservice.cmns_client.sdk.MessageResult;
import com.yunos.baseservice.cmns_client.sdk.ReceiveMessage;
import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.api.callback.RemoteInitCallback;
import com.yunos.cloudkit.api.callback.ResponseCode;
import com.yunos.cloudkit.api.callback.UploadCloudDataCallback;
import com.yunos.cloudkit.devices.dbus.DBusProtocol;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.utils.OSUtils;
import com.yunos.cloudkit.utils.StringUtils;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clients reach it only through the binder from onBind, and must call the binder's init before
 * anything can connect or send.
 */
public class CmnsBridgeService extends Service {
    private static final String TAG = "CmnsBridgeService";
    /*
     * the Action Of Intent recieved from FOTA_Apk
     */
    private String actionFota;
    /*
     * the Action Of Intent recieved from cloudcard
     */
    private String actionCloudcard;

    /**
     * Set in init to the bare package name. It is added to the receiver filter, but onReceive only
     * acts on the connection-status action.
     */
    private String actionP2P;

    /**
     * init sets this to the package name plus "_idcserver", and the sandbox action adds
     * "_sandbox". onMessageFromCmnsClient handles both actions the same way.
     */
    private String actionIdcServer;
    private String actionIdcServerSandbox;

    public static final String cmnsCloudCard = "com.yunos.cloudkit.cmns.CloudCard";
    public static final String cmnsFota = "com.yunos.cloudkit.cmns.FOTA_UPDATE";
    /**
     * Local broadcast action whose int extra "status" reports connection changes to
     * cmnsSdkReceiver.
     */
    public static final String cmnsConnectStatus = "com.yunos.cmns.ConnectStatus";

    /**
     * Action of every broadcast that handleIdcMessage sends. Its JSON payload sits under
     * cmnsIdcServerPayloadKey for cloud notices or cmnsDBUSPayloadKey for device messages.
     */
    public static final String cmnsDataDispatch = "com.yunos.cloudkit.cmns.DATA_DISPATCH";
    public static final String cmnsDataKey = "payload";
    public static final String cmnsIdcServerPayloadKey = "p2pServer";
    public static final String cmnsP2pPayloadKey = "p2pPayload";
    public static final String cmnsDBUSPayloadKey = "dbus";

    /**
     * One binder per service instance, returned by every onBind call, so all clients share the
     * fields below.
     */
    private CmnsBridgeServiceBinder mBinder = new CmnsBridgeServiceBinder();

    /**
     * Null until onServiceConnected and null again after a disconnect. Binder methods check it
     * before making remote calls.
     */
    private CmnsAndroidClientSDK mCmnsClientSdk = null;
    /**
     * Created on each connect. It hands out sequence numbers and matches replies carrying a rspId
     * to pending callbacks.
     */
    private SendP2PTaskMgr mSendTaskMgr = null;
    private String mAppKey = null;
    /**
     * Filled asynchronously by the AppDeviceToken callback in getAppDeviceToken. Until then it
     * stays null.
     */
    private String mAppToken = null;
    private String mUuid = null;
    /**
     * Sent as the "kp" field of uploads. If setKp was never called, JSONObject.put with a null
     * value leaves the field out.
     */
    private String mKp = null;
    /**
     * Stored in onServiceConnected, so onDestroy unregisters only when a receiver may have been
     * registered.
     */
    private Context mCtx = null;

    /**
     * status reported when the cmns client successfully connected to cmns server
     */
    private final int CONN_STATUS_CHANGE_CONNECTED = 0;
    /**
     * The only failure status that starts the reconnect timer.
     */
    private final int CONN_STATUS_NETWORK_ERROR = 20000;

    /**
     * Gets onSuccess on a connected status and onFail with the status code on any other valid
     * status.
     */
    private RemoteInitCallback mListener;

    /**
     * Non-null only while reconnect retries are scheduled. cmnsSdkReceiver tests it to avoid
     * starting a second retry loop.
     */
    private Timer mTimer = null;
    private TimerTask mTimerTask = null;

    /**
     * Chooses the server key for sendSignedAppData. False gives an empty key. True picks one of
     * two keys from the "env_sandbox" app meta-data flag.
     */
    private String getAppServerKey(boolean sendToPublicServer) {
        if (!sendToPublicServer) {
            return "";
        }

        boolean isSandBox = OSUtils.getAppMetaDataBoolean("env_sandbox");
        if (isSandBox) {
            return "idcSandBox";
        } else {
            return "YOUR_APP_SERVER_KEY";
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (null != mCtx) {
            LocalBroadcastManager.getInstance(mCtx).unregisterReceiver(cmnsSdkReceiver);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        CKLOG.Info(TAG, "onBind() ... ");
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed for memory.
        return Service.START_STICKY;
    }

    /**
     * Builds the timer and task lazily. The task first runs 2 s after scheduling and then every 5
     * s, each time reapplying the uuid and retrying initConnectionBySign.
     */
    private void startTimer() {
        if (null == mTimer) {
            mTimer = new Timer();
        }

        if (mTimerTask == null) {
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    try {
                        mCmnsClientSdk.setUuid(mUuid);
                        mCmnsClientSdk.initConnectionBySign(mAppKey, "");
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            };
        }

        if ((null != mTimer) && (null != mTimerTask)) {
            mTimer.schedule(mTimerTask, 2000, 5000); // 2s后启动任务，每5s执行一次
        }
    }

    /**
     * Cancels the task and then the timer, and nulls both. A cancelled java.util.Timer throws
     * IllegalStateException if scheduled again, so startTimer must create a fresh one.
     */
    private void stopTimer() {
        if (null != mTimerTask) {
            mTimerTask.cancel();
            mTimerTask = null;
        }

        if (null != mTimer) {
            mTimer.cancel(); // 退出计时器
            mTimer = null;
        }
    }

    /**
     * Handles a JSON message received from the cmns client.
     *
     * @param jsonData
     */
    public void onMessageFromCmnsClient(String jsonData) {
        // Input that does not parse as JSON is logged and dropped.
        JSONObject root;
        try {
            root = new JSONObject(jsonData);
        } catch (JSONException e) {
            CKLOG.Error(TAG, "receive invalid data");
            return;
        }

        // optString returns "" for a missing key, so a message without an action matches no branch
        // and is ignored.
        String action = root.optString("action");
        if (action != null) {
            CKLOG.Verbose(TAG, "in onMessageFromCmnsClient intent.getAction=" + action);
            if (action.equals(actionIdcServer) || action.equals(actionIdcServerSandbox)) {
                handleIdcMessage(root.optJSONObject("extras"));
            } else if (action.equals(actionFota)) {
                // A firmware push goes on to this app's FOTA receiver, with the push's extras.
                Intent fota = new Intent(cmnsFota).setPackage(getPackageName());
                JSONObject extras = root.optJSONObject("extras");
                // Iterating an empty JSONObject's keys lets a push without extras still send a
                // bare intent. Each value is converted with optString, so nested objects arrive as
                // JSON text.
                for (Iterator<String> keys = (extras != null) ? extras.keys() : new JSONObject().keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    fota.putExtra(key, extras.optString(key));
                }
                // setPackage limits the broadcast to receivers in this app.
                sendBroadcast(fota);
            }
        }
    }

    /**
     * Splits messages by the presence of "idcServerReply". Messages with it come from a device;
     * messages without it are cloud notices.
     */
    private void handleIdcMessage(JSONObject content) {
        CKLOG.Debug(TAG, "in handleIdcMessage...");

        try {
            /* according whether has filed "idcServerReply" to cognize the message is IDCP P2P or from public network */
            if (content.has("idcServerReply")) { /* from device */
                JSONObject obj;
                try {
                    // The reply is a JSON string nested inside the extras, so it needs a second
                    // parse. A bad inner string ends handling quietly.
                    obj = new JSONObject(content.optString("idcServerReply"));
                } catch (JSONException e1) {
                    CKLOG.Info(TAG, "receive invalid data");
                    return;
                }

                // "con" carries routing context, "fun" the method name, and "par" the parameters,
                // which are forwarded as a string.
                JSONObject context = obj.optJSONObject("con");
                String methodName = obj.optString("fun");

                // A positive rspId marks a reply to a command this side sent. For example, rspId 7
                // calls OnReceiveData(7, par). A missing rspId reads as 0 through optInt and is
                // treated as a new incoming request.
                if ((null != context) && context.has("rspId")
                        && (context.optInt("rspId") > 0)) {
                    mSendTaskMgr.OnReceiveData(context.optInt("rspId"), obj.optString("par"));
                } else {
                    // Builds the dispatch payload with fields from, pkg, reqId, method and par.
                    // reqId becomes 0 when absent.
                    JSONObject json_msg = new JSONObject();
                    if (null != context) {
                        String id;
                        String pkg;

                        id = context.optString("id");
                        // optString never returns null, so "from" and "pkg" are always put, as ""
                        // when missing.
                        if (id != null) {
                            json_msg.put("from", id);
                        }
                        pkg = context.optString("pkg");
                        if (pkg != null) {
                            json_msg.put("pkg", pkg);
                        }
                        json_msg.put("reqId", context.optInt("reqId"));
                    }

                    if (methodName != null) {
                        json_msg.put("method", methodName);
                    }
                    json_msg.put("par", obj.optString("par"));

                    Intent i = new Intent(cmnsDataDispatch);
                    i.setPackage(getPackageName());
                    i.putExtra(cmnsDBUSPayloadKey, json_msg.toString());
                    sendBroadcast(i);
                }
            } else { /* notify from cloud net work */
                // Copies the four notice fields as strings, using "" for any that are missing, and
                // broadcasts them before acknowledging.
                JSONObject json_msg = new JSONObject();
                json_msg.put("cuuid", content.optString("cuuid"));
                json_msg.put("content", content.optString("content"));
                json_msg.put("noticeId", content.optString("noticeId"));
                json_msg.put("occurTime", content.optString("occurTime"));

                Intent i = new Intent(cmnsDataDispatch);
                i.setPackage(getPackageName());
                i.putExtra(cmnsIdcServerPayloadKey, json_msg.toString());
                sendBroadcast(i);

                /* response to IDC*/
                json_msg.put("from", 0); /*from 0: it's means message from cloud*/
                // The same JSON is reused for the acknowledgement. The token is "" if none is
                // cached yet, and this call also starts fetching one.
                json_msg.put("deviceToken", mBinder.getAppDeviceToken());
                // The acknowledgement always goes to the public server key, and its outcome is
                // ignored.
                mBinder.sendAppData("idc.service.notice.stateChange", json_msg.toString(), true, new UploadCloudDataCallback() {

                    @Override
                    public void onSendSuccess(int code) {
                    }

                    @Override
                    public void onSendError(String error) {
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * AIDL callback registered with the cmns client. It passes each raw message to
     * onMessageFromCmnsClient and ignores event status updates.
     */
    ReceiveMessage mDataObserver = new ReceiveMessage.Stub() {

        @Override
        public void onEventStatus(String action, int status) {
        }

        @Override
        public void onReceiveMessage(String data) throws RemoteException {
            onMessageFromCmnsClient(data);
        }
    };

    private BroadcastReceiver cmnsSdkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CKLOG.Debug(TAG, "receiveIntent,action=" + intent.getAction());
            if (cmnsConnectStatus.equals(intent.getAction())) {
                int status;

                // A missing "status" extra falls back to -1, which is logged and otherwise
                // ignored.
                status = intent.getExtras().getInt("status", -1);
                CKLOG.Info(TAG, cmnsConnectStatus + ": " + status);
                if (-1 == status) {
                    CKLOG.Error(TAG, "invalid value: -1 == status");
                } else if (status == CONN_STATUS_CHANGE_CONNECTED) {
                    CKLOG.Debug(TAG, "CONN_STATUS_CHANGE_CONNECTED");
                    // Ends any reconnect loop. Requesting the token right away fills mAppToken
                    // early, so later sends can use it.
                    if (null != mTimer) {
                        stopTimer();
                    }

                    mBinder.getAppDeviceToken();

                    if (null != mListener) {
                        mListener.onSuccess();
                    }
                } else {
                    // Retries start only for a network error and only if no timer is running.
                    // Every other failure is reported once to the listener.
                    if ((CONN_STATUS_NETWORK_ERROR == status) && (null == mTimer)) {
                        startTimer();
                    }

                    CKLOG.Error(TAG, "!!! not CONN_STATUS_CHANGE_CONNECTED: status = " + status);
                    if (null != mListener) {
                        mListener.onFail(status);
                    }
                }
            } else {
                CKLOG.Debug(TAG, "in onReceive: ActionName=" + intent.getAction());
            }
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the remote binder in the SDK proxy. The task manager is rebuilt around the new
            // proxy on every connect.
            mCmnsClientSdk = CmnsAndroidClientSDK.Stub.asInterface(service);
            mSendTaskMgr = new SendP2PTaskMgr(mCmnsClientSdk);
            CKLOG.Debug(TAG, "onServiceConnected");
            try {
                /* Register the broadcast receivers */
                IntentFilter mcmnsSdkIntent = new IntentFilter();
                mcmnsSdkIntent.addAction(actionFota);
                mcmnsSdkIntent.addAction(actionCloudcard);
                mcmnsSdkIntent.addAction(cmnsConnectStatus);
                mcmnsSdkIntent.addAction(actionP2P);
                mcmnsSdkIntent.addAction(actionIdcServer);
                mcmnsSdkIntent.addAction(actionIdcServerSandbox);

                mCtx = getApplicationContext();
                if (null == mCtx) {
                    CKLOG.Error(TAG, "mCtx==null !!!");
                } else {
                    CKLOG.Info(TAG, "registering Receiver ...");
                    // Unregistering first stops a reconnect from registering the receiver twice.
                    // LocalBroadcastManager ignores unregistering a receiver that is not
                    // registered.
                    LocalBroadcastManager.getInstance(mCtx).unregisterReceiver(cmnsSdkReceiver);
                    LocalBroadcastManager.getInstance(mCtx).registerReceiver(cmnsSdkReceiver, mcmnsSdkIntent);
                    mCmnsClientSdk.registerReceive(mDataObserver);

                    mCmnsClientSdk.setUuid(mUuid);
                    // The connection result arrives later as a cmnsConnectStatus broadcast, not as
                    // a return value.
                    mCmnsClientSdk.initConnectionBySign(mAppKey, "");
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (NoClassDefFoundError e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the proxy is cleared. sendAppData then reports "not Bound" until a new
            // connection arrives.
            mCmnsClientSdk = null;
            CKLOG.Debug(TAG, "onServiceDisconnected");
        }

    };

    /**
     * Example: for package "a.b" the actions are "a.b_FOTA_UPDATE", "a.b-cloudcard", "a.b",
     * "a.b_idcserver" and "a.b_idcserver_sandbox". The cmns service component is looked up inside
     * this same package.
     */
    public void init(final String appKey, String uuid) {
        mAppKey = appKey;
        mUuid = uuid;

        actionFota = getPackageName() + "_FOTA_UPDATE";
        actionCloudcard = getPackageName() + "-cloudcard";
        actionP2P = getPackageName();
        actionIdcServer = getPackageName() + "_idcserver";
        actionIdcServerSandbox = actionIdcServer + "_sandbox";

        CKLOG.Debug(TAG, "bindService. " + getPackageName());
        Intent intent = new Intent();
        ComponentName cn = new ComponentName(getPackageName(), "com.yunos.baseservice.cmns_client.client.CmnsService");
        intent.setComponent(cn);
        // BIND_AUTO_CREATE starts the target service if needed. mServiceConnection is called back
        // later, so no sending is possible right after init returns.
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * A plain local Binder, so only callers in the same process can use these methods directly.
     */
    public class CmnsBridgeServiceBinder extends Binder implements ICmnsServiceBinder {
        public CmnsBridgeServiceBinder() {
            CKLOG.Debug(TAG, "CmnsBridgeServiceBinder is created");
        }

        public void init(String appKey, String uuid)
        {
            CmnsBridgeService.this.init(appKey, uuid);
        }

        public void setInitListener(RemoteInitCallback listener) {
            // Set this before init so the first connection result is not missed.
            mListener = listener;
        }

        public void setKp(String kp) {
            mKp = kp;
        }

        @Override
        public boolean isCmnsConnected() {
            // Reports false both when the service is not bound and when the remote check throws.
            boolean bRet = false;
            try {
                if ((null != mCmnsClientSdk)
                        && mCmnsClientSdk.isConnected()) {
                    bRet = true;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            return bRet;
        }

        @Override
        public String getDeviceId() {
            // Returns "" when the service is not bound or the remote call fails.
            String ret = "";

            try {
                if (mCmnsClientSdk != null) {
                    ret = mCmnsClientSdk.getDeviceId();
                }
            } catch (RemoteException e) {}

            return ret;
        }

        @Override
        public String getAppDeviceToken() {
            // The first call starts an asynchronous fetch and returns "". The callback caches the
            // token, so later calls return it. An error leaves mAppToken null, so the next call
            // asks again.
            if (null == mAppToken) {
                try {
                    AppDeviceToken appToken = new AppDeviceToken.Stub() {

                        @Override
                        public void getAppDeviceToken(String AppDeviceToken,
                                String error) throws RemoteException {
                            if (!StringUtils.isEmpty(error)) {
                                CKLOG.Error(TAG, "getAppDeviceToken  error: " + error);
                            } else {
                                mAppToken = AppDeviceToken;
                            }
                        }
                    };
                    mCmnsClientSdk.getAppDeviceToken(mAppKey, appToken);
                } catch (RemoteException e) {
                    CKLOG.Error(TAG, "Exception in getAppDeviceToken" + e.toString());
                } catch (Exception e) {
                    CKLOG.Error(TAG, "Exception in getAppDeviceToken" + e.toString());
                }

                return "";
            } else {
                return mAppToken;
            }
        }

        @Override
        public void sendMessageToDevice(JSONObject jsondata,
                int category, String destPackageName, String deviceToken,
                int timeout, CallCloudCallback callback) {
            // Fails at once with FAIL_CMNS if the service never connected. Otherwise the current
            // token, possibly still null, is passed along with this package name.
            if (mSendTaskMgr == null) {
                callback.onFail(ResponseCode.FAIL_CMNS);
            } else {
                CKLOG.Debug(TAG, "mAppToken=" + mAppToken);
                mSendTaskMgr.sendMessageToDevice(mAppToken, getPackageName(), jsondata,
                            category, destPackageName, deviceToken, timeout, callback);
            }
        }

        @Override
        public void uploadDataToServer(String value, String type, String cuuid,
                boolean sendToPublicServer, long occurtime, UploadCloudDataCallback listener) {
            // Rejects the upload if value, type or cuuid is empty. The listener gets the error and
            // nothing is sent.
            if (StringUtils.isOneParamEmpty("in CmnsBridgeService uploadDataToServer", value, type, cuuid)) {
                listener.onSendError("uploadDataToServer failed!, some parameters are empty!");
                return;
            }

            JSONObject json_msg = new JSONObject();
            try {
                json_msg.put("kp", mKp);
                json_msg.put("cuuid", cuuid);
                json_msg.put("value", value);
                json_msg.put("type", type);
                json_msg.put("appkey", mAppKey);
                json_msg.put("occurtime", occurtime);
            } catch (JSONException e) {
                CKLOG.Error(TAG, "exception in uploadDataToServer: " + e.toString());
                listener.onSendError("exception in uploadDataToServer: " + e.toString());
            }

            // Uploads always use the "uploadData" tag. The server key depends on
            // sendToPublicServer.
            sendAppData("uploadData", json_msg.toString(), sendToPublicServer, listener);
        }

        @Override
        public int sendDBusCommond(String token, String destId, String destPackage, String method,
                JSONObject params, int privilege, int timeout, int rspId, CallCloudCallback callback) {
            // The returned sequence number identifies the pending task. 0 is returned when the
            // command could not be sent or packed.
            if (mSendTaskMgr == null) {
                callback.onFail(ResponseCode.FAIL_CMNS);
                return 0;
            }
            // The sequence number is packed into the command so a reply can be matched to it.
            int seq = mSendTaskMgr.getNextSeq();
            String cmdData = DBusProtocol.packDbusCommond(mUuid, token, destId, destPackage, method, params, privilege, seq, rspId);

            if (StringUtils.isEmpty(cmdData)) {
                callback.onFail(ResponseCode.FAIL_PARAM);
                // When packing yields an empty string, the caller gets FAIL_PARAM and a return
                // value of 0.
                seq = 0;
            } else {
                // A positive rspId means this command answers an incoming request, so no task is
                // registered and no reply is awaited. Otherwise a task is stored under seq with
                // the given timeout.
                if (rspId <= 0) {
                    mSendTaskMgr.newTask(seq, timeout, callback);
                }

                final int _seq = seq;
                sendAppData("yunos.idc.schedule.center", cmdData, true, new UploadCloudDataCallback() {

                    @Override
                    public void onSendSuccess(int code) {
                        CKLOG.Debug(TAG, "sendAppData,onSendSuccess");
                    }

                    @Override
                    public void onSendError(String error) {
                        // A transport failure is passed to the task manager under the captured
                        // sequence number.
                        mSendTaskMgr.onSendError(_seq);
                    }
                });
            }

            return seq;
        }

        /**
         * Checks that init stored an app key and that the service is bound, then sends through
         * sendSignedAppData. Every failure, including thrown exceptions, is reported through the
         * listener and never thrown.
         */
        public void sendAppData(String tag, String data, boolean sendToPublicServer, final UploadCloudDataCallback listener) {
            if (StringUtils.isOneParamEmpty("in CmnsBridgeService sendAppData", mAppKey)) {
                listener.onSendError("not init!");
            } else if (mCmnsClientSdk == null) {
                listener.onSendError("not Bound");
            } else {
                CKLOG.Debug(TAG, "in sendAppData!");
                try {
                    String key = getAppServerKey(sendToPublicServer);
                    mCmnsClientSdk.sendSignedAppData(key, tag, data, new MessageResult() {

                        @Override
                        public IBinder asBinder() {
                            return null;
                        }

                        @Override
                        public void sendError(String code) throws RemoteException {
                            listener.onSendError(code);
                        }

                        @Override
                        public void sendOver() throws RemoteException {}

                        @Override
                        public void sendSuccess(int seq) throws RemoteException {
                            listener.onSendSuccess(seq);
                        }
                    });
                } catch (Exception e) {
                    CKLOG.Error(TAG, "exception in sendAppData: " + e.toString());
                    listener.onSendError("exception in sendAppData: " + e.toString());
                }
            }
        }
    }
}

/*
 * Maintains one shared MQTT connection held in LoginStatus.connection: resolves a server address,
 * opens the connection, reacts to connection events and publishes client messages on it. The
 * expected order is setAuth and setHostInfo, then connectInit, which builds the connection, starts
 * the heartbeat and calls connectListener and connectStart. Connection state lives in static
 * LoginStatus flags and counters, which this class reads and writes from its callbacks. Each send
 * method builds a JSON envelope in a package* helper, compresses it and sometimes encrypts it with
 * secretKey, then publishes it on a fixed topic. Status changes reach local apps through
 * sendConnectedBroadcast.
 */
package com.yunos.baseservice.cmns_client.client;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.aliyun.mqtt.client.MQTTClient;
import com.aliyun.mqtt.client.callback.Callback;
import com.aliyun.mqtt.client.callback.Listener;
import com.aliyun.mqtt.core.message.ConnAckMessage;
import com.aliyun.mqtt.core.message.Message;
import com.aliyun.mqtt.core.message.PingReqMessage;
import com.aliyun.mqtt.core.message.PingRespMessage;
import com.aliyun.mqtt.core.message.PongMessage;
import com.aliyun.mqtt.core.message.PubAckMessage;
import com.aliyun.mqtt.core.message.PublishMessage;
import com.yunos.baseservice.cmns_client.cache.FileCache;
import com.yunos.baseservice.cmns_client.config.Config;
import com.yunos.baseservice.cmns_client.heartbeat.HeartBeatAlgorithm;
import com.yunos.baseservice.cmns_client.message.MessageHandler;
import com.yunos.baseservice.cmns_client.sdk.MessageResult;
import com.yunos.baseservice.cmns_client.sdk.ReceiveMessage;
import com.yunos.baseservice.cmns_client.utils.NetworkType;
import com.yunos.baseservice.cmns_client.utils.SystemTools;
import com.yunos.baseservice.cmns_client.utils.ZLibUtils;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MqttClient {
    private EventsHandler mEventsHandler;
    private HeartBeatAlgorithm mHeartBeat;

    private Context mContext;
    private String host = null;
    private int port = 0;

    private String clientId;
    private String username;
    private String password;
    private String secretKey;

    /**
     * Heartbeat interval chosen by mHeartBeat, cast to short in keepAlive; the push alarm and the
     * heartbeat use it as is, and the connection gets it plus 300.
     */
    private short keepalive;
    private String networkType;
    private int sim;
    private String heartNetworktype;
    private String TAG = LoginStatus.TAG;
    /**
     * Last values sent to the server; getUserInfo compares against these so that later updates
     * carry only the fields that changed.
     */
    private String mLanguage = "";
    private String mTerminal = "";
    private String mRom = "";
    private String mNetworkType = "";
    private String mWlanMac = "";
    private String mFotaParam = "";
    private String mClientVersion = "";
    /**
     * Nothing shown assigns this, so it stays null.
     */
    private JSONObject mLocation = null;

    public EventsHandler getEventsHandler() {
        return mEventsHandler;
    }

    public void setEventsHandler(EventsHandler mEventsHandler) {
        this.mEventsHandler = mEventsHandler;
    }

    public String getHeartNetworktype() {
        return heartNetworktype;
    }

    public void setHeartNetworktype(String heartNetworktype) {
        this.heartNetworktype = heartNetworktype;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    /**
     * Recomputes keepalive through keepAlive before returning it, so mHeartBeat and networkType
     * must already be set; a plain read of the field may return a stale value.
     */
    public short getKeepalive() {
        keepAlive();
        return keepalive;
    }

    public String getNetworkType() {
        return networkType;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public int getSim() {
        return sim;
    }

    public void setSim(int sim) {
        this.sim = sim;
    }

    public HeartBeatAlgorithm getHeartBeat() {
        return mHeartBeat;
    }

    public void setHeartBeat(HeartBeatAlgorithm mHeartBeat) {
        this.mHeartBeat = mHeartBeat;
    }


    public MqttClient(Context mContext) {
        this.mContext = mContext;

    }

    /**
     * Reads all four credentials in order; if a key is missing, the JSONException is only printed
     * and the keys after it keep their previous values.
     */
    public void setAuth(JSONObject auth) {
        try {
            username = auth.getString("username");
            password = auth.getString("password");
            clientId = auth.getString("clientId");
            secretKey = auth.getString("secretKey");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Needs host and port from setHostInfo first. A null host or a port of 0 clears the connecting
     * flags and broadcasts status 20000 without touching the connection.
     */
    public void connectInit() {

        if (host == null || port == 0) {
            SystemTools.userDebugLog("Error host and port, maybe network is unreachable");
            LoginStatus.isConnecting = false;
            LoginStatus.connectingNow = false;
            sendConnectedBroadcast(20000);

        } else {

            // Reuses the existing MQTTClient and closes it first if still open; one is created
            // only when none exists yet.
            if (LoginStatus.connection != null) {

                if (!LoginStatus.connection.closed()) {
                    SystemTools.DebugLog("CloseClient when connectInit");
                    LoginStatus.connection.close();
                }
            } else {
                LoginStatus.connection = new MQTTClient();
            }

            LoginStatus.connection.setHost(host, port);
            LoginStatus.connection.setClientID(clientId);
            LoginStatus.connection.setUsername(username);
            LoginStatus.connection.setPassword(password);
            // getKeepalive refreshes the keepalive field here, and mHeartBeat.start below reads
            // that refreshed value. For example, an algorithm result of 270 gives the connection
            // 570 and the heartbeat 270.
            LoginStatus.connection.setKeepAlive((short) (getKeepalive() + 300));

            SystemTools.DebugLog("**********heartBeat start*************");
            mHeartBeat.start(clientId, keepalive, heartNetworktype);
            // connectCount goes up in onConnected and down in onDisconnected. Only when it is
            // below 1 does this register the listener and open the connection. Otherwise it only
            // clears connectingNow, so a live connection is not doubled.
            if (LoginStatus.connectCount < 1) {
                connectListener();
                connectStart();
            } else {
                SystemTools.DebugLog("connection count = " + LoginStatus.connectCount + ", don't start to connect ");

                LoginStatus.connectingNow = false;
            }
        }


    }


    /**
     * Installs the single Listener on the shared connection. Its callbacks keep the LoginStatus
     * flags, the push alarm, the heartbeat record and the broadcast status in step with the link.
     */
    public void connectListener() {
        LoginStatus.connection.setListener(new Listener() {

            @Override
            public void onDisconnected() {

                // Clearing both flags and setting connectFirst marks the session as gone before
                // any reconnect is attempted.
                LoginStatus.isConnected = false;
                LoginStatus.isLogin = false;
                LoginStatus.connectFirst = true;
                LoginStatus.connectCount--;
                SystemTools.userDebugLog("Sorry!!!onDisconnected,connectCount is " + LoginStatus.connectCount);
                if (mHeartBeat != null) {
                    // Closes the heartbeat record with the current time. Note that it passes
                    // networkType here, while start was given heartNetworktype.
                    mHeartBeat.end(System.currentTimeMillis(), clientId, keepalive, networkType);
                } else {
                    SystemTools.DebugLog("mHeartBeatAlgorithm is null");
                }
                LoginStatus.isConnecting = false;

                SystemTools.cancelPushAlarm(mContext);
                sendConnectedBroadcast(1);
                // Reconnects right away only when the network is available. Otherwise nothing here
                // retries, and status 1 has already been broadcast.
                if (SystemTools.isNetworkAvailable(mContext)) {
                    SystemTools.DebugLog("startToConnect when onDisconnected");
                    mEventsHandler.startToConnect();
                }

            }

            @Override
            public void onConnected() {
                // Any pending retry is stopped first, so a scheduled retry does not open a second
                // connection once this one is up.
                mEventsHandler.stopRetry();

                LoginStatus.isConnected = true;
                LoginStatus.connectCount++;

                SystemTools.startPushAlarm(mContext, keepalive);

                // connectType 0 counts as connected but not logged in; any other value counts as
                // logged in.
                if (LoginStatus.connectType == 0) {
                    LoginStatus.isLogin = false;
                } else {
                    LoginStatus.isLogin = true;
                }
                LoginStatus.failedCount = 0;


                SystemTools.userDebugLog("Congratulation!!!onConnected, " + ",connectCount is " + LoginStatus.connectCount);
                SystemTools.DebugLog("Login connectType == " + LoginStatus.connectType);
                SystemTools.DebugLog("LoginStatus.isLogin == " + LoginStatus.isLogin);
                SystemTools.DebugLog("LoginStatus.isConnected == " + LoginStatus.isConnected);

                // Each connection pushes user info; getUserInfo decides whether it is the full set
                // or only the changed fields.
                sendUserInfo(getUserInfo(), true);
                //生成deviceToken
                if (LoginStatus.deviceToken == null) {
                    // A device token is requested only when none is held in memory and the cache
                    // file is empty or missing. The server is then asked through genDeviceToken;
                    // nothing shown here stores its reply.
                    FileCache devTokCacheFile = new FileCache("devtok.cache", -1);
                    Log.i(TAG, "dev tok cache file created");

                    String devTok = devTokCacheFile.get();
                    if (devTok == null || "".equals(devTok)) {
                        genDeviceToken();
                    } else {
                        LoginStatus.deviceToken = devTok;
                    }
                }

                // Status 0 goes out last, after the login flag, the user info and the token step
                // are done.
                sendConnectedBroadcast(0);
            }

            @Override
            public void onPublish(PublishMessage message) {
                // All handling of an incoming publish happens in the MessageHandler constructor,
                // which gets the message, the context and secretKey for decoding.
                @SuppressWarnings("unused")
                MessageHandler msgHandler = new MessageHandler(message, mContext, secretKey);
            }

            @Override
            public void onPingResp(Message message) {
                SystemTools.DebugLog("!!!Receive pingresp!!!");
                // A ping response cancels the pending ping request tracked through
                // LoginStatus.eventsHandler.
                if (LoginStatus.eventsHandler != null) {
                    LoginStatus.eventsHandler.canelPingReq();
                }
            }

            @Override
            public void onPingReq(Message message) {
                SystemTools.DebugLog("!!!Receive pingreq!!!");

                // A server ping request is answered at once with a ping response queued on the
                // shared connection.
                LoginStatus.connection.addSendMessage(new PingRespMessage(), null);

            }

        });
    }

    /**
     * Opens the connection with false as the first connect argument. The callback deals only with
     * the CONNACK result; the connected state is set in the listener's onConnected.
     */
    public void connectStart() {
        LoginStatus.connection.connect(false,
                new Callback<ConnAckMessage>() {
                    @Override
                    public void onFailure(Throwable value) {
                        LoginStatus.isConnected = false;
                        LoginStatus.connectingNow = false;

                        SystemTools.cancelPushAlarm(mContext);
                        SystemTools.DebugLog("Sorry, connection failure:" + value.getMessage());
                        mEventsHandler.retry();

                    }

                    @Override
                    public void onSuccess(ConnAckMessage value) {
                        // connectingNow is cleared for every ack. A return code of 0 takes no
                        // further action here.
                        LoginStatus.connectingNow = false;

                        byte returnCode = value.getAck();

                        SystemTools.userDebugLog("returnCode:" + (int) returnCode);
                        if (returnCode != 0) {
                            LoginStatus.isConnected = false;
                            SystemTools.cancelPushAlarm(mContext);

                            // Code 5 drops the cached token and AccountToken. It then falls
                            // through to the else branch below and broadcasts 20005.
                            if (returnCode == 5) {
                                SystemTools.DebugLog("clear tokenCache");

                                mEventsHandler.clearTokenCache();
                                LoginStatus.AccountToken = "";
                            }
                            // Code 4 clears the session cache and retries without broadcasting.
                            // Any other nonzero code is broadcast as 20000 plus the code; for
                            // example, 3 becomes 20003.
                            if (returnCode == 4) {
                                SystemTools.DebugLog("clear session and start to retry");
                                mEventsHandler.clearSessionCache();
                                mEventsHandler.retry();
                            } else {
                                sendConnectedBroadcast(20000 + returnCode);
                            }
                        }
                    }
                });

    }


    // 广播connect的状态给本地的app
    public void sendConnectedBroadcast(int status) {
        // Status values used in this class are 0 for connected, 1 for disconnected, 20000 for no
        // usable host, and 20000 plus the return code for a refused connection.
        try {

            Intent myIntent = new Intent();
            myIntent.setAction("com.yunos.cmns.ConnectStatus");
            myIntent.putExtra("status", status);

            SystemTools.DebugLog("sendBroadcast to app, status:" + status);

            // Receivers registered in CmnsService.receive_map are called directly before the local
            // broadcast. One try covers both, so an exception from a receiver skips the remaining
            // receivers and the broadcast, and is only logged.
            Map<String, ReceiveMessage> receive_map = CmnsService.receive_map;
            if (receive_map != null) {
                for (ReceiveMessage rec : receive_map.values()) {
                    rec.onEventStatus("com.yunos.cmns.ConnectStatus", status);
                }
            }


            LocalBroadcastManager.getInstance(mContext).sendBroadcast(myIntent);

        } catch (Exception e) {
            Log.e(TAG, "sendBroadcastToApp error, " + e);
        }

    }

    /**
     * The isSubscribe argument is not read. The payload is encrypted with secretKey and then
     * compressed, and both facts are flagged in opts.
     */
    public void sendUserInfo(JSONObject userInfo, boolean isSubscribe) {
        // 发送用户信息
        byte[] infoByte = packageUserInfo(userInfo);

        JSONObject opts = new JSONObject();

        try {
            opts.put("isCompress", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // The encrypt flag holds a fixed byte value. A failure to add it is silently ignored,
            // so the message is still published.
            opts.put("encrypt", Byte.valueOf((byte) 0x40));
        } catch (JSONException e) {
        }

        // Publish callbacks here only log; no result is reported back to any caller.
        LoginStatus.connection.publish("__BROADCAST__", infoByte, opts, (byte) 1, false,
                new Callback<Message>() {
                    @Override
                    public void onFailure(Throwable value) {
                        SystemTools.DebugLog("publish sendUserInfo topics failed, error:" + value.getMessage());
                    }

                    @Override
                    public void onSuccess(Message value) {
                        SystemTools.DebugLog("publish sendUserInfo topics success");

                    }
                });

    }

    /**
     * The kp envelope is compressed but not encrypted, so opts carries no encrypt flag. The
     * outcome goes to msgResult through PublishMessageCallback.
     */
    public void sendMessageByKp(JSONObject certObj, String data, String kp, MessageResult msgResult) {
        byte[] infoByte = packageInfoByKp(certObj, data, kp);

        JSONObject opts = new JSONObject();

        try {
            opts.put("isCompress", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LoginStatus.connection.publish("UpstreamMessage", infoByte, opts, (byte) 1, false,
                new PublishMessageCallback(msgResult, "sendMessageByKp")
        );

    }

    /**
     * Same as sendMessageByKp except that the recipient is named by deviceToken instead of kp.
     */
    public void sendMessageByToken(JSONObject certObj, String data, String deviceToken, MessageResult msgResult) {
        byte[] infoByte = packageInfoByToken(certObj, data, deviceToken);

        JSONObject opts = new JSONObject();

        try {
            opts.put("isCompress", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LoginStatus.connection.publish("UpstreamMessage", infoByte, opts, (byte) 1, false,
                new PublishMessageCallback(msgResult, "sendMessageByToken")
        );
    }

    /**
     * The three-argument packageAppData is used here. The payload is encrypted and compressed, and
     * goes to the client-to-server topic.
     */
    public void sendAppData(String pAppkey, String tag, String data, MessageResult msgResult) {
        byte[] infoByte = packageAppData(pAppkey, tag, data);

        JSONObject opts = new JSONObject();

        try {
            opts.put("isCompress", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            opts.put("encrypt", Byte.valueOf((byte) 0x40));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LoginStatus.connection.publish("$client/server", infoByte, opts, (byte) 1, false,
                new PublishMessageCallback(msgResult, "sendAppData")
        );
    }

    /**
     * Like sendAppData, but the envelope carries a timestamp and a signature made by
     * packageSignedAppData.
     */
    public void sendSignedAppData(String pAppkey, String tag, String data, MessageResult msgResult) {
        byte[] infoByte = packageSignedAppData(pAppkey, tag, data);

        JSONObject opts = new JSONObject();

        try {
            opts.put("isCompress", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            opts.put("encrypt", Byte.valueOf((byte) 0x40));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LoginStatus.connection.publish("$client/server", infoByte, opts, (byte) 1, false,
                new PublishMessageCallback(msgResult, "sendSignedAppData")
        );
    }

    /**
     * Uses the four-argument packageAppData, so dstAction becomes destPackageName. The label
     * passed to the callback is "sendP2pData", which is what appears in its log lines.
     */
    public void sendData(String dstAction, String kp, String deviceToken, String data, MessageResult msgResult) {
        byte[] infoByte = packageAppData(dstAction, kp, deviceToken, data);

        JSONObject opts = new JSONObject();

        try {
            opts.put("isCompress", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            opts.put("encrypt", Byte.valueOf((byte) 0x40));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LoginStatus.connection.publish("$client/client", infoByte, opts, (byte) 1, false,
                new PublishMessageCallback(msgResult, "sendP2pData")
        );
    }

    /**
     * Asks the server to delete this user with an empty dat. The payload is compressed but not
     * encrypted.
     */
    public void sendUserDelete() {
        byte[] infoByte = packageDeleteUser();
        JSONObject opts = new JSONObject();
        try {
            opts.put("isCompress", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LoginStatus.connection.publish("__BROADCAST__", infoByte, opts, (byte) 1, false,
                new Callback<Message>() {
                    @Override
                    public void onFailure(Throwable value) {
                        SystemTools.DebugLog("publish deleteUser topics failed, error:" + value.getMessage());
                    }

                    @Override
                    public void onSuccess(Message value) {
                        SystemTools.DebugLog("publish deleteUser topics success");

                    }
                });

    }

    /**
     * Requests a device token from the server. The payload is compressed only, and publish success
     * is merely logged.
     */
    public void genDeviceToken() {
        JSONObject msgObj = new JSONObject();

        try {
            msgObj.put("pro", "CMTP1.0");
            msgObj.put("act", "genDeviceToken");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SystemTools.DebugLog("genDeviceToken:" + msgObj.toString());
        byte[] infoByte = ZLibUtils.compress(msgObj.toString().getBytes());

        JSONObject opts = new JSONObject();

        try {
            opts.put("isCompress", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LoginStatus.connection.publish("__BROADCAST__", infoByte, opts, (byte) 1, false, new Callback<Message>() {

            @Override
            public void onSuccess(Message ack) {
                SystemTools.DebugLog("genDeviceToken:" + " success");

            }

            @Override
            public void onFailure(Throwable error) {
                SystemTools.DebugLog("genDeviceToken:" + error.getMessage());


            }
        });

    }

    /**
     * Asks mHeartBeat for the interval for the current network type in lower case, so networkType
     * must not be null. On success it stores both the returned network type and the interval.
     */
    public void keepAlive() {
        String type = getNetworkType();
        int sim = getSim();

        // A sim of 0 is replaced by 46000 before the lookup.
        if (sim == 0) {
            sim = 46000;
        }

        JSONObject heartResult = mHeartBeat.getKeepalive(type.toLowerCase(), sim);
        try {
            heartNetworktype = heartResult.getString("networkType");
            // A missing key leaves keepalive and heartNetworktype as they were and only logs the
            // error. The int is narrowed to short, so values above 32767 wrap.
            keepalive = (short) heartResult.getInt("keepalive");
            SystemTools.DebugLog("networkType:" + heartNetworktype + ",keeplive:" + keepalive + ",sim:" + sim);
        } catch (JSONException e) {
            Log.e(TAG, "keepalive error:", e);
        }

    }

    /**
     * Queues a pong on the shared connection if one exists; any exception is ignored.
     */
    public void sendPong() {
        if (LoginStatus.connection != null) {
            try {
                LoginStatus.connection.addSendMessage(new PongMessage(), null);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Queues a ping request. onPingResp cancels it through the events handler when the response
     * arrives.
     */
    public void sendPingReq() {
        if (LoginStatus.connection != null) {

            try {
                LoginStatus.connection.addSendMessage(new PingReqMessage(), null);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sets host and port from a cached "host:port" when it is still valid, otherwise from an HTTP
     * lookup. On a non-200 status or an I/O error, host and port keep whatever they held before.
     */
    public void setHostInfo() {
        // The lifetime is 7*24*60*60*1000, which is 604800000 ms or one week.
        FileCache wsipCacheFile = new FileCache("ipCacheFile.cache", (long) (7 * 24 * 60 * 60 * 1000));
        if (wsipCacheFile.valid()) {
            String[] wsip = wsipCacheFile.get().split(":");
            SystemTools.DebugLog("use ip cache");
            if (wsip.length == 2) {
                host = wsip[0];
                port = Integer.parseInt(wsip[1]);
                SystemTools.userDebugLog("ws location = " + host + ":" + port);
            } else {
                SystemTools.userDebugLog("ws host cache error");
            }

        } else {
            DefaultHttpClient client = null;
            try {

                // The request goes to Config.HostName on port 80 with the Host header replaced by
                // a fixed name.
                HttpGet httpRequest = new HttpGet("http://" + Config.HostName + ":" + 80);
                httpRequest.setHeader("Host", "push-guide.example");
                BasicHttpParams httpParams = new BasicHttpParams();
                //设置连接超时和 Socket 超时
                HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
                // With both timeouts at 5000 ms, a slow server costs this call only a few seconds,
                // after which IOException ends the lookup.
                HttpConnectionParams.setSoTimeout(httpParams, 5000);
                client = new DefaultHttpClient(httpParams);

                HttpResponse httpResponse = client.execute(httpRequest);

                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    String hostInfo = EntityUtils.toString(httpResponse.getEntity());

                    SystemTools.userDebugLog("hostInfo from server: " + hostInfo);
                    JSONArray jsonArray;
                    try {
                        // A body longer than 100 characters is treated as a redirect page rather
                        // than a server list, so host and port are cleared and connectInit will
                        // broadcast 20000.
                        if (hostInfo.length() > 100) {
                            SystemTools.DebugLog("***redirect****");
                            host = null;
                            port = 0;
                        } else {

                            jsonArray = new JSONArray(hostInfo);
                            SelectNearestService sns = new SelectNearestService(jsonArray);
                            // SelectNearestService picks one "ip:port" entry from the JSON array;
                            // any other shape clears host and port.
                            String ws_server[] = sns.getNearestIp().split(":");
                            if (ws_server.length == 2) {
                                host = ws_server[0];
                                port = Integer.parseInt(ws_server[1]);
                            } else {
                                host = null;
                                port = 0;
                                SystemTools.DebugLog("getNearestIP errpr : ip = null:0");
                            }

                            SystemTools.userDebugLog("ws location = " + host + ":" + port);
                            // Only a usable address is cached, so a failed lookup never overwrites
                            // a good cached entry.
                            if (host == null || port == 0) {
                                SystemTools.userDebugLog("Get error host and port");

                            } else {
                                wsipCacheFile.update(host + ":" + port);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                } else {
                    SystemTools.DebugLog("error:" + httpResponse.getStatusLine().getStatusCode());
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The connection manager is shut down in every path, including after exceptions.
                if (client != null) {
                    client.getConnectionManager().shutdown();
                }
            }
        }
    }

    /**
     * Builds the dat object for an updateInfo message. Any exception stops filling it, and the
     * object is returned as built so far.
     */
    public JSONObject getUserInfo() {
        JSONObject jsonDat = new JSONObject();

        SystemTools.DebugLog("getUserInfo, LoginStatus.newUserLogin = " + LoginStatus.newUserLogin);

        try {
            // After a new login, the flag is cleared and the full field set is sent, with devType
            // fixed at 3. Later calls take the else branch and send only what changed.
            if (LoginStatus.newUserLogin) {
                LoginStatus.newUserLogin = false;
                jsonDat.put("language", mLanguage = Locale.getDefault().toString());
                jsonDat.put("terminal", mTerminal = SystemTools.getDeviceModel());
                if (SystemTools.isYunOS()) {
                    jsonDat.put("rom", mRom = SystemTools.getSystemProperty("ro.yunos.build.version", ""));
                } else {
                    jsonDat.put("rom", mRom = android.os.Build.VERSION.RELEASE);
                }
                jsonDat.put("clientVersion", mClientVersion = SystemTools.getClientVersion(mContext));
                jsonDat.put("networking", mNetworkType = NetworkType.getActiveNetworkType(mContext));
                mWlanMac = SystemTools.getWifiMacAddress(mContext);
                // wlanMac is added only when an address was found, and only in the full set.
                if (mWlanMac != null) {
                    jsonDat.put("wlanMac", mWlanMac);
                }
                jsonDat.put("fotaParam", mFotaParam = SystemTools.getFotaParam());
                jsonDat.put("devType", 3);
                // org.json drops the key when put is given a null value, so loc is left out while
                // mLocation is null.
                jsonDat.put("loc", mLocation);
                jsonDat.put("isAcceptedMsg", SystemTools.isPushAllowed(mContext));
            } else {

                // Each field is compared with its cached value and sent only when it differs. For
                // example, a locale change from en_US to fr_FR adds only language alongside
                // isAcceptedMsg.
                if (!mLanguage.equals(Locale.getDefault().toString())) {
                    jsonDat.put("language", mLanguage = Locale.getDefault().toString());
                }

                if (!mTerminal.equals(SystemTools.getDeviceModel())) {
                    jsonDat.put("terminal", mTerminal = SystemTools.getDeviceModel());
                }

                // The rom value comes from a system property on one platform and from the Android
                // release string otherwise, the same choice the full branch makes.
                String tmpRom = SystemTools.isYunOS()
                        ? SystemTools.getSystemProperty("ro.yunos.build.version", "")
                        : android.os.Build.VERSION.RELEASE;
                if (!mRom.equals(tmpRom)) {
                    jsonDat.put("rom", mRom = tmpRom);
                }

                String tmpClientVersion = SystemTools.getClientVersion(mContext);
                if (!mClientVersion.equals(tmpClientVersion)) {
                    jsonDat.put("clientVersion", mClientVersion = tmpClientVersion);
                }

                if (!mNetworkType.equals(NetworkType.getActiveNetworkType(mContext))) {
                    jsonDat.put("networking", mNetworkType = NetworkType.getActiveNetworkType(mContext));
                }

                if (!mFotaParam.equals(SystemTools.getFotaParam())) {
                    jsonDat.put("fotaParam", mFotaParam = SystemTools.getFotaParam());
                }

                // isAcceptedMsg is sent on every call, changed or not.
                jsonDat.put("isAcceptedMsg", SystemTools.isPushAllowed(mContext));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonDat;
    }

    /**
     * Wraps the user info in a CMTP1.0 updateInfo envelope. It encrypts before compressing, so the
     * server must decompress first.
     */
    private byte[] packageUserInfo(JSONObject userInfo) {
        // 发送用户信息
        JSONObject msgObj = new JSONObject();

        try {
            msgObj.put("pro", "CMTP1.0");
            msgObj.put("act", "updateInfo");
            msgObj.put("dat", userInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SystemTools.DebugLog("send user Info:" + msgObj.toString());
        return ZLibUtils.compress(ZLibUtils.encrypt(msgObj.toString().getBytes(), secretKey));
    }

    /**
     * The deleteUser envelope carries an empty string as dat and is compressed only.
     */
    private byte[] packageDeleteUser() {
        JSONObject msgObj = new JSONObject();

        try {
            msgObj.put("pro", "CMTP1.0");
            msgObj.put("act", "deleteUser");
            msgObj.put("dat", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SystemTools.DebugLog("send delete user:" + msgObj.toString());
        return ZLibUtils.compress(msgObj.toString().getBytes());
    }

    /**
     * Copies the fingerprint and packageName from certObj; if either key is missing, the exception
     * stops the build and the envelope goes out without the later fields.
     */
    private byte[] packageInfoByKp(JSONObject certObj, String data, String kp) {
        JSONObject msgObj = new JSONObject();

        try {
            msgObj.put("fingerprint", certObj.getString("fingerprint"));
            msgObj.put("packageName", certObj.getString("packageName"));
            msgObj.put("kp", kp);
            msgObj.put("action", "forward");
            msgObj.put("dat", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ZLibUtils.compress(msgObj.toString().getBytes());
    }

    /**
     * Identical in shape to packageInfoByKp except that deviceToken replaces kp.
     */
    private byte[] packageInfoByToken(JSONObject certObj, String data, String deviceToken) {
        JSONObject msgObj = new JSONObject();

        try {
            msgObj.put("fingerprint", certObj.getString("fingerprint"));
            msgObj.put("packageName", certObj.getString("packageName"));
            msgObj.put("deviceToken", deviceToken);
            msgObj.put("action", "forward");
            msgObj.put("dat", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ZLibUtils.compress(msgObj.toString().getBytes());
    }

    private byte[] packageAppData(String pAppkey, String tag, String data) {
        JSONObject msgObj = new JSONObject();

        try {

            // The package name comes from LoginStatus.callingUid, so that value must be set for
            // the calling app before this runs.
            String packageName = mContext.getPackageManager().getNameForUid(LoginStatus.callingUid);

            msgObj.put("appKey", LoginStatus.fingerPrint);
            msgObj.put("packageName", packageName);
            msgObj.put("tag", tag);
            msgObj.put("act", "forward");
            msgObj.put("pAppKey", pAppkey);
            msgObj.put("dat", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ZLibUtils.compress(ZLibUtils.encrypt(msgObj.toString().getBytes(), secretKey));
    }


    /**
     * Optional pAppKey and tag are added only when non-empty. Signing happens after every other
     * field is in place, so the signature covers them all but not itself.
     */
    private byte[] packageSignedAppData(String pAppkey, String tag, String data) {
        JSONObject msgObj = new JSONObject();

        try {

            String timestamp = SystemTools.getUnixTimestamp();
            String packageName = mContext.getPackageManager().getNameForUid(LoginStatus.callingUid);

            msgObj.put("appKey", LoginStatus.fingerPrint);
            msgObj.put("packageName", packageName);
            msgObj.put("timestamp", timestamp);
            if (!TextUtils.isEmpty(pAppkey)) {
                msgObj.put("pAppKey", pAppkey);
            }
            if (!TextUtils.isEmpty(tag)) {
                msgObj.put("tag", tag);
            }
            msgObj.put("act", "forward");
            msgObj.put("dat", data);

            String sign;
            // An appSecret of "--" selects the SystemTools signer. signType is added before
            // signing so that it is part of the signed content. Any other secret signs with
            // signJson and adds no signType.
            if (LoginStatus.appSecret.equals("--")) {
                msgObj.put("signType", "SG_ENUM_SIGN_COMMON_MD5");
                sign = SystemTools.signDataBySecurityGuard(mContext, msgObj);
            } else {
                sign = SystemTools.signJson(msgObj, LoginStatus.appSecret);
            }
            // sign is added last; adding any field after this line would leave it outside the
            // signature.
            msgObj.put("sign", sign);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ZLibUtils.compress(ZLibUtils.encrypt(msgObj.toString().getBytes(), secretKey));
    }


    /**
     * Four-argument overload used by sendData. kp and deviceToken are each optional, and signing
     * follows the same rule as packageSignedAppData.
     */
    private byte[] packageAppData(String dstAction, String kp, String deviceToken, String data) {
        JSONObject msgObj = new JSONObject();

        try {

            String timestamp = SystemTools.getUnixTimestamp();
            String packageName = mContext.getPackageManager().getNameForUid(LoginStatus.callingUid);

            msgObj.put("appKey", LoginStatus.fingerPrint);
            msgObj.put("packageName", packageName);
            // dstAction is sent as destPackageName.
            msgObj.put("destPackageName", dstAction);
            msgObj.put("timestamp", timestamp);
            msgObj.put("act", "forward");
            if (!TextUtils.isEmpty(kp)) {
                msgObj.put("kp", kp);
            }
            if (!TextUtils.isEmpty(deviceToken)) {
                msgObj.put("deviceToken", deviceToken);
            }

            msgObj.put("dat", data);

            String sign;
            if (LoginStatus.appSecret.equals("--")) {
                msgObj.put("signType", "SG_ENUM_SIGN_COMMON_MD5");
                sign = SystemTools.signDataBySecurityGuard(mContext, msgObj);
            } else {
                sign = SystemTools.signJson(msgObj, LoginStatus.appSecret);
            }
            msgObj.put("sign", sign);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ZLibUtils.compress(ZLibUtils.encrypt(msgObj.toString().getBytes(), secretKey));
    }


    /**
     * Reports a publish outcome to the caller's MessageResult, which may be null. Despite its
     * name, topic holds only a label used in log lines.
     */
    public class PublishMessageCallback implements Callback<Message>{
        MessageResult msgResult;
        String topic;

        PublishMessageCallback(MessageResult _msgResult, String _topic) {
            this.msgResult = _msgResult;
            this.topic = _topic;
        }

        /**
         * The failure text is sent to msgResult with a "Sending Error:" prefix. A RemoteException
         * from the caller is only logged.
         */
        @Override
        public void onFailure(Throwable value) {
            SystemTools.DebugLog("publish " + topic + " failed, error:"+value.getMessage());
            try {
                if (msgResult != null) {
                    msgResult.sendError("Sending Error:"+value.getMessage());
                }
            } catch (RemoteException e) {
                SystemTools.DebugLog(e.getMessage());
            }
        }

        @Override
        public void onSuccess(Message value) {
            SystemTools.DebugLog("publish "+topic+" success");
            try {
                // Success expects a PubAckMessage and returns its message ID. Any other ack type
                // throws here, lands in the generic catch and is only logged, so msgResult hears
                // nothing.
                PubAckMessage message = (PubAckMessage)value;
                if (msgResult != null) {
                    msgResult.sendSuccess(message.getMessageID());
                }
            } catch (RemoteException e) {
                SystemTools.DebugLog(e.getMessage());
            } catch (Exception e) {
                SystemTools.DebugLog(e.getMessage());
            }
        }

    };
}

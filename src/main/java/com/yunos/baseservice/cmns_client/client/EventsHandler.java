/*
 * Drives the push client's connection life cycle: startToConnect starts a worker thread that
 * applies any test host from manifest meta-data, builds device identifiers, authenticates, and
 * then configures and connects the MqttClient. Connection and login flags live in the static
 * fields of LoginStatus, which these methods read and update, so timer threads and callers all see
 * the same state. Screen lock and unlock events are delayed by timers before a pong or ping tells
 * the server the new state. A ping starts a 10 s probe timer that closes the connection unless it
 * is cancelled first. Failed connects are retried through retry() with randomized delays.
 */
package com.yunos.baseservice.cmns_client.client;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.yunos.baseservice.cmns_client.config.Config;
import com.yunos.baseservice.cmns_client.heartbeat.HeartBeatAlgorithm;
import com.yunos.baseservice.cmns_client.utils.NetworkType;
import com.yunos.baseservice.cmns_client.utils.SystemTools;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class EventsHandler {

    private MqttClient mMqttClient = null;
    private Context mContext = null;
    private UserAuthen mAuth;
    /**
     * Screen state last seen locally, 1 unlocked and 0 locked; it is compared with
     * LoginStatus.screenFlag, the state last sent, to skip repeat messages.
     */
    private int currentScreen = 1;
    private JSONObject mqttObj = null;
    /**
     * Pending delayed lock and unlock tasks; each screen event cancels the opposite timer, so a
     * lock followed quickly by an unlock never sends the lock notice.
     */
    private Timer LockedTimer = null;
    private Timer unLockedTimer = null;
    private Timer retryTimer = null;
    /**
     * Worker that runs readMetaDataFromApplication and then createConnect; it is replaced on each
     * new connect attempt.
     */
    private StartThead startThead = null;

    private HeartBeatAlgorithm mHeartBeat = null;
    private Random randTime = new Random();

    public EventsHandler(Context context)
    {
        mHeartBeat = new HeartBeatAlgorithm(initHeartBeat());
        mMqttClient = new MqttClient(context);
        mAuth = new UserAuthen();
        mContext = context;
    }
    public UserAuthen getmAuth() {
        return mAuth;
    }
    public MqttClient getmMqttClient() {
        return mMqttClient;
    }
    /**
     * Synchronized because timer tasks such as UnLockedTask and retryTask call it from their own
     * threads. connectingNow is set before the network check, so a second caller returns at the
     * guard while an attempt is underway. This class clears connectingNow only on its failure
     * paths.
     */
    public synchronized void startToConnect()
    {
        SystemTools.DebugLog("LoginStatus.isConnected = " + LoginStatus.isConnected
                + ",LoginStatus.connectingNow = " + LoginStatus.connectingNow);
        if(LoginStatus.isConnected || LoginStatus.connectingNow)
        {
            SystemTools.DebugLog("You hava already connected or connecting now ,return......");
            return;
        }

        LoginStatus.connectingNow = true;
        if (!SystemTools.isNetworkAvailable(mContext)) {
            SystemTools.DebugLog("Network is not available,return......");
            LoginStatus.connectingNow = false;
            mMqttClient.sendConnectedBroadcast(20000);
            return;
        }
        // The older worker is interrupted before a new one starts; interrupt only sets a flag, so
        // the old thread stops only if the code it is running checks that flag.
        if (null != startThead)
        {
            startThead.interrupt();
            startThead = null;
        }
        mqttObj = new JSONObject();
        startThead = new StartThead();
        startThead.start();

    }

    /**
     * A non-empty test_ip meta-data string in the manifest replaces Config.HostName. It runs
     * before createConnect on the worker thread, so the override is set before createMqttClient
     * calls setHostInfo.
     */
    private void readMetaDataFromApplication() {
        try{
            ApplicationInfo appInfo= mContext.getPackageManager()
                    .getApplicationInfo(mContext.getPackageName(),
                            PackageManager.GET_META_DATA);
            String testIp = null;
            if (appInfo.metaData != null) {
                testIp = appInfo.metaData.getString("test_ip");
            }
            SystemTools.DebugLog("test ip is:" + testIp);
            if (null != testIp && !"".equals(testIp)) {
                Config.HostName = testIp;
            }
        }catch (PackageManager.NameNotFoundException e){
            SystemTools.userDebugLog("NameNotFoundException:" + e);
        }
    }

    /**
     * Each failure here resets connectingNow and sends broadcast code 20000, the same as the
     * no-network exits in startToConnect and createMqttClient.
     */
    private void createConnect()
    {
        SystemTools.userDebugLog("!!!createConnect is startting!!!");

        String uuid = LoginStatus.uuidFromApp;

        String imei;
        // On YunOS the IMEI is preferred, with the OpenUDID used when it is null or empty; on
        // other systems the OpenUDID is always used.
        if(SystemTools.isYunOS())
        {
            imei = SystemTools.getImei(mContext);
            if(imei == null ||  imei.equals(""))
                imei = SystemTools.getOpenUdid(mContext);
        }
        else
        {
            imei = SystemTools.getOpenUdid(mContext);

        }

        // An app-supplied uuid wins; when it is null or empty the OpenUDID is used instead, so on
        // non-YunOS systems uuid and imei can end up the same value.
        if(uuid == null || LoginStatus.uuidFromApp.equals(""))
        {
            SystemTools.DebugLog("use system uuid");
            uuid = SystemTools.getOpenUdid(mContext);
        }
        mAuth.setUuid(uuid);
        mAuth.setImei(imei);
        SystemTools.DebugLog("uuid is = " + uuid +",imei is = " + imei);
        if(!mAuth.authenticate())
        {
            SystemTools.DebugLog("authenticate failed, reason : all is null" );
            LoginStatus.connectingNow = false;
            mMqttClient.sendConnectedBroadcast(20000);
            return;
        }
        mqttObj = mAuth.getAuthInfo(mContext);
        if(mqttObj == null)
        {
            SystemTools.DebugLog("sorry auth failed" );
            LoginStatus.connectingNow = false;
            mMqttClient.sendConnectedBroadcast(20000);
        }
        else
        {
            // A failed put is only logged, and the connect goes ahead without a clientId.
            try {
                mqttObj.put("clientId", mAuth.generateClientId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            createMqttClient(mqttObj);
        }
    }


    /**
     * The auth data, heartbeat algorithm, network type, operator code and this handler are all set
     * on the client before connectInit runs.
     */
    private void createMqttClient(final JSONObject json)
    {
        String networkType = NetworkType.getActiveNetworkType(mContext);
        String sim_ = SystemTools.getNetworkOperator(mContext);

        mMqttClient.setAuth(json);
        mMqttClient.setHeartBeat(mHeartBeat);
        mMqttClient.setHostInfo();
        mMqttClient.setNetworkType(networkType);
        mMqttClient.setEventsHandler(this);
        // The operator string is parsed as an integer; a null, empty or non-numeric value throws,
        // and sim is set to 0.
        try {
            mMqttClient.setSim(Integer.parseInt(sim_));
        } catch (Exception e) {
            mMqttClient.setSim(0);
        }
        // The network is checked again because the worker thread may run after connectivity has
        // changed since startToConnect.
        if (!SystemTools.isNetworkAvailable(mContext)) {
            SystemTools.DebugLog("error: network is not available,connect is fail" );
            LoginStatus.isConnected = false;
            LoginStatus.connectingNow = false;
            mMqttClient.sendConnectedBroadcast(20000);
            return;
        }
        mMqttClient.connectInit();
    }

    /**
     * After a new user login, the user info is resent with the flag true before the push alarm is
     * restarted with the client's keepalive.
     */
    public void restartAlarm()
    {
        SystemTools.DebugLog("restart alarm");
        if(LoginStatus.newUserLogin)
        {
            JSONObject userInfo = mMqttClient.getUserInfo();
            mMqttClient.sendUserInfo(userInfo, true);
        }
        SystemTools.startPushAlarm(mContext,mMqttClient.getKeepalive());
    }
    /**
     * Waits 30 s after an unlock before acting, compared with 10 s for a lock. Cancelling
     * LockedTimer drops a lock notice that has not fired yet.
     */
    public void screenUnLocked()
    {
        SystemTools.DebugLog("Come on !!!!Screen is unlocked");
        unLockedTimer = new Timer();
        currentScreen = 1;
        if(LockedTimer != null)
        {
            LockedTimer.cancel();
            LockedTimer = null;
        }
        unLockedTimer.schedule(new UnLockedTask(), 30000L);
    }
    /**
     * Sends a ping request; if no response arrives within the probe timeout,
     * the connection is closed.
     */
    public synchronized void sendPingReq()
    {
        // Only one probe timer exists at a time. Repeated pings within the 10 s window reuse the
        // pending timeout instead of extending it.
        if(LoginStatus.probeTimeOut == null)
        {
            LoginStatus.probeTimeOut = new Timer();
            LoginStatus.probeTimeOut.schedule(new probeTimeOutTask(), 10000L);
        }
        mMqttClient.sendPingReq();
        SystemTools.DebugLog("send ping request");
    }
    /**
     * Cancelling before the 10 s pass keeps probeTimeOutTask from closing the connection; when no
     * timer is pending it does nothing.
     */
    public synchronized void canelPingReq()
    {

        if(LoginStatus.probeTimeOut != null)
        {
            SystemTools.DebugLog("probeTimeOut cancel");
            LoginStatus.probeTimeOut.cancel();
            LoginStatus.probeTimeOut = null;
        }

    }
    public void screenLocked()
    {
        SystemTools.DebugLog("Look!!!Screen is locked,connection count = " + LoginStatus.connectCount);
        currentScreen = 0;
        LockedTimer = new Timer();
        if(unLockedTimer != null)
        {
            unLockedTimer.cancel();
            unLockedTimer = null;
        }
        LockedTimer.schedule(new lockedTask(), 10000L);
    }

    /**
     * When already connected, cached tokens are cleared and the existing connection is dropped,
     * with no reconnect here. When not connected, a fresh connect starts.
     */
    public void userLogin()
    {
        SystemTools.DebugLog("user login , isConnected == " + LoginStatus.isConnected);
        if(LoginStatus.isLogin == true)
        {
            SystemTools.DebugLog("Hey! You have already logined");
            return;
        }
        if(LoginStatus.isConnected)
        {
            SystemTools.DebugLog("Sorry, I will kill another connection!");
            clearTokenCache();
            SystemTools.DebugLog("disconnectClient when userLogin");
            disconnectClient();
        }
        else
        {
            startToConnect();
        }
    }
    /**
     * toDeleteUser runs before disconnectClient so the delete message can still be sent while
     * LoginStatus.isConnected is true.
     */
    public void userLogout()
    {
        SystemTools.DebugLog("Aliyun account is deleted");

        LoginStatus.isLogin = false;
        LoginStatus.connectType = 0;
        LoginStatus.newUserLogin = true;
        toDeleteUser();
        LoginStatus.AccountToken = "";
        SystemTools.DebugLog("disconnectClient when userLogout");
        disconnectClient();
    }
    /**
     * Local token and id caches are always cleared. The server is told only when connected;
     * otherwise the deletion is just logged.
     */
    public void toDeleteUser()
    {
        clearTokenCache();
        mAuth.clearIds();
        if(mMqttClient != null)
        {
            if(LoginStatus.isConnected)
            {
                SystemTools.DebugLog("start to send deleteUser info" );
                mMqttClient.sendUserDelete();
            }
            else
            {
                SystemTools.DebugLog("delete user failed , connected is " + LoginStatus.isConnected );
            }
        }
    }
    /**
     * Both close() here and disconnect() below swallow any exception, so callers cannot tell
     * whether the connection actually went down.
     */
    public void closeMqttClient()
    {
        SystemTools.DebugLog("close Mqtt Client");
        if(null != LoginStatus.connection)
        {
            try {
                LoginStatus.connection.close();
            } catch (Exception e) {
            }
        }
    }
    public void disconnectClient()
    {
        SystemTools.DebugLog("disconnect Mqtt Client");
        if(null != LoginStatus.connection)
        {
            try {
                LoginStatus.connection.disconnect();
            } catch (Exception e) {
            }

        }
    }
    public void clearTokenCache()
    {
        mAuth.clearTokenCache();
    }
    public void clearSessionCache()
    {
        mAuth.clearSessionCache();
    }
    /**
     * Interval values per network type for HeartBeatAlgorithm, for example 900 for wifi and 300
     * for edge or cdma. If one put fails, it is logged and the remaining keys are skipped.
     */
    public JSONObject initHeartBeat()
    {
        JSONObject heartBeat = new JSONObject();
        try {
			heartBeat.put("wifi", 900);
			heartBeat.put("lte", 540);
			heartBeat.put("hspa", 540);
			heartBeat.put("edge", 300);
			heartBeat.put("evdo", 540);
			heartBeat.put("cdma", 300);
			heartBeat.put("ethernet", 600);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return heartBeat;
    }

    /**
     * Sends isAcceptedMsg as 1 or 0 in user info with the flag false. When not connected, the
     * setting is dropped, not queued.
     */
    public void pushSwitch(boolean turn)
    {
        JSONObject isAcceptedMsg = new JSONObject();
        try {
            isAcceptedMsg.put("isAcceptedMsg", turn ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (null != mMqttClient && LoginStatus.isConnected) {
            mMqttClient.sendUserInfo(isAcceptedMsg, false);
        }
    }

    /**
     * Calls 1 to 5 each schedule one retryTask. The sixth call resets failedCount and
     * isConnecting, clears the cached ws IP list and sends broadcast code 1 instead of retrying.
     */
    public void retry()
    {
        ++LoginStatus.failedCount;
        SystemTools.DebugLog("do retrying! count = " + LoginStatus.failedCount);

        // retry after a random delay of 30 to 60 seconds
        if(LoginStatus.failedCount < 6){
            stopRetry();
            retryTimer = new Timer();
            // nextInt(31) returns 0 to 30, so the delay is 30 to 60 s; for example, 12 gives 42 *
            // 1000 = 42000 ms. stopRetry runs first so only one retry timer is pending.
            retryTimer.schedule(new retryTask(), (30 + randTime.nextInt(31)) * 1000);
        }

        if(LoginStatus.failedCount == 6){
            SystemTools.DebugLog("failedCount = " + LoginStatus.failedCount + ", clearWSIpCache.");

            LoginStatus.failedCount = 0;
            LoginStatus.isConnecting = false;
            mAuth.clearWsIpCache();
            mMqttClient.sendConnectedBroadcast(1);
        }
    }

    public void stopRetry()
    {
        if(retryTimer != null)
        {
            SystemTools.DebugLog("!!!!stop retry!!!!");
            retryTimer.cancel();
            retryTimer = null;
        }
    }

    private class StartThead extends Thread {

        @Override
        public void run() {
            SystemTools.DebugLog("StartThead is running ");

            readMetaDataFromApplication();
            createConnect();
        }
    }

    /**
     * Runs 30 s after an unlock. It reconnects if disconnected; otherwise it pings only when
     * screenFlag differs from the current state, setting screenFlag to 1 first.
     */
    class UnLockedTask extends TimerTask {

        @Override
        public void run() {
            SystemTools.DebugLog("Make Sure Screen Unlocked,ready to send unlocked message");
            if(!LoginStatus.isConnected)
            {
                SystemTools.DebugLog("LoginStatus.isConnected is false,startToConnect when unlocked ... ");
                startToConnect();
            }
            else if(currentScreen == LoginStatus.screenFlag)
            {
                SystemTools.DebugLog("Don't send .because the same status with serve,screenFlag is " + currentScreen + ",return...");
            }
            else {
                LoginStatus.screenFlag = 1;
                sendPingReq();
                SystemTools.DebugLog("LoginStatus.screenFlag = " + LoginStatus.screenFlag + ",currentScreen = " + currentScreen);
            }
        }

    }
    /**
     * Checks screenFlag before isConnected, so a matching state is skipped even when offline;
     * otherwise it sends a pong as the lock notice and sets screenFlag to 0.
     */
    class lockedTask extends TimerTask {

        @Override
        public void run() {
            SystemTools.DebugLog("ready to send locked message");
            if(currentScreen == LoginStatus.screenFlag){
                SystemTools.DebugLog("Don't send .because the same status with serve,sreenFlag = " + LoginStatus.screenFlag);
            }else if(!LoginStatus.isConnected){
                    SystemTools.DebugLog("LoginStatus.isConnected is false,return... " );
            }
            else if(mMqttClient == null)
            {
                SystemTools.DebugLog("mqttClint is null,return..." );
            }
            else
            {
                LoginStatus.screenFlag = 0;
                mMqttClient.sendPong();
                SystemTools.DebugLog("send pong success");
                SystemTools.DebugLog("LoginStatus.screenFlag = " + LoginStatus.screenFlag + ",currentScreen = " + currentScreen);
            }
        }

    }
    /**
     * Fires 10 s after sendPingReq unless cancelled. It closes the connection and clears the timer
     * slot so the next ping can start a new probe.
     */
    class probeTimeOutTask extends TimerTask {

        @Override
        public void run() {
            SystemTools.DebugLog("Receive response message time out, start to connect");
            closeMqttClient();
            canelPingReq();
        }

    }
    class retryTask extends TimerTask {
        @Override
        public void run() {
            SystemTools.DebugLog("Start to retry,startToConnect when retry" );
            startToConnect();
        }
    }
}

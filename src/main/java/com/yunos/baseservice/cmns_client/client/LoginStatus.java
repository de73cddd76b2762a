/*
 * Holds process-wide client state as public static fields that EventsHandler and
 * SelectNearestService read and write directly, with no locking of their own.
 */
package com.yunos.baseservice.cmns_client.client;

import com.aliyun.mqtt.client.MQTTClient;

import java.util.Timer;

public class LoginStatus {
    public static boolean isLogin = false;
    public static boolean isConnected = false;
    public static int connectCount = 0;
    public static boolean connectFirst = true;
    /**
     * Screen state last reported to the server, 1 unlocked and 0 locked, matching the values of
     * EventsHandler's currentScreen.
     */
    public static int screenFlag = 1;
    public static MQTTClient connection = null;
    public static int connectType = 0;
    public static boolean newUserLogin = true;
    public static boolean isConnecting = false;
    /**
     * Guards startToConnect against overlapping attempts; isConnecting is a separate flag that
     * EventsHandler.retry resets on the sixth failure.
     */
    public static boolean connectingNow = false;
    public static boolean isInit = false;
    /**
     * Non-null only while a ping probe timeout is pending.
     */
    public static Timer probeTimeOut = null;
    public static String TAG = "cmns_client_sdk";
    public static int failedCount = 0;
    public static int restartAlarm = 0;
    public static String uuidFromApp = null;
    public static String deviceOpenUdid = null;
    public static String deviceToken = null;
    public static String packageName = null;
    public static String fingerPrint = null;
    public static String appSecret = null;
    public static String cacheFilePath;
    public static EventsHandler eventsHandler = null;
    public static String AccountToken = ""; 
    public static int callingUid = 0;


}

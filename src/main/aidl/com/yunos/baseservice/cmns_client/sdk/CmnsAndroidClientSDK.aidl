package com.yunos.baseservice.cmns_client.sdk;

import com.yunos.baseservice.cmns_client.sdk.AppDeviceToken;
import com.yunos.baseservice.cmns_client.sdk.MessageResult;
import com.yunos.baseservice.cmns_client.sdk.ReceiveMessage;

/** The push client service's interface (CmnsService). */
interface CmnsAndroidClientSDK {
    void initConnection(String certInfo, String accountToken);
    void setUuid(String uuid);
    void initConnectionByAppkey(String appkey, String appSecret);
    void initConnectionBySign(String appKey, String appSecret);
    void registerReceive(ReceiveMessage receive);
    String getDeviceId();
    String getDeviceToken();
    void getAppDeviceToken(String appKey, AppDeviceToken tokenResult);
    void sendMessage(String certInfo, String data, String kp, MessageResult msgResult);
    void sendMessageByToken(String certInfo, String data, String deviceToken, MessageResult msgResult);
    void sendP2PData(String dstAction, String kp, String deviceToken, String data, MessageResult msgResult);
    boolean isConnected();
    void sendAppData(String pAppkey, String tag, String data, MessageResult msgResult);
    void sendSignedAppData(String pAppkey, String tag, String data, MessageResult msgResult);
}

package com.yunos.baseservice.cmns_client.sdk;

import com.yunos.baseservice.cmns_client.sdk.MessageResult;

/** The system push service's interface, on systems that carry one. */
interface CmnsClientSDK {
    String getDeviceToken();
    void sendMessage(String certInfo, String data, String kp, MessageResult msgResult);
    boolean isConnected();
}

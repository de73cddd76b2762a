package com.yunos.baseservice.cmns_client.sdk;

/** Registered by an app: the push connection's status and each pushed message (JSON text). */
interface ReceiveMessage {
    void onEventStatus(String action, int status);
    void onReceiveMessage(String data);
}

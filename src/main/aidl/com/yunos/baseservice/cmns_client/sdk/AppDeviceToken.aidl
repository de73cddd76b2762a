package com.yunos.baseservice.cmns_client.sdk;

/** Answer to getAppDeviceToken: the token, or null and an error. */
interface AppDeviceToken {
    void getAppDeviceToken(String token, String error);
}

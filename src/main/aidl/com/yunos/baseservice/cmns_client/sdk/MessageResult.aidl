package com.yunos.baseservice.cmns_client.sdk;

/** Outcome of one send: the message id on success, or an error text. */
interface MessageResult {
    void sendOver();
    void sendError(String error);
    void sendSuccess(int messageId);
}

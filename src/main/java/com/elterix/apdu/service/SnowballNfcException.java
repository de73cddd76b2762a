package com.elterix.apdu.service;

/** Opening a channel failed; the message is the error code, or the cause. */
public class SnowballNfcException extends Exception {
    public SnowballNfcException(String message) {
        super(message);
    }
}

package com.cyrarex.kakalib.api;

/** The gateway answered that the call failed. */
public class KakaLibMTopRequestException extends Exception {

    public KakaLibMTopRequestException(String errCode, String errInfo) {
        super(errCode + ": " + errInfo);
    }
}

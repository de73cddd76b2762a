package com.elterix.common.exception;

/**
 * A wallet error with the code the provider reports as result_code.
 */
public class SnowballException extends Exception {
    private final int code;

    public SnowballException(String msg, int code) {
        super(msg);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

package com.alvenix.fiyta.consts;

/**
 * time
 */
public class TimeOut {
    // timeout for send data
    public static final int SEND_DATA_TIME_OUT = 15;
}

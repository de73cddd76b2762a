package com.yunos.cloudkit.utils;

/**
 * define log tag which will be used in DDMS should be defined in this file
 */
public class LogConst {
    /**
     * log tag for all cloud kit
     */
    public static final String TAG_CLOUDKIT      = "[CLOUDKIT_DEBUG]";
}

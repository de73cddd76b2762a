/*
 * Static logging helpers, one per android.util.Log level. Each passes the message through
 * String.valueOf, so a null message prints as the text "null".
 */
package com.yunos.cloudkit.tools;

import android.util.Log;

/** The SDK's logger: each level goes to android.util.Log under the caller's tag. */
public final class CKLOG {

    private static final String DEFAULT_TAG = "CloudKit";

    private CKLOG() {
    }

    public static void Verbose(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void Debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void Info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void Warning(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void Error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /**
     * With no tag given, the message is logged as an error under "CloudKit".
     */
    public static void Error(String msg) {
        Log.e(DEFAULT_TAG, String.valueOf(msg));
    }

    /**
     * The exception is passed as the throwable, so Log appends its stack trace after the message.
     */
    public static void Exception(String tag, Exception e) {
        Log.e(tag, String.valueOf(e), e);
    }
}

/*
 * Debug logging through android.util.Log; a null message prints as "null", and untagged calls use
 * "elterix".
 */
package com.elterix.common.log;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "elterix";

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void log(String msg) {
        log(TAG, msg);
    }
}

/*
 * Stand-in for the litesuits async library's Log (not served by any registry): the one member
 * the code calls, handed on to android.util.Log.
 */
package com.litesuits.android.async;

public final class Log {

    private Log() {
    }

    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, String.valueOf(msg));
    }
}

package com.alvenix.fiyta.utils;

import android.util.Log;

/**
 * The app's log: d for tracing, e for failures; without a tag the messages go under TAG.
 */
public class L {
    private static final String TAG = "fiyta";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}

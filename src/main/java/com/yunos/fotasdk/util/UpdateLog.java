package com.yunos.fotasdk.util;

import android.util.Log;

/** Logger of the update SDK: everything goes to android.util.Log under one tag. */
public final class UpdateLog {

    public static String TAG = "FotaUpdate";

    private UpdateLog() {
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void e(String msg, Throwable t) {
        Log.e(TAG, String.valueOf(msg), t);
    }
}

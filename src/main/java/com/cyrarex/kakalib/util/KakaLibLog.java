/*
 * Thin wrappers over android.util.Log; Loge turns a null message into the text "null".
 */
package com.cyrarex.kakalib.util;

import android.util.Log;

public class KakaLibLog {

    public static void Logd(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void Loge(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void Logi(String tag, String msg) {
        Log.i(tag, msg);
    }
}

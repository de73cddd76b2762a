package com.yunos.cloudkit.utils;

import android.content.ContentValues;

/** Time values of stored rows. */
public class TimeUtil {

    /**
     * Brings the time under key to milliseconds: a value that is below nowMs / 100 was stored in
     * seconds (the legacy tables' form) and is multiplied by 1000; 0 and absent values stay.
     */
    public static void adjustTime(ContentValues values, String key, long nowMs) {
        Long time = values.getAsLong(key);
        if (time != null && time > 0 && time < nowMs / 100) {
            values.put(key, time * 1000);
        }
    }
}

/*
 * Wraps one private SharedPreferences file. Reads return defValue when the key is absent, and each
 * write or remove commits synchronously before returning.
 */
package com.yunos.cloudkit.fota;

import android.content.Context;
import android.content.SharedPreferences;

/** The update service's own preferences (download directories), in FotaConfig.SHARED_PREFERENCES. */
public class SharedPreferenceUtils {

    private final SharedPreferences preferences;

    public SharedPreferenceUtils(Context context) {
        preferences = context.getSharedPreferences(FotaConfig.SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        // commit() finishes the disk write before returning, so a new instance can read the value
        // straight away.
        preferences.edit().putString(key, value).commit();
    }

    public void removeShared(String key) {
        preferences.edit().remove(key).commit();
    }
}

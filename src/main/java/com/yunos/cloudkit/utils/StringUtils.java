package com.yunos.cloudkit.utils;

import android.app.ActivityManager;
import android.content.Context;

import com.yunos.cloudkit.init.CloudKitProfile;
import com.yunos.cloudkit.tools.CKLOG;

import java.util.Map;

/** Small text helpers of the SDK. */
public class StringUtils {
    private static final String TAG = "StringUtils";

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /** True when any value is empty; the first empty one is logged under tag with its index. */
    public static boolean isOneParamEmpty(String tag, String... values) {
        for (int i = 0; i < values.length; i++) {
            if (isEmpty(values[i])) {
                CKLOG.Error(TAG, tag + ": parameter " + i + " is empty");
                return true;
            }
        }
        return false;
    }

    /** A string resource of the host app, through the SDK's context. */
    public static String getResourceString(int resId) {
        return CloudKitProfile.instance().getContext().getString(resId);
    }

    /** Name of the process this code runs in, or null when it is not found. */
    public static String getCurProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    /** Logs each entry of a request map, nested maps included. */
    @SuppressWarnings("unchecked")
    public static void travelMap(Map<String, Object> map) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (entry.getValue() instanceof Map) {
                CKLOG.Debug(TAG, entry.getKey() + ":");
                travelMap((Map<String, Object>) entry.getValue());
            } else {
                CKLOG.Debug(TAG, entry.getKey() + " = " + entry.getValue());
            }
        }
    }
}

package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for Umeng's analytics agent (an analytics service that is not rebuilt): it accepts the
 * calls and reports nothing.
 */
public class MobclickAgent {
    public static void setDebugMode(boolean debug) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}

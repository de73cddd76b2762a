/* Stand-in for the Alibaba SDK (shared/DESIGN.md): plain working replacement, called members only. */
package com.alibaba.sdk.android.trace;

import android.util.Log;

import com.alibaba.sdk.android.message.Message;

public final class AliSDKLogger {
    private AliSDKLogger() {
    }

    public static void log(String tag, Message message) {
        Log.w(tag, String.valueOf(message));
    }
}

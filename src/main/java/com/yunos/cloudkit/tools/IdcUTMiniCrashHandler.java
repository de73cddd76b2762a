package com.yunos.cloudkit.tools;

import com.ut.mini.UTAnalytics;
import com.ut.mini.crashhandler.IUTCrashCaughtListner;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports uncaught exceptions to analytics (with the crash listener's extra properties), then
 * hands them on to the handler that was installed before (or prints them, as the VM does when
 * there is none).
 */
public class IdcUTMiniCrashHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler mPrevious;

    public synchronized void turnOn() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // initUTmini may run more than once; a handler of this kind already in place stays alone.
        if (current instanceof IdcUTMiniCrashHandler) {
            return;
        }
        mPrevious = current;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            Map<String, String> properties = new HashMap<String, String>();
            IUTCrashCaughtListner listener = UTAnalytics.getInstance().getCrashCaughtListener();
            Map<String, String> extra = listener != null ? listener.onCrashCaught(thread, throwable) : null;
            if (extra != null) {
                properties.putAll(extra);
            }
            properties.put("ck_msg", String.valueOf(throwable));
            UTMini.sendUTData("ck_crash", properties);
        } finally {
            if (mPrevious != null) {
                mPrevious.uncaughtException(thread, throwable);
            } else {
                System.err.print("Exception in thread \"" + thread.getName() + "\" ");
                throwable.printStackTrace();
            }
        }
    }
}

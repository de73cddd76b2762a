/* Stand-in for the UT analytics SDK (shared/DESIGN.md): accepts the calls and logs each hit. */
package com.ut.mini;

import android.content.Context;
import android.util.Log;

import com.ut.mini.core.sign.IUTRequestAuthentication;
import com.ut.mini.crashhandler.IUTCrashCaughtListner;

import java.util.HashMap;
import java.util.Map;

public final class UTAnalytics {
    private static final UTAnalytics INSTANCE = new UTAnalytics();
    private final Map<String, UTTracker> trackers = new HashMap<String, UTTracker>();
    private Context context;
    private String channel;
    private IUTRequestAuthentication authentication;
    private IUTCrashCaughtListner crashListener;
    private String userNick;
    private String userId;

    public static UTAnalytics getInstance() {
        return INSTANCE;
    }

    public synchronized void setContext(Context context) {
        this.context = context;
    }

    public synchronized void setChannel(String channel) {
        this.channel = channel;
    }

    public void turnOnDebug() {
        Log.d("UT", "debug on");
    }

    /**
     * This stub stores the authentication but never calls getAppkey or getSign because it uploads
     * nothing, whereas the SDK signs its uploads with them.
     */
    public synchronized void setRequestAuthentication(IUTRequestAuthentication authentication) {
        this.authentication = authentication;
    }

    public synchronized void setCrashCaughtListener(IUTCrashCaughtListner listener) {
        this.crashListener = listener;
    }

    public synchronized IUTCrashCaughtListner getCrashCaughtListener() {
        return crashListener;
    }

    public synchronized UTTracker getTracker(String trackId) {
        UTTracker tracker = trackers.get(trackId);
        if (tracker == null) {
            tracker = new UTTracker(trackId);
            trackers.put(trackId, tracker);
        }
        return tracker;
    }

    public synchronized void userRegister(String nick) {
        userNick = nick;
    }

    public synchronized void updateUserAccount(String nick, String id) {
        userNick = nick;
        userId = id;
    }
}

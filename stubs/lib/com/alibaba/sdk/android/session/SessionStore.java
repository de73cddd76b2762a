/* Stand-in for the Alibaba SDK (shared/DESIGN.md): plain working replacement, called members only. */
package com.alibaba.sdk.android.session;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.sdk.android.model.Result;
import com.alibaba.sdk.android.openaccount.model.OpenAccountSession;
import com.alibaba.sdk.android.session.model.User;

import java.util.UUID;

/**
 * One sign-in scope (Taobao or OpenAccount): who is signed in, since when, and the session id.
 * Kept in SharedPreferences, so a session survives a restart. A session id is
 * "<userId>.<random>", so that the cloud stand-in can tell whose session it is.
 */
public class SessionStore implements SessionService {
    private final SharedPreferences prefs;
    private SessionListener listener;

    public SessionStore(Context context, String scope) {
        prefs = context.getSharedPreferences("alibabasdk_session_" + scope, Context.MODE_PRIVATE);
    }

    public synchronized OpenAccountSession signIn(String userId) {
        prefs.edit().putString("userId", userId).putLong("loginTime", System.currentTimeMillis())
                .putString("sid", newSid(userId)).commit();
        return changed();
    }

    public synchronized OpenAccountSession signOut() {
        prefs.edit().clear().commit();
        return changed();
    }

    private static String newSid(String userId) {
        return userId + "." + UUID.randomUUID();
    }

    private OpenAccountSession changed() {
        OpenAccountSession session = getSession();
        if (listener != null) {
            listener.onStateChanged(session);
        }
        return session;
    }

    public synchronized void setSessionListener(SessionListener listener) {
        this.listener = listener;
    }

    public synchronized OpenAccountSession getSession() {
        final String userId = prefs.getString("userId", null);
        final long loginTime = prefs.getLong("loginTime", -1);
        final String sid = prefs.getString("sid", null);
        return new OpenAccountSession() {
            public String getUserId() {
                return userId;
            }

            public boolean isLogin() {
                return userId != null;
            }

            public Long getLoginTime() {
                return loginTime;
            }

            public User getUser() {
                User user = new User();
                user.id = userId;
                user.nick = userId;
                return user;
            }

            public String getAuthorizationCode() {
                return sid;
            }
        };
    }

    @Override
    public synchronized Result<String> getSId() {
        return new Result<String>(0, null, prefs.getString("sid", null));
    }

    @Override
    public synchronized void refreshSession() {
        // This draws a new random id on the device and asks no server, whereas the SDK renews the
        // session with its servers.
        if (prefs.contains("userId")) {
            prefs.edit().putString("sid", newSid(prefs.getString("userId", null))).commit();
        }
    }
}

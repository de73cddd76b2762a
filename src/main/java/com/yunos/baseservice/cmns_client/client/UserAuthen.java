package com.yunos.baseservice.cmns_client.client;

import android.content.Context;

import com.yunos.baseservice.cmns_client.cache.FileCache;
import com.yunos.baseservice.cmns_client.utils.SystemTools;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The push client's credentials. The broker user is the device uuid; the password is a session
 * key made once and kept in the session cache; the payload key (secretKey) is the MD5 of
 * "user:password", so the server derives it from the CONNECT it got. An account token (account
 * login) is kept in the token cache across restarts.
 */
public class UserAuthen {
    static final String SESSION_CACHE = "session.cache";
    static final String TOKEN_CACHE = "token.cache";
    static final String WS_IP_CACHE = "ipCacheFile.cache";

    private String uuid;
    private String imei;

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    /** False when there is neither a uuid nor an imei to sign in with. */
    public boolean authenticate() {
        if (isEmpty(uuid) && isEmpty(imei)) {
            return false;
        }
        FileCache token = new FileCache(TOKEN_CACHE, -1L);
        if (!isEmpty(LoginStatus.AccountToken)) {
            token.update(LoginStatus.AccountToken);
        } else if (token.valid()) {
            LoginStatus.AccountToken = token.get();
        }
        return true;
    }

    /** {"username","password","secretKey"}, or null before authenticate() succeeded. */
    public JSONObject getAuthInfo(Context context) {
        String user = isEmpty(uuid) ? imei : uuid;
        if (isEmpty(user)) {
            return null;
        }
        FileCache session = new FileCache(SESSION_CACHE, -1L);
        String password = session.get();
        if (isEmpty(password)) {
            password = UUID.randomUUID().toString().replace("-", "");
            session.update(password);
        }
        JSONObject auth = new JSONObject();
        try {
            auth.put("username", user);
            auth.put("password", password);
            auth.put("secretKey", SystemTools.md5Hex(user + ":" + password));
        } catch (JSONException e) {
            return null;
        }
        return auth;
    }

    /** "02" and the device id, the broker client id and the topic the server pushes to. */
    public String generateClientId() {
        return "02" + (isEmpty(imei) ? uuid : imei);
    }

    /** Forgets the ids of the user that signed out; the next connect sets them again. */
    public void clearIds() {
        uuid = null;
        imei = null;
    }

    public void clearTokenCache() {
        new FileCache(TOKEN_CACHE, -1L).clear();
    }

    public void clearSessionCache() {
        new FileCache(SESSION_CACHE, -1L).clear();
    }

    public void clearWsIpCache() {
        new FileCache(WS_IP_CACHE, -1L).clear();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}

/* Stand-in for the device security SDK (shared/DESIGN.md): the security token is derived from the device id. */
package com.taobao.dp;

import android.content.Context;
import android.provider.Settings;

import com.taobao.dp.client.IInitResultListener;
import com.taobao.dp.http.IUrlRequestService;

import java.security.MessageDigest;

/**
 * This stub derives the token as the SHA-256 hex of the app key, a colon and ANDROID_ID, and
 * ignores mode and requestService; getSecurityToken gives null until the thread that initAsync
 * starts has finished.
 */
public final class DeviceSecuritySDK {
    public static final int RESULT_OK = 200;
    public static final int RESULT_NO_APP_KEY = 400;
    private static DeviceSecuritySDK instance;
    private final Context context;
    private volatile String token;

    private DeviceSecuritySDK(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized DeviceSecuritySDK getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceSecuritySDK(context);
        }
        return instance;
    }

    /** Computes the token on a worker thread, then reports 200 (or 400 without an app key). */
    public void initAsync(final String appKey, int mode, IUrlRequestService requestService,
                          final IInitResultListener listener) {
        new Thread(new Runnable() {
            public void run() {
                if (appKey == null || appKey.isEmpty()) {
                    listener.onInitFinished(null, RESULT_NO_APP_KEY);
                    return;
                }
                String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                token = sha256Hex(appKey + ":" + deviceId);
                listener.onInitFinished(token, RESULT_OK);
            }
        }).start();
    }

    public String getSecurityToken() {
        return token;
    }

    private static String sha256Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

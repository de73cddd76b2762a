/*
 * Static helpers the push client calls for logging under LoginStatus.TAG, device and app identity,
 * connectivity, the one-shot keepalive alarm and request signing. The class keeps no state of its
 * own. Lookups that can throw return null or "" instead. getOpenUdid stores a fallback id in the
 * "cmns_client" preferences, so later calls on the same install return the same value. signJson
 * builds the string to sign and md5Hex turns it into the lowercase hex digest that
 * signDataBySecurityGuard returns.
 */
package com.yunos.baseservice.cmns_client.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.yunos.baseservice.cmns_client.client.CmnsService;
import com.yunos.baseservice.cmns_client.client.LoginStatus;
import com.yunos.cloudkit.utils.OSUtils;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/** System helpers of the push client: logging, ids, network, the push alarm, signing. */
public class SystemTools {

    public static void DebugLog(String msg) {
        // String.valueOf turns a null message into the text "null" instead of throwing.
        Log.d(LoginStatus.TAG, String.valueOf(msg));
    }

    public static void userDebugLog(String msg) {
        Log.i(LoginStatus.TAG, String.valueOf(msg));
    }

    public static String getSystemProperty(String key, String def) {
        try {
            // android.os.SystemProperties is a hidden platform class, so it is reached by
            // reflection; failing to find or call it, or a non-String result, returns def.
            Class<?> c = Class.forName("android.os.SystemProperties");
            return (String) c.getMethod("get", String.class, String.class).invoke(null, key, def);
        } catch (Exception e) {
            return def;
        }
    }

    /** The device's ANDROID_ID, else an id made once and kept in the client's preferences. */
    public static String getOpenUdid(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null && id.length() > 0) {
            return id;
        }
        SharedPreferences sp = context.getSharedPreferences("cmns_client", Context.MODE_PRIVATE);
        id = sp.getString("openudid", null);
        if (id == null) {
            // A random UUID without dashes is 32 hex digits, and the first 16 are kept. apply()
            // writes to disk asynchronously, but the in-memory preferences already hold the id for
            // the next call.
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            sp.edit().putString("openudid", id).apply();
        }
        return id;
    }

    public static String getImei(Context context) {
        try {
            // Any exception from the lookup, for example a missing permission, gives null.
            return OSUtils.getImei(context);
        } catch (Exception e) {
            return null;
        }
    }

    /** certInfo is JSON text naming the app: {"packageName":..,"fingerprint":..}; "" when absent. */
    public static String getPackageName(String certInfo) {
        return certField(certInfo, "packageName");
    }

    public static String getFingerPrint(String certInfo) {
        return certField(certInfo, "fingerprint");
    }

    private static String certField(String certInfo, String name) {
        try {
            // Null or invalid certInfo makes the JSONObject constructor throw, which gives "". A
            // missing field also gives "" through optString.
            return new JSONObject(certInfo).optString(name);
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isYunOS() {
        return OSUtils.isYunOS();
    }

    /** MCC+MNC of the network operator, e.g. "46000". */
    public static String getNetworkOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? null : tm.getNetworkOperator();
    }

    private static PendingIntent pushAlarmIntent(Context context) {
        // The same action, package and request code 0 always give the same PendingIntent. So
        // startPushAlarm replaces any earlier push alarm, and cancelPushAlarm matches it.
        // setPackage keeps the broadcast inside this app.
        Intent intent = new Intent(CmnsService.pushAlarm).setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Broadcasts CmnsService.pushAlarm once, keepalive seconds from now. */
    public static void startPushAlarm(Context context, short keepalive) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The 1000L makes the sum long arithmetic: keepalive 60 gives elapsedRealtime() + 60000
        // ms. ELAPSED_REALTIME_WAKEUP counts time asleep and wakes the device. From API 19 on,
        // set() is inexact, so delivery may come later.
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + keepalive * 1000L,
                pushAlarmIntent(context));
    }

    public static void cancelPushAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pushAlarmIntent(context));
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getClientVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getWifiMacAddress(Context context) {
        try {
            return OSUtils.getWifiMac(context);
        } catch (Exception e) {
            return null;
        }
    }

    /** The firmware build the device runs, for update checks. */
    public static String getFotaParam() {
        return Build.DISPLAY;
    }

    /** 1 when the user lets this app show notifications, else 0. */
    public static int isPushAllowed(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled() ? 1 : 0;
    }

    public static String getUnixTimestamp() {
        // Integer division drops the milliseconds, so the value is whole seconds.
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /** The app's signature (MD5 type) made with the app key that the security store holds for it. */
    public static String signDataBySecurityGuard(Context context, JSONObject json) {
        // Delegates to signJson with LoginStatus.fingerPrint as the secret; context is not used.
        return signJson(json, LoginStatus.fingerPrint);
    }

    /** MD5 of secret + the sorted "key=value" pairs joined by "&" + secret ("sign" left out). */
    public static String signJson(JSONObject json, String secret) {
        // Example: {"b":2,"a":"x","sign":"old"} with secret "k" hashes "ka=x&b=2k". Values are
        // appended through their toString, so a nested object appears as its JSON text. A null
        // secret adds nothing at either end, and an empty object hashes secret+secret.
        List<String> keys = new ArrayList<String>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!"sign".equals(key)) {
                keys.add(key);
            }
        }
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder(secret == null ? "" : secret);
        for (int i = 0; i < keys.size(); i++) {
            sb.append(i == 0 ? "" : "&").append(keys.get(i)).append('=').append(json.opt(keys.get(i)));
        }
        return md5Hex(sb.append(secret == null ? "" : secret).toString());
    }

    public static String md5Hex(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                // "& 0xff" with "%02x" gives two lowercase digits per byte, so the MD5 result is
                // 32 characters; any exception gives "".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}

/*
 * Collects the phone and watch state that over-the-air update decisions depend on: battery levels,
 * charging state, network type, and system and kernel version strings. The constructor registers a
 * one-shot battery receiver, so the phone level is sampled once. The watch level is only set after
 * getBatteryLevelInfo gets a reply over the device connection, and until then it reads 0.
 * isDownloadingAcceptable combines these values into a permission or state code, and the wake lock
 * methods pair up around long work.
 */
package com.yunos.cloudkit.fota;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.yunos.cloudkit.api.callback.SendDataCallback;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.devices.impl.BleDeviceCommand;
import com.yunos.cloudkit.tools.CKLOG;
import com.yunos.cloudkit.utils.SharedPreferencesUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalEnvironment implements IFotaLocalEnvironment {

    private Context mContext;
    private static String TAG = LocalEnvironment.class.getSimpleName();
    /**
     * Both thresholds are 0, so the battery test fails only on a negative level, such as the -1
     * that getBatteryLevel returns when a watch reply cannot be parsed.
     */
    private final int LOWEST_WATCH_BATTERY = 0;

    private final int LOWEST_PHONE_BATTERY = 0;

    /**
     * Null means this object holds no wake lock; acquireWakelock creates one only when the field
     * is null, and releaseWakelock sets it back to null.
     */
    private PowerManager.WakeLock wakelock = null;
    
    private BatteryReceiver mBatteryReceiver;

    /**
     * Phone level in percent, written once by BatteryReceiver; watch level as parsed from the last
     * successful watch reply.
     */
    private int mBatteryLevel = 0;
    private int mWatchBatteryLevel = 0;
    
    private SharedPreferencesUtil dbUtils;

    public LocalEnvironment(Context context) {
        mContext = context;
        dbUtils = new SharedPreferencesUtil();
        init();
    }
    
    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery state
     * right after registration.
     */
    private void init() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        mBatteryReceiver = new BatteryReceiver();

        mContext.registerReceiver(mBatteryReceiver, ifilter);
    }

    /**
     * Stores the phone battery level as a percentage and then unregisters itself, so mBatteryLevel
     * keeps the first reading and later changes are not tracked.
     */
    class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            if(Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                //current level
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                //total level
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                
                // Level is scaled to 0–100 with integer division, e.g. level 45 and scale 50 give
                // 45 * 100 / 50 = 90; a missing scale extra defaults to 100, which keeps the raw
                // level.
                mBatteryLevel = level * 100 / scale;
                
                mContext.unregisterReceiver(mBatteryReceiver);
            }  
        }
    }

    public void getBatteryLevelInfo(final SendDataCallback callback, DeviceConnection conn) {
        // Wraps the caller's callback: a successful reply first updates mWatchBatteryLevel and
        // then the raw message goes on to the caller unchanged; failure codes are forwarded as
        // they are.
        BleDeviceCommand.getBatteryLevel(new SendDataCallback(6) {

            @Override
            public void onSuccess(String msg) {
                mWatchBatteryLevel = getBatteryLevel(msg);
                
                callback.onSuccess(msg);
            }

            @Override
            public void onFail(int code) {
                 callback.onFail(code);
            }

        }, conn);
    }
    
    /**
     * Expects a reply like {"content":{"battery":"57"}} and returns 57. A missing "content" object
     * throws JSONException, and a missing "battery" gives an empty string that Integer.parseInt
     * rejects; both cases return -1.
     */
    private int getBatteryLevel(String msg) {
        int level = -1;
        try {
            JSONObject json = new JSONObject(msg);
                    
            JSONObject jsonContent = json.getJSONObject("content");

            String batteryLevel = jsonContent.optString("battery");
            
            level = Integer.parseInt(batteryLevel);
        } catch (JSONException | NumberFormatException e) {
        }
        
        return level;
    }
    
    public void clean() {
    }

    /**
     * Registering a null receiver does not register anything; it only returns the current sticky
     * battery intent, from which the status is read.
     */
    public boolean getChargingState() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = mContext.registerReceiver(null, ifilter);

        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        
        // Only BATTERY_STATUS_CHARGING counts, so a full battery on the charger reports false.
        return status == BatteryManager.BATTERY_STATUS_CHARGING;
    }

    @Override
    public boolean isNetworkAvailable() {
        NetworkInfo ni = getActiveNetworkInfo();
        if(ni != null && ni.isConnected()) {
            return true;
        }
        
        return false;
    }

    /**
     * Wi-Fi counts only when it is the active, connected network, so a Wi-Fi link sitting behind
     * an active mobile network returns false.
     */
    public boolean isWifiAvailable() {
        NetworkInfo ni = getActiveNetworkInfo();
        if(ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        
        return false;
    }

    /**
     * Returns FotaConfig.DOWNLOAD_PERMISSION on Wi-Fi, a mobile-network code from 12 to 15, or
     * FotaConfig.DOWNLOAD_PROHIBITION. Prohibition is returned when the battery test fails or when
     * the network type matches no case.
     */
    public int isDownloadingAcceptable() {
        boolean bResult = false;
        
        CKLOG.Debug(TAG, "Batteries: " + mWatchBatteryLevel + "--" + mBatteryLevel);
        //check battery
        if (mWatchBatteryLevel >= LOWEST_WATCH_BATTERY && (mBatteryLevel >= LOWEST_PHONE_BATTERY || getChargingState())) {
            bResult = true;
        } 
        
        if(bResult) {
            if(isWifiAvailable()) {
                return FotaConfig.DOWNLOAD_PERMISSION;
            }
            
            // maps the value of getNetworkType() to a download state code
            int nNetwork = getNetworkType();
            // For example, with no Wi-Fi and an active HSPA connection, getNetworkType gives
            // NETWORK_3G and the method returns 14. With no active network the type is
            // NETWORK_UNKNOWN and the result is 12.
            switch(nNetwork) {
            case FotaConfig.NETWORK_UNKNOWN:
                return 12;

            case FotaConfig.NETWORK_2G:
                return 13;

            case FotaConfig.NETWORK_3G:
                return 14;
                
            case FotaConfig.NETWORK_4G:
                return 15;
            }
        }
        
        return FotaConfig.DOWNLOAD_PROHIBITION;
    }

    /**
     * This stricter test for quiet background downloads needs both active Wi-Fi and charging, and
     * ignores both battery levels.
     */
    public boolean isQuiteDownloadingAcceptable() {
        boolean bResult = false;
       
       if(isWifiAvailable() && getChargingState()) {
           bResult = true;
       }
       
       return bResult;
    }

    /**
     * Returns null when the connectivity service is unavailable or there is no active network;
     * every caller in this class checks for null before use.
     */
    public NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return null;
        }
        return connectivity.getActiveNetworkInfo();
    }
    
    @Override
    public String getUUID() {
        return "";
    }
    
    @Override
    public String getDeviceId() {
        return "";
    }

    @Override
    public String getProductType() {
        return android.os.Build.MODEL;
    }
    
    /**
     * Builds model + SDK number + second dash-separated part of the release string. For example,
     * MODEL "M1", SDK "21" and RELEASE "5.0-X1" give "M121X1"; a release without a dash adds
     * nothing.
     */
    @Override
    public String getPhoneType() {
        String type = android.os.Build.MODEL;
        
        if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 10) {
            type += android.os.Build.VERSION.SDK;
        }
        
        String[] strTemps = getSystemVersion().split("-");
        if(strTemps != null && strTemps.length > 1) {
            type += strTemps[1];
        }
        
        return type;
    }
    
    /**
     * Reads the first line of /proc/version and returns the kernel release without its last dash
     * suffix. Any exception along the way, including a read that returns no line, ends in
     * "Unavailable".
     */
    @Override
    public String getKernelVersion() {
        String procVersionStr;

        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/version"), 256);
            try {
                procVersionStr = reader.readLine();
            } finally {
                reader.close();
            }

            // Only group 1, the kernel release token after "Linux version", is used below; the
            // other groups just anchor the match against the rest of the line.
            final String PROC_VERSION_REGEX =
                    "\\w+\\s+" +   /* ignore: Linux */
                "\\w+\\s+" +   /* ignore: version */
                "([^\\s]+)\\s+" +  /* group 1: 2.6.22-omap1 */
                "\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+" + /* group 2: (xxxxxx@xxxxx.constant) */
                "\\((?:[^(]*\\([^)]*\\))?[^)]*\\)\\s+" +  /* ignore: (gcc ..) */
                "([^\\s]+)\\s+" + /* group 3: #26 */
                "(?:PREEMPT\\s+)?" + /* ignore: PREEMPT (optional) */
                "(.+)"; /* group 4: date */

            Pattern p = Pattern.compile(PROC_VERSION_REGEX);
            Matcher m = p.matcher(procVersionStr);

            if (!m.matches()) {
                CKLOG.Debug(TAG, "Regex did not match on /proc/version: " + procVersionStr);
                return "Unavailable";
            } else if (m.groupCount() < 4) {
                CKLOG.Debug(TAG, "Regex match on /proc/version only returned " + m.groupCount() + " groups");
                return "Unavailable";
            } else {
                // For example, "2.6.22-omap1" gives "2.6.22". With no dash, or a dash only at
                // index 0, the whole token is kept, so "3.0.50" stays "3.0.50".
                int lastDelimiter = m.group(1).lastIndexOf("-");
                if(lastDelimiter <= 0) {
                    lastDelimiter = m.group(1).length();
                }
                return (new StringBuilder(m.group(1).substring(0, lastDelimiter))).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "Unavailable";
        }
    }
    
    @Override
    public String getSystemVersion() {
        return android.os.Build.VERSION.RELEASE;
    }
    
    @Override
    public String getBaseVersion() {
        return "unknown";
    }

    @Override
    public String getBspVersion() {
        return android.os.Build.DISPLAY;
    }  
    
    /**
     * Calls the hidden android.os.SystemProperties.get(key, default) through reflection; if the
     * class or method is missing or the call fails, defaultValue is returned.
     */
    @Override
    public String getSystemProperty(String key, String defaultValue) {
        String result = defaultValue;
        Class<?> SystemProperties;
        try {
            SystemProperties = Class.forName("android.os.SystemProperties");
            Method get = SystemProperties.getMethod("get",
                    String.class, String.class);

            result = (String) (get.invoke(null, key, defaultValue));

        } catch (Exception e) {

        }
        return result;
    }  

    @Override
    public void acquireWakelock() {
        if (wakelock == null) {
            CKLOG.Debug(TAG,"Acquiring wake lock");
            PowerManager mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            // SCREEN_DIM_WAKE_LOCK keeps the CPU running and the screen on at low brightness; the
            // tag is this class's canonical name.
            wakelock = mPowerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, this.getClass().getCanonicalName());

            wakelock.acquire();
        }
    }

    @Override
    public void releaseWakelock() {
        // Only a lock that is still held is released and cleared, which keeps a second call from
        // releasing twice.
        if (wakelock != null && wakelock.isHeld()) {
            wakelock.release();
            CKLOG.Debug(TAG,"Release wake lock");
            wakelock = null;
        }
    }

    @Override
    public int getPhoneBatteryLevel() {
        return mBatteryLevel;
    }

    @Override
    public int getWatchBatteryLevel() {
        return mWatchBatteryLevel;
    }

    /**
     * Only an available mobile connection is classified. Wi-Fi, no network, or an unlisted mobile
     * subtype all give NETWORK_UNKNOWN.
     */
    @Override
    public int getNetworkType() {
        // 1: not mobile or unknown, 2: 2G, 3: 3G, 4: 4G
        int nNetworkType = FotaConfig.NETWORK_UNKNOWN;

        NetworkInfo info = getActiveNetworkInfo();

        if (info != null && info.isAvailable() && info.getType() == ConnectivityManager.TYPE_MOBILE) {
            int subType = info.getSubtype();

            // CDMA, GPRS, EDGE, 1xRTT and iDEN count as 2G; EVDO, UMTS, the HSPA family and eHRPD
            // count as 3G; only LTE counts as 4G.
            switch (subType) {
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                nNetworkType = FotaConfig.NETWORK_2G;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                nNetworkType = FotaConfig.NETWORK_3G;
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                nNetworkType = FotaConfig.NETWORK_4G;
                break;
            default:
                break;
            }
        }

        return nNetworkType;
    }
    
    @Override
    public boolean isWatchConnect() {
        return false;
    }
}

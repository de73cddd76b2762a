/*
 * Reads device identifiers from the telephony service with fallbacks, checks for and launches
 * installed apps, and opens the app store page of the package named in the library's strings.
 */
package com.cyrarex.kakalib.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.alvenix.fiyta.R;

public class KaKaLibUtils {

    /** The phone's IMEI, or its Android id where the app may not read the IMEI. */
    public static String getIMEI(Context context) {
        try {
            // Without the phone permission getDeviceId throws SecurityException; that is logged
            // and falls through to the Android id, as a null IMEI does.
            String imei = telephony(context).getDeviceId();
            if (imei != null) {
                return imei;
            }
        } catch (SecurityException e) {
            KakaLibLog.Logd("KaKaLibUtils", "no IMEI: " + e.getMessage());
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The SIM's IMSI, or "" where there is none or the app may not read it. */
    public static String getIMSI(Context context) {
        try {
            String imsi = telephony(context).getSubscriberId();
            // Null becomes "", so callers never receive null from this method.
            return imsi != null ? imsi : "";
        } catch (SecurityException e) {
            return "";
        }
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Only asks for the package's info; NameNotFoundException means the package is not installed.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openApp(Context context, String packageName) {
        // The intent is null when the package is absent or has no launcher entry, and then nothing
        // starts.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    /** The app store's page of the scanning app. */
    public static void openHuoyanDownloadPage(Context context) {
        String packageName = context.getString(R.string.kakalib_kaka_package_name);
        // NEW_TASK lets a non-activity context start the store page; if no app handles market
        // links, startActivity throws ActivityNotFoundException.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}

/*
 * Maps the active connection to one short label: "none" when no active network is connected,
 * "wifi" or "ethernet" by connection type, and for every other type a radio-family label picked
 * from the connection's subtype, with "mobile" for any subtype not listed.
 */
package com.yunos.baseservice.cmns_client.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/** Names the active network the way the heartbeat table keys it. */
public class NetworkType {

    /** "wifi", "ethernet", "lte", "hspa", "edge", "evdo", "cdma", "mobile" or "none". */
    @SuppressWarnings("deprecation")
    public static String getActiveNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that exists but is not yet connected, such as one still connecting, also
        // counts as "none".
        if (info == null || !info.isConnected()) {
            return "none";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ethernet";
            default:
                break;
        }
        // Reached for every type other than Wi-Fi and Ethernet: UMTS and the HSPA variants share
        // "hspa", GPRS shares "edge", and eHRPD is grouped with the EV-DO revisions.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "lte";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "hspa";
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "edge";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "evdo";
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "cdma";
            default:
                return "mobile";
        }
    }
}

/*
 * Declares what the FOTA code needs from its host: version and device identifiers, phone and
 * network details, watch and phone battery levels, connection checks, system property lookup and a
 * wake lock.
 */
package com.yunos.cloudkit.fota;

public interface IFotaLocalEnvironment {
    String getProductType();
    String getDeviceId();
    String getUUID();
    String getKernelVersion();
    String getBspVersion();
    String getBaseVersion();
    String getSystemVersion();

    String getPhoneType();
    int getNetworkType();

    int getWatchBatteryLevel();
    int getPhoneBatteryLevel();

    boolean isWatchConnect();
    boolean isNetworkAvailable();

    String getSystemProperty(String name, String defaultVal);
    void acquireWakelock();
    void releaseWakelock();
}

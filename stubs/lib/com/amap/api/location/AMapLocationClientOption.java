package com.amap.api.location;

/** Stand-in for AMap's location options; the stand-in client locates once whatever is set. */
public class AMapLocationClientOption {
    public enum AMapLocationMode { Battery_Saving }

    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
        return this;
    }

    public AMapLocationClientOption setOnceLocation(boolean once) {
        return this;
    }

    public AMapLocationClientOption setNeedAddress(boolean needAddress) {
        return this;
    }

    public AMapLocationClientOption setWifiActiveScan(boolean activeScan) {
        return this;
    }
}

package com.amap.api.location;

/** Stand-in for AMap's location result: the city, or an error code and text. */
public class AMapLocation {
    private final int errorCode;
    private final String errorInfo;
    private final String city;

    AMapLocation(int errorCode, String errorInfo, String city) {
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
        this.city = city;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public String getCity() {
        return city;
    }
}

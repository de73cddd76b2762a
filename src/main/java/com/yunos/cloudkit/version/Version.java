package com.yunos.cloudkit.version;

/** The SDK's version, reported to the cloud and to analytics. */
public final class Version {

    private static final String VERSION = "1.0.0";
    private static final String PROTOCOL_TYPE = "ble";

    private Version() {
    }

    public static String getVersion() {
        return VERSION;
    }

    public static String getProtocolType() {
        return PROTOCOL_TYPE;
    }
}

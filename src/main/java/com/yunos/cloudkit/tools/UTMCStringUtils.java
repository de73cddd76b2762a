package com.yunos.cloudkit.tools;

/** String checks for the analytics helpers. */
public final class UTMCStringUtils {
    private UTMCStringUtils() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}

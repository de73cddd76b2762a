package com.elterix.apdu.util;

public class Utils {
    /**
     * The code an SE failure is reported with: the six-digit code carried in the message when it
     * has one (such as 400903, basic channel in use), else the caller's default.
     */
    public static int convertDetailErrorCodeForSe(int defaultCode, String message) {
        if (message != null && message.matches("\\d{6}")) {
            return Integer.parseInt(message);
        }
        return defaultCode;
    }
}

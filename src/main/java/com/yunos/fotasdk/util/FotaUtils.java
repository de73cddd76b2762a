package com.yunos.fotasdk.util;

/** File name and size helpers for update packages. */
public final class FotaUtils {

    private FotaUtils() {
    }

    /** The last path segment of a URL, without query or fragment: ".../a/fw.zip?x=1" gives "fw.zip". */
    public static String getFileName(String url) {
        if (url == null) {
            return "";
        }
        String path = url;
        int cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The descriptor gives sizes in megabytes ("1.5", the screens show it with an "M"); this is
     * that size in bytes, 0 when it is missing or not a number.
     */
    public static long computeFileSize(String size) {
        if (size == null) {
            return 0;
        }
        String s = size.trim().toUpperCase();
        if (s.endsWith("MB")) {
            s = s.substring(0, s.length() - 2);
        } else if (s.endsWith("M")) {
            s = s.substring(0, s.length() - 1);
        }
        try {
            return (long) (Double.parseDouble(s.trim()) * 1024 * 1024);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

/*
 * Provides static helpers that compare ROM version strings segment by segment and classify a
 * version name by whether it contains a "-" suffix.
 */
package com.yunos.cloudkit.fota;

import com.yunos.cloudkit.tools.CKLOG;

import java.util.regex.Pattern;

public class Items {
    private static String TAG = "FOTA";
    private static boolean Debug = true;

    /**
     * The pattern also matches the empty string. Long.parseLong("") then throws, and compNumber
     * returns 0 for that pair.
     */
    private static boolean isNumber(String str) {
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    /**
     * Returns a signed difference. Digit-only strings compare numerically, so "10" vs "9" gives 1.
     * Other strings compare by the first differing character, so "3a" vs "3b" gives -1, and
     * otherwise by length.
     */
    private static long compNumber(String src, String des) {
        try {
            if (isNumber(src) && isNumber(des)) {
                return Long.parseLong(src) - Long.parseLong(des);
            } else {
                int minLenth = src.length() < des.length() ? src.length() : des.length();
                for (int i = 0; i < minLenth; i++) {
                    if (src.charAt(i) != des.charAt(i)) {
                        return src.charAt(i) - des.charAt(i);
                    }
                }
                // When one string is a prefix of the other, the longer one is greater: "3" vs "3a"
                // gives -1.
                return src.length() - des.length();
            }
        } catch (Exception e) {
            CKLOG.Debug(TAG, "parse number error!!");
        }
        return 0;
    }

    /**
     * Splits on dots and compares the first unequal segment pair, so "1.2.3" vs "1.2.10" gives
     * 3-10 = -7.
     */
    private static long compNumbers(String src, String des) {
        String[] arry1 = src.split("\\.");
        String[] arry2 = des.split("\\.");
        if ((arry1 == null) || arry2 == null) {
            return compNumber(src, des);
        } else {
            int minLenth = arry1.length < arry2.length ? arry1.length : arry2.length;
            for (int i = 0; i < minLenth; i++) {
                if (!arry1[i].equals(arry2[i])) {
                    return compNumber(arry1[i], arry2[i]);
                }
            }
            // All shared segments are equal, so the version with more segments counts as higher:
            // "1.2" vs "1.2.0" gives -1.
            return arry1.length - arry2.length;
        }
    }

    /**
     * Compares the parts before the first "-". If they are equal and the update has a suffix, it
     * compares the last "-" parts. Example: "2.1-15" vs "2.1-9" gives 15-9 > 0, so true. Equal
     * strings and null arguments give false.
     */
    public static boolean isHigherRomVersion(String updaterom, String localrom) {
        boolean ishigher = false;
        if ((updaterom != null) && (localrom != null)) {
            if (updaterom.equals(localrom)) {
                if (Debug)
                    CKLOG.Debug(TAG, "update version is equal local version");
            } else {
                String[] arry1 = updaterom.split("-");
                String[] arry2 = localrom.split("-");
                if ((arry1 == null) || arry2 == null) {
                    ishigher = compNumbers(updaterom, localrom) > 0;
                } else {
                    String up = arry1[0];
                    String loc = arry2[0];
                    long re = compNumbers(up, loc);
                    if (re > 0) { // update version's first part is higher, update is higher
                        return true;
                    } else if (re < 0) { // update version's first part is lower, update is lower
                        return false;
                    } else if (arry1.length <= 1) { // equal
                        if (Debug)
                            CKLOG.Debug(TAG, "update version is equal local version");
                        return false;
                    } else {
                        // When the local version has no "-", its last part is its whole string, so
                        // the suffix is compared against the full local version.
                        up = arry1[arry1.length - 1];
                        loc = arry2[arry2.length - 1];
                        ishigher = compNumbers(up, loc) > 0;
                    }
                }
            }
        } else {
            if (Debug)
                CKLOG.Debug(TAG, "parameter error: update rom = " + updaterom + "; local rom = " + localrom);
        }
        return ishigher;
    }

    /**
     * Returns true only for a non-null name without "-", such as "1.2.3". A name like "1.2.3-4",
     * or null, gives false.
     */
    public static boolean isCommonFotaVersion(String VersionName) {
        boolean CommonFotaVersion = false;
        if (VersionName == null) {
            if (Debug)
                CKLOG.Error(TAG, "parameter error: VersionName = " + VersionName);
        } else {
			String[] VersionNameArray = VersionName.split("-");
			if (VersionNameArray.length > 1) {
				if (Debug)
					CKLOG.Debug(TAG, "input version" + VersionName + "is Fota version");
				return CommonFotaVersion;
			} else {
				if (Debug)
					CKLOG.Debug(TAG, "input version" + VersionName + "is common Fota version");
				return !CommonFotaVersion;
			}
		}
		return CommonFotaVersion;
    }
}

package com.cyrarex.kakalib.util;

/** Switches an app sets before it scans. */
public class KaKaLibConfig {
    /** Page and button tracking through UserTrackHelper. */
    public static boolean needUserTrack = true;
    /** The loading dialog shows the system spinner instead of the library's animation. */
    public static boolean useSystemProgressDialog = false;
    /** The start-up dialog plays the library's animation. */
    public static boolean needInitAnim = false;
    /** Else the start-up dialog shows this layout, when positive. */
    public static int initLayoutId = 0;
}

/*
 * Every event is logged through KakaLibLog while tracking is on. Only resume, pause and click also
 * reach CKUserTrackUtils; create and destroy are logged and nothing more.
 */
package com.cyrarex.kakalib.util;

import com.yunos.cloudkit.tools.CKUserTrackUtils;

/**
 * The library's page and button tracking, while KaKaLibConfig.needUserTrack is on: pages shown
 * and hidden and button clicks go to the SDK's analytics.
 */
public class UserTrackHelper {
    private static final String TAG = "UserTrackHelper";

    public static void onCreatePage(String page) {
        track("create page ", page);
    }

    public static void onResumePage(String page) {
        track("resume page ", page);
        // Checked apart from track, so turning needUserTrack off stops both the log line and the
        // SDK call.
        if (KaKaLibConfig.needUserTrack) {
            CKUserTrackUtils.pageEnter(page);
        }
    }

    public static void onPausePage(String page) {
        track("pause page ", page);
        if (KaKaLibConfig.needUserTrack) {
            CKUserTrackUtils.pageLeave(page);
        }
    }

    public static void onDestroyPage(String page) {
        track("destroy page ", page);
    }

    public static void onButtonClick(String button) {
        track("click ", button);
        if (KaKaLibConfig.needUserTrack) {
            CKUserTrackUtils.sendUTData(button);
        }
    }

    /**
     * Joins the event prefix and the name, so "click " with "scan" logs "click scan".
     */
    private static void track(String event, String name) {
        if (KaKaLibConfig.needUserTrack) {
            KakaLibLog.Logd(TAG, event + name);
        }
    }
}

package com.yunos.cloudkit.fota.mtk;

import android.app.Activity;

import com.yunos.cloudkit.tools.CKLOG;

/**
 * The wearable link's proximity (PXP) and find-me (FMP) functions. The firmware screens call it
 * once the link is initialised; the wearable library in this build offers neither profile, so
 * there is nothing to switch on and it only records the call.
 */
public class LocalPxpFmpController {

    private static final String TAG = "LocalPxpFmpController";

    public static void initPxpFmpFunctions(Activity activity) {
        CKLOG.Debug(TAG, "no PXP/FMP profile on this link: " + activity.getClass().getSimpleName());
    }
}

/*
 * Base of the handlers that a decode flow calls, holding the scan controller and the activity that
 * subclasses use for dialogs and strings.
 */
package com.cyrarex.kakalib.business.resultprocesser;

import android.support.v4.app.FragmentActivity;

import com.cyrarex.kakalib.KakaLibScanController;
import com.cyrarex.kakalib.business.KakaLibImageWrapper;

/** Handles what a decode flow read; scanning stops once it returns true. */
public abstract class KakaLibAbsDecodeResultProcesser {
    protected final KakaLibScanController scanController;
    protected final FragmentActivity activity;

    protected KakaLibAbsDecodeResultProcesser(KakaLibScanController scanController, FragmentActivity activity) {
        this.scanController = scanController;
        this.activity = activity;
    }

    /**
     * Generic in the result type, so each subclass casts the result to what its flow decodes.
     */
    public abstract <T> boolean handleDecodeResult(T aDecodeResult, KakaLibImageWrapper aImageWrapper);
}

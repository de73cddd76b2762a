package com.cyrarex.kakalib.business.resultprocesser;

import android.support.v4.app.FragmentActivity;

import com.cyrarex.kakalib.KakaLibScanController;

/** Hands the raw text read from an album picture to the subclass. */
public abstract class KakaLibDecodeResultQrFromAlbumRawProcesser extends KakaLibAbsDecodeResultProcesser {

    public KakaLibDecodeResultQrFromAlbumRawProcesser(KakaLibScanController scanController, FragmentActivity activity) {
        super(scanController, activity);
    }
}

package com.cyrarex.kakalib.business.decodeflow;

import com.cyrarex.kaka.decode.DecodeResult;
import com.cyrarex.kakalib.KakaLibScanController;
import com.cyrarex.kakalib.business.KakaLibImageWrapper;
import com.cyrarex.kakalib.business.resultprocesser.KakaLibAbsDecodeResultProcesser;

/** Decodes an image and hands what it reads to its result processer. */
public abstract class KakaLibAbsDecodeFlow {
    protected final KakaLibScanController scanController;
    protected final KakaLibAbsDecodeResultProcesser processer;

    protected KakaLibAbsDecodeFlow(KakaLibScanController scanController, KakaLibAbsDecodeResultProcesser processer) {
        this.scanController = scanController;
        this.processer = processer;
    }

    /** Returns null when the image holds no code. */
    protected abstract DecodeResult decode(KakaLibImageWrapper image);

    /** True once a code is read and the processer has handled it. */
    public boolean run(KakaLibImageWrapper image) {
        DecodeResult result = decode(image);
        return result != null && processer.handleDecodeResult(result, image);
    }
}

/*
 * A decode flow whose only change from the camera flow is the true flag given to Decoder.decode;
 * the inherited run hands any result to the processer.
 */
package com.cyrarex.kakalib.business.decodeflow;

import com.cyrarex.kaka.decode.DecodeResult;
import com.cyrarex.kaka.decode.Decoder;
import com.cyrarex.kakalib.KakaLibScanController;
import com.cyrarex.kakalib.business.KakaLibImageWrapper;
import com.cyrarex.kakalib.business.resultprocesser.KakaLibAbsDecodeResultProcesser;

/** Reads a QR code from a picture taken from the album. */
public class KakaLibQRCodeFromAlbumDecodeFlow extends KakaLibAbsDecodeFlow {

    public KakaLibQRCodeFromAlbumDecodeFlow(KakaLibScanController scanController, KakaLibAbsDecodeResultProcesser processer) {
        super(scanController, processer);
    }

    @Override
    protected DecodeResult decode(KakaLibImageWrapper image) {
        // A null from the decoder makes run return false without calling the processer.
        return Decoder.decode(image.luminance(), true);
    }
}

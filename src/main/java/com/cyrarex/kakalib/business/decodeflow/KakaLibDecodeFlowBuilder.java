/*
 * Builds the two decode flows, each pairing a result processer with a decode step; the camera flow
 * is a new anonymous subclass on each call.
 */
package com.cyrarex.kakalib.business.decodeflow;

import com.cyrarex.kaka.decode.DecodeResult;
import com.cyrarex.kaka.decode.Decoder;
import com.cyrarex.kakalib.KakaLibScanController;
import com.cyrarex.kakalib.business.KakaLibImageWrapper;
import com.cyrarex.kakalib.business.resultprocesser.KakaLibAbsDecodeResultProcesser;

public final class KakaLibDecodeFlowBuilder {

    /**
     * Private, so only the static builders are used.
     */
    private KakaLibDecodeFlowBuilder() {
    }

    /** Reads QR codes and product bar codes, as the camera preview shows them. */
    public static KakaLibAbsDecodeFlow buildDecodeQRAndBarCodeFlow(KakaLibScanController scanController,
            KakaLibAbsDecodeResultProcesser processer) {
        return new KakaLibAbsDecodeFlow(scanController, processer) {
            @Override
            protected DecodeResult decode(KakaLibImageWrapper image) {
                // Passes false where the album flow passes true; otherwise both flows decode the
                // same luminance source.
                return Decoder.decode(image.luminance(), false);
            }
        };
    }

    public static KakaLibQRCodeFromAlbumDecodeFlow buildQRCodeFromAlbumDecodeFlow(KakaLibScanController scanController,
            KakaLibAbsDecodeResultProcesser processer) {
        return new KakaLibQRCodeFromAlbumDecodeFlow(scanController, processer);
    }
}

package com.cyrarex.kaka.decode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/** Reads a QR code, or also a product bar code, from an image's luminance (ZXing does the work). */
public final class Decoder {

    private Decoder() {
    }

    /** Returns null when the image holds no code of the formats asked for. */
    public static DecodeResult decode(LuminanceSource image, boolean qrOnly) {
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, qrOnly ? EnumSet.of(BarcodeFormat.QR_CODE)
                : EnumSet.of(BarcodeFormat.QR_CODE, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
                        BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.CODE_128, BarcodeFormat.CODE_39));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new DecodeResult(new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(image)), hints).getText());
        } catch (NotFoundException e) {
            return null;
        }
    }
}

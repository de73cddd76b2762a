/*
 * Wraps either a camera frame or a bitmap, keeping its size, and turns it into the ZXing luminance
 * source that the decoder reads.
 */
package com.cyrarex.kakalib.business;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;

/** The image a code is decoded from: a camera preview frame (NV21) or an album picture. */
public class KakaLibImageWrapper {
    public final byte[] frame;
    public final int width;
    public final int height;
    public final Bitmap bitmap;

    public KakaLibImageWrapper(byte[] frame, int width, int height) {
        this.frame = frame;
        this.width = width;
        this.height = height;
        this.bitmap = null;
    }

    public KakaLibImageWrapper(Bitmap bitmap) {
        this.frame = null;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
        this.bitmap = bitmap;
    }

    public LuminanceSource luminance() {
        // A null bitmap marks the frame form; the whole frame is used, from 0,0 at full width and
        // height, with no horizontal flip.
        if (bitmap == null) {
            return new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false);
        }
        // The bitmap is copied out as ARGB ints row by row with a stride equal to its width, so a
        // 640x480 picture fills 307200 ints.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return new RGBLuminanceSource(width, height, pixels);
    }
}

package com.cyrarex.kaka.decode;

/** What the decoder read from an image: the text of its code. */
public class DecodeResult {
    public String strCode;

    public DecodeResult(String strCode) {
        this.strCode = strCode;
    }
}

package com.cyrarex.kakalib.api;

import android.util.Base64;

import java.nio.charset.Charset;

/** Parameter forms the gateway takes. */
public class KaKaLibApiProcesser {

    /** The value as the gateway takes it: UTF-8 in Base64 ("" for none). */
    public static String getBase64Encrypt(String value) {
        return value == null ? "" : Base64.encodeToString(value.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }

    /** "latitude,longitude" of the phone; the library keeps no location, so none (the caller sends "0,0"). */
    public static String getLoactionGpsString() {
        return null;
    }
}

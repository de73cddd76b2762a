/*
 * Converts push payloads to and from wire form. compress and decompress use zlib streams from
 * java.util.zip. encrypt and decrypt run AES/ECB/PKCS5Padding under a 16-byte key, the MD5 of the
 * key string's UTF-8 bytes. MessageHandler applies decompress first and decrypt second to an
 * incoming payload. Every method returns null for null input and for any failure, so a caller
 * checks a single value.
 */
package com.yunos.baseservice.cmns_client.utils;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Payload coding of the push protocol: zlib compression, and AES encryption under a key made from
 * the session's secret key (MD5 of it). Each returns null when the input cannot be coded.
 */
public class ZLibUtils {

    public static byte[] compress(byte[] data) {
        if (data == null) {
            return null;
        }
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 16);
        byte[] buffer = new byte[1024];
        // Each deflate call fills at most 1024 bytes; because finish() was called, the loop ends
        // once all input has been flushed.
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }

    public static byte[] decompress(byte[] data) {
        if (data == null) {
            return null;
        }
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2 + 16);
        byte[] buffer = new byte[1024];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                // Zero output while input is used up means a truncated stream, and a preset
                // dictionary cannot be supplied here; both return null instead of looping forever.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    return null;
                }
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            return null;
        } finally {
            // end() frees the inflater's native memory on every path, including the early null
            // returns.
            inflater.end();
        }
    }

    public static byte[] encrypt(byte[] data, String key) {
        return crypt(Cipher.ENCRYPT_MODE, data, key);
    }

    public static byte[] decrypt(byte[] data, String key) {
        return crypt(Cipher.DECRYPT_MODE, data, key);
    }

    private static byte[] crypt(int mode, byte[] data, String key) {
        if (data == null || key == null) {
            return null;
        }
        try {
            // MD5 always yields 16 bytes, so the cipher is AES-128 whatever the key string's
            // length. A wrong key or damaged ciphertext normally fails the padding check in
            // doFinal, which gives null.
            byte[] raw = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(raw, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}

/*
 * Compares the MD5 digest of a byte array or a file with an expected hex string. Both paths hash
 * through newDigest, render lower-case hex with toHex, and compare ignoring case after trimming
 * the expected value, so "AB12…" and " ab12… " both match. Null input, a path that is not a
 * regular file, or a read error gives false instead of throwing.
 */
package com.yunos.fotasdk.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** MD5 checks of downloaded data against the hex digest the server names. */
public final class Md5Util {

    private Md5Util() {
    }

    public static boolean checkFileMD5(byte[] data, String md5) {
        if (data == null || md5 == null) {
            return false;
        }
        MessageDigest digest = newDigest();
        digest.update(data);
        return toHex(digest.digest()).equalsIgnoreCase(md5.trim());
    }

    public static boolean checkFileMD5(File file, String md5) {
        if (file == null || md5 == null || !file.isFile()) {
            return false;
        }
        try {
            return getFileMD5(file).equalsIgnoreCase(md5.trim());
        } catch (IOException e) {
            UpdateLog.e("md5 of " + file, e);
            return false;
        }
    }

    private static String getFileMD5(File file) throws IOException {
        MessageDigest digest = newDigest();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            // Reads 8 KiB at a time until read returns -1, so the file is never held in memory
            // whole.
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return toHex(digest.digest());
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte gives two hex digits, high nibble first; masking keeps negative bytes from
            // sign-extending, so (byte) 0xAB gives ab and 0x0f gives 0f.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}

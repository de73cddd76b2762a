/*
 * Stores one UTF-8 string per file under LoginStatus.cacheFilePath. update overwrites the whole
 * file, get reads it back, valid also checks its age through the file's modification time, and
 * clear deletes it. Read and write failures never throw: get returns null and update only prints
 * the stack trace.
 */
package com.yunos.baseservice.cmns_client.cache;

import com.yunos.baseservice.cmns_client.client.LoginStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * One text value kept in a file of the push client's cache folder (LoginStatus.cacheFilePath).
 * The value is valid while the file is younger than ttlMillis; a negative ttl never expires.
 */
public class FileCache {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final File file;
    private final long ttlMillis;

    public FileCache(String name, long ttlMillis) {
        this.file = new File(LoginStatus.cacheFilePath, name);
        this.ttlMillis = ttlMillis;
    }

    /** The stored value, or null when there is none. */
    public String get() {
        if (!file.isFile()) {
            return null;
        }
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                // The buffer is sized from the file length, and n counts the bytes actually read,
                // so a file that shrinks during the read yields only the bytes present.
                byte[] data = new byte[(int) file.length()];
                int n = 0;
                while (n < data.length) {
                    int r = in.read(data, n, data.length - n);
                    if (r < 0) {
                        break;
                    }
                    n += r;
                }
                return new String(data, 0, n, UTF8);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    public boolean valid() {
        String value = get();
        // An empty file counts as invalid, even with a negative ttl.
        if (value == null || value.length() == 0) {
            return false;
        }
        // With a ttl of 60000, a file written 59 s ago is valid (59000 < 60000), but at 60 s it is
        // not.
        return ttlMillis < 0 || System.currentTimeMillis() - file.lastModified() < ttlMillis;
    }

    public void update(String value) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(value.getBytes(UTF8));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void clear() {
        file.delete();
    }
}

/*
 * Stand-in for the Quintic BLE OTA library's transfer (shared/DESIGN.md: a plain device stand-in).
 * otaStart reads the firmware file and writes a meta packet (0x01, size and byte sum, little
 * endian); each notifyWriteDataCompleted (the link acknowledged the last write) sends the next
 * data packet (0x02 and up to 19 bytes). When all bytes are acknowledged the watch's notify
 * answer (otaGetResult) decides: a first byte 0 is success, anything else a verify error.
 * otaGetProcess reports percent, bytes per second and elapsed seconds; a write not acknowledged
 * within five seconds is a timeout.
 */
package com.quintic.libota;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class otaManager {

    private static final int PAYLOAD = 19;
    private static final long ACK_TIMEOUT_MS = 5000;

    private byte[] firmware;
    private BluetoothLeInterface link;
    private int sent;
    private boolean metaAcked;
    private boolean running;
    private long startTime;
    private long lastWriteTime;
    private bleGlobalVariables.otaResult result = bleGlobalVariables.otaResult.OTA_RESULT_SUCCESS;

    public synchronized bleGlobalVariables.otaResult otaStart(String path, BluetoothLeInterface bleInterface) {
        try {
            firmware = readFile(new File(path));
        } catch (IOException e) {
            return bleGlobalVariables.otaResult.OTA_RESULT_OPEN_FIRMWAREFILE_ERROR;
        }
        if (firmware.length == 0) {
            return bleGlobalVariables.otaResult.OTA_RESULT_FW_SIZE_ERROR;
        }
        if (bleInterface == null || !bleInterface.hasOtaService()) {
            return bleGlobalVariables.otaResult.OTA_RESULT_DEVICE_NOT_SUPPORT_OTA;
        }
        link = bleInterface;
        sent = 0;
        metaAcked = false;
        result = bleGlobalVariables.otaResult.OTA_RESULT_SUCCESS;
        long sum = 0;
        for (byte b : firmware) {
            sum += b & 0xff;
        }
        byte[] meta = new byte[9];
        meta[0] = 0x01;
        putInt(meta, 1, firmware.length);
        putInt(meta, 5, (int) sum);
        startTime = lastWriteTime = System.currentTimeMillis();
        if (!link.write(meta)) {
            return bleGlobalVariables.otaResult.OTA_RESULT_SEND_META_ERROR;
        }
        running = true;
        return bleGlobalVariables.otaResult.OTA_RESULT_SUCCESS;
    }

    /** The last packet was written: send the next one. */
    public synchronized void notifyWriteDataCompleted() {
        if (!running) {
            return;
        }
        if (!metaAcked) {
            metaAcked = true;
        } else {
            sent = Math.min(firmware.length, sent + PAYLOAD);
        }
        if (sent >= firmware.length) {
            return;
        }
        int n = Math.min(PAYLOAD, firmware.length - sent);
        byte[] packet = new byte[n + 1];
        packet[0] = 0x02;
        System.arraycopy(firmware, sent, packet, 1, n);
        lastWriteTime = System.currentTimeMillis();
        if (!link.write(packet)) {
            fail(bleGlobalVariables.otaResult.OTA_RESULT_RECEIVED_INVALID_PACKET);
        }
    }

    /** An answer the watch notified on the OTA characteristic. */
    public synchronized void otaGetResult(byte[] notifyData) {
        if (!running || notifyData == null || notifyData.length == 0) {
            return;
        }
        if (notifyData[0] != 0) {
            fail(bleGlobalVariables.otaResult.OTA_RESULT_FW_VERIFY_ERROR);
        }
    }

    /** extra[0] percent, extra[1] bytes per second, extra[2] elapsed seconds. */
    public synchronized bleGlobalVariables.otaResult otaGetProcess(int[] extra) {
        if (running && sent < firmware.length && System.currentTimeMillis() - lastWriteTime > ACK_TIMEOUT_MS) {
            fail(metaAcked ? bleGlobalVariables.otaResult.OTA_RESULT_DATA_RESPONSE_TIMEOUT
                    : bleGlobalVariables.otaResult.OTA_RESULT_META_RESPONSE_TIMEOUT);
        }
        if (firmware != null && extra != null && extra.length >= 3) {
            long elapsed = Math.max(1, System.currentTimeMillis() - startTime);
            extra[0] = (int) (sent * 100L / firmware.length);
            extra[1] = (int) (sent * 1000L / elapsed);
            extra[2] = (int) (elapsed / 1000);
        }
        return result;
    }

    public synchronized void otaStop() {
        running = false;
    }

    private void fail(bleGlobalVariables.otaResult r) {
        result = r;
        running = false;
    }

    private static void putInt(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (v >> (8 * i));
        }
    }

    private static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            for (int n; off < data.length && (n = in.read(data, off, data.length - off)) > 0; ) {
                off += n;
            }
            return data;
        } finally {
            in.close();
        }
    }
}

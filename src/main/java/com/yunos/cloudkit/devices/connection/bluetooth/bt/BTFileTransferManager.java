/*
 * Streams one file over a Bluetooth Classic link on a background thread and reports state,
 * progress, completion and failure to a Handler. sendFile clears mStopSend and starts a thread.
 * disconnect sets the flag and stops the link, and the transfer loop checks the flag under the
 * same lock before each chunk. The wire format is a fixed 4-byte marker, a big-endian 4-byte
 * length of the UTF-8 file name, the name, an 8-byte big-endian file length, and then the contents
 * in chunks of at most 65535 bytes. Unlike BTCommonDataManager's little-endian header ints, the
 * lengths here are sent most significant byte first.
 */
package com.yunos.cloudkit.devices.connection.bluetooth.bt;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.yunos.cloudkit.tools.CKLOG;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Bluetooth Classic file transfer manager
 */
public class BTFileTransferManager extends BTManager {
    private static final String TAG = "BTFileTransferManager";

    /**
     * For these message codes, arg1 carries the connection state (code 1) or the percent (code 2),
     * and the other args are -1.
     */
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_FILE_SEND_PROGRESS = 2;
    public static final int MESSAGE_FILE_SEND_COMPLETE = 3;
    public static final int MESSAGE_FILE_SEND_FAIL = 4;
    private final Handler mHandler;

    public BTFileTransferManager(Handler handler, Context context) {
        super(context);
        mHandler = handler;
    }

    private final String MY_UUID_SECURE = "8ce255c0-200a-11e0-ac64-0800200c9a66";

    public void connect(String macAddress) {
        super.connect(macAddress, MY_UUID_SECURE, true);
    }

    public void connect(BluetoothDevice device) {
        super.connect(device, MY_UUID_SECURE, true);
    }

    @Override
    protected void onConnectionStateChange(int state, BluetoothDevice device) {
        CKLOG.Debug(TAG, "onConnectionStateChange() state =" + state);
        // Pass the new state to the Handler
        mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    /**
     * The flag is reset before the thread starts, so an earlier disconnect does not block a later
     * transfer; the call returns at once.
     */
    public void sendFile(final String filePath) {
        synchronized (this) {
            mStopSend = false;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                sendFileInternal(filePath);
            }
        }).start();
    }

    /**
     * The flag is checked only between chunks, so a chunk in progress finishes first; a transfer
     * stopped this way posts neither COMPLETE nor FAIL.
     */
    public void disconnect() {
        synchronized (this) {
            mStopSend = true;
        }

        super.stop();
    }

    private void sendFileTransferFailToHandler() {
        mHandler.obtainMessage(MESSAGE_FILE_SEND_FAIL, -1, -1).sendToTarget();
    }

    /**
     * Read and written only inside synchronized (this), because the sending thread and the caller
     * of disconnect both touch it.
     */
    private boolean mStopSend = false;

    private void sendFileInternal(String filePath) {
        {
            // The fixed marker is written first; any header write failure posts FAIL and ends the
            // transfer before the file is opened.
            byte[] flagBuf = new byte[4];
            flagBuf[0] = 0x49;
            flagBuf[1] = (byte) 0x96;
            flagBuf[2] = (byte) 0x02;
            flagBuf[3] = (byte) 0xd2;
            if (!write(flagBuf)) {
                sendFileTransferFailToHandler();
                return;
            }
        }

        File file = new File(filePath);

        // Send file name
        {
            String sentFileName = file.getName();
            // The length sent is the UTF-8 byte count, so non-ASCII names are longer than their
            // character count.
            byte[] sentFileNameBuf = sentFileName.getBytes(Charset.forName("UTF-8"));

            int sentFileNameLen = sentFileNameBuf.length;
            byte[] byteToSent = new byte[4];
            // Big-endian; for example, a 10-byte name gives 00 00 00 0a.
            byteToSent[0] = (byte) ((sentFileNameLen & 0xFF000000) >> 24);
            byteToSent[1] = (byte) ((sentFileNameLen & 0x00FF0000) >> 16);
            byteToSent[2] = (byte) ((sentFileNameLen & 0x0000FF00) >> 8);
            byteToSent[3] = (byte) ((sentFileNameLen & 0x000000FF) >> 0);

            if (!write(byteToSent)) {
                sendFileTransferFailToHandler();
                return;
            }

            if (!write(sentFileNameBuf)) {
                sendFileTransferFailToHandler();
                return;
            }
        }

        // File.length returns 0 for a missing file, so the length header is still written, and the
        // open below then fails and posts FAIL.
        long fileLen = file.length();
        CKLOG.Debug(TAG, "sendFileInternal fileLen=" + fileLen);
        {
            // The upper four bytes are always sent as zero
            byte[] flagBuf = new byte[8];
            flagBuf[0] = (byte) ((fileLen & 0L) >> 56);
            flagBuf[1] = (byte) ((fileLen & 0L) >> 48);
            flagBuf[2] = (byte) ((fileLen & 0L) >> 40);
            flagBuf[3] = (byte) ((fileLen & 0L) >> 32);
            // After the shift, the byte cast keeps only bits 24 to 31; for example, a 70000-byte
            // file (0x11170) is sent as 00 00 00 00 00 01 11 70.
            flagBuf[4] = (byte) ((fileLen & 0xFFFFFFFFFF000000l) >> 24);
            flagBuf[5] = (byte) ((fileLen & 0x0000000000FF0000l) >> 16);
            flagBuf[6] = (byte) ((fileLen & 0x000000000000FF00l) >> 8);
            flagBuf[7] = (byte) ((fileLen & 0x00000000000000FFl) >> 0);
            if (!write(flagBuf)) {
                sendFileTransferFailToHandler();
                return;
            }
        }

        long writeSofar = 0;
        long bytesOfLeft = fileLen;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            sendFileTransferFailToHandler();
            return;
        }

        // The buffer is reused for every chunk; its size matches dataChunkSize.
        byte[] buffer = new byte[65535];
        final int dataChunkSize = 65535;
        // For a zero-length file the loop never runs, so no progress or COMPLETE message is
        // posted.
        while (bytesOfLeft > 0) {
            synchronized (this) {
                if (mStopSend) {
                    break;
                }
            }
            // For example, a 70000-byte file is sent as a 65535-byte chunk followed by a 4465-byte
            // chunk.
            int readSize = (int) Math.min(dataChunkSize, bytesOfLeft);

            int maxSize = readSize;
            int pos = 0;
            // read may return fewer bytes than asked, so it loops until the chunk is full; an end
            // of stream before that, such as a file that shrank, closes the stream and posts FAIL.
            while (maxSize > 0) {
                try {
                    int readBytesCount = fis.read(buffer, pos, maxSize);
                    if (readBytesCount < 0) {
                        throw new IOException("Unexpected end of file");
                    }
                    pos += readBytesCount;
                    maxSize -= readBytesCount;
                } catch (IOException e) {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e1) {
                        }
                    }
                    sendFileTransferFailToHandler();
                    return;
                }
            }

            // A short final chunk is copied into an exact-size array, so stale bytes from the
            // previous chunk are not sent.
            if (readSize != dataChunkSize) {
                byte[] truncatedBuffer = new byte[readSize];
                for (int i = 0; i < readSize; ++i) {
                    truncatedBuffer[i] = buffer[i];
                }

                if (!write(truncatedBuffer)) {
                    sendFileTransferFailToHandler();
                    // Breaks instead of returning so the stream is still closed below.
                    break;
                }
            } else {
                if (!write(buffer)) {
                    sendFileTransferFailToHandler();
                    break;
                }
            }

            writeSofar += readSize;
            bytesOfLeft -= readSize;
            // For example, with 70000 bytes the first chunk gives 65535 / 70000 * 100 = 93.6,
            // truncated to 93, and the second gives 100.
            int progress = (int) ((double) writeSofar / (double) fileLen * 100.0);
            mHandler.obtainMessage(MESSAGE_FILE_SEND_PROGRESS, progress, -1).sendToTarget();
            CKLOG.Debug(TAG, "writeSofar=" + writeSofar + ", fileLen=" + fileLen);
            // COMPLETE follows the final 100 progress message.
            if (writeSofar == fileLen) {
                mHandler.obtainMessage(MESSAGE_FILE_SEND_COMPLETE, -1, -1).sendToTarget();
            }
        }

        // Reached after normal completion, a stop request or a write failure, and closes the
        // stream in each case.
        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
            }
        }
    }
}

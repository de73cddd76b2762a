package com.yunos.cloudkit.devices.connection.bluetooth.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.yunos.cloudkit.tools.CKLOG;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * An RFCOMM link to one device (Bluetooth Classic). Subclasses hear the link's states: 1
 * connecting, 2 connected, 3 connect failed, 4 connection lost (not after stop()). What the
 * device sends is read as frames of four little-endian ints (0x55aa, cmd, payload length, tid)
 * and a UTF-8 payload, each handed to onRecvData.
 */
public abstract class BTManager {
    private static final String TAG = "BTManager";
    private static final int MAGIC = 0x55aa;
    protected static final int STATE_CONNECTING = 1;
    protected static final int STATE_CONNECTED = 2;
    protected static final int STATE_CONNECT_FAILED = 3;
    protected static final int STATE_LOST = 4;

    private final BluetoothAdapter mAdapter;
    private LinkThread mLink;

    public BTManager(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mAdapter = manager == null ? null : manager.getAdapter();
    }

    public void connect(String mac, String uuid, boolean secure) {
        if (mAdapter == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            CKLOG.Error(TAG, "connect: no adapter or bad address " + mac);
            onConnectionStateChange(STATE_CONNECT_FAILED, null);
            return;
        }
        connect(mAdapter.getRemoteDevice(mac), uuid, secure);
    }

    /** Drops the current link, then connects on a thread of its own. */
    public synchronized void connect(BluetoothDevice device, String uuid, boolean secure) {
        stop();
        mLink = new LinkThread(device, UUID.fromString(uuid), secure);
        onConnectionStateChange(STATE_CONNECTING, device);
        mLink.start();
    }

    /** False when no link is up or the write fails. */
    public boolean write(byte[] data) {
        OutputStream out;
        synchronized (this) {
            out = mLink == null ? null : mLink.mOut;
        }
        if (out == null) {
            return false;
        }
        try {
            out.write(data);
            out.flush();
            return true;
        } catch (IOException e) {
            CKLOG.Error(TAG, "write failed: " + e.getMessage());
            return false;
        }
    }

    public synchronized void stop() {
        if (mLink != null) {
            mLink.cancel();
            mLink = null;
        }
    }

    protected abstract void onConnectionStateChange(int state, BluetoothDevice device);

    protected void onRecvData(int cmd, String data, int tid) {
    }

    private static int readIntLE(DataInputStream in) throws IOException {
        return Integer.reverseBytes(in.readInt());
    }

    private class LinkThread extends Thread {
        private final BluetoothDevice mDevice;
        private final UUID mUuid;
        private final boolean mSecure;
        private volatile boolean mCanceled;
        private volatile BluetoothSocket mSocket;
        volatile OutputStream mOut;

        LinkThread(BluetoothDevice device, UUID uuid, boolean secure) {
            super(TAG);
            mDevice = device;
            mUuid = uuid;
            mSecure = secure;
        }

        @Override
        public void run() {
            InputStream input;
            try {
                if (mAdapter != null) {
                    mAdapter.cancelDiscovery();
                }
                mSocket = mSecure ? mDevice.createRfcommSocketToServiceRecord(mUuid)
                        : mDevice.createInsecureRfcommSocketToServiceRecord(mUuid);
                mSocket.connect();
                input = mSocket.getInputStream();
                mOut = mSocket.getOutputStream();
            } catch (IOException e) {
                CKLOG.Error(TAG, "connect failed: " + e.getMessage());
                close();
                if (!mCanceled) {
                    onConnectionStateChange(STATE_CONNECT_FAILED, mDevice);
                }
                return;
            }
            if (mCanceled) {
                close();
                return;
            }
            onConnectionStateChange(STATE_CONNECTED, mDevice);
            DataInputStream in = new DataInputStream(input);
            try {
                while (true) {
                    if (readIntLE(in) != MAGIC) {
                        throw new IOException("bad frame header");
                    }
                    int cmd = readIntLE(in);
                    int length = readIntLE(in);
                    if (length < 0) {
                        throw new IOException("bad frame length");
                    }
                    byte[] payload = new byte[length];
                    int tid = readIntLE(in);
                    in.readFully(payload);
                    onRecvData(cmd, new String(payload, Charset.forName("UTF-8")), tid);
                }
            } catch (IOException e) {
                close();
                if (!mCanceled) {
                    CKLOG.Info(TAG, "link lost: " + e.getMessage());
                    onConnectionStateChange(STATE_LOST, mDevice);
                }
            }
        }

        void cancel() {
            mCanceled = true;
            close();
        }

        private void close() {
            mOut = null;
            try {
                if (mSocket != null) {
                    mSocket.close();
                }
            } catch (IOException e) {
                CKLOG.Error(TAG, "close failed: " + e.getMessage());
            }
        }
    }
}

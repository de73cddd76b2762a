/*
 * init must run first, because connect and sendData post to the handler it creates. A link goes
 * from connectGatt to service discovery, then to the notification-descriptor write, and is ready
 * only once that write succeeds. sendData registers a Request in mPending and posts its timeout,
 * then queues an OutFrame. pump writes one packet at a time and onCharacteristicWrite advances it.
 * Notifications are reassembled by the link's Frames and matched to a Request by tid. mLinks and
 * mPending are the shared state; identity checks against them keep stale callbacks from acting.
 */
package com.yunos.cloudkit.devices.connection.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.yunos.cloudkit.api.callback.ResponseCode;
import com.yunos.cloudkit.api.callback.SendDataCallback;
import com.yunos.cloudkit.devices.connection.bluetooth.ble.callback.IAliBLEConnectCallback;
import com.yunos.cloudkit.devices.connection.bluetooth.ble.uuid.AliBLEUuid;
import com.yunos.cloudkit.devices.device.bluetoothdevice.BluetoothDev;
import com.yunos.cloudkit.tools.CKLOG;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The BLE link to the watch: one GATT connection per address to service FEE9, commands written
 * to characteristic ...9600 and replies taken from notifications on ...9601.
 *
 * A command travels as the JSON text {"catigory":c,"tid":seq,"content":{...}} (UTF-8), cut into
 * packets of at most 20 bytes: two header bytes, big-endian, count the packets still to come
 * after this one (0 on the last), the rest is the text. The watch answers in the same framing
 * with the request's tid; the whole reply text goes to SendDataCallback.onSuccess.
 *
 * All GATT work runs on the manager's own thread; callbacks arrive on that thread.
 */
public class AliBluetoothManager {
    private static final String TAG = "AliBluetoothManager";

    /**
     * These are the codes handed to SendDataCallback.onFail for the three transport failures.
     */
    public static final int ERROR_NOT_CONNECTED = ResponseCode.FAIL_BT_CONNECTION;
    public static final int ERROR_TIMEOUT = ResponseCode.FAIL_TIMEOUT;
    public static final int ERROR_WRITE = ResponseCode.FAIL_SENDING_BT_REQ;

    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Created lazily inside the synchronized instance(), so concurrent first calls share one
     * object.
     */
    private static AliBluetoothManager sInstance;

    private Context mContext;
    private Handler mHandler;
    /**
     * Keyed by key(address). An entry lives from connect until disconnect or loss. Comparing
     * mLinks.get(address) with a Link tells whether a callback still belongs to the current
     * connection.
     */
    private final Map<String, Link> mLinks = new ConcurrentHashMap<String, Link>();
    /**
     * Keyed by seqId. An entry lives from sending until reply, timeout, write failure, link loss
     * or removeRequest. Because it is removed with remove(key, value), exactly one of these
     * outcomes wins.
     */
    private final Map<Integer, Request> mPending = new ConcurrentHashMap<Integer, Request>();

    public static synchronized AliBluetoothManager instance() {
        if (sInstance == null) {
            sInstance = new AliBluetoothManager();
        }
        return sInstance;
    }

    public synchronized void init(Context context) {
        // Keeps the application context when there is one, so the manager does not hold a
        // shorter-lived context.
        Context app = context.getApplicationContext();
        mContext = app != null ? app : context;
        // The HandlerThread is made once; later calls only replace the context.
        if (mHandler == null) {
            HandlerThread thread = new HandlerThread(TAG);
            thread.start();
            mHandler = new Handler(thread.getLooper());
        }
    }

    /**
     * Calling connect for an address that already has a link only swaps in the new callback and
     * replays onConnecting, plus onConnected when ready. A link still mid-handshake reports
     * onConnected later, through the new callback.
     */
    public void connect(final String address, final IAliBLEConnectCallback callback) {
        final String key = key(address);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Link link = mLinks.get(key);
                if (link != null) {
                    link.mCallback = callback;
                    callback.onConnecting(link.mGatt.getDevice());
                    if (link.mReady) {
                        callback.onConnected(link.mGatt.getDevice());
                    }
                    return;
                }
                BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
                // A failure is reported as onDisconnected for a BluetoothDev built from the raw
                // address, and nothing is stored.
                if (adapter == null || !adapter.isEnabled() || !BluetoothAdapter.checkBluetoothAddress(key)) {
                    CKLOG.Error(TAG, "connect: no adapter or bad address " + address);
                    callback.onDisconnected(new BluetoothDev(address, null));
                    return;
                }
                BluetoothDevice device = adapter.getRemoteDevice(key);
                link = new Link(key, callback);
                // The link is stored before connectGatt, because GATT callbacks are posted to this
                // thread, run after this runnable and check that they are still current.
                mLinks.put(key, link);
                callback.onConnecting(device);
                // autoConnect false makes a direct connection attempt, and TRANSPORT_LE forces
                // Bluetooth LE; a null result is treated as a lost link.
                link.mGatt = device.connectGatt(mContext, false, link, BluetoothDevice.TRANSPORT_LE);
                if (link.mGatt == null) {
                    lost(link);
                }
            }
        });
    }

    public void disconnect(String address) {
        // Removal happens on the caller's thread, so isConnected and sendData see the link gone at
        // once. close runs later on the manager thread, fails the link's pending requests and
        // reports onDisconnected. Later GATT callbacks reach lost, whose conditional remove fails,
        // so close runs only once.
        final Link link = mLinks.remove(key(address));
        if (link != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    close(link);
                }
            });
        }
    }

    public boolean isConnected(String address) {
        Link link = mLinks.get(key(address));
        // True only after the notification descriptor write has succeeded, and until the link is
        // closed.
        return link != null && link.mReady;
    }

    /** Waits SendDataCallback.getTimeout() seconds for the reply. */
    public void sendData(String address, JSONObject content, SendDataCallback callback) {
        // Seconds become milliseconds: the default 15 becomes 15000.
        sendData(address, content, callback.getTimeout() * 1000, callback);
    }

    /** Waits timeoutMs milliseconds for the reply. */
    public void sendData(String address, final JSONObject content, final int timeoutMs, final SendDataCallback callback) {
        final Link link = mLinks.get(key(address));
        if (link == null || !link.mReady) {
            // When the link is missing or not ready, the failure is reported on the caller's
            // thread before anything is posted.
            callback.onFail(ERROR_NOT_CONNECTED);
            return;
        }
        // Uptime is the clock Handler.postAtTime uses. Because the deadline is fixed at call time,
        // time spent waiting in the handler queue counts toward the timeout.
        final long deadline = SystemClock.uptimeMillis() + timeoutMs;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The link may have been dropped or replaced between the post and this run.
                if (mLinks.get(link.mAddress) != link) {
                    callback.onFail(ERROR_NOT_CONNECTED);
                    return;
                }
                String text;
                try {
                    // Example: category 3 with seqId 7 gives
                    // {"catigory":3,"tid":7,"content":{...}}, whose UTF-8 bytes are then split
                    // into packets.
                    text = new JSONObject().put("catigory", callback.getCatigory())
                            .put("tid", callback.getSeqId()).put("content", content).toString();
                } catch (JSONException e) {
                    callback.onFail(ResponseCode.FAIL_JSON);
                    return;
                }
                List<byte[]> packets = Frames.split(text.getBytes(UTF8));
                // The 16-bit header can count at most 65535 packets still to come, so a frame may
                // have 65536 packets of 18 bytes. Anything longer fails with FAIL_PARAM.
                if (packets.size() > Frames.MAX_PACKETS) {
                    callback.onFail(ResponseCode.FAIL_PARAM);
                    return;
                }
                Request request = new Request(callback, link);
                // The request is registered before any packet is written, so a reply arriving
                // quickly still finds it.
                mPending.put(callback.getSeqId(), request);
                // The Request itself is the timeout runnable, so removeCallbacks(request) cancels
                // the timeout.
                mHandler.postAtTime(request, deadline);
                // The frame waits behind earlier frames on this link; pump starts writing at once
                // if none is in flight.
                link.mOut.add(new OutFrame(request, packets));
                link.pump();
            }
        });
    }

    /** Forgets a request that still waits for its reply; its callback hears nothing more. */
    public void removeRequest(SendDataCallback callback) {
        // This call is safe from any thread. Packets already queued are still written, and a reply
        // that then arrives finds no request and is only logged.
        Request request = mPending.remove(callback.getSeqId());
        if (request != null && mHandler != null) {
            mHandler.removeCallbacks(request);
        }
    }

    private static String key(String address) {
        // Upper-casing makes "aa:bb:.." and "AA:BB:.." share one link. A null address becomes "",
        // which checkBluetoothAddress rejects in connect.
        return address == null ? "" : address.toUpperCase(Locale.US);
    }

    // Runs on the manager's thread: closes the link once, fails what waits on it and reports it.
    private void lost(Link link) {
        // The two-argument remove succeeds only while this exact link is mapped. A link already
        // dropped by disconnect, or replaced by a newer one, is not closed twice.
        if (mLinks.remove(link.mAddress, link)) {
            close(link);
        }
    }

    private void close(Link link) {
        // mReady is cleared first so isConnected turns false before teardown. disconnect then
        // close releases the GATT client.
        link.mReady = false;
        if (link.mGatt != null) {
            link.mGatt.disconnect();
            link.mGatt.close();
        }
        // The pending map is copied because finish removes entries while the loop runs, and only
        // requests sent on this link are failed.
        for (Request request : new ArrayList<Request>(mPending.values())) {
            if (request.mLink == link) {
                request.finish(ERROR_NOT_CONNECTED);
            }
        }
        link.mCallback.onDisconnected(new BluetoothDev(link.mAddress, null));
    }

    private void received(String text) {
        int tid;
        try {
            // A missing tid gives -1. Sequence ids are masked to be non-negative, so -1 never
            // matches a pending request.
            tid = new JSONObject(text).optInt("tid", -1);
        } catch (JSONException e) {
            CKLOG.Error(TAG, "reply is not JSON: " + text);
            return;
        }
        Request request = mPending.remove(tid);
        // A reply whose request already timed out or was removed lands here and is dropped.
        if (request == null) {
            CKLOG.Debug(TAG, "no request waits for tid " + tid + ": " + text);
            return;
        }
        // The timeout is cancelled before onSuccess, so the callback cannot also receive
        // ERROR_TIMEOUT.
        mHandler.removeCallbacks(request);
        request.mCallback.onSuccess(text);
    }

    /** A command waiting for its reply; run by the handler when the timeout is up. */
    private class Request implements Runnable {
        final SendDataCallback mCallback;
        final Link mLink;

        Request(SendDataCallback callback, Link link) {
            mCallback = callback;
            mLink = link;
        }

        void finish(int code) {
            // The conditional remove lets only the first of timeout, write failure or link loss
            // report. Nothing is reported after a reply has removed the entry.
            if (mPending.remove(mCallback.getSeqId(), this)) {
                mHandler.removeCallbacks(this);
                mCallback.onFail(code);
            }
        }

        @Override
        public void run() {
            finish(ERROR_TIMEOUT);
        }
    }

    private static class OutFrame {
        /**
         * mPackets is consumed from the front as each write is confirmed; the frame leaves the
         * queue when the list is empty or a write fails.
         */
        final Request mRequest;
        final List<byte[]> mPackets;

        OutFrame(Request request, List<byte[]> packets) {
            mRequest = request;
            mPackets = packets;
        }
    }

    /** One GATT connection; its callbacks hand each event to the manager's thread. */
    private class Link extends BluetoothGattCallback {
        final String mAddress;
        /**
         * Both fields are volatile because isConnected and sendData read them from caller threads,
         * while the manager thread writes them.
         */
        volatile IAliBLEConnectCallback mCallback;
        volatile boolean mReady;
        BluetoothGatt mGatt;
        BluetoothGattCharacteristic mWrite;
        final LinkedList<OutFrame> mOut = new LinkedList<OutFrame>();
        /**
         * True while a write awaits onCharacteristicWrite; a GATT client runs one operation at a
         * time, so pump sends no more until then.
         */
        boolean mWriting;
        final Frames mIn = new Frames();

        Link(String address, IAliBLEConnectCallback callback) {
            mAddress = address;
            mCallback = callback;
        }

        // Writes the next packet unless one is in flight; a failed write fails its frame.
        void pump() {
            // Only reached with mReady set, so mWrite was found in onServicesDiscovered. A write
            // the stack refuses fails that frame only, and the loop goes on to the next.
            while (!mWriting && !mOut.isEmpty()) {
                OutFrame frame = mOut.peek();
                mWrite.setValue(frame.mPackets.get(0));
                if (mGatt.writeCharacteristic(mWrite)) {
                    mWriting = true;
                } else {
                    mOut.poll();
                    frame.mRequest.finish(ERROR_WRITE);
                }
            }
        }

        /**
         * GATT callbacks arrive on a Bluetooth binder thread. Posting moves each event onto the
         * manager's thread, where mOut, mWriting and mIn are touched without locks.
         */
        private void post(Runnable runnable) {
            mHandler.post(runnable);
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Only a successful connect moves on to service discovery; any other state or
                    // an error status closes the link.
                    if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                        if (!gatt.discoverServices()) {
                            lost(Link.this);
                        }
                    } else {
                        lost(Link.this);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Notifications come from the feedback characteristic and commands go out
                    // through the other one. The UUIDDes descriptor is the one that enables
                    // notifications.
                    BluetoothGattService service = gatt.getService(UUID.fromString(AliBLEUuid.NOTIFICATION_SERVICE));
                    BluetoothGattCharacteristic notify = service == null ? null
                            : service.getCharacteristic(UUID.fromString(AliBLEUuid.NOTIFICATION_FEEDBACK_CHARACTERISTIC));
                    mWrite = service == null ? null
                            : service.getCharacteristic(UUID.fromString(AliBLEUuid.NOTIFICATION_CHARACTERISTIC));
                    BluetoothGattDescriptor cccd = notify == null ? null
                            : notify.getDescriptor(UUID.fromString(AliBLEUuid.UUIDDes));
                    if (status != BluetoothGatt.GATT_SUCCESS || mWrite == null || cccd == null
                            || !gatt.setCharacteristicNotification(notify, true)) {
                        CKLOG.Error(TAG, "watch service FEE9 missing on " + mAddress);
                        lost(Link.this);
                        return;
                    }
                    cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // writeDescriptor only starts the write; the link becomes ready in
                    // onDescriptorWrite.
                    if (!gatt.writeDescriptor(cccd)) {
                        lost(Link.this);
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        lost(Link.this);
                    } else if (mLinks.get(mAddress) == Link.this && !mReady) {
                        mReady = true;
                        mCallback.onConnected(gatt.getDevice());
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
            post(new Runnable() {
                @Override
                public void run() {
                    mWriting = false;
                    OutFrame frame = mOut.peek();
                    if (frame == null) {
                        return;
                    }
                    // The packet just written is dropped whatever the status. On failure the rest
                    // of its frame is never sent and its request fails.
                    frame.mPackets.remove(0);
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        mOut.poll();
                        frame.mRequest.finish(ERROR_WRITE);
                    } else if (frame.mPackets.isEmpty()) {
                        mOut.poll();
                    }
                    // A link no longer mapped stops writing, even if frames remain queued.
                    if (mLinks.get(mAddress) == Link.this) {
                        pump();
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Android calls this older form before API 33 and the three-argument form from API 33
            // on; both end in the same handling.
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final byte[] value) {
            if (!characteristic.getUuid().equals(UUID.fromString(AliBLEUuid.NOTIFICATION_FEEDBACK_CHARACTERISTIC))) {
                return;
            }
            // The bytes are copied before posting, so a later change to the array cannot alter
            // what the runnable reads.
            final byte[] packet = value.clone();
            post(new Runnable() {
                @Override
                public void run() {
                    byte[] frame = mIn.add(packet);
                    if (frame != null) {
                        received(new String(frame, UTF8));
                    }
                }
            });
        }
    }

    /**
     * The packet framing, both ways: split() cuts a frame into packets, add() gathers packets
     * until a frame is whole. A packet out of turn drops the frame begun before it.
     */
    public static class Frames {
        /**
         * 20 bytes is the payload of one write at the default BLE ATT MTU of 23, which leaves 18
         * body bytes after the header.
         */
        public static final int PACKET_SIZE = 20;
        private static final int BODY = PACKET_SIZE - 2;
        static final int MAX_PACKETS = 0x10000;

        private final ByteArrayOutputStream mBuffer = new ByteArrayOutputStream();
        /**
         * -1 means no frame is in progress; otherwise it holds the "left" value the next packet
         * must carry.
         */
        private int mExpect = -1;

        public static List<byte[]> split(byte[] frame) {
            // Example: 40 bytes give count (40+17)/18 = 3, with packets of left 2 (18 bytes), left
            // 1 (18 bytes) and left 0 (4 bytes). An empty frame still yields one packet holding
            // only the header {0,0}.
            int count = Math.max(1, (frame.length + BODY - 1) / BODY);
            List<byte[]> packets = new ArrayList<byte[]>(count);
            for (int i = 0; i < count; i++) {
                int from = i * BODY;
                int len = Math.min(BODY, frame.length - from);
                int left = count - 1 - i;
                byte[] packet = new byte[2 + len];
                // The count goes out big-endian in 16 bits, so values above 65535 would wrap;
                // sendData checks MAX_PACKETS before calling this.
                packet[0] = (byte) (left >> 8);
                packet[1] = (byte) left;
                System.arraycopy(frame, from, packet, 2, len);
                packets.add(packet);
            }
            return packets;
        }

        /** Returns the frame that this packet completes, else null. */
        public byte[] add(byte[] packet) {
            if (packet == null || packet.length < 2) {
                return null;
            }
            int left = ((packet[0] & 0xff) << 8) | (packet[1] & 0xff);
            // A packet out of turn discards the partial frame and starts over with itself. For
            // example, if a packet with left 1 is expected but one with left 0 arrives, that
            // packet alone is returned as the frame.
            if (mExpect >= 0 && left != mExpect) {
                mBuffer.reset();
            }
            mBuffer.write(packet, 2, packet.length - 2);
            if (left > 0) {
                mExpect = left - 1;
                return null;
            }
            // With the frame complete, the state resets so the next packet starts a new frame,
            // whatever its count.
            mExpect = -1;
            byte[] frame = mBuffer.toByteArray();
            mBuffer.reset();
            return frame;
        }
    }
}

/*
 * Stand-in for the watch's Bluetooth Classic side (shared/DESIGN.md): the RFCOMM peer on
 * Robolectric's socket shadow, and the phone's headset profile service that the watch's headset
 * joins. The data link (BTCommonDataManager) carries frames of four little-endian ints (0x55aa,
 * cmd, payload length, tid) and a UTF-8 payload: the peer keeps each frame it gets as
 * "tid:payload" and sends its own with send(). The MediaTek wearable link (stubs/lib
 * com.mediatek) speaks the same frames with commands (cmd not 0): the peer answers each with
 * "<its address> <payload bytes>" and holds a firmware image it gets as files' FOTA_IMAGE. The
 * file link (BTFileTransferManager) carries the marker 49 96 02 D2, a big-endian name length, the
 * UTF-8 name, an 8-byte big-endian length and the contents: the peer keeps each whole file it gets
 * by name.
 */
package standin.watch;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ClassicLinkStandIn {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int FILE_MARKER = 0x499602d2;
    /** The name under which files holds the firmware image the MediaTek link sent last. */
    public static final String FOTA_IMAGE = "fota";

    public final BluetoothDevice device;
    public final BluetoothHeadset headset;
    public final List<String> frames = new CopyOnWriteArrayList<String>();
    public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private final ShadowBluetoothSocket socket;

    /** Puts the watch's classic side in range; fileLink says which link its RFCOMM peer serves. */
    public static ClassicLinkStandIn install(String address, boolean fileLink) throws IOException {
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        return new ClassicLinkStandIn(adapter.getRemoteDevice(address), headset, fileLink);
    }

    private ClassicLinkStandIn(BluetoothDevice device, BluetoothHeadset headset, final boolean fileLink) throws IOException {
        this.device = device;
        this.headset = headset;
        // Robolectric hands every RFCOMM socket of the sandbox out as this one.
        final BluetoothSocket rfcomm = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        socket = shadowOf(rfcomm);
        final PipedInputStream pipe = socket.getOutputStreamSink();
        // An empty pipe throws once the thread that last wrote to it has ended, and the phone
        // sends each file from a thread of its own: only the phone's close of the socket ends
        // the link.
        final DataInputStream in = new DataInputStream(new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                while (true) {
                    try {
                        return pipe.read(b, off, len);
                    } catch (IOException writerEnded) {
                        if (!rfcomm.isConnected()) {
                            throw writerEnded;
                        }
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException stopped) {
                            throw writerEnded;
                        }
                    }
                }
            }
        });
        Thread reader = new Thread("watch classic link") {
            @Override
            public void run() {
                try {
                    while (true) {
                        if (fileLink) {
                            readFile(in);
                        } else {
                            readFrame(in);
                        }
                    }
                } catch (IOException closed) {
                    // the phone closed the link
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    private static int intLE(DataInputStream in) throws IOException {
        return Integer.reverseBytes(in.readInt());
    }

    private void readFrame(DataInputStream in) throws IOException {
        if (intLE(in) != 0x55aa) {
            throw new IOException("bad frame");
        }
        int cmd = intLE(in);
        byte[] payload = new byte[intLE(in)];
        int tid = intLE(in);
        in.readFully(payload);
        if (cmd == 0) {
            frames.add(tid + ":" + new String(payload, UTF8));
            return;
        }
        if (payload.length > 0) {
            files.put(FOTA_IMAGE, payload);
        }
        send(cmd, device.getAddress() + " " + payload.length, tid);
    }

    private void readFile(DataInputStream in) throws IOException {
        if (in.readInt() != FILE_MARKER) {
            throw new IOException("bad file marker");
        }
        byte[] name = new byte[in.readInt()];
        in.readFully(name);
        byte[] content = new byte[(int) in.readLong()];
        in.readFully(content);
        files.put(new String(name, UTF8), content);
    }

    /** A frame from the watch to the phone. */
    public void send(int cmd, String payload, int tid) throws IOException {
        byte[] body = payload.getBytes(UTF8);
        ByteBuffer frame = ByteBuffer.allocate(16 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(0x55aa).putInt(cmd).putInt(body.length).putInt(tid).put(body);
        OutputStream out = socket.getInputStreamFeeder();
        out.write(frame.array());
        out.flush();
    }
}

/*
 * The watch's file receiver on the classic Bluetooth link (BTFileTransferManager's RFCOMM service),
 * on Robolectric's socket shadow: Robolectric hands every RFCOMM socket of a test out as one, so
 * the peer reads what the phone writes to it. A file comes as the marker 49 96 02 D2, the name's
 * length (4 bytes, big endian) and UTF-8 name, the file's length (8 bytes, big endian) and its
 * bytes; each one received whole is kept under its name.
 */
package standin.watch;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class FilePeer {

    private static final int MARKER = 0x499602d2;

    /** The files received whole, by name. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

    private FilePeer() {
    }

    /** Starts taking files on the RFCOMM socket the phone will open to this watch. */
    public static FilePeer listen(BluetoothDevice watch, String uuid) throws IOException {
        final DataInputStream in = new DataInputStream(
                shadowOf(watch.createRfcommSocketToServiceRecord(UUID.fromString(uuid))).getOutputStreamSink());
        final FilePeer peer = new FilePeer();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (in.readInt() == MARKER) {
                        byte[] name = new byte[in.readInt()];
                        in.readFully(name);
                        byte[] data = new byte[(int) in.readLong()];
                        in.readFully(data);
                        peer.files.put(new String(name, StandardCharsets.UTF_8), data);
                    }
                } catch (IOException e) {
                    // the phone closed the link
                }
            }
        }, "FilePeer");
        reader.setDaemon(true);
        reader.start();
        return peer;
    }
}

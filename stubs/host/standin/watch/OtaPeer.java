/*
 * The watch's firmware update service, for the Quintic OTA link (the app's BluetoothLeService and
 * stubs/lib/com/quintic/libota): one per GATT connection. It takes the meta packet (0x01, size and
 * byte sum, little endian) and the data packets (0x02 and bytes); once all bytes are in it
 * notifies 0 when their sum matches, else 1, and keeps what it received. A good image whose first
 * line is "FW <version>" (the main firmware) becomes the watch's version.
 */
package standin.watch;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.quintic.libota.bleGlobalVariables;
import com.yunos.cloudkit.devices.connection.bluetooth.ble.uuid.AliBLEUuid;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class OtaPeer {

    private static final UUID CCCD = UUID.fromString(AliBLEUuid.UUIDDes);

    final BluetoothGattService service = new BluetoothGattService(bleGlobalVariables.UUID_QUINTIC_OTA_SERVICE,
            BluetoothGattService.SERVICE_TYPE_PRIMARY);
    final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(
            bleGlobalVariables.UUID_OTA_NOTIFY_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ);
    /** The firmware bytes received so far on this connection. */
    public final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final WatchStandIn watch;
    private int size = -1;
    private int sum;

    OtaPeer(WatchStandIn watch) {
        this.watch = watch;
        service.addCharacteristic(new BluetoothGattCharacteristic(bleGlobalVariables.UUID_OTA_DATA_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
    }

    /** A write the phone made on this connection; OTA packets are taken, others left alone. */
    void written(final BluetoothGatt gatt, BluetoothGattCharacteristic c, final BluetoothGattCallback phone) {
        byte[] packet = c.getValue();
        if (!c.getUuid().equals(bleGlobalVariables.UUID_OTA_DATA_CHARACTERISTIC) || packet == null || packet.length == 0) {
            return;
        }
        if (packet[0] == 0x01 && packet.length >= 9) {
            size = readInt(packet, 1);
            sum = readInt(packet, 5);
            received.reset();
            return;
        }
        if (packet[0] != 0x02 || size < 0) {
            return;
        }
        received.write(packet, 1, packet.length - 1);
        if (received.size() < size) {
            return;
        }
        int got = 0;
        for (byte b : received.toByteArray()) {
            got += b & 0xff;
        }
        final byte[] answer = {(byte) (got == sum && received.size() == size ? 0 : 1)};
        String head = new String(received.toByteArray(), 0, Math.min(64, size), StandardCharsets.ISO_8859_1);
        if (answer[0] == 0 && head.startsWith("FW ") && head.indexOf('\n') > 0) {
            watch.osVersion = watch.osInnerVersion = head.substring(3, head.indexOf('\n'));
        }
        size = -1;
        new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notify.setValue(answer);
                phone.onCharacteristicChanged(gatt, notify, answer);
            }
        });
    }

    private static int readInt(byte[] b, int at) {
        int v = 0;
        for (int i = 0; i < 4; i++) {
            v |= (b[at + i] & 0xff) << (8 * i);
        }
        return v;
    }
}

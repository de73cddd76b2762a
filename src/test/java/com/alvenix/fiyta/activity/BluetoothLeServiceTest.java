/*
 * Drives the BLE service under Robolectric against the watch at ADDRESS. The test connects and
 * waits for the connected and services-discovered broadcasts. It then sends a 2000-byte random
 * image through the OTA manager and checks that the watch received exactly those bytes. The
 * transfer moves forward because a receiver on the application feeds write-status and data
 * broadcasts back into the OTA manager. The test loop itself only idles the main looper and polls
 * progress.
 */
package com.alvenix.fiyta.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.quintic.libota.BluetoothLeInterface;
import com.quintic.libota.bleGlobalVariables;
import com.quintic.libota.otaManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import standin.watch.WatchStandIn;

/** The OTA link HomeFragment opens: connect, discover, and a firmware image flashed through it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BluetoothLeServiceTest {

    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";

    @Test
    public void aFirmwareImageGoesWholeToTheWatch() throws Exception {
        // Puts the watch in place at ADDRESS before connecting; its ota.received buffer is
        // compared with the image at the end.
        WatchStandIn watch = WatchStandIn.install(ADDRESS);
        Application app = RuntimeEnvironment.getApplication();
        final otaManager ota = new otaManager();
        final List<String> events = new ArrayList<String>();
        // What HomeFragment's receiver does with each broadcast of the link.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {BluetoothLeService.ACTION_GATT_CONNECTED,
                BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED, BluetoothLeService.ACTION_DATA_AVAILABLE,
                BluetoothLeService.ACTION_WRITE_STATUS}) {
            filter.addAction(action);
        }
        // Registered before connect, so the connection and discovery broadcasts reach the events
        // list.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getAction());
                // Only a status extra equal to 0 reaches notifyWriteDataCompleted; an intent
                // without the extra reads as 0xFF and does not.
                if (BluetoothLeService.ACTION_WRITE_STATUS.equals(intent.getAction())
                        && intent.getIntExtra(BluetoothLeService.ACTION_WRITE_STATUS, 0xFF) == 0) {
                    ota.notifyWriteDataCompleted();
                } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(intent.getAction())) {
                    // Bytes the watch sends back are handed to otaGetResult as the raw EXTRA_DATA
                    // array.
                    ota.otaGetResult(intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA));
                }
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);

        BluetoothLeService link = Robolectric.buildService(BluetoothLeService.class).create().get();
        assertTrue(link.initialize());
        assertTrue(link.connect(ADDRESS));
        // Idling runs the queued callbacks, so the connect and discovery broadcasts are delivered
        // before the asserts read events.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.contains(BluetoothLeService.ACTION_GATT_CONNECTED));
        assertTrue(events.contains(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED));
        assertNotNull(link.getGattService(bleGlobalVariables.UUID_QUINTIC_OTA_SERVICE));

        byte[] image = new byte[2000];
        // Seed 7 makes the image the same on every run, so a failure repeats.
        new Random(7).nextBytes(image);
        File file = File.createTempFile("wearable_ref_device", ".bin");
        FileOutputStream out = new FileOutputStream(file);
        out.write(image);
        out.close();
        BluetoothLeInterface ins = new BluetoothLeInterface();
        // The OTA interface writes through the same GATT connection the service opened.
        ins.bleInterfaceInit(link.getBluetoothGatt());
        assertEquals(bleGlobalVariables.otaResult.OTA_RESULT_SUCCESS, ota.otaStart(file.getPath(), ins));
        // extra[0] is read as the percent done after each otaGetProcess call.
        int[] extra = new int[8];
        // Runs at most 50 rounds of idling and polling and stops once progress reports 100; if 50
        // rounds are not enough, the assert after the loop fails.
        for (int i = 0; i < 50 && extra[0] < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(bleGlobalVariables.otaResult.OTA_RESULT_SUCCESS, ota.otaGetProcess(extra));
        }
        assertEquals(100, extra[0]);
        // One more idle delivers the watch's reply after the last packet, which must arrive as a
        // data-available broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.contains(BluetoothLeService.ACTION_DATA_AVAILABLE));
        assertEquals(bleGlobalVariables.otaResult.OTA_RESULT_SUCCESS, ota.otaGetProcess(extra));
        // A byte-for-byte check that the whole image arrived in order.
        assertArrayEquals(image, watch.ota.received.toByteArray());
    }
}

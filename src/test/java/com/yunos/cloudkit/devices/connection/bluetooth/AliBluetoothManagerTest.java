/*
 * Drives AliBluetoothManager against a WatchStandIn at one fixed address: it connects, sends JSON
 * commands and checks the watch's replies, plus the not-connected and timeout failures. Each test
 * installs a fresh watch and inits the manager in setUp, and tearDown disconnects so no link
 * carries over into the next test. Reply turns a SendDataCallback into a latch that is awaited for
 * five seconds, and Events records the connection callbacks in order and polls for a given one.
 */
package com.yunos.cloudkit.devices.connection.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.yunos.cloudkit.api.callback.SendDataCallback;
import com.yunos.cloudkit.devices.connection.bluetooth.ble.callback.IAliBLEConnectCallback;
import com.yunos.cloudkit.devices.device.bluetoothdevice.BluetoothDev;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.watch.WatchStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AliBluetoothManagerTest {
    private static final String MAC = "C0:FF:EE:00:00:01";

    private final AliBluetoothManager ble = AliBluetoothManager.instance();
    private WatchStandIn watch;

    @Before
    public void setUp() {
        watch = WatchStandIn.install(MAC);
        ble.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Disconnecting here keeps one test's link out of the next test, since every test uses the
        // same address.
        ble.disconnect(MAC);
    }

    @Test
    public void connectsAndCommandsGetTheWatchsReply() throws Exception {
        Events events = connect();
        assertEquals("[connecting, connected]", events.toString());
        assertTrue(ble.isConnected(MAC));

        // Replies wrap their payload under "content". The bind answers with ack "bindsuccess", and
        // the watch keeps the kp it was sent.
        Reply bind = send(new JSONObject().put("cmd", "set").put("action", "bind").put("escape", 0).put("kp", "u1"), 15);
        assertEquals("bindsuccess", bind.content().getString("ack"));
        assertEquals("u1", watch.boundKp);

        // The device info reply spans many packets.
        Reply info = send(new JSONObject().put("cmd", "get").put("type", "device_info"), 8);
        assertEquals("A1001", info.content().getString("deviceModel"));
        assertEquals(MAC, info.content().getString("btmac"));
    }

    @Test
    public void sendFailsWithoutLinkAndAfterDisconnect() throws Exception {
        // Before any connect, sendData fails with ERROR_NOT_CONNECTED through onFail, so the latch
        // still releases send.
        assertEquals(AliBluetoothManager.ERROR_NOT_CONNECTED, send(new JSONObject(), 1004).code);
        Events events = connect();
        ble.disconnect(MAC);
        // Disconnection is reported by callback, so the test waits for it before checking
        // isConnected.
        assertTrue(events.await("disconnected"));
        assertFalse(ble.isConnected(MAC));
        assertEquals(AliBluetoothManager.ERROR_NOT_CONNECTED, send(new JSONObject(), 1004).code);
    }

    @Test
    public void unansweredCommandTimesOut() throws Exception {
        connect();
        // This Reply gets a timeout argument of 2 instead of the 15 that send uses. Idling the
        // main looper for 3 seconds lets the timeout posted there fire.
        Reply reply = new Reply(4242, 2);
        ble.sendData(MAC, new JSONObject().put("cmd", "get"), reply);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The failure may arrive on another thread, so the latch is awaited instead of the code
        // being read at once.
        assertTrue(reply.done.await(5, TimeUnit.SECONDS));
        assertEquals(AliBluetoothManager.ERROR_TIMEOUT, reply.code);
    }

    /**
     * Fails the test unless "connected" arrives within the Events poll window, then returns the
     * recorder for later checks.
     */
    private Events connect() throws InterruptedException {
        Events events = new Events();
        ble.connect(MAC, events);
        assertTrue(events.await("connected"));
        return events;
    }

    /**
     * Each call uses timeout 15 and requires a callback within 5 seconds. On the branch not taken,
     * text stays null or code stays 0.
     */
    private Reply send(JSONObject content, int category) throws InterruptedException {
        Reply reply = new Reply(category, 15);
        ble.sendData(MAC, content, reply);
        assertTrue(reply.done.await(5, TimeUnit.SECONDS));
        return reply;
    }

    /**
     * Either callback counts the latch down once, so a single wait covers both success and
     * failure.
     */
    private static class Reply extends SendDataCallback {
        final CountDownLatch done = new CountDownLatch(1);
        volatile String text;
        volatile int code;

        Reply(int category, int timeout) {
            super(category, timeout);
        }

        JSONObject content() throws Exception {
            // text is null after a failure, so this is only valid after onSuccess.
            return new JSONObject(text).getJSONObject("content");
        }

        @Override
        public void onSuccess(String reply) {
            text = reply;
            done.countDown();
        }

        @Override
        public void onFail(int code) {
            this.code = code;
            done.countDown();
        }
    }

    private static class Events implements IAliBLEConnectCallback {
        final List<String> seen = new CopyOnWriteArrayList<String>();

        /**
         * Polls at most 100 times, 50 ms apart (about 5 s), and then reports whether the event was
         * seen.
         */
        boolean await(String event) throws InterruptedException {
            for (int i = 0; i < 100 && !seen.contains(event); i++) {
                Thread.sleep(50);
            }
            return seen.contains(event);
        }

        @Override
        public void onConnected(BluetoothDevice device) {
            seen.add("connected");
        }

        @Override
        public void onDisconnected(BluetoothDev dev) {
            seen.add("disconnected");
        }

        @Override
        public void onConnecting(BluetoothDevice device) {
            seen.add("connecting");
        }

        @Override
        public String toString() {
            return seen.toString();
        }
    }
}

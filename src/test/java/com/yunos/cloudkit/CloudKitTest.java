/*
 * Drives the SDK the way an app does, against CloudStandIn and WatchStandIn: init, sign-in,
 * connecting and binding a watch, syncing the device list, a pushed command, and a send to an
 * unconnected watch. The cloud starts once for the class. Each callback appends a text line to
 * events, and await polls a condition while running the main looper so that posted callbacks fire.
 * After every test the push link is dropped and the first test's watch is disconnected.
 */
package com.yunos.cloudkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.yunos.cloudkit.account.api.AccountManager;
import com.yunos.cloudkit.api.callback.BindingListener;
import com.yunos.cloudkit.api.callback.OnResultCallback;
import com.yunos.cloudkit.api.callback.SendDataCallback;
import com.yunos.cloudkit.cmns.CmnsBridgeService;
import com.yunos.cloudkit.cmns.PushLinkTest;
import com.yunos.cloudkit.devices.api.BindType;
import com.yunos.cloudkit.devices.api.Device;
import com.yunos.cloudkit.devices.api.DeviceConnectListener;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.devices.api.DeviceManager;
import com.yunos.cloudkit.devices.connection.bluetooth.AliBluetoothManager;
import com.yunos.cloudkit.init.CloudKitProfile;
import com.yunos.cloudkit.init.CloudKitResultCallback;
import com.yunos.cloudkit.init.YunOSCloudKit;
import com.yunos.cloudkit.utils.SharedPreferencesUtil;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.cloud.CloudStandIn;
import standin.watch.WatchStandIn;

/** The SDK core as the app drives it, against the cloud and watch stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudKitTest {
    /**
     * Address of the watch the first test installs and binds; dropLinks disconnects it after every
     * test, including the second, which uses another address.
     */
    private static final String MAC = "C0:FF:EE:00:05:01";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A copy-on-write list, so callbacks on other threads can add lines while await reads it; a
     * timeout message prints it whole.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();

    @BeforeClass
    public static void cloud() throws Exception {
        CloudStandIn.start();
    }

    @After
    public void dropLinks() {
        new PushLinkTest().dropLink();
        AliBluetoothManager.instance().disconnect(MAC);
    }

    /**
     * Checks done every 20 ms for up to 30 seconds, idling the main looper between checks so
     * callbacks queued there run; on timeout the assertion fails with the events seen so far.
     */
    private void await(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; !done.call(); Thread.sleep(20)) {
            assertTrue("timed out, events " + events, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Records "name result" or "name fail code"; for example, a successful bind named "bind" with
     * result 0 adds "bind 0".
     */
    private BindingListener binding(final String name) {
        return new BindingListener() {
            public void onSuccess(int result) {
                events.add(name + " " + result);
            }

            public void onFail(int code) {
                events.add(name + " fail " + code);
            }
        };
    }

    /** Init, sign-in, connect and bind, the device list from the cloud, and pushed commands. */
    @Test
    public void initSignInBindSyncAndPushedCommand() throws Exception {
        // The push services are registered before init so that init can bind them; the returned
        // bridge is used later to inject a pushed message.
        CmnsBridgeService bridge = SdkFixture.pushServices(app);

        YunOSCloudKit.asyncInit(app, new YunOSCloudKit.CloudKitInitResultCallback() {
            public void onSuccess() {
                events.add("sdk");
            }

            public void onFailure(String msg, int code) {
                events.add("sdk fail " + code);
            }
        }, new CloudKitResultCallback() {
            public void onSuccess() {
                events.add("cmns");
            }

            public void onFailure(String msg, int code) {
                events.add("cmns fail " + code);
            }
        });
        // Waiting for "cmns" and then requiring "sdk" at index 0 asserts an order: the SDK
        // callback fires before the push callback.
        await(() -> events.contains("cmns"));
        assertEquals("sdk", events.get(0));
        assertTrue(SharedPreferencesUtil.getUuid().length() > 0);

        // Sign-in through the stand-in's form registers the user in the cloud.
        AccountManager.setInstanceType(AccountManager.AccountType.OpenAccount);
        // The login listener is set inside signIn before the form is submitted, so the result
        // lands in events.
        SdkFixture.signIn("alice", events);
        await(() -> events.contains("login"));
        assertEquals("alice", AccountManager.instance().getUserId());
        assertTrue(CloudKitProfile.getKp().startsWith("kp"));

        // Connect and bind reach the watch and the cloud.
        WatchStandIn watch = WatchStandIn.install(MAC);
        Device device = DeviceManager.instance().addDevice(MAC, BindType.BINDER_BLE);
        final DeviceConnection conn = device.getDefaultDeviceConnection();
        conn.connectToDevice(new DeviceConnectListener() {
            public void onConnected(DeviceConnection c, int auth) {
                events.add("connected " + auth);
            }

            public void onConnecting(DeviceConnection c) {
            }

            public void onDisconnected(DeviceConnection c) {
                events.add("disconnected");
            }
        });
        // Both waits are needed: isConnected can turn true before onConnected has recorded the
        // auth state in events.
        await(conn::isConnected);
        await(() -> events.contains("connected " + DeviceConnectListener.AUTH_CONNECTED));
        device.getDeviceBinder().bindDevice(conn, binding("bind"));
        await(() -> events.contains("bind 0"));
        // The watch records the kp it was bound with and the cuuid it reported; the device object
        // must now carry that cuuid and the model the watch supplied.
        assertEquals("alice", watch.boundKp);
        assertEquals(watch.cuuid, device.getCuuid());
        assertEquals("A1001", device.getDeviceProperty().getDeviceModel());

        // A device list synchronized from the cloud brings the bound watch back.
        DeviceManager.instance().removeDevice(device);
        assertEquals(0, DeviceManager.instance().getAllDevices().size());
        DeviceManager.instance().SyncDeviceList(new OnResultCallback() {
            public void onResult(int code) {
                events.add("sync " + code);
            }
        });
        await(() -> events.contains("sync 0"));
        Device synced = DeviceManager.instance().getDeviceByAddr(MAC);
        assertNotNull(synced);
        assertEquals(watch.cuuid, synced.getCuuid());
        assertEquals(1, DeviceManager.instance().getBindedDevices().size());

        // A command the cloud pushes reaches the observers registered for it.
        DeviceManager.instance().registerServerDataObserver(new DeviceManager.ServerDataObserver() {
            public void onReceiveData(String cmd, String detail, int code) {
                events.add("manager " + cmd + " " + code);
            }
        }, "proxyDeviceChange");
        ((com.yunos.cloudkit.devices.impl.DeviceConnectionImplBase) synced.getDefaultDeviceConnection())
                .registerServerDataObserver(new DeviceConnection.ServerDataObserver() {
                    public void onReceiveData(String data, String cmd, String occurTime) {
                        events.add("device " + cmd + " " + occurTime);
                    }
                }, "proxyDeviceChange");
        // The message the push client would deliver: action is the package name plus "_idcserver",
        // and extras hold cuuid, noticeId, occurTime and content, where content is JSON text
        // rather than a nested object.
        bridge.onMessageFromCmnsClient(new JSONObject().put("action", app.getPackageName() + "_idcserver")
                .put("extras", new JSONObject().put("cuuid", watch.cuuid).put("noticeId", "7").put("occurTime", "1500")
                        .put("content", new JSONObject().put("cmd", "proxyDeviceChange").toString())).toString());
        // The connection observer gets the cmd and the occurTime "1500" from the extras; the
        // manager observer, with code 0, must already have run by the time this wait ends.
        await(() -> events.contains("device proxyDeviceChange 1500"));
        assertTrue(events.contains("manager proxyDeviceChange 0"));

        // A device added by its QR code is looked up in the cloud, which does not know it.
        DeviceManager.instance().addDevice("{\"id\":\"car-7\",\"mid\":12}", BindType.BINDER_JSONINFO)
                .getDefaultDeviceConnection().connectToDevice(new DeviceConnectListener() {
                    public void onConnected(DeviceConnection c, int auth) {
                        events.add("qr connected " + auth);
                    }

                    public void onConnecting(DeviceConnection c) {
                    }

                    public void onDisconnected(DeviceConnection c) {
                        events.add("qr disconnected");
                    }
                });
        await(() -> events.contains("qr disconnected"));
    }

    @Test
    public void sendToDisconnectedWatchFailsWithNotConnected() throws Exception {
        // Init runs with null callbacks and is not awaited before the send.
        YunOSCloudKit.asyncInit(app, null, null);
        // The watch is installed but never connected, so the send must fail instead of reaching
        // it.
        WatchStandIn.install("C0:FF:EE:00:05:02");
        Device device = DeviceManager.instance().addDevice("C0:FF:EE:00:05:02", BindType.BINDER_BLE);
        device.getDefaultDeviceConnection().sendData(new JSONObject().put("cmd", "get").put("type", "battery"), 6,
                new SendDataCallback(6) {
                    public void onSuccess(String reply) {
                        events.add(reply);
                    }

                    public void onFail(int code) {
                        events.add("fail " + code);
                    }
                });
        // The test waits for the first event, then requires it to be the only one, so the failure
        // comes with no reply before or after it.
        await(() -> !events.isEmpty());
        assertEquals("[fail " + AliBluetoothManager.ERROR_NOT_CONNECTED + "]", events.toString());
    }
}

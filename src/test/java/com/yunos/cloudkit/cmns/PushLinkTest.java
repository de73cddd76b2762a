/*
 * Exercises CmnsService's push connection and the CmnsBridgeService binder that relays commands
 * over it, against CloudStandIn, which is started once for the whole class. Each test builds the
 * service with cmns. cmns records every connection-status broadcast into statuses and can seed the
 * broker address cache. Some tests then layer the bridge on top, and replies to bridge commands
 * land in replies through recorder. LoginStatus keeps the link in static fields, so dropLink tears
 * it down after each test and the next one starts disconnected. Tests poll with await and idle the
 * main looper by hand wherever posted timeouts or callbacks must run.
 */
package com.yunos.cloudkit.cmns;

import static com.yunos.cloudkit.SdkFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.yunos.baseservice.cmns_client.cache.FileCache;
import com.yunos.baseservice.cmns_client.client.CmnsService;
import com.yunos.baseservice.cmns_client.client.LoginStatus;
import com.yunos.baseservice.cmns_client.sdk.CmnsAndroidClientSDK;
import com.yunos.cloudkit.api.callback.CallCloudCallback;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.cloud.CloudStandIn;

/** The push link: CmnsService and its bridge against the cloud stand-in's lookup, broker and IDC handler. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushLinkTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These are copy-on-write lists because broadcasts and callbacks arrive from the service's
     * threads while the test thread polls them.
     */
    private final List<Integer> statuses = new CopyOnWriteArrayList<Integer>();
    private final List<String> replies = new CopyOnWriteArrayList<String>();

    /**
     * The cloud starts once and serves every test in the class, so no test may stop it.
     */
    @BeforeClass
    public static void cloud() throws Exception {
        CloudStandIn.start();
    }

    @After
    public void dropLink() {
        // Removing the shadowed network and resetting the static LoginStatus fields undoes the
        // previous test's link. Without this, a later test could find isConnected or connectingNow
        // still set and a client still open.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The handler may be absent when a test never attempted a connection.
        if (LoginStatus.eventsHandler != null) {
            LoginStatus.eventsHandler.stopRetry();
            LoginStatus.eventsHandler.closeMqttClient();
        }
        LoginStatus.connection = null;
        LoginStatus.isConnected = false;
        LoginStatus.connectingNow = false;
        LoginStatus.connectCount = 0;
        LoginStatus.deviceToken = null;
    }

    /**
     * The status receiver is registered before the service exists, so no early broadcast is
     * missed. A missing status extra is recorded as -1. The returned proxy wraps the service's own
     * binder.
     */
    private CmnsAndroidClientSDK cmns(String brokerCache) {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getIntExtra("status", -1));
            }
        }, new IntentFilter("com.yunos.cmns.ConnectStatus"));
        CmnsService service = Robolectric.setupService(CmnsService.class);
        if (brokerCache != null) {
            // The cache is written after setupService and before binding, which lets a test point
            // the client at a local host:port instead of the address lookup, as the two broker
            // tests do.
            new FileCache("ipCacheFile.cache", -1L).update(brokerCache);
        }
        android.os.IBinder binder = service.onBind(new Intent(app, CmnsService.class));
        // This makes any later bindService for CmnsService, such as the bridge's, receive this
        // same binder under Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CmnsService.class), binder);
        return CmnsAndroidClientSDK.Stub.asInterface(binder);
    }

    private ICmnsServiceBinder bridge() {
        ICmnsServiceBinder bridge = (ICmnsServiceBinder) Robolectric.setupService(CmnsBridgeService.class).onBind(null);
        // Idling the main looper after init runs whatever init posted, so the bridge has bound
        // before a test sends through it.
        bridge.init("appkey-test", "phone-uuid");
        shadowOf(Looper.getMainLooper()).idle();
        return bridge;
    }

    /**
     * Failures are stored as "fail <code>" so a test can compare the whole list as one string, for
     * example [fail -300].
     */
    private CallCloudCallback recorder() {
        return new CallCloudCallback() {
            @Override
            public void onSuccess(String data) {
                replies.add(data);
            }

            @Override
            public void onFail(int code) {
                replies.add("fail " + code);
            }
        };
    }

    @Test
    public void boundServiceConnectsThroughLookupAndGetsDeviceToken() throws Exception {
        final CmnsAndroidClientSDK sdk = cmns(null);
        sdk.initConnectionBySign("appkey-test", "");
        // A status of 0 in the broadcast is the one this test waits for before checking
        // isConnected and the device token.
        await(() -> statuses.contains(0));
        assertTrue(sdk.isConnected());
        await(() -> sdk.getDeviceToken() != null);
        // The heartbeat: the broker's answer disarms the probe (it waits for the handler's lock),
        // before the probe's timeout would drop the link (status 1).
        synchronized (LoginStatus.eventsHandler) {
            LoginStatus.eventsHandler.sendPingReq();
            assertNotNull(LoginStatus.probeTimeOut);
        }
        // The probe is cleared once the broker's answer is handled. Idling the looper afterwards
        // runs any posted timeout, so a dropped link would show up as status 1.
        await(() -> LoginStatus.probeTimeOut == null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(statuses.contains(1));
    }

    @Test
    public void dbusCommandThroughBridgeComesBackWithCloudValues() throws Exception {
        cmns(null);
        final ICmnsServiceBinder bridge = bridge();
        // Commands are sent only after the bridge reports the push link up.
        await(() -> bridge.isCmnsConnected());
        bridge.sendDBusCommond("oat_user-a", "", "", "yunos.idc.core.userRegister",
                new JSONObject().put("phone", "1"), 0, 15000, 0, recorder());
        await(() -> !replies.isEmpty());
        // The reply is the cloud's JSON: code 0, and a values array whose first entry has a kp
        // beginning with "kp".
        JSONObject par = new JSONObject(replies.get(0));
        assertEquals(0, par.getInt("code"));
        assertTrue(par.getJSONArray("values").getJSONObject(0).getString("kp").startsWith("kp"));
    }

    @Test
    public void dbusCommandBeforeCmnsConnectsFails() throws Exception {
        // Neither cmns nor init is called here. The failure arrives before sendDBusCommond
        // returns, which is why the assertion needs no wait.
        ICmnsServiceBinder bridge = (ICmnsServiceBinder) Robolectric.setupService(CmnsBridgeService.class).onBind(null);
        bridge.sendDBusCommond("oat_user-c", "", "", "yunos.idc.kv.search", new JSONObject(), 0, 3000, 0, recorder());
        assertEquals("[fail -300]", replies.toString());
    }

    @Test
    public void refusedConnAckBroadcasts20000PlusCode() throws Exception {
        // Port 0 lets the system choose a free loopback port, and a backlog of 1 is enough for the
        // single client.
        final ServerSocket broker = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (Socket s = broker.accept()) {
                // The server reads the client's first bytes before writing its fixed reply, so the
                // reply follows the client's opening message. It then sleeps 500 ms so the client
                // can read the reply before the socket closes.
                s.getInputStream().read(new byte[256]);
                OutputStream out = s.getOutputStream();
                out.write(new byte[] {0x20, 0x02, 0x00, 0x05});
                out.flush();
                Thread.sleep(500);
            } catch (Exception ignored) {
                // the test fails on its own wait
            }
        }).start();
        cmns("127.0.0.1:" + broker.getLocalPort()).initConnectionBySign("appkey-test", "");
        // The refused connection shows up as a status broadcast of 20005 rather than 0.
        await(() -> statuses.contains(20005));
        broker.close();
    }

    @Test
    public void commandToUnreachableBrokerTimesOut() throws Exception {
        // Opening and then closing a socket yields a port nobody listens on, so the client's
        // connect attempt fails.
        ServerSocket gone = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        gone.close();
        cmns("127.0.0.1:" + gone.getLocalPort());
        ICmnsServiceBinder bridge = bridge();
        // The test waits until the connection object exists and the attempt has ended, so the
        // failed connect has settled before the command is sent.
        await(() -> LoginStatus.connection != null && !LoginStatus.connectingNow);
        bridge.sendDBusCommond("oat_user-b", "", "", "yunos.idc.kv.search",
                new JSONObject(), 0, 3000, 0, recorder());
        // Idling the main looper for the same 3000 ms passed to the command lets its timeout run
        // there, and that timeout reports -1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("[fail -1]", replies.toString());
    }
}

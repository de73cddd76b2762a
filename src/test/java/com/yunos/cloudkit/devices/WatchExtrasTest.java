/*
 * Covers three device extras. First, the watch log that DeviceLog fetches and reports, together
 * with the user's kp, under the UT log tag. Second, AlipayBinder, which sets auth info on the
 * watch and then opens the app of package com.eg.android.AlipayGphone once it is installed. Third,
 * AsyncUdpServer handing datagrams to its listener. The first two tests sign in through SdkFixture
 * and connect to a WatchStandIn, each at its own address. The UDP test uses no device.
 */
package com.yunos.cloudkit.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.yunos.cloudkit.SdkFixture;
import com.yunos.cloudkit.api.callback.OnResultCallback;
import com.yunos.cloudkit.devices.api.AlipayBinder;
import com.yunos.cloudkit.devices.api.AsyncUdpServer;
import com.yunos.cloudkit.devices.api.BindType;
import com.yunos.cloudkit.devices.api.Device;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.devices.api.DeviceManager;
import com.yunos.cloudkit.utils.DeviceLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import standin.watch.WatchStandIn;

/** The watch's log to analytics, the payment app binding, and the UDP listener. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WatchExtrasTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Result codes from OnResultCallback, consumed with remove(0) between the two binds.
     */
    private final List<Integer> results = new CopyOnWriteArrayList<Integer>();

    @Test
    public void watchLogIsUploadedToAnalyticsThenAcked() throws Exception {
        SdkFixture.signedIn(app, "eve");
        WatchStandIn watch = WatchStandIn.install("C0:FF:EE:00:11:03");
        watch.log = "boot;steps 120";
        DeviceConnection conn = SdkFixture.connect("C0:FF:EE:00:11:03");
        // The link up schedules the first fetch, 30 s on; the test fetches at once.
        SdkFixture.await(() -> ShadowLog.getLogsForTag("DeviceLog").stream()
                .anyMatch(item -> item.msg.equals("Get watch log: " + DeviceLog.CONNECTED_LOG)));
        // The test fetches directly instead of waiting on the timer, once the connect log line
        // shows that the link-up fetch has been scheduled.
        DeviceLog.getInstance().getDeviceLog(conn);
        // The watch's log becomes empty once the log has been fetched and acknowledged, which
        // marks the round trip as done.
        SdkFixture.await(() -> watch.log.isEmpty());
        DeviceLog.getInstance().timerOperation(DeviceLog.CANCEL_TIMER, conn); // no next fetch
        conn.disconnectFromDevice();
        // The upload counts if any single UT line holds both the log text and this user's kp,
        // "kp-eve".
        boolean uploaded = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UT")) {
            uploaded |= item.msg.contains("LOGS=boot;steps 120") && item.msg.contains("kp=kp-eve");
        }
        assertTrue(uploaded);
    }

    @Test
    public void alipayBindSetsAuthOnWatchThenOpensAlipay() throws Exception {
        SdkFixture.signedIn(app, "fay");
        WatchStandIn watch = WatchStandIn.install("C0:FF:EE:00:11:04");
        DeviceConnection conn = SdkFixture.connect("C0:FF:EE:00:11:04");
        Device device = DeviceManager.instance().getDeviceByAddr("C0:FF:EE:00:11:04");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlipayBinder binder = device.getAlipayBinder();
        OnResultCallback result = results::add;
        // With the package absent, the bind still sets auth info of type "alipay" on the watch and
        // reports ALIPAY_NOT_INSTALLED.
        binder.bindAlipay(activity, result);
        SdkFixture.await(() -> !results.isEmpty());
        assertEquals(AlipayBinder.ALIPAY_NOT_INSTALLED, (int) results.remove(0));
        assertEquals("alipay", watch.authInfo.getString("type"));

        // Registering a PackageInfo under that package name makes the shadow package manager
        // report it installed, so the second bind goes on to start an activity.
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.eg.android.AlipayGphone";
        alipay.versionCode = 100;
        shadowOf(app.getPackageManager()).installPackage(alipay);
        binder.bindAlipay(activity, result);
        SdkFixture.await(() -> !results.isEmpty());
        assertEquals(AlipayBinder.ALIPAY_BIND_BEGIN, (int) results.get(0));
        // The started intent carries the link that the binder opens.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("alipays://platformapi/startapp?appId=20000523", started.getDataString());
        // A device added from JSON info returns null for its AlipayBinder.
        assertEquals(null, DeviceManager.instance().addDevice("{\"id\":\"cu-car\"}", BindType.BINDER_JSONINFO).getAlipayBinder());
        conn.disconnectFromDevice();
    }

    @Test
    public void udpServerHandsEachDatagramToItsListener() throws Exception {
        final List<String> got = new CopyOnWriteArrayList<String>();
        // Port 0 takes a free port, which is read back with getPort. The server runs its receive
        // loop as a Runnable on its own thread.
        AsyncUdpServer server = AsyncUdpServer.initIPv4();
        server.delegateListener((s, data) -> got.add(new String(data, java.nio.charset.StandardCharsets.UTF_8)));
        server.bindToPort(0);
        new Thread(server).start();
        try (DatagramSocket client = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            byte[] hello = "hello watch".getBytes("UTF-8");
            client.send(new DatagramPacket(hello, hello.length, InetAddress.getByName("127.0.0.1"), server.getPort()));
            SdkFixture.await(() -> !got.isEmpty());
        } finally {
            // Stopping in finally frees the socket even when the wait fails.
            server.stop();
        }
        assertEquals("[hello watch]", got.toString());
        // Stopped, the server lets its port go.
        SdkFixture.await(() -> {
            // Binding the same port succeeds only after the server's socket has been released, so
            // the await retries until it has.
            try (DatagramSocket again = new DatagramSocket(server.getPort())) {
                return true;
            } catch (SocketException e) {
                return false;
            }
        });
    }
}

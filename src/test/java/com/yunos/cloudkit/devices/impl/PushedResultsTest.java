/*
 * Checks that results the cloud pushes back after a request reach the callback that asked for
 * them: location, charge balance and data flow requested together, and the phone number. The test
 * runs inside an AppHost, signs in with OpenAccount, connects a WatchStandIn, gives the device a
 * cuuid, and stores lat/lng and SIM values through DeviceState. Every reply, including the login
 * and the save, lands in answers in arrival order, and next consumes them one at a time.
 */
package com.yunos.cloudkit.devices.impl;

import static org.junit.Assert.assertEquals;

import com.alvenix.fiyta.AppHost;
import com.yunos.cloudkit.SdkFixture;
import com.yunos.cloudkit.account.api.AccountManager;
import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.cloud.api.CloudManager;
import com.yunos.cloudkit.cloud.api.DeviceSimCardManager;
import com.yunos.cloudkit.cloud.api.DeviceState;
import com.yunos.cloudkit.devices.api.Device;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.devices.api.DeviceManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.watch.WatchStandIn;

/**
 * Requests whose answer the cloud pushes later (location, SIM): the request goes to the cloud
 * stand-in, which pushes the result, from what the device reported, over the push link to the
 * asking phone.
 */
@RunWith(RobolectricTestRunner.class)
public class PushedResultsTest {
    private static final String MAC = "C0:FF:EE:00:11:05";
    private AppHost host;
    /**
     * Copy-on-write because pushed replies arrive off the test thread.
     */
    private final List<String> answers = new CopyOnWriteArrayList<String>();
    private final CallCloudCallback cb = new CallCloudCallback() {
        public void onSuccess(String data) {
            answers.add(data);
        }

        public void onFail(int code) {
            answers.add("fail " + code);
        }
    };

    @After
    public void stop() throws Exception {
        // Stops the host that the test created.
        host.stop();
    }

    /**
     * Waits through the host and then removes the oldest answer, so each call consumes exactly one
     * reply.
     */
    private String next() throws Exception {
        host.await(() -> !answers.isEmpty());
        return answers.remove(0);
    }

    @Test
    public void locationAndSimResultsReachTheirCallers() throws Exception {
        host = new AppHost();
        AccountManager.setInstanceType(AccountManager.AccountType.OpenAccount);
        SdkFixture.signIn("hal", answers);
        assertEquals("login", next());
        WatchStandIn.install(MAC);
        DeviceConnection conn = SdkFixture.connect(MAC);
        Device watch = DeviceManager.instance().getDeviceByAddr(MAC);
        ((DeviceImpl) watch).setCuuid("cu-hal");
        Map<String, String> reported = new LinkedHashMap<String, String>();
        reported.put("lat", "30.25");
        reported.put("lng", "120.17");
        reported.put("opFlow", "120MB");
        reported.put("opBalance", "35.50");
        // The save reports its code through the lambda, and 0 is expected before any query is
        // made.
        DeviceState.setDeviceState("cu-hal", reported, code -> answers.add("saved " + code));
        assertEquals("saved 0", next());

        CloudManager.instance().getDeviceLocationInfo(watch, cb);
        assertEquals(30.25, new JSONObject(next()).getDouble("lat"), 0);

        // Balance and data flow pending together: each reply, on the shared command, reaches its own query.
        DeviceSimCardManager.instance().getDeviceChargeBalance(watch, "13800000000", cb);
        DeviceSimCardManager.instance().getDeviceDataflow(watch, "13800000000", cb);
        String first = next(), second = next();
        // The two pushes may arrive in either order, so each is told apart by whether it holds
        // opFlow.
        assertEquals("120MB", new JSONObject(first.contains("opFlow") ? first : second).getString("opFlow"));
        assertEquals("35.50", new JSONObject(first.contains("opFlow") ? second : first).getString("opBalance"));

        DeviceSimCardManager.instance().getDevicePhoneNumber(watch, cb);
        // The phone number comes back as the bare string, not as JSON.
        assertEquals("13800000000", next());
        conn.disconnectFromDevice();
    }
}

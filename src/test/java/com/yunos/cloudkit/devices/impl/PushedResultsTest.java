package com.yunos.cloudkit.devices.impl;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.yunos.cloudkit.SdkFixture;
import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.cloud.api.CloudManager;
import com.yunos.cloudkit.cloud.api.DeviceSimCardManager;
import com.yunos.cloudkit.cmns.CmnsBridgeService;
import com.yunos.cloudkit.devices.api.Device;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.devices.api.DeviceManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.watch.WatchStandIn;

/**
 * Requests whose answer the cloud pushes later (location, SIM): the request goes to the cloud
 * stand-in, and the push arrives as the push bridge broadcasts cloud notices (DATA_DISPATCH) to
 * the device manager's receiver (registered once per process, so handed over directly here).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushedResultsTest {
    private static final String MAC = "C0:FF:EE:00:11:05";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> answers = new CopyOnWriteArrayList<String>();
    private final CallCloudCallback cb = new CallCloudCallback() {
        public void onSuccess(String data) {
            answers.add(data);
        }

        public void onFail(int code) {
            answers.add("fail " + code);
        }
    };

    private void cloudPushes(String cuuid, JSONObject content) throws Exception {
        DeviceManagerImpl.instance().dispatch(new Intent(CmnsBridgeService.cmnsDataDispatch).setPackage(app.getPackageName())
                .putExtra(CmnsBridgeService.cmnsIdcServerPayloadKey, new JSONObject().put("cuuid", cuuid)
                        .put("content", content.toString()).put("noticeId", "1").put("occurTime", "1500").toString()));
    }

    @After
    public void forgetInit() throws Exception {
        SdkFixture.forgetInit();
    }

    @Test
    public void locationAndSimResultsReachTheirCallers() throws Exception {
        SdkFixture.signedIn(app, "hal");
        SdkFixture.initialized(app);
        WatchStandIn.install(MAC);
        DeviceConnection conn = SdkFixture.connect(MAC);
        Device watch = DeviceManager.instance().getDeviceByAddr(MAC);
        ((DeviceImpl) watch).setCuuid("cu-hal");

        CloudManager.instance().getDeviceLocationInfo(watch, cb);
        Thread.sleep(300);
        cloudPushes("cu-hal", new JSONObject().put("cmd", "result.position.get").put("lat", 30.25));
        SdkFixture.await(() -> !answers.isEmpty());
        assertEquals(30.25, new JSONObject(answers.remove(0)).getDouble("lat"), 0);

        DeviceSimCardManager.instance().getDevicePhoneNumber(watch, cb);
        Thread.sleep(300);
        cloudPushes("cu-hal", new JSONObject().put("cmd", "idc.sms.pushPhone").put("phone", "13800000000"));
        SdkFixture.await(() -> !answers.isEmpty());
        assertEquals("[13800000000]", answers.toString());
        answers.clear();

        DeviceSimCardManager.instance().getDeviceDataflow(watch, "13800000000", cb);
        Thread.sleep(300);
        cloudPushes("cu-hal", new JSONObject().put("cmd", "result.device.mobilePackage").put("opFlow", "120MB"));
        SdkFixture.await(() -> !answers.isEmpty());
        assertEquals("120MB", new JSONObject(answers.get(0)).getString("opFlow"));
        conn.disconnectFromDevice();
    }
}

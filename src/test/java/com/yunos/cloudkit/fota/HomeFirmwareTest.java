package com.yunos.cloudkit.fota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alvenix.fiyta.ActUtils.DevConUtils;
import com.alvenix.fiyta.ActUtils.SendDataUtils;
import com.alvenix.fiyta.R;
import com.alvenix.fiyta.activity.BluetoothLeService;
import com.alvenix.fiyta.activity.HomeActivity;
import com.alvenix.fiyta.application.BaseApplication;
import com.alvenix.fiyta.bean.OtaStatusData;
import com.alvenix.fiyta.utils.PersionUtis;
import com.alvenix.fiyta.views.OTAProgressDialog;
import com.yunos.baseservice.cmns_client.client.CmnsService;
import com.yunos.cloudkit.cmns.CmnsBridgeService;
import com.yunos.cloudkit.devices.api.BindType;
import com.yunos.cloudkit.devices.api.Device;
import com.yunos.cloudkit.devices.api.DeviceManager;
import com.yunos.cloudkit.devices.device.DeviceInfo;
import com.yunos.cloudkit.utils.SharedPreferencesUtil;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.cloud.CloudStandIn;
import standin.cloud.FirmwareStandIn;
import standin.watch.WatchStandIn;

/**
 * The home tab's watch firmware update (HomeFragment), against the cloud's firmware and the watch
 * stand-in. The app inits the SDK once per process, as CloudKitTest does, so these run in a
 * sandbox of their own (native graphics); they sit beside FotaUpdateTest so that they run after
 * the tests that start the cloud stand-in in the default sandbox and set its state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HomeFirmwareTest.App.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeFirmwareTest {

    /** The app, with the SDK's push services bound as Android would start them. */
    public static class App extends BaseApplication {
        @Override
        public void onCreate() {
            ComponentName cmns = new ComponentName(this, CmnsService.class);
            shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(cmns), cmns,
                    Robolectric.setupService(CmnsService.class).onBind(new Intent().setComponent(cmns)));
            Intent bridge = new Intent(this, CmnsBridgeService.class).setAction(CmnsBridgeService.class.getName());
            shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(bridge, bridge.getComponent(),
                    Robolectric.setupService(CmnsBridgeService.class).onBind(bridge));
            super.onCreate();
        }
    }

    private static int watches;
    private static final String OLD = "1.1.0-FY-20170301";

    private final Application app = RuntimeEnvironment.getApplication();
    private final String mac = "C0:FF:EE:00:10:0" + ++watches;
    private WatchStandIn watch;
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @BeforeClass
    public static void cloud() throws Exception {
        CloudStandIn.start();
    }

    /** A signed-in user with a bound watch (what sign-in and bind leave), and the home tab opened. */
    private void openHome(int battery, int otaStatus, String version) throws Exception {
        watch = WatchStandIn.install(mac);
        watch.battery = battery;
        watch.osVersion = version;
        watch.bleVersion = "20170301";
        SharedPreferencesUtil.addAccount("u10");
        SharedPreferencesUtil.setActiveAccount("u10");
        // The app's singletons outlive each test's application: drop what an earlier test left.
        for (Device left : DeviceManager.instance().getAllDevices()) {
            DeviceManager.instance().removeDevice(left);
        }
        SendDataUtils.instance().sendDatas.clear();
        SendDataUtils.instance().isSending = false;
        DeviceManager.instance().addDevice(mac, BindType.BINDER_BLE);
        SharedPreferencesUtil.setCuuid(mac, watch.cuuid);
        DeviceInfo info = new DeviceInfo("watch", "Fiyta", "A1001", "A1001", "fiyta_a1001", "rtos", version, version,
                watch.bleVersion, "");
        info.SetExInfo(watch.cuuid, "", "", "", mac, "");
        SharedPreferencesUtil.setDeviceInfo(mac, info.toString());
        PersionUtis.getPersionData(app, "u10").setMacAdress(mac);
        PersionUtis.persionData.getOtaStatusData().setStatus(otaStatus);
        PersionUtis.savePersionData(app);
        ShadowStatFs.registerStats(app.getFilesDir(), 100000, 100000, 100000);
        // Android creates the bound services and hands their binders to whoever binds them.
        Intent fota = new Intent(UpdateServiceManager.UPDATE_SERVICE_ACTION).setPackage(app.getPackageName())
                .putExtra("address", mac);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(fota, new ComponentName(app, UpdateService.class),
                Robolectric.buildService(UpdateService.class, fota).create().get().onBind(fota));
        Intent ota = new Intent(app, BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(ota, ota.getComponent(),
                Robolectric.buildService(BluetoothLeService.class, ota).create().get().onBind(ota));
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
    }

    @After
    public void closeHome() {
        DevConUtils.instance().disconnectCon();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; !done.call(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? "" : ((TextView) toast.getView().findViewById(R.id.toastext)).getText().toString();
    }

    /** The update prompt, once it shows: its text, and its confirm button pressed. */
    private static String confirmPrompt() throws Exception {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tvDelete) != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog prompt = ShadowDialog.getLatestDialog();
        String text = ((TextView) prompt.findViewById(R.id.tvContent)).getText().toString();
        prompt.findViewById(R.id.tvDelete).performClick();
        return text;
    }

    private void pressUpgrade() throws Exception {
        await(() -> home.findViewById(R.id.tvUpgrade) != null && watch.time != null);
        home.findViewById(R.id.tvUpgrade).performClick();
    }

    @Test
    public void theUpgradeButtonFlashesTheNewFirmwareAndSavesItsVersion() throws Exception {
        openHome(70, OtaStatusData.NORMAL, OLD);
        pressUpgrade();
        String prompt = confirmPrompt();
        assertTrue(prompt, prompt.contains(FirmwareStandIn.version) && prompt.contains(FirmwareStandIn.notes));
        await(() -> watch.otaRequested);
        await(() -> ShadowDialog.getLatestDialog() instanceof OTAProgressDialog);
        OTAProgressDialog progress = (OTAProgressDialog) ShadowDialog.getLatestDialog();
        await(() -> progress.getProgress() > 50);
        await(() -> toast().equals(app.getString(R.string.ota_success)));
        assertEquals(FirmwareStandIn.version, PersionUtis.persionData.getDeviceVersion());
        assertEquals(OtaStatusData.NORMAL, PersionUtis.persionData.getOtaStatusData().getStatus());
        assertFalse(progress.isShowing());
        // The watch comes back on the new firmware: the home tab's refresh finds no newer one.
        await(() -> watch.time != null && home.findViewById(R.id.devUpdateImageView).getVisibility() == View.GONE
                && FirmwareStandIn.version.equals(PersionUtis.persionData.getDeviceVersion()));
    }

    @Test
    public void aWatchOnTheLatestFirmwareIsToldSo() throws Exception {
        openHome(70, OtaStatusData.NORMAL, FirmwareStandIn.version);
        pressUpgrade();
        await(() -> toast().endsWith(app.getString(R.string.device_version_new)));
        assertFalse(watch.otaRequested);
    }

    @Test
    public void aLowWatchBatteryRefusesTheUpdate() throws Exception {
        openHome(30, OtaStatusData.NORMAL, OLD);
        pressUpgrade();
        confirmPrompt();
        await(() -> toast().equals(app.getString(R.string.bat_level_50)));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(watch.otaRequested);
    }

    @Test
    public void anInterruptedFlashResumesOnTheNextStart() throws Exception {
        openHome(30, OtaStatusData.MCU_ING, OLD);
        // No cancel button: the main firmware must be finished.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tvCancel) != null);
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.tvCancel).getVisibility());
        confirmPrompt();
        await(() -> toast().equals(app.getString(R.string.ota_success)));
        assertFalse(watch.otaRequested);
        assertEquals(FirmwareStandIn.version, watch.osVersion);
        assertEquals(OtaStatusData.NORMAL, PersionUtis.persionData.getOtaStatusData().getStatus());
    }
}

package com.alvenix.fiyta.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alvenix.fiyta.ActUtils.DevConUtils;
import com.alvenix.fiyta.AppHost;
import com.alvenix.fiyta.R;
import com.alvenix.fiyta.activity.BluetoothLeService;
import com.alvenix.fiyta.activity.HomeActivity;
import com.alvenix.fiyta.application.BaseApplication;
import com.alvenix.fiyta.bean.OtaStatusData;
import com.alvenix.fiyta.utils.PersionUtis;
import com.alvenix.fiyta.views.OTAProgressDialog;
import com.yunos.cloudkit.SdkFixture;
import com.yunos.cloudkit.devices.api.BindType;
import com.yunos.cloudkit.devices.api.DeviceManager;
import com.yunos.cloudkit.devices.device.DeviceInfo;
import com.yunos.cloudkit.fota.UpdateService;
import com.yunos.cloudkit.fota.UpdateServiceManager;
import com.yunos.cloudkit.fota.push.NotificationAnswerService;
import com.yunos.cloudkit.fota.push.RemindHaveUpdateService;
import com.yunos.cloudkit.utils.SharedPreferencesUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.cloud.CloudStandIn;
import standin.cloud.FirmwareStandIn;
import standin.watch.WatchStandIn;

/** The home tab's watch firmware update, against the cloud's firmware and the watch stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.App.class)
public class HomeFirmwareTest {

    private static int watches;
    private static final String OLD = "1.1.0-FY-20170301";

    private final BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
    private final String mac = "C0:FF:EE:00:10:0" + ++watches;
    private WatchStandIn watch;
    private AppHost host;
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @BeforeClass
    public static void cloud() throws Exception {
        CloudStandIn.start();
    }

    /** A signed-in user with a bound watch (what sign-in and bind leave), and the home tab opened. */
    private void openHome(int battery, int otaStatus, String version) throws Exception {
        await(() -> "00000".equals(app.sdkInitErrorCode));
        watch = WatchStandIn.install(mac);
        watch.battery = battery;
        watch.osVersion = version;
        watch.bleVersion = "20170301";
        SharedPreferencesUtil.addAccount("u10");
        SharedPreferencesUtil.setActiveAccount("u10");
        AppHost.newProcess();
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
    public void closeHome() throws Exception {
        if (host != null) {
            host.stop();
            return;
        }
        try {
            DevConUtils.instance().disconnectCon();
            controller.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            SdkFixture.endProcess();
        }
    }

    private static void await(Callable<Boolean> done) throws Exception {
        assertTrue("timed out", within(60000, done));
    }

    /** Runs the app until done or until ms have passed: whether done. */
    private static boolean within(long ms, Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + ms; !done.call(); Thread.sleep(10)) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return true;
    }

    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? "" : ((TextView) toast.getView().findViewById(R.id.toastext)).getText().toString();
    }

    /** Whether the update prompt shows. */
    private static boolean promptShows() {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest != null && latest.findViewById(R.id.tvDelete) != null && latest.isShowing();
    }

    /** The update prompt, once it shows. */
    private static Dialog prompt() throws Exception {
        await(HomeFirmwareTest::promptShows);
        return ShadowDialog.getLatestDialog();
    }

    /** The update prompt, once it shows: its text, and its confirm button pressed. */
    private static String confirmPrompt() throws Exception {
        Dialog prompt = prompt();
        String text = ((TextView) prompt.findViewById(R.id.tvContent)).getText().toString();
        prompt.findViewById(R.id.tvDelete).performClick();
        return text;
    }

    /**
     * Presses the upgrade button until the app answers. The home tab checks for firmware on its own
     * as it connects, and the app holds one check callback: a press while that check is out can go
     * unanswered, and the user presses again.
     */
    private void pressUpgrade(Callable<Boolean> answered) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; ; ) {
            await(() -> home.findViewById(R.id.tvUpgrade) != null && home.findViewById(R.id.tvUpgrade).isEnabled()
                    && watch.time != null);
            home.findViewById(R.id.tvUpgrade).performClick();
            if (within(5000, answered)) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    @Test
    public void theUpgradeButtonFlashesTheNewFirmwareAndSavesItsVersion() throws Exception {
        openHome(70, OtaStatusData.NORMAL, OLD);
        pressUpgrade(HomeFirmwareTest::promptShows);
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

        // A newer firmware later: the second update, on the same home tab, goes through both stages too.
        String first = FirmwareStandIn.version;
        FirmwareStandIn.version = "1.3.0-FY-20170901";
        try {
            pressUpgrade(HomeFirmwareTest::promptShows);
            confirmPrompt();
            await(() -> FirmwareStandIn.version.equals(PersionUtis.persionData.getDeviceVersion()));
        } finally {
            FirmwareStandIn.version = first;
        }
    }

    /** Android starts the service that the app asked for by action: the next such start, run. */
    private void runService(Class<? extends Service> type, String action) throws Exception {
        final Intent[] start = new Intent[1];
        await(() -> (start[0] = shadowOf(app).getNextStartedService()) != null && action.equals(start[0].getAction()));
        Robolectric.buildService(type, start[0]).create().startCommand(0, 1);
    }

    /**
     * A firmware version published for the bound watch: its push ends in the reminder, and the
     * reminder opens the app, whose home tab offers that version and flashes it. A push for a
     * watch the phone does not know leads to nothing.
     */
    @Test
    public void aPublishedFirmwareRemindsAndTheReminderLeadsToTheUpdate() throws Exception {
        AppHost.newProcess();
        host = new AppHost();
        watch = host.watch(mac);
        watch.osVersion = FirmwareStandIn.version;
        host.signIn(host.guide(host.launch()), "uma");
        Activity first = host.profile(host.bind(host.next()));
        shadowOf(app).clearStartedServices();
        host.bridge.onMessageFromCmnsClient(new JSONObject().put("action", app.getPackageName() + "_FOTA_UPDATE")
                .put("extras", new JSONObject().put("uuid", "unknown").put("systemVersion", "9.0")).toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        // The home tab checks as it opens and once the watch's info is refreshed. The update service
        // turns the reminder's check away while another runs, so the version comes after those checks.
        await(() -> ShadowLog.getLogsForTag("HomeFragment").stream()
                .anyMatch(item -> item.msg.startsWith("刷新手表信息成功"))
                && !UpdateService.isServiceBusy(host.updates.getStatus()));
        String held = FirmwareStandIn.version;
        String published = "1.3.0-FY-20171001";
        try {
            FirmwareStandIn.publish(published);
            runService(RemindHaveUpdateService.class, "com.aliyun.fota.push.REMIND_HAVE_UPDATE");
            runService(NotificationAnswerService.class, "com.aliyun.fota.push.NotificationAnswerService");
            runService(RemindHaveUpdateService.class, "com.aliyun.fota.push.REMIND_HAVE_UPDATE");
            NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            await(() -> shadowOf(notices).getNotification(5300) != null);
            // The user has left the app (Back) when the reminder opens it again.
            first.finish();
            host.start(shadowOf(shadowOf(notices).getNotification(5300).contentIntent).getSavedIntent());
            host.wait(2000);
            home = (HomeActivity) host.next();
            await(() -> home.findViewById(R.id.devUpdateImageView).getVisibility() == View.VISIBLE);
            pressUpgrade(HomeFirmwareTest::promptShows);
            String offer = confirmPrompt();
            assertTrue(offer, offer.contains(published));
            // The reminder's check is over: the home tab's own check reminds no more.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                assertNotEquals("com.aliyun.fota.push.REMIND_HAVE_UPDATE", started.getAction());
            }
            await(() -> published.equals(PersionUtis.persionData.getDeviceVersion()));
        } finally {
            FirmwareStandIn.version = held;
        }
    }

    @Test
    public void aWatchOnTheLatestFirmwareIsToldSo() throws Exception {
        openHome(70, OtaStatusData.NORMAL, FirmwareStandIn.version);
        pressUpgrade(() -> toast().endsWith(app.getString(R.string.device_version_new)));
        assertFalse(watch.otaRequested);
    }

    @Test
    public void aLowWatchBatteryRefusesTheUpdate() throws Exception {
        openHome(30, OtaStatusData.NORMAL, OLD);
        pressUpgrade(HomeFirmwareTest::promptShows);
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

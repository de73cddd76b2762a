/*
 * Drives firmware checks and downloads through FotaUpdate, the bound UpdateService and the two
 * FOTA screens, while CloudStandIn serves manifests and files shaped by FirmwareStandIn's static
 * switches. setUp signs in account u1 with one BLE-bound watch at ADDRESS that reports version
 * 1.1.0-FY-20170301. It also registers enough free space on both storage paths and makes binding
 * the update action return the binder of one created UpdateService. check() and download() turn
 * the asynchronous callbacks into fields and return values by means of latches. tearDown restores
 * FirmwareStandIn's switches, then destroys FotaUpdate, any screen and the service, so no state
 * carries into the next test.
 */
package com.yunos.cloudkit.fota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.yunos.cloudkit.IUpdateService;
import com.yunos.cloudkit.R;
import com.yunos.cloudkit.SdkFixture;
import com.yunos.cloudkit.devices.api.BindType;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.devices.device.DeviceInfo;
import com.yunos.cloudkit.fota.api.FotaUpdate;
import com.yunos.cloudkit.fota.api.FotaUpdateMtk2502Activity;
import com.yunos.cloudkit.fota.api.FotaUpdateObandActivity;
import com.yunos.cloudkit.fota.api.OnDownloadCallback;
import com.yunos.cloudkit.fota.api.OnQueryNewVersionCallback;
import com.yunos.cloudkit.fota.push.PushReceiver;
import com.yunos.cloudkit.init.CloudKitProfile;
import com.yunos.cloudkit.init.YunOSCloudKit;
import com.yunos.cloudkit.utils.SharedPreferencesUtil;
import com.yunos.fotasdk.model.DownloadParams;
import com.yunos.fotasdk.util.Md5Util;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.cloud.CloudStandIn;
import standin.cloud.FirmwareStandIn;
import standin.watch.ClassicLinkStandIn;
import standin.watch.WatchStandIn;

/** HomeFragment's firmware jobs through FotaUpdate and the bound UpdateService, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FotaUpdateTest {

    /**
     * Key of the stored device in SharedPreferencesUtil, and the "address" extra that the service,
     * binder and screens are given.
     */
    private static final String ADDRESS = "AA:BB:CC:DD:EE:FF";
    private static final String CUUID = "W1";

    private Application app;
    private ServiceController<UpdateService> service;
    private FotaUpdate fota;

    /**
     * Counted down once by check(); JUnit makes a new test object per test, so each test can call
     * check() only once.
     */
    private final CountDownLatch answered = new CountDownLatch(1);
    /**
     * 99 is a code no test expects, so a check that never answers cannot pass as 0 or 1.
     */
    private volatile int code = 99;
    private volatile JSONObject info;
    private volatile String path;
    private ActivityController<? extends Activity> screen;

    @Before
    public void setUp() throws Exception {
        CloudStandIn.start();
        app = RuntimeEnvironment.getApplication();
        CloudKitProfile.instance().setContext(app);
        SharedPreferencesUtil.addAccount("u1");
        SharedPreferencesUtil.setActiveAccount("u1");
        SharedPreferencesUtil.addDevice(ADDRESS, BindType.BINDER_BLE);
        SharedPreferencesUtil.setCuuid(ADDRESS, CUUID);
        // The stored watch version is what the check compares against: with it set to
        // FirmwareStandIn.version, aWatchThatIsUpToDateGetsNoUpdate gets code 1 instead of 0.
        watchRuns("1.1.0-FY-20170301");
        for (File dir : new File[] {Environment.getExternalStorageDirectory(), app.getFilesDir()}) {
            // Registers 100000 total, free and available blocks for external storage and the files
            // directory, so that free-space checks on either path see room.
            ShadowStatFs.registerStats(dir, 100000, 100000, 100000);
        }
        // Android creates the bound service and hands its binder to whoever binds its action.
        Intent bind = new Intent(UpdateServiceManager.UPDATE_SERVICE_ACTION).putExtra("address", ADDRESS);
        // The created service is the very instance that binding returns, so service.get() in a
        // test sees the status and verify result left by FotaUpdate's download.
        service = Robolectric.buildService(UpdateService.class, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, UpdateService.class), service.get().onBind(bind));
    }

    @After
    public void tearDown() {
        // These switches are static on FirmwareStandIn, so without this reset a test that turns
        // serving off or splits the firmware would change every later test.
        FirmwareStandIn.filesServed = true;
        FirmwareStandIn.manifestServed = true;
        FirmwareStandIn.splitNum = 0;
        if (fota != null) {
            // Idling after Destroy runs whatever is queued on the main looper before the screen
            // and the service are torn down.
            fota.Destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        service.destroy();
    }

    private static void watchRuns(String version) {
        // The model "A1001" passed here is what the check test sees echoed as the "phone"
        // parameter "A1001FY", and the version is passed in two places.
        DeviceInfo device = new DeviceInfo("watch", "Fiyta", "W", "A1001", "w", "os", version, version, "12", "");
        // Ties CUUID and ADDRESS into the device info; the check sends CUUID as its "uuid"
        // parameter.
        device.SetExInfo(CUUID, "", "", "", ADDRESS, "");
        SharedPreferencesUtil.setDeviceInfo(ADDRESS, device.toString());
    }

    private void check() throws InterruptedException {
        // Kept in a field so that download() can start from the same instance and tearDown can
        // destroy it.
        fota = new FotaUpdate(app, ADDRESS);
        fota.checkNewVersion(new OnQueryNewVersionCallback() {
            @Override
            public void onResult(int c, JSONObject updateInfo) {
                code = c;
                info = updateInfo;
                answered.countDown();
            }
        });
        // Idling runs any work posted to the main looper, such as the service connection. The
        // answer may still come later, so the wait is bounded at 10 seconds.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answered.await(10, TimeUnit.SECONDS));
    }

    private int download() throws InterruptedException {
        final CountDownLatch finished = new CountDownLatch(1);
        // The anonymous callback cannot assign a local variable, so the code goes into a
        // one-element array; 99 again means "never reported".
        final int[] result = {99};
        fota.startDownload(new OnDownloadCallback() {
            @Override
            public void downloadingProgress(float progress) {
            }

            @Override
            public void onDownloadFinish(int c, String p) {
                result[0] = c;
                path = p;
                finished.countDown();
            }
        });
        // The download gets 20 seconds, twice the budget of the check, before the test fails.
        assertTrue(finished.await(20, TimeUnit.SECONDS));
        return result[0];
    }

    @Test
    public void checkReportsTheNewVersionAndTheDownloadLandsIt() throws Exception {
        check();
        // 0 means a newer version was found. The remaining assertions read both the returned
        // update info and the parameters that FirmwareStandIn recorded from the query.
        assertEquals(0, code);
        assertEquals(FirmwareStandIn.version, info.getString("version"));
        assertEquals(FirmwareStandIn.notes, info.getString("update_tip"));
        assertTrue(Double.parseDouble(info.getString("size")) > 0);
        assertEquals("1.1.0-FY-20170301", FirmwareStandIn.lastParams.get("system"));
        assertEquals("A1001FY", FirmwareStandIn.lastParams.get("phone"));
        assertEquals(CUUID, FirmwareStandIn.lastParams.get("uuid"));

        assertEquals(0, download());
        // The finished file lands under osupdate/com.yunos.osupdate.FOTA_UPDATE with the name
        // fw_<version>.zip.
        assertTrue(path.endsWith("/osupdate/com.yunos.osupdate.FOTA_UPDATE/fw_" + FirmwareStandIn.version + ".zip"));
        assertTrue(Md5Util.checkFileMD5(new File(path), FirmwareStandIn.md5(FirmwareStandIn.firmware())));
        // A fresh binder obtained from the same service instance must verify the landed file as
        // OK, and the service must no longer count as busy.
        IUpdateService binder = IUpdateService.Stub.asInterface(service.get().onBind(new Intent().putExtra("address", ADDRESS)));
        assertEquals(UpdateService.OK, binder.verify());
        assertFalse(UpdateService.isServiceBusy(service.get().getStatus()));
    }

    @Test
    public void aSplitFirmwareLandsWholeFromItsParts() throws Exception {
        // The firmware is served in 3 parts, and the joined file must still match the MD5 of the
        // whole firmware.
        FirmwareStandIn.splitNum = 3;
        check();
        assertEquals(0, download());
        assertTrue(Md5Util.checkFileMD5(new File(path), FirmwareStandIn.md5(FirmwareStandIn.firmware())));
    }

    @Test
    public void aDownloadThatAKilledRunLeftHalfDoneLandsOnTheNextTry() throws Exception {
        check();
        byte[] firmware = FirmwareStandIn.firmware();
        // Writing the first half of the firmware under the temporary download name mimics a run
        // killed midway. The next download must still end with a file whose MD5 matches the full
        // firmware.
        String dir = service.get().getEnvironment().getFileDownloadDir("com.yunos.osupdate.FOTA_UPDATE");
        Files.write(new File(dir, "fw_" + FirmwareStandIn.version + ".zip" + new DownloadParams().getTempSuffixName()).toPath(),
                Arrays.copyOf(firmware, firmware.length / 2));
        assertEquals(0, download());
        assertTrue(Md5Util.checkFileMD5(new File(path), FirmwareStandIn.md5(firmware)));
    }

    @Test
    public void aWatchThatIsUpToDateGetsNoUpdate() throws Exception {
        // The stored version equals the cloud's version, so the check answers 1 and passes no
        // update info.
        watchRuns(FirmwareStandIn.version);
        check();
        assertEquals(1, code);
        assertNull(info);
    }

    @Test
    public void aBrokenDownloadReportsItsErrorCode() throws Exception {
        check();
        // Files are switched off only after a successful check, so the failure comes from the
        // download step: it reports -1 and an empty path.
        FirmwareStandIn.filesServed = false;
        assertEquals(-1, download());
        assertEquals("", path);
    }

    private static void waitUntil(Activity screen, int viewId) throws InterruptedException {
        // Polls up to 200 times, 50 ms apart (about 10 seconds), idling the main looper each
        // round. The assertion after the loop reports a panel that never became visible.
        for (int i = 0; i < 200 && screen.findViewById(viewId).getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(View.VISIBLE, screen.findViewById(viewId).getVisibility());
    }

    /** A FOTA screen for the bound watch: found, downloaded, sent to the watch, ending on the panel given. */
    private void updateOnScreen(Class<? extends Activity> type, int endPanel) throws InterruptedException {
        // setup() takes the activity through create, start and resume; the "address" extra selects
        // the watch stored in setUp.
        screen = Robolectric.buildActivity(type, new Intent().putExtra("address", ADDRESS)).setup();
        waitUntil(screen.get(), R.id.versionReadyPanel);
        // The flow is a fixed order: the ready panel, then install (the download), then the
        // update-watch panel, then the push to the watch, which ends on the panel the caller
        // expects.
        screen.get().findViewById(R.id.btn_install).performClick();
        waitUntil(screen.get(), R.id.updateWatchPanel);
        screen.get().findViewById(R.id.btn_update_watch).performClick();
        waitUntil(screen.get(), endPanel);
    }

    @Test
    public void theMtk2502ScreenDownloadsPushesToTheWatchAndSavesItsVersion() throws Exception {
        // The installed classic link keeps the files it receives by name; a successful run leaves
        // the firmware bytes under FOTA_IMAGE and saves the new version for ADDRESS.
        ClassicLinkStandIn watch = ClassicLinkStandIn.install(ADDRESS, false);
        updateOnScreen(FotaUpdateMtk2502Activity.class, R.id.ali_watch_update_finish);
        assertArrayEquals(FirmwareStandIn.firmware(), watch.files.get(ClassicLinkStandIn.FOTA_IMAGE));
        assertEquals(FirmwareStandIn.version, SharedPreferencesUtil.getDeviceInfo(ADDRESS).getVersion());
    }

    @Test
    public void theMtk2502ScreenFailsWhereNoWatchIs() throws Exception {
        // Bluetooth is on but no watch link is installed, so the push ends on the failed panel and
        // the stored version stays at the one set in setUp.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        updateOnScreen(FotaUpdateMtk2502Activity.class, R.id.ali_watch_update_failed);
        assertEquals("1.1.0-FY-20170301", SharedPreferencesUtil.getDeviceInfo(ADDRESS).getVersion());
    }

    @Test
    public void aScreenWhoseCheckFailsSaysSoAndNotThatTheWatchIsUpToDate() throws Exception {
        // With the manifest switched off, the ready panel must show device_version_fail, and the
        // up-to-date panel must stay hidden.
        FirmwareStandIn.manifestServed = false;
        screen = Robolectric.buildActivity(FotaUpdateMtk2502Activity.class, new Intent().putExtra("address", ADDRESS)).setup();
        waitUntil(screen.get(), R.id.versionReadyPanel);
        assertEquals(screen.get().getString(R.string.device_version_fail),
                ((TextView) screen.get().findViewById(R.id.description)).getText().toString());
        assertEquals(View.GONE, screen.get().findViewById(R.id.alreadyLatestVersionPanel).getVisibility());
    }

    @Test
    public void theObandScreenSendsTheDownloadOverClassicBluetooth() throws Exception {
        // This path needs the SDK initialised, the watch installed and a live DeviceConnection;
        // the peer receives the firmware under its download file name, and the connection is
        // closed at the end.
        YunOSCloudKit.asyncInit(app, null, null);
        WatchStandIn.install(ADDRESS);
        ClassicLinkStandIn peer = ClassicLinkStandIn.install(ADDRESS, true);
        DeviceConnection conn = SdkFixture.connect(ADDRESS);
        updateOnScreen(FotaUpdateObandActivity.class, R.id.ali_watch_update_finish);
        assertArrayEquals(FirmwareStandIn.firmware(), peer.files.get("fw_" + FirmwareStandIn.version + ".zip"));
        conn.disconnectFromDevice();
    }

    @Test
    public void aPushOnWifiWhileChargingDownloadsQuietly() throws Exception {
        // Sets up the conditions for a quiet download, a connected Wi-Fi network and a sticky
        // charging broadcast, before the push carrying the watch's uuid and a system version
        // arrives.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        new PushReceiver().onReceive(app, new Intent().putExtra("uuid", CUUID).putExtra("systemVersion", "1.2.0"));
        File zip = null;
        for (int i = 0; i < 200 && (zip == null || !zip.exists()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            // "/none" is the fallback until the service writes FinalDownloadDir. The loop polls up
            // to 200 times, 50 ms apart, until fw_<version>.zip exists there.
            zip = new File(new SharedPreferenceUtils(app).getString("FinalDownloadDir", "/none"),
                    "fw_" + FirmwareStandIn.version + ".zip");
        }
        assertEquals(UpdateService.STATUS_DOWNLOAD_OK, service.get().getStatus());
        assertTrue(Md5Util.checkFileMD5(zip, FirmwareStandIn.md5(FirmwareStandIn.firmware())));
    }
}

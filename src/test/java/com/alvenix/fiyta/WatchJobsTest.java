package com.alvenix.fiyta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvenix.fiyta.ActUtils.DevConUtils;
import com.alvenix.fiyta.activity.BindDeviceActivity;
import com.alvenix.fiyta.activity.BindResultActivity;
import com.alvenix.fiyta.activity.BindSuccessActivity;
import com.alvenix.fiyta.activity.FindDeviceActivity;
import com.alvenix.fiyta.activity.GeneralActivity;
import com.alvenix.fiyta.activity.HomeActivity;
import com.alvenix.fiyta.activity.SecondCityActivity;
import com.alvenix.fiyta.activity.SelfInfoActivity;
import com.alvenix.fiyta.application.BaseApplication;
import com.alvenix.fiyta.bean.BodyData;
import com.alvenix.fiyta.bean.StepData;
import com.alvenix.fiyta.utils.PersionUtis;
import com.alvenix.fiyta.utils.TimeProcess;
import com.bigkoo.pickerview.lib.WheelView;
import com.google.gson.Gson;
import com.yunos.baseservice.cmns_client.client.CmnsService;
import com.yunos.cloudkit.account.OpenAccountManager;
import com.yunos.cloudkit.account.api.AccountManager;
import com.yunos.cloudkit.cmns.CmnsBridgeService;
import com.yunos.cloudkit.cmns.PushLinkTest;
import com.yunos.cloudkit.devices.api.DeviceManager;
import com.yunos.cloudkit.devices.connection.bluetooth.AliBluetoothManager;
import com.yunos.cloudkit.devices.impl.DeviceManagerImpl;
import com.yunos.cloudkit.fota.UpdateService;
import com.yunos.cloudkit.fota.UpdateServiceManager;
import com.yunos.cloudkit.init.YunOSCloudKit;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.cloud.CloudStandIn;
import standin.watch.WatchStandIn;

/** The app's watch jobs, from its own screens, against the cloud and watch stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class WatchJobsTest {
    private static final String MAC = "C0:FF:EE:00:08:01";
    private final BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
    private final Map<Activity, ActivityController<?>> shown = new HashMap<Activity, ActivityController<?>>();

    @BeforeClass
    public static void cloud() throws Exception {
        CloudStandIn.start();
    }

    /** The SDK is to initialize again, as in a new process. */
    private static void sdkAnew() throws Exception {
        for (String flag : new String[] {"sdk_inited", "cmns_inited"}) {
            Field field = YunOSCloudKit.class.getDeclaredField(flag);
            field.setAccessible(true);
            field.set(null, false);
        }
    }

    /** The app's process ends: its push and watch links drop; the next one has a new device manager. */
    @After
    public void endProcess() throws Exception {
        new PushLinkTest().dropLink();
        DevConUtils.instance().setCycle(false);
        for (String mac : new String[] {MAC, "C0:FF:EE:00:08:02", "C0:FF:EE:00:08:03", "C0:FF:EE:00:08:04"}) {
            AliBluetoothManager.instance().disconnect(mac);
        }
        sdkAnew();
        Field devices = DeviceManagerImpl.class.getDeclaredField("sInstance");
        devices.setAccessible(true);
        devices.set(null, null);
    }

    private static void await(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; !done.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(screen.getSimpleName() + " not started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> screenShown = Robolectric.buildActivity(screen, intent).setup();
        shown.put(screenShown.get(), screenShown);
        return screenShown.get();
    }

    /** The SDK's push services as Android would bind them, the SDK started again, and a sign-in. */
    private void signIn(String user) throws Exception {
        ComponentName cmns = new ComponentName(app, CmnsService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(cmns), cmns,
                Robolectric.setupService(CmnsService.class).onBind(new Intent().setComponent(cmns)));
        Intent bridge = new Intent(app, CmnsBridgeService.class).setAction(CmnsBridgeService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bridge, bridge.getComponent(),
                Robolectric.setupService(CmnsBridgeService.class).onBind(bridge));
        // The phone's clock reads the time of day (Robolectric's starts at 1970).
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        sdkAnew();
        app.initSDK();
        await(() -> "00000".equals(app.sdkInitErrorCode));
        if (!AccountManager.instance().isLogin()) {
            AccountManager.instance().setLoginListener(new AccountManager.LoginListener() {
                public void onLoginSuccess() {
                }

                public void onLoginFailed(int code, String msg) {
                }
            });
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            OpenAccountManager.instance().showOpenAccountLogin(host);
            Activity form = Robolectric.buildActivity(com.alibaba.sdk.android.openaccount.ui.ui.LoginActivity.class,
                    shadowOf(host).getNextStartedActivity()).setup().get();
            ViewGroup fields = (ViewGroup) ((ViewGroup) form.findViewById(android.R.id.content)).getChildAt(0);
            ((EditText) fields.getChildAt(0)).setText(user);
            fields.getChildAt(1).performClick();
            await(() -> AccountManager.instance().isLogin());
        }
        PersionUtis.getPersionData(app, AccountManager.instance().getUserId());
    }

    /** Find, list, connect and bind through the pairing screens; returns the profile screen it ends on. */
    private SelfInfoActivity bind(String mac, WatchStandIn watch) throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        FindDeviceActivity find = Robolectric.buildActivity(FindDeviceActivity.class).setup().get();
        idle(10000);
        BindDeviceActivity list = next(find, BindDeviceActivity.class);
        ListView devices = (ListView) list.findViewById(R.id.lvDevice);
        assertEquals(1, devices.getAdapter().getCount());
        assertEquals(watch.name, ((TextView) devices.getAdapter().getView(0, null, devices).findViewById(R.id.tvName))
                .getText().toString());
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        await(() -> shadowOf(list).peekNextStartedActivity() != null);
        BindResultActivity bind = next(list, BindResultActivity.class);
        await(() -> shadowOf(bind).peekNextStartedActivity() != null);
        BindSuccessActivity success = next(bind, BindSuccessActivity.class);
        idle(1000);
        // The watch's firmware update service, which the home screen binds.
        Intent update = new Intent(UpdateServiceManager.UPDATE_SERVICE_ACTION).putExtra("address", mac);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UpdateService.class),
                Robolectric.buildService(UpdateService.class, update).create().get().onBind(update));
        return next(success, SelfInfoActivity.class);
    }

    /** A signed-in user with a bound watch and a full profile, on the home screen. */
    private HomeActivity home(String user, String mac, WatchStandIn watch) throws Exception {
        signIn(user);
        SelfInfoActivity self = bind(mac, watch);
        for (int field : new int[] {R.id.selfInfo_sex, R.id.selfInfo_age, R.id.selfInfo_height,
                R.id.selfInfo_weight, R.id.selfInfo_goal}) {
            self.findViewById(field).performClick();
            shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.popConfirm).performClick();
        }
        self.findViewById(R.id.sureBtn).performClick();
        return next(self, HomeActivity.class);
    }

    @Test
    public void findListConnectBindAndSyncThenUnbindFromGeneral() throws Exception {
        signIn("walt");
        WatchStandIn watch = WatchStandIn.install(MAC);
        SelfInfoActivity self = bind(MAC, watch);
        assertTrue(self.getIntent().getBooleanExtra("param1", false));
        assertEquals("walt", watch.boundKp);
        assertEquals(MAC, PersionUtis.persionData.getMacAdress());
        assertNotNull(DeviceManager.instance().getDeviceByAddr(MAC));

        GeneralActivity general = Robolectric.buildActivity(GeneralActivity.class).setup().get();
        general.findViewById(R.id.tvUnBind).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tvDelete).performClick();
        await(() -> shadowOf(general).peekNextStartedActivity() != null);
        next(general, FindDeviceActivity.class);
        assertEquals(null, watch.boundKp);
        assertEquals("", PersionUtis.persionData.getMacAdress());
        assertEquals(null, DeviceManager.instance().getDeviceByAddr(MAC));
    }

    @Test
    public void profileIsSavedUploadedAndReadBackAfterANewSignIn() throws Exception {
        signIn("pia");
        WatchStandIn watch = WatchStandIn.install("C0:FF:EE:00:08:02");
        SelfInfoActivity self = bind(watch.address, watch);
        self.findViewById(R.id.selfInfo_sex).performClick();
        WheelView wheel = (WheelView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.wheelview2);
        Method scroll = WheelView.class.getDeclaredMethod("selectItem", int.class);
        scroll.setAccessible(true);
        scroll.invoke(wheel, 1);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.popConfirm).performClick();
        for (int field : new int[] {R.id.selfInfo_age, R.id.selfInfo_height, R.id.selfInfo_weight, R.id.selfInfo_goal}) {
            self.findViewById(field).performClick();
            shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.popConfirm).performClick();
        }
        self.findViewById(R.id.sureBtn).performClick();
        next(self, HomeActivity.class);
        BodyData saved = PersionUtis.persionData.getBodyData();
        assertEquals("female", saved.getSex());
        String body = new Gson().toJson(saved);
        shown.get(self).pause().stop().destroy();

        // A new sign-in on a phone that kept nothing: binding the watch again brings the profile
        // and the settings back from the cloud.
        app.getSharedPreferences("sp_data", 0).edit().clear().commit();
        PersionUtis.getPersionData(app, "pia");
        assertEquals("", PersionUtis.persionData.getBodyData().getSex());
        assertFalse(PersionUtis.persionData.getSettingData().isStepcount());
        bind(watch.address, watch);
        assertEquals(body, new Gson().toJson(PersionUtis.persionData.getBodyData()));
        assertTrue(PersionUtis.persionData.getSettingData().isStepcount());
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void homeSyncsOnLinkUpSendsSwitchesSecondCityAndRefreshes() throws Exception {
        final WatchStandIn watch = WatchStandIn.install("C0:FF:EE:00:08:03");
        watch.deviceModel = "A1002";
        HomeActivity home = home("hana", watch.address, watch);
        final View page = home.getSupportFragmentManager().getFragments().get(0).getView();
        await(() -> watch.time != null && watch.settings.has("notificationsetting")
                && text(page, R.id.tvPower).endsWith("80%"));
        assertEquals(app.getString(R.string.connection), text(page, R.id.tvCon));
        assertEquals("TIMEPIECE · 0803", text(page, R.id.tvDeviceName));

        // The link drops and comes back: the watch gets the time and settings again.
        watch.time = null;
        watch.battery = 64;
        AliBluetoothManager.instance().disconnect(watch.address);
        idle(5000);
        await(() -> watch.time != null && text(page, R.id.tvPower).endsWith("64%"));
        assertEquals(app.getString(R.string.connection), text(page, R.id.tvCon));

        assertEquals("on", watch.settings.getString("stepcount"));
        page.findViewById(R.id.sbStep).performClick();
        await(() -> "off".equals(watch.settings.getString("stepcount")));
        assertEquals("on", watch.settings.getString("vibrator"));
        page.findViewById(R.id.sbVibration).performClick();
        await(() -> "off".equals(watch.settings.getString("vibrator")));

        // Second city: Tokyo (UTC+9) from a phone on UTC sets the watch's dual time 540 minutes ahead.
        page.findViewById(R.id.rlSecondCity).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        SecondCityActivity cities = Robolectric.buildActivity(SecondCityActivity.class, pick.intent).setup().get();
        ((EditText) cities.findViewById(R.id.etSearch)).setText("东京");
        ListView list = (ListView) cities.findViewById(R.id.id_stickynavlayout_innerscrollview);
        list.getAdapter().getView(0, null, list).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvDelete).performClick();
        assertEquals(1, shadowOf(cities).getResultCode());
        shadowOf(home).receiveResult(pick.intent, 1, shadowOf(cities).getResultIntent());
        await(() -> "540".equals(watch.settings.getString("dualtimeoffset")));
        assertEquals("东京", text(page, R.id.tvSecondCity));

        // Pull to refresh: time, battery and the second city's offset go again.
        watch.time = null;
        watch.battery = 47;
        watch.settings = new JSONObject();
        Field refresh = SwipeRefreshLayout.class.getDeclaredField("mListener");
        refresh.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) refresh.get(page.findViewById(R.id.srlHome))).onRefresh();
        await(() -> watch.time != null && text(page, R.id.tvPower).endsWith("47%")
                && "540".equals(watch.settings.optString("dualtimeoffset")));
    }

    @Test
    public void movementShowsTodayWeekAndMonthFromTheWatchAndKeepsThem() throws Exception {
        final WatchStandIn watch = WatchStandIn.install("C0:FF:EE:00:08:04");
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        Calendar date = Calendar.getInstance();
        String today = day.format(date.getTime());
        watch.stepsOn(today)[0] = 1200;
        int week = 1200;
        int month = 1200;
        for (int d = 1; d <= 6; d++) {
            date.add(Calendar.DAY_OF_MONTH, -1);
            watch.stepsOn(day.format(date.getTime()))[10] = 100 * d;
            week += day.format(date.getTime()).compareTo(TimeProcess.getWeekStartTime().substring(0, 8)) >= 0 ? 100 * d : 0;
            month += day.format(date.getTime()).compareTo(TimeProcess.getMonthStartTime().substring(0, 8)) >= 0 ? 100 * d : 0;
        }
        HomeActivity home = home("mona", watch.address, watch);
        BodyData body = PersionUtis.persionData.getBodyData();
        assertEquals("male 170 65 8000", body.getSex() + " " + body.getHeight() + " " + body.getWeight() + " " + body.getLevel());
        home.findViewById(R.id.movementTextView).performClick();
        final View page = home.getSupportFragmentManager().getFragments().get(1).getView();
        await(() -> DataSupport.where("userId = ? and date = ?", "mona", day.format(date.getTime()))
                .findFirst(StepData.class) != null);
        assertEquals("1200", text(page, R.id.tv_step));
        assertEquals("0.82", text(page, R.id.tv_mileage));
        assertEquals("66", text(page, R.id.tv_consume));
        page.findViewById(R.id.weekPaceTextView).performClick();
        assertEquals("" + week, text(page, R.id.tv_step));
        page.findViewById(R.id.monthPaceTextView).performClick();
        assertEquals("" + month, text(page, R.id.tv_step));
        for (int d = 6; d >= 1; d--, date.add(Calendar.DAY_OF_MONTH, 1)) {
            assertEquals(100 * d, DataSupport.where("userId = ? and date = ?", "mona", day.format(date.getTime()))
                    .findFirst(StepData.class).getStepNumber());
        }
        assertEquals(1200, DataSupport.where("userId = ? and date = ?", "mona", today).findFirst(StepData.class)
                .getStepNumber());
    }
}

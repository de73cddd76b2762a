/*
 * JUnit tests under Robolectric drive the app's watch features through AppHost: device search and
 * binding, unbinding, profile sync with the cloud, home's settings switches, the second-city
 * offset, step history and hourly step merging. Most tests first call watch(), which creates the
 * host and a WatchStandIn, then sign in, bind and fill the profile. After that they change fields
 * on the watch object or tap screens, and poll until the app's asynchronous work shows up on the
 * watch, in PersionUtis.persionData, in LitePal rows or on screen. Every test assigns host,
 * because stop() calls it without a null check.
 */
package com.alvenix.fiyta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alvenix.fiyta.ActUtils.DevConUtils;
import com.alvenix.fiyta.ActUtils.StepUtils;
import com.alvenix.fiyta.activity.BindResultActivity;
import com.alvenix.fiyta.activity.BindSuccessActivity;
import com.alvenix.fiyta.activity.FindDeviceActivity;
import com.alvenix.fiyta.activity.GeneralActivity;
import com.alvenix.fiyta.activity.HomeActivity;
import com.alvenix.fiyta.activity.LoginActivity;
import com.alvenix.fiyta.activity.SecondCityActivity;
import com.alvenix.fiyta.activity.SelfInfoActivity;
import com.alvenix.fiyta.application.BaseApplication;
import com.alvenix.fiyta.bean.BodyData;
import com.alvenix.fiyta.bean.StepData;
import com.alvenix.fiyta.utils.PersionUtis;
import com.alvenix.fiyta.utils.TimeProcess;
import com.bigkoo.pickerview.lib.WheelView;
import com.google.gson.Gson;
import com.yunos.cloudkit.SdkFixture;
import com.yunos.cloudkit.api.callback.CallCloudCallback;
import com.yunos.cloudkit.cloud.api.CloudManager;
import com.yunos.cloudkit.devices.api.DeviceManager;
import com.yunos.cloudkit.devices.connection.bluetooth.AliBluetoothManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.watch.WatchStandIn;

/** The app's watch jobs, from its own screens (AppHost), against the cloud and watch stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class WatchJobsTest {
    /**
     * Index 0 of WATCHES is MAC. The other tests each take a different entry, so no two tests
     * share a watch address.
     */
    private static final String MAC = "C0:FF:EE:00:08:11";
    private static final String[] WATCHES = {MAC, "C0:FF:EE:00:08:12", "C0:FF:EE:00:08:13", "C0:FF:EE:00:08:14"};
    private AppHost host;
    /**
     * Kept alongside host so that tests can start intents and read resources and preferences
     * without going through host.app each time.
     */
    private BaseApplication app;

    @After
    public void stop() throws Exception {
        host.stop();
    }

    /** The app up with a watch in range; signed in as a new user: the search screen. */
    private Activity signIn(String user) throws Exception {
        // Starts the login screen directly, skipping the launcher and the guide. It returns
        // whichever screen sign-in leads to: device search for a new user, or home once the cloud
        // has a profile.
        host.signIn(host.start(new Intent(app, LoginActivity.class)), user);
        return host.next();
    }

    private WatchStandIn watch(String mac) throws Exception {
        // A fresh host per call, so watch() must come first in a test, before signIn, which uses
        // host.
        host = new AppHost();
        app = host.app;
        return host.watch(mac);
    }

    /** The watch's switch for message notices, as the app last sent it. */
    private static String messages(WatchStandIn watch) throws Exception {
        // Throws JSONException if the app has not yet sent the notificationsetting object, so
        // callers first wait for settings.has("notificationsetting").
        return watch.settings.getJSONObject("notificationsetting").getString("message");
    }

    /** Pulls the layout down: its own refresh listener runs. */
    private static void pull(View layout) throws Exception {
        // Reads SwipeRefreshLayout's private listener field by reflection and calls onRefresh
        // directly, skipping touch handling. If the support library renamed the field, this would
        // fail with NoSuchFieldException.
        Field refresh = SwipeRefreshLayout.class.getDeclaredField("mListener");
        refresh.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) refresh.get(layout)).onRefresh();
    }

    @Test
    public void findListConnectBindAndSyncThenUnbindFromGeneral() throws Exception {
        host = new AppHost();
        app = host.app;
        assertEquals(FindDeviceActivity.class, signIn("walt").getClass());
        // With no watch in range, the search screen waits out its search and then moves on to the
        // device list.
        host.wait(10000);
        Activity list = host.next();
        // No watch in range: the list screen stays up with its hint; pulled down, it lists the one come in range.
        host.wait(1000);
        assertFalse(list.isFinishing());
        assertEquals(View.VISIBLE, list.findViewById(R.id.tvNotMac).getVisibility());
        WatchStandIn watch = host.watch(MAC);
        pull(list.findViewById(R.id.freshLayout));
        final ListView devices = (ListView) list.findViewById(R.id.lvDevice);
        // Waits for the first entry, then lets the search run its full time. That way the count of
        // exactly one is checked only after no more entries can arrive.
        host.await(() -> devices.getCount() > 0);
        host.wait(10000);
        assertEquals(View.GONE, list.findViewById(R.id.tvNotMac).getVisibility());
        assertEquals(1, devices.getCount());
        assertEquals(watch.name, AppHost.text(devices.getChildAt(0), R.id.tvName));
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        assertEquals(BindResultActivity.class, host.next().getClass());
        Activity success = host.next();
        assertEquals(BindSuccessActivity.class, success.getClass());
        // Tapped before its one-second timer fires, the screen opens the profile once.
        success.findViewById(R.id.btnSetPersion).performClick();
        host.wait(1000);
        // host.started() takes the profile intent. The null that follows shows that the timer did
        // not start a second one.
        Intent toSelf = host.started();
        assertNull(shadowOf(app).getNextStartedActivity());
        Activity self = host.start(toSelf);
        assertEquals(SelfInfoActivity.class, self.getClass());
        assertTrue(self.getIntent().getBooleanExtra("param1", false));
        // Binding is checked in three places: the watch records the account as bound, the profile
        // stores the MAC, and the SDK's DeviceManager knows the device. Unbinding below must clear
        // all three.
        assertEquals("walt", watch.boundKp);
        assertEquals(MAC, PersionUtis.persionData.getMacAdress());
        assertNotNull(DeviceManager.instance().getDeviceByAddr(MAC));

        Activity general = host.start(new Intent(app, GeneralActivity.class));
        general.findViewById(R.id.tvUnBind).performClick();
        host.confirm();
        assertEquals(FindDeviceActivity.class, host.next().getClass());
        assertEquals(null, watch.boundKp);
        assertEquals("", PersionUtis.persionData.getMacAdress());
        assertEquals(null, DeviceManager.instance().getDeviceByAddr(MAC));
    }

    @Test
    public void aWatchTooLowToBindIsRefusedAndLeftUnbound() throws Exception {
        WatchStandIn watch = watch(MAC);
        // A battery of 5 is below what the app accepts for binding. The bind screen shows error_46
        // and closes without binding.
        watch.battery = 5;
        signIn("walt");
        host.wait(10000);
        ListView devices = (ListView) host.next().findViewById(R.id.lvDevice);
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        final Activity bind = host.next();
        host.await(bind::isDestroyed);
        assertEquals(app.getString(R.string.error_46), host.toast());
        assertEquals(null, watch.boundKp);
        assertTrue(TextUtils.isEmpty(PersionUtis.persionData.getMacAdress()));
        // The screen's end drops the link and the device.
        host.await(() -> !DevConUtils.instance().isConnected());
        assertEquals(null, DeviceManager.instance().getDeviceByAddr(MAC));
    }

    @Test
    public void profileIsSavedUploadedAndReadBackAfterANewSignIn() throws Exception {
        WatchStandIn watch = watch(WATCHES[1]);
        Activity home = host.profile(host.bind(signIn("pia")));
        assertEquals(HomeActivity.class, home.getClass());
        // Home's daily backup done, the profile edited from home: leaving the form uploads it.
        host.await(() -> TimeProcess.getUploadTime().equals(PersionUtis.persionData.getUpLoadTime()));
        home.findViewById(R.id.tvPersionInfo).performClick();
        Activity self = host.next();
        self.findViewById(R.id.selfInfo_sex).performClick();
        WheelView wheel = (WheelView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.wheelview2);
        // WheelView has no public way to select an item, so its private selectItem is called with
        // index 1. The assertion below expects that choice to read back as female.
        Method scroll = WheelView.class.getDeclaredMethod("selectItem", int.class);
        scroll.setAccessible(true);
        scroll.invoke(wheel, 1);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.popConfirm).performClick();
        self.findViewById(R.id.sureBtn).performClick();
        host.await(self::isDestroyed);
        BodyData saved = PersionUtis.persionData.getBodyData();
        assertEquals("female", saved.getSex());
        String body = new Gson().toJson(saved);
        // cloudProfile returns "" on failure, so this keeps polling until the uploaded profile
        // really contains the new value.
        host.await(() -> cloudProfile("pia").contains("female"));
        // Vibration switched off on the home tab; the settings go to the cloud again.
        PersionUtis.persionData.setUpLoadTime("");
        home.findViewById(R.id.sbVibration).performClick();
        host.await(() -> TimeProcess.getUploadTime().equals(PersionUtis.persionData.getUpLoadTime()));

        // A new sign-in on a phone that kept nothing: binding the watch again brings the profile
        // and the settings back from the cloud.
        app.getSharedPreferences("sp_data", 0).edit().clear().commit();
        // Reloading from empty preferences gives the defaults: an empty sex and step counting off.
        // The binding that follows must restore both from the cloud.
        PersionUtis.getPersionData(app, "pia");
        assertEquals("", PersionUtis.persionData.getBodyData().getSex());
        assertFalse(PersionUtis.persionData.getSettingData().isStepcount());
        host.bind(host.start(new Intent(app, FindDeviceActivity.class)));
        assertEquals(body, new Gson().toJson(PersionUtis.persionData.getBodyData()));
        assertTrue(PersionUtis.persionData.getSettingData().isStepcount());
        // Vibration stays off, which proves that the settings were uploaded after the switch tap
        // and not only with the profile.
        assertFalse(PersionUtis.persionData.getSettingData().isVibrator());

        // Signed out, and in again on a phone that kept nothing: the profile comes back from the
        // cloud, so the user goes straight home.
        SdkFixture.signOut(app);
        app.getSharedPreferences("sp_data", 0).edit().clear().commit();
        assertEquals(HomeActivity.class, signIn("pia").getClass());
        assertEquals(body, new Gson().toJson(PersionUtis.persionData.getBodyData()));
    }

    /** The profile that the cloud keeps for user, read through the SDK. */
    private String cloudProfile(String user) throws Exception {
        // A one-slot array lets the anonymous callback hand its result back. While the slot is
        // null the await keeps waiting, and onFail sets "" so the wait always ends.
        final String[] kept = new String[1];
        // Reads a single key made from the package name, the user and a fixed suffix, which is
        // where the app keeps the profile.
        CloudManager.instance().kvGet(Collections.singletonList("com.alvenix.fiyta_" + user + "_100710011001"),
                new CallCloudCallback() {
                    @Override
                    public void onSuccess(String result) {
                        kept[0] = result;
                    }

                    @Override
                    public void onFail(int code) {
                        kept[0] = "";
                    }
                });
        host.await(() -> kept[0] != null);
        return kept[0];
    }

    @Test
    public void homeSyncsOnLinkUpSendsSwitchesSecondCityAndRefreshes() throws Exception {
        final WatchStandIn watch = watch(WATCHES[2]);
        // Setting the model changes the name the app shows. With A1002 and address ending 08:13,
        // home shows TIMEPIECE · 0813, while the A1001 watch in AppTest showed FIYTA · 0802.
        watch.deviceModel = "A1002";
        Activity home = host.profile(host.bind(signIn("hana")));
        final View page = ((HomeActivity) home).getSupportFragmentManager().getFragments().get(0).getView();
        // All three must hold before checking: the time sent, notification settings sent, and the
        // battery read back. The link-up sync runs these steps asynchronously.
        host.await(() -> watch.time != null && watch.settings.has("notificationsetting")
                && AppHost.text(page, R.id.tvPower).endsWith("80%"));
        assertEquals(app.getString(R.string.connection), AppHost.text(page, R.id.tvCon));
        assertEquals("TIMEPIECE · 0813", AppHost.text(page, R.id.tvDeviceName));
        assertEquals("off", messages(watch));

        // The link drops and comes back: the watch gets the time and settings again.
        watch.time = null;
        // New values let the reconnect be told apart: time is cleared and the battery changed, so
        // only a fresh sync can pass the next await.
        watch.battery = 64;
        AliBluetoothManager.instance().disconnect(watch.address);
        // Gives the app time to notice the drop and link up again before polling.
        host.wait(5000);
        host.await(() -> watch.time != null && AppHost.text(page, R.id.tvPower).endsWith("64%"));
        assertEquals(app.getString(R.string.connection), AppHost.text(page, R.id.tvCon));

        assertEquals("on", watch.settings.getString("stepcount"));
        page.findViewById(R.id.sbStep).performClick();
        host.await(() -> "off".equals(watch.settings.getString("stepcount")));
        assertEquals("on", watch.settings.getString("vibrator"));
        page.findViewById(R.id.sbVibration).performClick();
        host.await(() -> "off".equals(watch.settings.getString("vibrator")));
        // Message notices stay off after the step and vibration switches, so each switch changes
        // only its own key.
        assertEquals("off", messages(watch));

        // Second city: Tokyo (UTC+9) from a phone on UTC sets the watch's dual time 540 minutes ahead.
        page.findViewById(R.id.rlSecondCity).performClick();
        // The city picker is started for a result, so it is built separately with the same intent,
        // and its result is handed back to home through receiveResult.
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        SecondCityActivity cities = Robolectric.buildActivity(SecondCityActivity.class, pick.intent).setup().get();
        ((EditText) cities.findViewById(R.id.etSearch)).setText("东京");
        ListView list = (ListView) cities.findViewById(R.id.id_stickynavlayout_innerscrollview);
        list.getAdapter().getView(0, null, list).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvDelete).performClick();
        // Result code 1 is what the test forwards to home. The offset must then reach the watch as
        // minutes.
        assertEquals(1, shadowOf(cities).getResultCode());
        shadowOf(home).receiveResult(pick.intent, 1, shadowOf(cities).getResultIntent());
        host.await(() -> "540".equals(watch.settings.getString("dualtimeoffset")));
        assertEquals("东京", AppHost.text(page, R.id.tvSecondCity));
        assertEquals("off", messages(watch));

        // Pull to refresh: time, battery and the second city's offset go again.
        watch.time = null;
        watch.battery = 47;
        // The settings object is replaced with an empty one, so only a full resend can set
        // dualtimeoffset again. optString is used because getString would throw while the key is
        // missing.
        watch.settings = new JSONObject();
        pull(page.findViewById(R.id.srlHome));
        host.await(() -> watch.time != null && AppHost.text(page, R.id.tvPower).endsWith("47%")
                && "540".equals(watch.settings.optString("dualtimeoffset")));
    }

    @Test
    public void secondCityOffsetLeavesOutDaylightTimeNotInEffectToday() throws Exception {
        host = new AppHost();
        app = host.app;
        // The phone's zone is UTC+1 with daylight time only three months from now.
        int month = Calendar.getInstance().get(Calendar.MONTH);
        TimeZone phone = TimeZone.getDefault();
        // The raw offset is 3600000 ms, which is one hour. Daylight time runs from month+3 to
        // month+4, taken mod 12 so that, for example, October wraps to January, and never covers
        // today.
        TimeZone.setDefault(new SimpleTimeZone(3600000, "UTC+1", (month + 3) % 12, 1, 0, 0, (month + 4) % 12, 1, 0, 0));
        try {
            SecondCityActivity cities = Robolectric.buildActivity(SecondCityActivity.class).setup().get();
            ((EditText) cities.findViewById(R.id.etSearch)).setText("东京");
            ListView list = (ListView) cities.findViewById(R.id.id_stickynavlayout_innerscrollview);
            list.getAdapter().getView(0, null, list).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.tvDelete).performClick();
            // Tokyo's 540 minutes minus the phone's 60 gives 480. The daylight hour is not
            // subtracted because it is not in effect today.
            assertEquals(540 - 60, shadowOf(cities).getResultIntent().getIntExtra("param_city_time", 0));
        } finally {
            TimeZone.setDefault(phone);
        }
    }

    @Test
    public void movementShowsTodayWeekAndMonthFromTheWatchAndKeepsThem() throws Exception {
        final WatchStandIn watch = watch(WATCHES[3]);
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        Calendar date = Calendar.getInstance();
        String today = day.format(date.getTime());
        // Today's steps go in slot 0. Each of the six earlier days gets 100×d steps in slot 10,
        // where d counts days back from today.
        watch.stepsOn(today)[0] = 1200;
        int week = 1200;
        int month = 1200;
        for (int d = 1; d <= 6; d++) {
            date.add(Calendar.DAY_OF_MONTH, -1);
            watch.stepsOn(day.format(date.getTime()))[10] = 100 * d;
            // Only days on or after the week's start count, compared as yyyyMMdd strings. For
            // example, if today is the week's second day, only d=1 counts and the expected week
            // total is 1300.
            week += day.format(date.getTime()).compareTo(TimeProcess.getWeekStartTime().substring(0, 8)) >= 0 ? 100 * d : 0;
            // The month total is built the same way. For example, on the 3rd of the month, d=1 and
            // d=2 count, so 1200+100+200 gives 1500.
            month += day.format(date.getTime()).compareTo(TimeProcess.getMonthStartTime().substring(0, 8)) >= 0 ? 100 * d : 0;
        }
        HomeActivity home = (HomeActivity) host.profile(host.bind(signIn("mona")));
        BodyData body = PersionUtis.persionData.getBodyData();
        assertEquals("male 170 65 8000", body.getSex() + " " + body.getHeight() + " " + body.getWeight() + " " + body.getLevel());
        home.findViewById(R.id.movementTextView).performClick();
        final View page = ((HomeActivity) home).getSupportFragmentManager().getFragments().get(1).getView();
        // date is six days back after the loop, so this waits until the oldest synced day has been
        // stored for this user.
        host.await(() -> DataSupport.where("userId = ? and date = ?", "mona", day.format(date.getTime()))
                .findFirst(StepData.class) != null);
        assertEquals("1200", AppHost.text(page, R.id.tv_step));
        // The mileage and calorie figures for 1200 steps are checked against the profile asserted
        // just above: male, 170, 65.
        assertEquals("0.82", AppHost.text(page, R.id.tv_mileage));
        assertEquals("66", AppHost.text(page, R.id.tv_consume));
        page.findViewById(R.id.weekPaceTextView).performClick();
        assertEquals("" + week, AppHost.text(page, R.id.tv_step));
        page.findViewById(R.id.monthPaceTextView).performClick();
        assertEquals("" + month, AppHost.text(page, R.id.tv_step));
        // Walks forward from six days back to yesterday, checking that each stored day kept its
        // own count.
        for (int d = 6; d >= 1; d--, date.add(Calendar.DAY_OF_MONTH, 1)) {
            assertEquals(100 * d, DataSupport.where("userId = ? and date = ?", "mona", day.format(date.getTime()))
                    .findFirst(StepData.class).getStepNumber());
        }
        assertEquals(1200, DataSupport.where("userId = ? and date = ?", "mona", today).findFirst(StepData.class)
                .getStepNumber());
    }

    @Test
    public void theFirstHourlyStepsOfANewHourAreAddedToToday() throws Exception {
        host = new AppHost();
        app = host.app;
        // Loads the profile for a user named hours, so the step fields below belong to that
        // profile.
        PersionUtis.getPersionData(app, "hours");
        Time now = new Time();
        now.setToNow();
        String before = "";
        // One six-character block per hour already past today. At 10:00, for example, before holds
        // 60 characters, and after merging it must hold 66.
        for (int h = 0; h < now.hour; h++) {
            before += "000064";
        }
        // Marks the stored steps as today's, so the new hour's data is appended instead of
        // starting a new day.
        PersionUtis.persionData.setDateStep(TimeProcess.getTodayStartTime());
        PersionUtis.persionData.setDateStepValue(before);
        // getDealWithHourData returns true and appends the incoming step field's six characters to
        // today's string.
        assertTrue(new StepUtils().getDealWithHourData(app, "{\"content\":{\"step\":\"0000c8\"}}"));
        assertEquals(before + "0000c8", PersionUtis.persionData.getDateStepValue());
    }
}

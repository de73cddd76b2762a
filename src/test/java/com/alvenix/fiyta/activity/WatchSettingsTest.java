/*
 * Runs the watch settings screens and phone-notice forwarding end to end against a cloud service
 * started once per class and a watch at MAC. Before each test the SDK comes up, a user signs in,
 * and the watch connects and binds. Its address is then saved in the person data. After each test
 * both links drop and the SDK is reset as for a new process. The await helper idles the main
 * looper while polling, so the app's queued work and the watch's replies run in turn. One test
 * checks that switches and the hand-setting wheels reach the watch; the other checks that notices
 * are forwarded only for the kinds enabled in SettingData.
 */
package com.alvenix.fiyta.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.alvenix.fiyta.ActUtils.DevConUtils;
import com.alvenix.fiyta.ActUtils.SendDataUtils;
import com.alvenix.fiyta.R;
import com.alvenix.fiyta.application.BaseApplication;
import com.alvenix.fiyta.bean.SettingData;
import com.alvenix.fiyta.utils.PersionUtis;
import com.alvenix.fiyta.views.SwitchButton;
import com.alvenix.fiyta.wheelview.WheelView;
import com.yunos.cloudkit.SdkFixture;
import com.yunos.cloudkit.account.api.AccountManager;
import com.yunos.cloudkit.api.callback.BindingListener;
import com.yunos.cloudkit.devices.api.Device;
import com.yunos.cloudkit.devices.api.DeviceManager;
import com.yunos.cloudkit.devices.connection.bluetooth.AliBluetoothManager;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.cloud.CloudStandIn;
import standin.watch.WatchStandIn;

/** The watch's settings screens and the phone's notices, from a signed-in app with a bound, connected watch. */
@RunWith(RobolectricTestRunner.class)
public class WatchSettingsTest {
    private static final String MAC = "C0:FF:EE:00:08:01";
    /**
     * Collects the login and bind outcomes; its contents are also printed in await's timeout
     * message.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();
    private BaseApplication app;
    private WatchStandIn watch;

    @BeforeClass
    public static void cloud() throws Exception {
        CloudStandIn.start();
    }

    private void await(Callable<Boolean> done) throws Exception {
        // Polls done every 20 ms for up to 30 s and idles the main looper on each round so posted
        // work runs. Once the deadline passes, the assert fails with the events seen so far.
        for (long end = System.currentTimeMillis() + 30000; !done.call(); Thread.sleep(20)) {
            assertTrue("timed out, events " + events, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the app's send queue has nothing left for the watch. */
    private void sent() throws Exception {
        // Both checks are needed: an empty queue with isSending still true means the last item is
        // still being sent.
        await(() -> SendDataUtils.instance().sendDatas.isEmpty() && !SendDataUtils.instance().isSending);
    }

    /** As the app starts: the SDK with its push link, sign-in, and the watch connected and bound. */
    @Before
    public void boundConnectedWatch() throws Exception {
        app = (BaseApplication) RuntimeEnvironment.getApplication();
        SdkFixture.pushServices(app);
        // An error code of 00000 ends the wait; any other value keeps waiting until await times
        // out.
        await(() -> "00000".equals(app.sdkInitErrorCode));

        SdkFixture.signIn("carol", events);
        await(() -> events.contains("login"));
        // Loads the signed-in user's person data, so PersionUtis.persionData is set for the steps
        // below.
        PersionUtis.getPersionData(app, AccountManager.instance().getUserId());

        watch = WatchStandIn.install(MAC);
        DevConUtils.instance().connect(MAC);
        await(DevConUtils.instance()::isConnected);
        Device device = DeviceManager.instance().getDeviceByAddr(MAC);
        device.getDeviceBinder().bindDevice(device.getDefaultDeviceConnection(), new BindingListener() {
            public void onSuccess(int result) {
                events.add("bind " + result);
            }

            public void onFail(int code) {
                events.add("bind fail " + code);
            }
        });
        // A successful bind with result 0 adds bind 0; a failure adds bind fail and the wait ends
        // in a timeout.
        await(() -> events.contains("bind 0"));
        // Stores the bound watch's address with the user's person data and persists it.
        PersionUtis.persionData.setMacAdress(MAC);
        PersionUtis.savePersionData(app);
    }

    /** Ends the app's process: the links drop, and the SDK's singletons start anew as in a new process. */
    @After
    public void endProcess() throws Exception {
        // Both the app's connection and the Bluetooth manager's link are dropped before the SDK
        // reset, so the next test connects afresh.
        DevConUtils.instance().disconnectCon();
        AliBluetoothManager.instance().disconnect(MAC);
        SdkFixture.endProcess();
    }

    @Test
    public void settingScreensReachTheWatch() throws Exception {
        ActivityController<LostActivity> lost = Robolectric.buildActivity(LostActivity.class).setup();
        ((SwitchButton) lost.get().findViewById(R.id.sButtonRing)).setChecked(true);
        // Waits for the app to record the switch in SettingData before checking what the watch
        // holds.
        await(() -> PersionUtis.persionData.getSettingData().isMissphone());
        assertEquals("on", watch.settings.getString("linklost"));
        lost.pause().stop().destroy();

        ActivityController<NoticeActivity> notice = Robolectric.buildActivity(NoticeActivity.class).setup();
        ((SwitchButton) notice.get().findViewById(R.id.sButtonWx)).setChecked(true);
        await(() -> PersionUtis.persionData.getSettingData().isWechat());
        JSONObject notices = watch.settings.getJSONObject("notificationsetting");
        assertEquals("on", notices.getString("wechat"));
        // Turning on one app's notices also turns on the all flag, while untouched kinds such as
        // qq stay off.
        assertEquals("on", notices.getString("all"));
        assertEquals("off", notices.getString("qq"));
        // The linklost value set on the previous screen is still on after the notice screen's
        // update.
        assertEquals("on", watch.settings.getString("linklost"));
        notice.pause().stop().destroy();

        ActivityController<SetTimeActivity> time = Robolectric.buildActivity(SetTimeActivity.class).setup();
        // Opening the time screen stops the watch's hands before any wheel is set.
        await(() -> watch.handsStopped);
        ((WheelView) time.get().findViewById(R.id.wheelview1)).setCurrentItem(3);
        ((WheelView) time.get().findViewById(R.id.wheelview2)).setCurrentItem(45);
        ((WheelView) time.get().findViewById(R.id.wheelview3)).setCurrentItem(100);
        time.get().findViewById(R.id.tvConfirm).performClick();
        await(time.get()::isFinishing);
        // The wheel positions 3, 45 and 100 arrive as three-digit fields: 003, 045 and 100.
        assertEquals("003045100", watch.handsPosition);
        time.pause().stop().destroy();
        // Closing the screen lets the hands run again.
        await(() -> !watch.handsStopped);
    }

    @Test
    public void noticesReachTheWatchOnlyWhenEnabled() throws Exception {
        // Granted before the call broadcast below is sent.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        NotificationListener listener = Robolectric.setupService(NotificationListener.class);
        Notification wechat = new Notification.Builder(app, "chat").setContentTitle("Dan").setTicker("Dan: hi").build();
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Raises one of each notice (an app notification, an SMS broadcast and a ringing call from
        // 10086), then idles so they are handled.
        Runnable everything = () -> {
            listener.onNotificationPosted(new StatusBarNotification("com.tencent.mm", "com.tencent.mm", 1, null,
                    Process.myUid(), 0, wechat, Process.myUserHandle(), null, System.currentTimeMillis()));
            app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
            shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
            app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "10086"));
            shadowOf(Looper.getMainLooper()).idle();
        };

        everything.run();
        sent();
        // With every kind disabled, nothing reaches the watch.
        assertEquals("[]", watch.notifications.toString());

        // The same SettingData object the app reads, so enabling the three kinds takes effect
        // without a screen.
        SettingData settings = PersionUtis.persionData.getSettingData();
        settings.setWechat(true);
        settings.setMessage(true);
        settings.setCall(true);
        Thread.sleep(450); // the listener drops a second notice of one app within 400 ms
        everything.run();
        // Three notices, one per enabled kind, arrive in the order they were raised.
        await(() -> watch.notifications.size() == 3);
        sent();
        assertEquals("[{\"type\":\"wechat\",\"details\":\"add\"}, {\"type\":\"message\",\"details\":\"add\"}, "
                + "{\"type\":\"call\",\"details\":\"add\"}]", watch.notifications.toString());
    }
}

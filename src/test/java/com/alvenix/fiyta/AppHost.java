package com.alvenix.fiyta;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvenix.fiyta.ActUtils.DevConUtils;
import com.alvenix.fiyta.ActUtils.SendDataUtils;
import com.alvenix.fiyta.activity.BluetoothLeService;
import com.alvenix.fiyta.activity.StartActivity;
import com.alvenix.fiyta.application.BaseApplication;
import com.yunos.cloudkit.SdkFixture;
import com.yunos.cloudkit.account.api.AccountManager;
import com.yunos.cloudkit.cmns.CmnsBridgeService;
import com.yunos.cloudkit.devices.connection.bluetooth.AliBluetoothManager;
import com.yunos.cloudkit.devices.impl.DeviceManagerImpl;
import com.yunos.cloudkit.fota.UpdateService;
import com.yunos.cloudkit.fota.UpdateServiceManager;
import com.yunos.cloudkit.init.YunOSCloudKit;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.cloud.CloudStandIn;
import standin.watch.WatchStandIn;

/**
 * The app in Robolectric as Android runs it: its BaseApplication with the services that it binds,
 * the cloud stand-in, each screen that the app starts brought up in turn, and a new user's steps.
 * The start (AppStart) and the app's tests use it.
 */
public final class AppHost {
    /** The app, with the push services bindable before its own init binds them (as Android has them). */
    public static class App extends BaseApplication {
        @Override
        public void onCreate() {
            SdkFixture.pushServices(this);
            super.onCreate();
        }
    }

    public final BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
    public final CmnsBridgeService bridge;
    public Activity current;
    private final List<String> watches = new ArrayList<String>();
    /** The screens brought up and not yet destroyed. */
    private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
    /** The firmware update service of the last watch put in range. */
    public UpdateService updates;
    /** Hears each screen brought up. */
    public Consumer<Activity> onScreen = screen -> { };

    /** Brings the app up: the cloud stand-in, the services the SDK binds, the SDK's init. */
    @SuppressWarnings("unchecked")
    public AppHost() throws Exception {
        // The phone's clock shows the date (Robolectric's starts in 1970).
        SystemClock.setCurrentTimeMillis(new Date().getTime());
        // The phone has Bluetooth LE, switched on as the app asks of its user.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The phone's storage has room (Robolectric's reports none free).
        ShadowStatFs.registerStats(app.getFilesDir(), 100000, 100000, 100000);
        CloudStandIn.start();
        bridge = SdkFixture.pushServices(app);
        // The SDK's state is static: where an earlier test left it inited, this process inits it anew.
        if (fresh(YunOSCloudKit.class, null, "sdk_inited")) {
            fresh(YunOSCloudKit.class, null, "cmns_inited");
            fresh(DeviceManagerImpl.class, DeviceManagerImpl.instance(), "mInited");
            app.initSDK();
        }
        await(() -> !app.sdkInitErrorCode.equals("0000"));
        // Nobody is signed in to a new process (the SDK keeps which accounts are, in a static).
        Field signedIn = AccountManager.class.getDeclaredField("accountLoginState");
        signedIn.setAccessible(true);
        signedIn.set(null, AccountManager.AccountLoginState.None);
        // A process holds one application: the observers that earlier tests' applications left
        // in the SDK's device manager (static) go; this one's, registered last, stays.
        Field observers = DeviceManagerImpl.class.getDeclaredField("mObservers");
        observers.setAccessible(true);
        List<?> signedOut = ((Map<String, List<?>>) observers.get(DeviceManagerImpl.instance())).get("proxyDeviceChange");
        signedOut.subList(0, signedOut.size() - 1).clear();
    }

    /** Sets the flag back to false; whether it was true. */
    private static boolean fresh(Class<?> type, Object owner, String flag) throws Exception {
        Field field = type.getDeclaredField(flag);
        field.setAccessible(true);
        boolean was = field.getBoolean(owner);
        field.setBoolean(owner, false);
        return was;
    }

    /** Puts a watch in range; the firmware update and OTA services bind for it, as Android makes them. */
    public WatchStandIn watch(String address) {
        WatchStandIn watch = WatchStandIn.install(address);
        watches.add(watch.address);
        Intent bind = new Intent(UpdateServiceManager.UPDATE_SERVICE_ACTION).putExtra("address", address);
        updates = Robolectric.buildService(UpdateService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UpdateService.class),
                updates.onBind(bind));
        Intent ota = new Intent(app, BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(ota, ota.getComponent(),
                Robolectric.buildService(BluetoothLeService.class, ota).create().get().onBind(ota));
        return watch;
    }

    /** Ends the app's process: no watch stays linked; its singletons and event bus go with it. */
    public void stop() throws Exception {
        if (DevConUtils.instance != null) {
            DevConUtils.instance.setCycle(false);
        }
        for (String address : watches) {
            AliBluetoothManager.instance().disconnect(address);
        }
        newProcess();
        SdkFixture.endProcess();
    }

    /** The app's send queue, link helper and event bus start afresh, as in a new process. */
    public static void newProcess() {
        DevConUtils.instance = null;
        ReflectionHelpers.setStaticField(SendDataUtils.class, "instance", null);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }

    /** Runs the app (its clock at the wall clock's pace) until done. */
    public void await(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(20)) {
            destroyFinished();
            if (done.call()) {
                return;
            }
            assertTrue("timed out on " + (current == null ? null : current.getClass().getSimpleName()),
                    System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Lets the app's clock run on by ms at once (a splash, a scan). */
    public void wait(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        destroyFinished();
    }

    /** Destroys each screen that has finished, as Android does. */
    private void destroyFinished() {
        for (Iterator<ActivityController<?>> it = screens.iterator(); it.hasNext(); ) {
            ActivityController<?> screen = it.next();
            if (screen.get().isFinishing()) {
                it.remove();
                screen.pause().stop().destroy();
            }
        }
    }

    /** Starts the screen and makes it current. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T start(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        current = screen.get();
        onScreen.accept(current);
        return (T) current;
    }

    /** Waits for the next intent for a screen of the app and returns it; the system's are passed by. */
    public Intent started() throws Exception {
        final Intent[] started = new Intent[1];
        await(() -> {
            started[0] = shadowOf(app).getNextStartedActivity();
            return started[0] != null && started[0].getComponent() != null;
        });
        return started[0];
    }

    /** Waits for the next screen that the app starts, and brings it up. */
    public Activity next() throws Exception {
        return start(started());
    }

    /** The launcher's screen, and the one it leads to after its two seconds. */
    public Activity launch() throws Exception {
        start(new Intent(app, StartActivity.class));
        wait(2000);
        return next();
    }

    /** The welcome guide paged to its end and left: the sign-in screen. */
    public Activity guide(Activity welcome) throws Exception {
        ViewPager pages = welcome.findViewById(R.id.vp_guid_pics);
        pages.setCurrentItem(pages.getAdapter().getCount() - 1);
        onScreen.accept(welcome);
        welcome.findViewById(R.id.bt_guid_exp).performClick();
        return next();
    }

    /** Signs in on the sign-in screen with account (the account service's form); the form finishes. */
    public void signIn(Activity login, String account) throws Exception {
        login.findViewById(R.id.btnLogin).performClick();
        SdkFixture.submit(next(), account);
        current = login;
    }

    /** From the search screen: the list of watches, the first one bound; the profile form it leads to. */
    public Activity bind(Activity find) throws Exception {
        wait(10000);
        final Activity choose = next();
        final ListView devices = choose.findViewById(R.id.lvDevice);
        await(() -> devices.getCount() > 0);
        onScreen.accept(choose);
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        next();
        next();
        return next();
    }

    /** The profile form filled with each picker's first offer and confirmed: the screen it leads to. */
    public Activity profile(Activity form) throws Exception {
        for (int field : new int[] {R.id.selfInfo_sex, R.id.selfInfo_age, R.id.selfInfo_height,
                R.id.selfInfo_weight, R.id.selfInfo_goal}) {
            form.findViewById(field).performClick();
            shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.popConfirm).performClick();
        }
        onScreen.accept(form);
        form.findViewById(R.id.sureBtn).performClick();
        return next();
    }

    /** Confirms the dialog (PopSureDialog) last shown. */
    public void confirm() {
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tvDelete).performClick();
    }

    /** The text of the last toast shown, "" when none. */
    public String toast() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<String>();
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null) {
            texts(toast.getView() == null ? new TextView(app) : toast.getView(), texts);
        }
        return toast != null && toast.getView() == null ? ShadowToast.getTextOfLatestToast() : String.join(" ", texts);
    }

    /** The text of the view's TextView with this id. */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The texts that show on the screen, in order. */
    public static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE
                || view.isAttachedToWindow() && !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}

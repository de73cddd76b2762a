/*
 * Helpers that put the SDK into the states the tests need: push services bindable, signed in
 * through the form or directly through the session stores, fully initialised, the process ended,
 * and a watch connected. Several helpers reset static fields by reflection, so they depend on
 * those field names. initialized and forgetInit share the initializedHere flag, and await is the
 * polling loop that the other test classes use.
 */
package com.yunos.cloudkit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.callback.InitResultCallback;
import com.alibaba.sdk.android.openaccount.ui.ui.LoginActivity;
import com.alibaba.sdk.android.session.SessionStore;
import com.yunos.baseservice.cmns_client.client.CmnsService;
import com.yunos.cloudkit.account.OpenAccountManager;
import com.yunos.cloudkit.account.api.AccountManager;
import com.yunos.cloudkit.cmns.CmnsBridgeService;
import com.yunos.cloudkit.cmns.CmnsProxy;
import com.yunos.cloudkit.cmns.PushLinkTest;
import com.yunos.cloudkit.devices.api.BindType;
import com.yunos.cloudkit.devices.api.DeviceConnectListener;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.devices.api.DeviceManager;
import com.yunos.cloudkit.devices.impl.DeviceManagerImpl;
import com.yunos.cloudkit.init.CloudKitResultCallback;
import com.yunos.cloudkit.init.YunOSCloudKit;
import com.yunos.cloudkit.utils.SharedPreferencesUtil;

import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import standin.cloud.CloudStandIn;

/** The SDK as a signed-in app has it: the RPC plugin started, a session and a kp; a watch linked. */
public final class SdkFixture {
    /**
     * Only static helpers; never instantiated.
     */
    private SdkFixture() {
    }

    /** The services that CmnsProxy and the bridge bind, as Android would start them; returns the bridge. */
    public static CmnsBridgeService pushServices(Application app) {
        // Binding is wired by hand: each intent is registered with a service binder, so
        // bindService hands the SDK that binder, here one from a freshly set-up CmnsService.
        ComponentName cmns = new ComponentName(app, CmnsService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(cmns), cmns,
                Robolectric.setupService(CmnsService.class).onBind(new Intent().setComponent(cmns)));
        // The registered bridge intent carries both the component and an action equal to the class
        // name, matching how the bridge is bound.
        Intent bridgeIntent = new Intent(app, CmnsBridgeService.class).setAction(CmnsBridgeService.class.getName());
        CmnsBridgeService bridge = Robolectric.setupService(CmnsBridgeService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bridgeIntent, bridgeIntent.getComponent(),
                bridge.onBind(bridgeIntent));
        return bridge;
    }

    /** Signs in as account through the sign-in stand-in's form; events get "login" or "login fail CODE". */
    public static void signIn(String account, final List<String> events) {
        // The listener is set before the form opens, so the result of the later submit is recorded
        // in events.
        AccountManager.instance().setLoginListener(new AccountManager.LoginListener() {
            public void onLoginSuccess() {
                events.add("login");
            }

            public void onLoginFailed(int code, String msg) {
                events.add("login fail " + code);
            }
        });
        // showOpenAccountLogin starts the form from host; the intent it started is read from
        // host's shadow and used to build the LoginActivity, so the form gets that intent's
        // extras.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        OpenAccountManager.instance().showOpenAccountLogin(host);
        LoginActivity form = Robolectric.buildActivity(LoginActivity.class, shadowOf(host).getNextStartedActivity())
                .setup().get();
        submit(form, account);
    }

    /** Fills the one field of a stand-in's form (sign-in, feedback) with text and confirms it. */
    public static void submit(Activity form, String text) {
        // Expects the content view's first child to be a group whose child 0 is an EditText and
        // child 1 the confirm control; any other layout breaks the casts.
        ViewGroup fields = (ViewGroup) ((ViewGroup) form.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) fields.getChildAt(0)).setText(text);
        fields.getChildAt(1).performClick();
    }

    /**
     * Signs account in without the form: starts the cloud, starts both inits without awaiting
     * them, opens sessions in the "taobao" and "openaccount" stores, and makes account active with
     * kp "kp-" plus the name. Calling it again with another account switches the signed-in user,
     * as CloudApiTest does.
     */
    public static void signedIn(Application app, String account) throws Exception {
        CloudStandIn.start();
        YunOSCloudKit.asyncInit(app, null, null);
        AlibabaSDK.setProperty("CloudKit", "YunOSConfig", "as YunOSCloudKit.asyncInit sets it");
        AlibabaSDK.asyncInit(app, new InitResultCallback() {
            public void onSuccess() {
            }

            public void onFailure(int code, String msg) {
                // A failed init throws an AssertionError on whichever thread delivers the
                // callback.
                throw new AssertionError(msg);
            }
        });
        new SessionStore(app, "taobao").signIn(account);
        new SessionStore(app, "openaccount").signIn(account);
        SharedPreferencesUtil.addAccount(account);
        SharedPreferencesUtil.setActiveAccount(account);
        SharedPreferencesUtil.setKp("kp-" + account);
    }

    /**
     * The whole SDK init (what hasInit guards), without the push link: its bridge service does not
     * bind. Undo with forgetInit, as other tests init the SDK themselves.
     */
    public static void initialized(Application app) throws Exception {
        // The bridge is made unbindable on every call, even when init has already happened, so no
        // push link forms through this helper.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, CmnsBridgeService.class));
        // When init has already happened, initializedHere is left as it was, so forgetInit resets
        // only an init this helper did itself.
        if (YunOSCloudKit.hasInit("SdkFixture")) {
            return;
        }
        // A one-element array lets the callback set a flag that the lambda below can read.
        final boolean[] inited = new boolean[1];
        YunOSCloudKit.asyncInit(app, new YunOSCloudKit.CloudKitInitResultCallback() {
            public void onSuccess() {
                inited[0] = true;
            }

            public void onFailure(String msg, int code) {
                throw new AssertionError(msg);
            }
        }, new CloudKitResultCallback() {
            public void onSuccess() {
            }

            public void onFailure(String msg, int code) {
            }
        });
        await(() -> inited[0]);
        initializedHere = true;
    }

    private static boolean initializedHere;

    /**
     * Clears sdk_inited only after this helper's own init, leaving alone an init that a test ran
     * itself.
     */
    public static void forgetInit() throws Exception {
        if (initializedHere) {
            ReflectionHelpers.setStaticField(YunOSCloudKit.class, "sdk_inited", false);
            initializedHere = false;
        }
    }

    /**
     * Ends the app's process as far as the SDK goes: the push link drops and the SDK's singletons
     * start anew, as a new process finds them (after a test that ran the app's own init).
     */
    public static void endProcess() throws Exception {
        // Drops the link, clears both init flags and nulls the two singletons, so the next
        // instance lookups build new ones.
        new PushLinkTest().dropLink();
        ReflectionHelpers.setStaticField(YunOSCloudKit.class, "sdk_inited", false);
        ReflectionHelpers.setStaticField(YunOSCloudKit.class, "cmns_inited", false);
        ReflectionHelpers.setStaticField(DeviceManagerImpl.class, "sInstance", null);
        ReflectionHelpers.setStaticField(CmnsProxy.class, "sInstance", null);
    }

    public static void signOut(Application app) {
        new SessionStore(app, "taobao").signOut();
        new SessionStore(app, "openaccount").signOut();
    }

    /**
     * Adds the watch as BINDER_BLE, connects with a listener that ignores every event, and returns
     * once isConnected is true, waiting up to 20 seconds.
     */
    public static DeviceConnection connect(String mac) throws Exception {
        final DeviceConnection conn = DeviceManager.instance().addDevice(mac, BindType.BINDER_BLE).getDefaultDeviceConnection();
        conn.connectToDevice(new DeviceConnectListener() {
            public void onConnected(DeviceConnection c, int auth) {
            }

            public void onConnecting(DeviceConnection c) {
            }

            public void onDisconnected(DeviceConnection c) {
            }
        });
        await(conn::isConnected);
        return conn;
    }

    /**
     * Polls every 10 ms for up to 20 seconds, idling the main looper between checks.
     */
    public static void await(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !done.call(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

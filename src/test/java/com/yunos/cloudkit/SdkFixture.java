package com.yunos.cloudkit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.alibaba.sdk.android.session.SessionStore;
import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.callback.InitResultCallback;
import com.yunos.cloudkit.cmns.CmnsBridgeService;
import com.yunos.cloudkit.devices.api.BindType;
import com.yunos.cloudkit.devices.api.DeviceConnectListener;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.devices.api.DeviceManager;
import com.yunos.cloudkit.init.CloudKitResultCallback;
import com.yunos.cloudkit.init.YunOSCloudKit;
import com.yunos.cloudkit.utils.SharedPreferencesUtil;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import standin.cloud.CloudStandIn;

/** The SDK as a signed-in app has it: the RPC plugin started, a session and a kp; a watch linked. */
public final class SdkFixture {
    private SdkFixture() {
    }

    public static void signedIn(Application app, String account) throws Exception {
        CloudStandIn.start();
        YunOSCloudKit.asyncInit(app, null, null);
        AlibabaSDK.setProperty("CloudKit", "YunOSConfig", "as YunOSCloudKit.asyncInit sets it");
        AlibabaSDK.asyncInit(app, new InitResultCallback() {
            public void onSuccess() {
            }

            public void onFailure(int code, String msg) {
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
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, CmnsBridgeService.class));
        if (YunOSCloudKit.hasInit("SdkFixture")) {
            return;
        }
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

    public static void forgetInit() throws Exception {
        if (initializedHere) {
            Field inited = YunOSCloudKit.class.getDeclaredField("sdk_inited");
            inited.setAccessible(true);
            inited.setBoolean(null, false);
            initializedHere = false;
        }
    }

    public static void signOut(Application app) {
        new SessionStore(app, "taobao").signOut();
        new SessionStore(app, "openaccount").signOut();
    }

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

    public static void await(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !done.call(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

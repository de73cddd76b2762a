package com.alvenix.fiyta.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.openaccount.ui.ui.LoginActivity;
import com.alipay.sdk.app.PayTask;
import com.alvenix.fiyta.ActUtils.DevConUtils;
import com.alvenix.fiyta.ActUtils.WsUtils;
import com.alvenix.fiyta.R;
import com.alvenix.fiyta.activity.HomeActivity;
import com.alvenix.fiyta.application.BaseApplication;
import com.alvenix.fiyta.bean.OrderData;
import com.alvenix.fiyta.utils.PersionUtis;
import com.elterix.business.common.SnowballService;
import com.elterix.business.common.WalletServiceProvider;
import com.yunos.baseservice.cmns_client.client.CmnsService;
import com.yunos.cloudkit.account.OpenAccountManager;
import com.yunos.cloudkit.account.api.AccountManager;
import com.yunos.cloudkit.api.callback.BindingListener;
import com.yunos.cloudkit.cmns.CmnsBridgeService;
import com.yunos.cloudkit.cmns.PushLinkTest;
import com.yunos.cloudkit.devices.api.BindType;
import com.yunos.cloudkit.devices.api.Device;
import com.yunos.cloudkit.devices.api.DeviceManager;
import com.yunos.cloudkit.devices.connection.bluetooth.AliBluetoothManager;
import com.yunos.cloudkit.fota.UpdateService;
import com.yunos.cloudkit.fota.UpdateServiceManager;
import com.yunos.cloudkit.init.YunOSCloudKit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import standin.cloud.CloudStandIn;
import standin.watch.WatchStandIn;

/** The transit-card jobs from the cards tab, signed in with a bound, connected watch. */
@RunWith(RobolectricTestRunner.class)
public class CardFragmentTest {
    private static final AtomicInteger WATCHES = new AtomicInteger();
    private static final String SZ = "535A542E57414C4C45542E454E56";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new CopyOnWriteArrayList<String>();
    private WatchStandIn watch;
    private HomeActivity home;

    static void await(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; !done.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The text of the app's last toast. */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? "" : ((TextView) toast.getView().findViewById(R.id.toastext)).getText().toString();
    }

    @Before
    public void signInBindAndConnect() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        if (WATCHES.get() == 0) {
            offer();
        }
        ComponentName cmns = new ComponentName(app, CmnsService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(cmns), cmns,
                Robolectric.setupService(CmnsService.class).onBind(new Intent().setComponent(cmns)));
        Intent bridge = new Intent(app, CmnsBridgeService.class).setAction(CmnsBridgeService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bridge, bridge.getComponent(),
                Robolectric.setupService(CmnsBridgeService.class).onBind(bridge));
        String mac = String.format("C0:FF:EE:00:09:%02X", WATCHES.incrementAndGet());
        Intent update = new Intent(UpdateServiceManager.UPDATE_SERVICE_ACTION).putExtra("address", mac);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UpdateService.class),
                Robolectric.buildService(UpdateService.class, update).create().get().onBind(update));
        // The app's own init (BaseApplication.onCreate) binds them once the main looper runs.
        await(() -> ((BaseApplication) app).sdkInitErrorCode.equals("00000"));
        AccountManager.setInstanceType(AccountManager.AccountType.OpenAccount);
        AccountManager.instance().setLoginListener(new AccountManager.LoginListener() {
            public void onLoginSuccess() {
                events.add("login");
            }

            public void onLoginFailed(int code, String msg) {
                events.add("login fail " + code);
            }
        });
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        OpenAccountManager.instance().showOpenAccountLogin(host);
        LoginActivity form = Robolectric.buildActivity(LoginActivity.class, shadowOf(host).getNextStartedActivity())
                .setup().get();
        ViewGroup fields = (ViewGroup) ((ViewGroup) form.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) fields.getChildAt(0)).setText("rider");
        fields.getChildAt(1).performClick();
        await(() -> events.contains("login"));

        watch = WatchStandIn.install(mac);
        DevConUtils.instance().connect(mac);
        await(() -> DevConUtils.instance().isConnected());
        Device device = DeviceManager.instance().getDeviceByAddr(mac);
        device.getDeviceBinder().bindDevice(device.getDefaultDeviceConnection(), new BindingListener() {
            public void onSuccess(int result) {
                events.add("bind " + result);
            }

            public void onFail(int code) {
                events.add("bind fail " + code);
            }
        });
        await(() -> events.contains("bind 0"));
        PersionUtis.getPersionData(app, AccountManager.instance().getUserId()).setMacAdress(mac);
        PersionUtis.savePersionData(app);
        PayTask.answerPaid(false);
    }

    @After
    public void disconnect() {
        new PushLinkTest().dropLink();
        // The next app's own init runs in full, as in a new process.
        ReflectionHelpers.setStaticField(YunOSCloudKit.class, "sdk_inited", false);
        if (watch != null) {
            AliBluetoothManager.instance().disconnect(watch.address);
        }
    }

    /** The operator's offer (the first entry counts): adding cards open to the harness's watches. */
    private static void offer() throws Exception {
        JSONArray macs = new JSONArray();
        for (int i = 1; i <= 64; i++) {
            macs.put(String.format("C0:FF:EE:00:09:%02X", i));
        }
        JSONObject model = new JSONObject().put("status", "disable").put("enablelist", macs);
        JSONArray inner = new JSONArray().put(new JSONObject().put("value", new JSONObject().put("A1001", model).toString()));
        CloudStandIn.start().idc.addBiz("S00000000002", inner.toString());
    }

    private ListView cardsTab() throws Exception {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        await(() -> home.getOpenCardsStatus() != 2);
        home.findViewById(R.id.cardTextView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView cards = (ListView) home.findViewById(R.id.lvCards);
        await(() -> PersionUtis.persionData.getCardDatas().size() == cards.getAdapter().getCount() - 1
                && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()));
        return cards;
    }

    private static View row(android.widget.AdapterView<?> list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static <T extends Activity> T started(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private WalletServiceProvider wallet() {
        return SnowballService.getInstance(app).getWalletServiceProvider();
    }

    /** A paid order in the order system, through the app's own order call and the payment. */
    private OrderData paidOrder(String payType, int cents, String cardNo) throws Exception {
        String cplc = WsUtils.getCplc(app, SZ);
        OrderData order = WsUtils.getOrder(app, "phone", SZ, cents, cplc, "2", cardNo, payType, "0");
        PayTask.answerPaid(true);
        assertEquals("9000", new PayTask(null).payV2(order.getSignedData(), true).get("resultStatus"));
        PayTask.answerPaid(false);
        return order;
    }

    private String token(OrderData order) {
        return "sp_id=YOUR_SP_ID&device_id=" + WsUtils.getCplc(app, SZ) + "&biz_serial_no=" + order.getSnbOrderNo();
    }

    /** The card as the wallet reads it from the watch. */
    private JSONObject card() throws Exception {
        return new JSONObject(new JSONObject(wallet().cardQuery("{\"instance_id\":\"" + SZ + "\"}")).getString("data"));
    }

    /** A card opened before (not the default one), topped up with cents; returns its number. */
    private String cardOnWatch(int cents) throws Exception {
        wallet().appletManage("{\"instance_id\":\"" + SZ + "\",\"category\":\"loadinstall\"}");
        wallet().issueCard(new JSONObject().put("category", "loadinstall").put("instance_id", SZ)
                .put("token", token(paidOrder("1", 2000, ""))).toString());
        String number = card().getString("card_number");
        if (cents > 0) {
            wallet().cardTopup(new JSONObject().put("instance_id", SZ).put("token", token(paidOrder("2", cents, number)))
                    .toString());
        }
        return number;
    }

    @Test
    public void cardsTabListsCardWithNumberBalanceAndDefaultMark_setDefault() throws Exception {
        String number = cardOnWatch(1250);
        ListView cards = cardsTab();
        await(() -> text(row(cards, 0), R.id.tvBusNO).contains(number));
        View card = row(cards, 0);
        assertEquals("¥12.50", text(card, R.id.tvMoney));
        assertEquals(home.getString(R.string.set_default), text(card, R.id.tvDefault));
        card.findViewById(R.id.tvDefault).performClick();
        await(() -> text(row(cards, 0), R.id.tvDefault).equals(home.getString(R.string.default_card)));
        assertEquals(home.getString(R.string.set_default_bus_card_success), toast());
        assertEquals("1", card().getString("activation_status"));
    }
}

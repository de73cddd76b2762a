/*
 * Exercises the transit-card flows reached from the home screen's cards tab. These cover listing
 * and defaulting a card, adding one with terms and payment, topping up within a balance limit,
 * card details and deletion, and exception-order refunds, along with refusal without Bluetooth or
 * network and city selection. Each test starts a fresh process, signs in, connects and binds a new
 * watch, stores its address, and sets the payment answer to unpaid. Cards are put on the watch
 * through the wallet provider using orders paid through the app's own order call; the UI is then
 * driven and its state checked against what the wallet reads back.
 */
package com.alvenix.fiyta.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.alvenix.fiyta.ActUtils.DevConUtils;
import com.alvenix.fiyta.ActUtils.WsUtils;
import com.alvenix.fiyta.AppHost;
import com.alvenix.fiyta.R;
import com.alvenix.fiyta.activity.BusCardDetailsActivity;
import com.alvenix.fiyta.activity.BusCardInfoActivity;
import com.alvenix.fiyta.activity.BusCardOpenActivity;
import com.alvenix.fiyta.activity.BusCardOpenCityActivity;
import com.alvenix.fiyta.activity.BusCardOpenSuccessActivity;
import com.alvenix.fiyta.activity.BusCardRechargeActivity;
import com.alvenix.fiyta.activity.ExceptionOrderActivity;
import com.alvenix.fiyta.activity.HomeActivity;
import com.alvenix.fiyta.activity.OpenProtocolActivity;
import com.alvenix.fiyta.activity.SelectOpenCityActivity;
import com.alvenix.fiyta.bean.OrderData;
import com.alvenix.fiyta.utils.PersionUtis;
import com.elterix.business.common.SnowballService;
import com.elterix.business.common.WalletServiceProvider;
import com.yunos.cloudkit.SdkFixture;
import com.yunos.cloudkit.account.api.AccountManager;
import com.yunos.cloudkit.api.callback.BindingListener;
import com.yunos.cloudkit.devices.api.Device;
import com.yunos.cloudkit.devices.api.DeviceManager;
import com.yunos.cloudkit.devices.connection.bluetooth.AliBluetoothManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import standin.cloud.CloudStandIn;
import standin.watch.WatchStandIn;

/** The transit-card jobs from the cards tab, signed in with a bound, connected watch. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.App.class)
public class CardFragmentTest {
    /**
     * Counts watches across tests so each one gets a new address; zero also means the offer has
     * not been published yet.
     */
    private static final AtomicInteger WATCHES = new AtomicInteger();
    /**
     * The instance id used for every wallet and order call in this class.
     */
    private static final String SZ = "535A542E57414C4C45542E454E56";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new CopyOnWriteArrayList<String>();
    private WatchStandIn watch;
    @Rule
    public final TestName test = new TestName();
    private AppHost host;
    private HomeActivity home;

    @Before
    public void signInBindAndConnect() throws Exception {
        // Resets process-wide state before the host is built, so nothing carries over from the
        // previous test.
        AppHost.newProcess();
        host = new AppHost();
        host.await(() -> host.app.sdkInitErrorCode.equals("00000"));
        if (WATCHES.get() == 0) {
            offer();
        }
        AccountManager.setInstanceType(AccountManager.AccountType.OpenAccount);
        SdkFixture.signIn("rider", events);
        host.await(() -> !events.isEmpty());
        // Requires exactly one login event; a failure or a duplicate event would show up here.
        assertEquals("[login]", events.toString());
        // A watch off the offer's list for the test of the closed offer.
        watch = host.watch(String.format("C0:FF:EE:00:%s:%02X",
                test.getMethodName().startsWith("offerClosed") ? "0A" : "09", WATCHES.incrementAndGet()));
        DevConUtils.instance().connect(watch.address);
        host.await(() -> DevConUtils.instance().isConnected());
        Device device = DeviceManager.instance().getDeviceByAddr(watch.address);
        device.getDeviceBinder().bindDevice(device.getDefaultDeviceConnection(), new BindingListener() {
            public void onSuccess(int result) {
                events.add("bind " + result);
            }

            public void onFail(int code) {
                events.add("bind fail " + code);
            }
        });
        host.await(() -> events.contains("bind 0"));
        // Stores the bound watch's address with the signed-in user's data.
        PersionUtis.getPersionData(app, AccountManager.instance().getUserId()).setMacAdress(watch.address);
        PersionUtis.savePersionData(app);
        // Payments are answered unpaid by default; tests that need a paid order turn this on.
        PayTask.answerPaid(false);
    }

    @After
    public void endProcess() throws Exception {
        // The null checks let teardown run even when setup failed before assigning the watch or
        // host.
        if (watch != null) {
            AliBluetoothManager.instance().disconnect(watch.address);
        }
        if (host != null) {
            host.stop();
        }
    }

    /** The operator's offer (the first entry counts): adding cards open to the harness's watches. */
    private static void offer() throws Exception {
        JSONArray macs = new JSONArray();
        // Lists 64 addresses with segment 09, so the third watch of a run, C0:FF:EE:00:09:03, is
        // listed. The closed-offer test's 0A addresses never are, as long as no more than 64
        // watches are created.
        for (int i = 1; i <= 64; i++) {
            macs.put(String.format("C0:FF:EE:00:09:%02X", i));
        }
        // The model is serialized into a string value nested inside a one-entry array, which is
        // the shape the biz entry is stored in.
        JSONObject model = new JSONObject().put("status", "disable").put("enablelist", macs);
        JSONArray inner = new JSONArray().put(new JSONObject().put("value", new JSONObject().put("A1001", model).toString()));
        // Published once, before the first sign-in of the run.
        CloudStandIn.start().idc.addBiz("S00000000002", inner.toString());
    }

    private ListView cardsTab() throws Exception {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Waits until the open-cards status is anything but 2 before opening the tab.
        host.await(() -> home.getOpenCardsStatus() != 2);
        home.findViewById(R.id.cardTextView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView cards = (ListView) home.findViewById(R.id.lvCards);
        // The list holds one row per stored card plus a footer row, hence the count of rows minus
        // 1. The wait also requires the latest dialog, if any, to be hidden.
        host.await(() -> PersionUtis.persionData.getCardDatas().size() == cards.getAdapter().getCount() - 1
                && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()));
        return cards;
    }

    private static View row(android.widget.AdapterView<?> list, int i) {
        // Builds a fresh row view from the adapter instead of reading the one on screen, so it
        // reflects the adapter's current data.
        return list.getAdapter().getView(i, null, list);
    }

    private static <T extends Activity> T started(Activity from, Class<T> screen) {
        // Takes the next started intent, checks that it targets the given screen, and builds that
        // activity from it so the flow can continue there.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private WalletServiceProvider wallet() {
        return SnowballService.getInstance(app).getWalletServiceProvider();
    }

    /** A paid order in the order system, through the app's own order call and the payment. */
    private OrderData paidOrder(String payType, int cents, String cardNo) throws Exception {
        // The order is tied to the watch through the value getCplc reads for this instance.
        String cplc = WsUtils.getCplc(app, SZ);
        OrderData order = WsUtils.getOrder(app, "phone", SZ, cents, cplc, "2", cardNo, payType, "0");
        PayTask.answerPaid(true);
        // A paid answer must yield result status 9000; the answer is reset to unpaid right after,
        // so later clicks start unpaid again.
        assertEquals("9000", new PayTask(null).payV2(order.getSignedData(), true).get("resultStatus"));
        PayTask.answerPaid(false);
        return order;
    }

    private String token(OrderData order) {
        // The token carries the watch's id and the order's serial number, tying the wallet action
        // to that paid order.
        return "sp_id=YOUR_SP_ID&device_id=" + WsUtils.getCplc(app, SZ) + "&biz_serial_no=" + order.getSnbOrderNo();
    }

    /** The card as the wallet reads it from the watch. */
    private JSONObject card() throws Exception {
        // The wallet answers with JSON whose data field is itself a JSON string, hence two parses.
        return new JSONObject(new JSONObject(wallet().cardQuery("{\"instance_id\":\"" + SZ + "\"}")).getString("data"));
    }

    /** A card opened before (not the default one), topped up with cents; returns its number. */
    private String cardOnWatch(int cents) throws Exception {
        // Installs the applet, then issues the card with a paid order of pay type 1 for 2000
        // cents.
        wallet().appletManage("{\"instance_id\":\"" + SZ + "\",\"category\":\"loadinstall\"}");
        wallet().issueCard(new JSONObject().put("category", "loadinstall").put("instance_id", SZ)
                .put("token", token(paidOrder("1", 2000, ""))).toString());
        String number = card().getString("card_number");
        // A top-up of 0 cents skips the second order and leaves the card with no balance.
        if (cents > 0) {
            wallet().cardTopup(new JSONObject().put("instance_id", SZ).put("token", token(paidOrder("2", cents, number)))
                    .toString());
        }
        return number;
    }

    @Test
    public void offerClosedForThisWatch_cardsTabSaysCardsNotOpen() throws Exception {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        host.await(() -> home.getOpenCardsStatus() != 2);
        // For a watch off the offer's list the status settles at 0, and opening the tab shows the
        // cards-not-open dialog.
        assertEquals(0, home.getOpenCardsStatus());
        home.findViewById(R.id.cardTextView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.card_not_open_content),
                AppHost.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tvContent));
    }

    @Test
    public void cardsTabListsCardWithNumberBalanceAndDefaultMark_setDefault() throws Exception {
        String number = cardOnWatch(1250);
        ListView cards = cardsTab();
        host.await(() -> AppHost.text(row(cards, 0), R.id.tvBusNO).contains(number));
        View card = row(cards, 0);
        // 1250 cents show as ¥12.50.
        assertEquals("¥12.50", AppHost.text(card, R.id.tvMoney));
        assertEquals(home.getString(R.string.set_default), AppHost.text(card, R.id.tvDefault));
        card.findViewById(R.id.tvDefault).performClick();
        // A toast confirms the new default; after it, both the row mark and the wallet's
        // activation status change.
        host.await(() -> host.toast().equals(home.getString(R.string.set_default_bus_card_success)));
        assertEquals(home.getString(R.string.default_card), AppHost.text(row(cards, 0), R.id.tvDefault));
        assertEquals("1", card().getString("activation_status"));
    }

    @Test
    public void addCard_citiesWithFees_termsFirstTime_unpaidStops_paidIssuesAndOpensTopUp() throws Exception {
        ListView cards = cardsTab();
        // The last row is the footer holding the add-card entry.
        row(cards, cards.getAdapter().getCount() - 1).findViewById(R.id.llAddBusCard).performClick();
        BusCardOpenCityActivity cities = started(home, BusCardOpenCityActivity.class);
        GridView grid = (GridView) cities.findViewById(R.id.gvCity);
        host.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        row(grid, 0).findViewById(R.id.tvRecharge).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(cities).getNextStartedActivityForResult();
        shadowOf(cities).getNextStartedActivity();
        OpenProtocolActivity terms = Robolectric.buildActivity(OpenProtocolActivity.class, asked.intent).setup().get();
        terms.findViewById(R.id.tvSure).performClick();
        // The terms screen's result is fed back to the city screen here, which lets it go on to
        // the open screen.
        shadowOf(cities).receiveResult(asked.intent, shadowOf(terms).getResultCode(), shadowOf(terms).getResultIntent());
        BusCardOpenActivity open = started(cities, BusCardOpenActivity.class);
        // The shown fee of 20.00 matches the 2000 cents of the issuing order.
        assertTrue(AppHost.text(open.getWindow().getDecorView(), R.id.tvMoney).contains("20.00"));

        open.findViewById(R.id.btnOpenCard).performClick();
        // With the unpaid answer the button comes back and a failure toast shows; install_status
        // reads 1 afterwards.
        host.await(() -> open.findViewById(R.id.btnOpenCard).getVisibility() == View.VISIBLE);
        assertEquals(open.getString(R.string.pay_result_fail), host.toast());
        assertEquals("1", card().getString("install_status"));

        // With a paid answer, the same button issues the card and opens top-up for the new card
        // number, marked as just opened.
        PayTask.answerPaid(true);
        open.findViewById(R.id.btnOpenCard).performClick();
        host.await(() -> shadowOf(open).peekNextStartedActivity() != null);
        Intent topUp = shadowOf(open).getNextStartedActivity();
        assertEquals(BusCardRechargeActivity.class.getName(), topUp.getComponent().getClassName());
        assertEquals(card().getString("card_number"), topUp.getStringExtra("card_number"));
        assertTrue(topUp.getBooleanExtra("isOpen", false));
        assertEquals("1", card().getString("activation_status"));
    }

    @Test
    public void topUp_overLimitRefused_paidRaisesBalanceAndShowsSuccess() throws Exception {
        String number = cardOnWatch(99000);
        ListView cards = cardsTab();
        host.await(() -> AppHost.text(row(cards, 0), R.id.tvBusNO).contains(number));
        row(cards, 0).findViewById(R.id.tvRecharge).performClick();
        BusCardRechargeActivity recharge = started(home, BusCardRechargeActivity.class);
        GridView amounts = (GridView) recharge.findViewById(R.id.gvRecharge);
        // Waits for the four amount options to load.
        host.await(() -> amounts.getAdapter().getCount() == 4);
        row(amounts, 1).findViewById(R.id.tvRecharge).performClick(); // 20: 990 + 20 > 1000
        recharge.findViewById(R.id.btnRecharge).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The over-limit choice is refused with a toast before any payment.
        assertEquals(recharge.getString(R.string.bus_card_over_balance_toast), host.toast());

        row(amounts, 0).findViewById(R.id.tvRecharge).performClick(); // 10
        PayTask.answerPaid(true);
        recharge.findViewById(R.id.btnRecharge).performClick();
        host.await(() -> shadowOf(recharge).peekNextStartedActivity() != null);
        started(recharge, BusCardOpenSuccessActivity.class);
        // 99000 plus 1000 cents gives 100000, which reaches the limit exactly and is accepted;
        // both the wallet and the stored card data show it.
        assertEquals("100000", card().getString("balance"));
        assertEquals("100000", PersionUtis.persionData.getCardDatas().get(0).getBalance());
    }

    @Test
    public void cardInfo_detailsListTopUpAndDefault_deleteAfterConfirm() throws Exception {
        String number = cardOnWatch(500);
        ListView cards = cardsTab();
        host.await(() -> AppHost.text(row(cards, 0), R.id.tvBusNO).contains(number));
        // Clicking the row opens the card info; the intent is peeked, not taken, so that a second
        // info screen can be built from it later.
        cards.performItemClick(row(cards, 0), 0, 0);
        Intent infoIntent = shadowOf(home).peekNextStartedActivity();
        BusCardInfoActivity info = started(home, BusCardInfoActivity.class);

        info.findViewById(R.id.tvDetails).performClick();
        BusCardDetailsActivity details = started(info, BusCardDetailsActivity.class);
        ListView list = (ListView) details.findViewById(R.id.lvCardDetails);
        host.await(() -> list.getAdapter().getCount() == 1);
        assertEquals(details.getString(R.string.recharge), AppHost.text(row(list, 0), R.id.tvStatus));
        // The single detail is the 500-cent top-up, shown as 5 in the money format.
        assertEquals(String.format(details.getString(R.string.money), 5f), AppHost.text(row(list, 0), R.id.tvMoney));

        info.findViewById(R.id.tvRecharge).performClick();
        assertEquals(number, shadowOf(info).getNextStartedActivity().getStringExtra("card_number"));

        info.findViewById(R.id.btDefault).performClick();
        // Setting the default from the info screen closes it.
        host.await(info::isFinishing);
        assertEquals("1", card().getString("activation_status"));

        // The first info screen has finished, so deletion runs from a second one built from the
        // same intent.
        BusCardInfoActivity again = Robolectric.buildActivity(BusCardInfoActivity.class, infoIntent).setup().get();
        again.findViewById(R.id.btDelete).performClick();
        // Delete asks for confirmation first; the card list is empty only after it is confirmed.
        host.confirm();
        host.await(again::isFinishing);
        assertTrue(wallet().cardListQuery().contains("[]"));
    }

    @Test
    public void exceptionOrders_listedWithRefund_refundMarksOrderRefunded() throws Exception {
        String number = cardOnWatch(0);
        OrderData stuck = paidOrder("2", 5000, number); // paid, never written to the card
        ListView cards = cardsTab();
        View foot = row(cards, cards.getAdapter().getCount() - 1);
        // The footer's exception-order mark appears once the stuck order is found.
        host.await(() -> foot.findViewById(R.id.ivExOrder).getVisibility() == View.VISIBLE);
        foot.findViewById(R.id.tvOrder).performClick();
        ExceptionOrderActivity orders = started(home, ExceptionOrderActivity.class);
        ListView list = (ListView) orders.findViewById(R.id.lvCardDetails);
        host.await(() -> list.getAdapter().getCount() == 1);
        // The row's serial number ends with the stuck order's number.
        assertTrue(AppHost.text(row(list, 0), R.id.tvSerialNo).endsWith(stuck.getSnbOrderNo()));
        row(list, 0).findViewById(R.id.tvRefund).performClick();
        host.await(() -> row(list, 0).findViewById(R.id.tvRefund).getVisibility() == View.GONE);
        assertEquals(orders.getString(R.string.refund_success), host.toast());
        // After the refund, the order system reports status 1004 for the order.
        assertEquals("1004", WsUtils.getExceptionOrders(app, WsUtils.getCplc(app, SZ), SZ).get(0).getOrder_status());
    }

    @Test
    public void bluetoothOffOrNoNetworkStopsAddingWithItsMessage() throws Exception {
        ListView cards = cardsTab();
        View add = row(cards, cards.getAdapter().getCount() - 1).findViewById(R.id.llAddBusCard);
        // With Bluetooth off, adding a card asks the user to enable it instead of going on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        add.performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(home).getNextStartedActivityForResult().intent.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // With no active network, adding a card shows the not-net toast.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        add.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.not_net), host.toast());
    }

    @Test
    public void selectOpenCityPreselectsLocatedCityAndReturnsItsCode() {
        // Sets the city the location lookup reports; it is cleared in finally so later tests see
        // none.
        System.setProperty("AMapLocationClient.city", "广州市");
        try {
            SelectOpenCityActivity select = Robolectric.buildActivity(SelectOpenCityActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            select.findViewById(R.id.tvMenu).performClick();
            // Confirming returns result code 9 with the located city's code 01 and its name.
            assertEquals(9, shadowOf(select).getResultCode());
            assertEquals("01", shadowOf(select).getResultIntent().getStringExtra("code"));
            assertEquals(select.getString(R.string.gd1), shadowOf(select).getResultIntent().getStringExtra("name"));
        } finally {
            System.clearProperty("AMapLocationClient.city");
        }
    }

    @Test
    public void selectOpenCityKeepsTheUsersPickWhenTheLocationArrivesLater() {
        System.setProperty("AMapLocationClient.city", "广州市");
        try {
            // The activity is only created, not started, so the user's pick comes before the
            // located city is applied at the idle below.
            SelectOpenCityActivity select = Robolectric.buildActivity(SelectOpenCityActivity.class).create().get();
            ((ListView) select.findViewById(R.id.lvCity)).performItemClick(null, 3, 0); // 佛山, under the header
            shadowOf(Looper.getMainLooper()).idle();
            select.findViewById(R.id.tvMenu).performClick();
            // The pick's code 11 is kept over the located city's 01.
            assertEquals("11", shadowOf(select).getResultIntent().getStringExtra("code"));
        } finally {
            System.clearProperty("AMapLocationClient.city");
        }
    }
}

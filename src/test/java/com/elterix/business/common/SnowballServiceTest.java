/*
 * Exercises the wallet of SnowballService end to end. Before each test a new watch address is
 * bound to the account and connected, then the WalletServiceProvider queries cards, installs and
 * deletes the applet, issues and tops up a card, makes it the default and lists transactions. Each
 * wallet call returns a JSON string that ok checks and unwraps. Issue and top-up need a token,
 * which order builds: it creates an order on the order server, answers its payment through
 * PayTask, and joins the CPLC with the order number.
 */
package com.elterix.business.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alipay.sdk.app.PayTask;
import com.alvenix.fiyta.consts.Constant;
import com.alvenix.fiyta.consts.Urls;
import com.elterix.business.bean.ServerResponse;
import com.elterix.business.util.ConfigUtil;
import com.elterix.data.interaction.RequesterParam;
import com.yunos.cloudkit.devices.api.BindType;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.devices.connection.bluetooth.AliBluetoothManager;
import com.yunos.cloudkit.devices.device.bluetoothdevice.SnowballAPDU;
import com.yunos.cloudkit.devices.impl.DeviceManagerImpl;
import com.yunos.cloudkit.init.CloudKitProfile;
import com.yunos.cloudkit.utils.SharedPreferencesUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import standin.cloud.CloudStandIn;
import standin.watch.WatchStandIn;

/** The wallet through SnowballService, the watch's secure element and the card servers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SnowballServiceTest {
    /**
     * Gives each test its own watch address, ending 01, 02 and so on, so no test reuses a watch
     * installed by an earlier one.
     */
    private static final AtomicInteger WATCHES = new AtomicInteger();
    /**
     * The card instance id used in every wallet request and in the command sent straight to the
     * secure element.
     */
    private static final String AID = Constant.instance_id_sz;

    private WalletServiceProvider wallet;
    private String address;

    @Before
    public void pairWatch() throws Exception {
        CloudStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        CloudKitProfile.instance().setContext(app);
        AliBluetoothManager.instance().init(app);
        // A watch bound before: the account's device list holds it with its cuuid.
        address = String.format("C0:FF:EE:00:06:%02X", WATCHES.incrementAndGet());
        WatchStandIn watch = WatchStandIn.install(address);
        SharedPreferencesUtil.addAccount("u6");
        SharedPreferencesUtil.setActiveAccount("u6");
        SharedPreferencesUtil.addDevice(address, BindType.BINDER_BLE);
        SharedPreferencesUtil.setCuuid(address, watch.cuuid);
        // Selects the account whose device list was just filled, so that getDevice(0) returns this
        // watch.
        DeviceManagerImpl.instance().setActiveAccount("u6");
        DeviceManagerImpl.instance().getDevice(0).getDefaultDeviceConnection().connectToDevice(null);
        // Polls up to 100 times at 50 ms, about five seconds, and the assertion below fails the
        // setup if the watch never connects.
        for (int i = 0; i < 100 && !AliBluetoothManager.instance().isConnected(address); i++) {
            Thread.sleep(50);
        }
        assertTrue(AliBluetoothManager.instance().isConnected(address));
        wallet = SnowballService.getInstance(app).getWalletServiceProvider();
        // Each test starts with payment answered as unpaid; order sets the answer it needs before
        // it pays.
        PayTask.answerPaid(false);
    }

    @After
    public void unpair() {
        AliBluetoothManager.instance().disconnect(address);
    }

    /**
     * Fails with the whole response as its message unless result_code is "0". The data field holds
     * JSON as a string, so it is parsed a second time, and a response without data gives an empty
     * object.
     */
    private static JSONObject ok(String result) throws Exception {
        JSONObject json = new JSONObject(result);
        assertEquals(result, "0", json.getString("result_code"));
        return json.has("data") ? new JSONObject(json.getString("data")) : new JSONObject();
    }

    private JSONObject card() throws Exception {
        return ok(wallet.cardQuery("{\"instance_id\":\"" + AID + "\"}"));
    }

    private String cplc() throws Exception {
        return ok(wallet.getCplc()).getString("cplc");
    }

    /**
     * Sends the body straight to the given server URL through the configured requester, bypassing
     * the wallet, and returns the response's data string; tests use it for the order system's own
     * endpoints.
     */
    private static ServerResponse post(String url, JSONObject body) {
        RequesterParam<String> param = new RequesterParam<String>();
        param.setServerUrl(url);
        param.setRequestType(3);
        param.setRequestObj(body.toString());
        return ConfigUtil.getInstance().instanceRequester().requestData(param, ServerResponse.class).getData();
    }

    /** An order in the order system, paid or not, and the token that writes it to the card. */
    private String order(String payType, int cents, boolean pay) throws Exception {
        // A top-up order (pay type "2") carries the issued card's number, so card() must already
        // succeed, while an opening order (type "1") sends an empty card number.
        JSONObject order = new JSONObject(post(Urls.OUT_TRADE_NO, new JSONObject().put("instance_id", AID)
                .put("txn_amt", "" + cents).put("cplc", cplc()).put("pay_type", payType)
                .put("card_no", payType.equals("2") ? card().getString("card_number") : "")).getData());
        PayTask.answerPaid(pay);
        String status = new PayTask(null).payV2(order.getString("signedData"), true).get("resultStatus");
        assertEquals(pay ? "9000" : "6001", status);
        // The token joins a fresh CPLC read with the server's order number, which
        // refusedTopUpLeavesOrderRefundable later cuts back out of the token.
        return "sp_id=YOUR_SP_ID&device_id=" + cplc() + "&biz_serial_no=" + order.getString("snbOrderNo");
    }

    private void install() throws Exception {
        ok(wallet.appletManage("{\"instance_id\":\"" + AID + "\",\"category\":\"loadinstall\"}"));
    }

    private String issue(String token) throws Exception {
        return wallet.issueCard(new JSONObject().put("category", "loadinstall").put("instance_id", AID)
                .put("token", token).toString());
    }

    /**
     * Opening a card means installing the applet and then issuing it with a paid opening order of
     * 2000; the new card's balance still starts at 0.
     */
    private void openCard() throws Exception {
        install();
        ok(issue(order("1", 2000, true)));
    }

    @Test
    public void readsCplcAndListsNoCards() throws Exception {
        assertEquals(84, cplc().length());
        assertEquals(0, ok(wallet.cardListQuery()).getJSONArray("card_list").length());
        // A closed SnowballAPDU gives its category back: the seventeenth of 16 slots still reaches the watch.
        final DeviceConnection conn = DeviceManagerImpl.instance().getDevice(0).getDefaultDeviceConnection();
        final byte[] isd = {(byte) 0xA0, 0, 0, 1, 0x51, 0, 0, 0};
        // One executor thread makes all 17 opens, so every channel comes from the same caller;
        // each open and close must finish within 10 seconds.
        ExecutorService caller = Executors.newSingleThreadExecutor();
        for (int open = 0; open < 17; open++) {
            byte[] answer = caller.submit(() -> {
                SnowballAPDU apdu = new SnowballAPDU(conn);
                byte[] selected = apdu.openChannel(isd, 0);
                apdu.close();
                return selected;
            }).get(10, TimeUnit.SECONDS);
            // The last two bytes of each answer are the status word, which must read 9000.
            assertEquals("9000", String.format("%02X%02X", answer[answer.length - 2], answer[answer.length - 1]));
        }
        caller.shutdown();
    }

    @Test
    public void paidOpeningIssuesNumberedCardWithZeroBalance() throws Exception {
        openCard();
        JSONObject card = card();
        // After a paid issue the install_status is 2, while an installed applet with an unpaid
        // order stays at 1.
        assertEquals("2", card.getString("install_status"));
        assertTrue(card.getString("card_number").matches("\\d{16}"));
        assertEquals("0", card.getString("balance"));
        JSONObject listed = ok(wallet.cardListQuery()).getJSONArray("card_list").getJSONObject(0);
        assertEquals(AID, listed.getString("instance_id"));
    }

    @Test
    public void paidTopUpRaisesBalanceByAmount() throws Exception {
        openCard();
        ok(wallet.cardTopup(new JSONObject().put("instance_id", AID).put("token", order("2", 5000, true)).toString()));
        assertEquals("5000", card().getString("balance"));
    }

    @Test
    public void transactionsListTopUpsAndGatePaymentsNewestFirst() throws Exception {
        openCard();
        ok(wallet.cardTopup(new JSONObject().put("instance_id", AID).put("token", order("2", 5000, true)).toString()));
        // A transit gate's reader takes 2.50: INITIALIZE FOR PURCHASE, then DEBIT FOR PURCHASE.
        standin.watch.SecureElement se = WatchStandIn.get(address).secureElement;
        // These commands go straight to the watch's secure element rather than through the wallet,
        // and each reply must end in status 9000 for the purchase to count.
        se.answer("00A404000E" + AID);
        assertTrue(se.answer("805001020B01" + "000000FA" + "000000000002").endsWith("9000"));
        assertTrue(se.answer("805401000F00000001" + "20261216083000" + "00000000").endsWith("9000"));
        JSONArray list = ok(wallet.cardTransactionQuery("{\"instance_id\":\"" + AID + "\"}"))
                .getJSONArray("transaction_list");
        assertEquals(2, list.length());
        // The gate purchase is listed first, as type 2 for 250, then the earlier top-up as type 1
        // for 5000, leaving 5000 − 250 = 4750.
        assertEquals("2026-12-16 08:30:00", list.getJSONObject(0).getString("transaction_time"));
        assertEquals("250", list.getJSONObject(0).getString("transaction_amount"));
        assertEquals("2", list.getJSONObject(0).getString("transaction_type"));
        assertEquals("5000", list.getJSONObject(1).getString("transaction_amount"));
        assertEquals("1", list.getJSONObject(1).getString("transaction_type"));
        assertEquals("4750", card().getString("balance"));
    }

    @Test
    public void refusedTopUpLeavesOrderRefundable() throws Exception {
        openCard();
        // This order is paid; only the card refuses the top-up, with 400902, so the balance stays
        // at 0.
        String token = order("2", 100001, true); // over the card's limit
        JSONObject refused = new JSONObject(wallet.cardTopup(
                new JSONObject().put("instance_id", AID).put("token", token).toString()));
        assertEquals("400902", refused.getString("result_code"));
        assertEquals("0", card().getString("balance"));
        // The written opening order is done; the refused top-up is the one left to refund.
        JSONArray orders = new JSONObject(post(Urls.QUERY_EXCETION_ORDER,
                new JSONObject().put("cplc", cplc()).put("instance_id", AID)).getData()).getJSONArray("orders");
        assertEquals(1, orders.length());
        JSONObject order = orders.getJSONObject(0);
        // 14 is the length of "biz_serial_no=", so the substring is the order number that order
        // put into the token.
        assertEquals(token.substring(token.indexOf("biz_serial_no=") + 14), order.getString("biz_serial_no"));
        assertEquals("1006", order.getString("order_status"));
    }

    @Test
    public void switchMakesCardDefault() throws Exception {
        openCard();
        // A newly opened card has activation_status 0 until cardSwitch makes it the default.
        assertEquals("0", card().getString("activation_status"));
        ok(wallet.cardSwitch(AID));
        assertEquals("1", card().getString("activation_status"));
    }

    @Test
    public void deleteRemovesApplet() throws Exception {
        install();
        ok(wallet.appletManage("{\"instance_id\":\"" + AID + "\",\"category\":\"deleteapp\"}"));
        assertEquals(0, ok(wallet.cardListQuery()).getJSONArray("card_list").length());
    }

    @Test
    public void unpaidOrderIssuesNothingAndItsCodeReachesCaller() throws Exception {
        install();
        // With payment answered as unpaid, issue is refused with 400805, and install_status stays
        // 1, as install left it.
        JSONObject refused = new JSONObject(issue(order("1", 2000, false)));
        assertEquals("400805", refused.getString("result_code"));
        assertEquals("1", card().getString("install_status"));
    }
}

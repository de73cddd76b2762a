/*
 * Lets the user pick a bus-card top-up amount, pay for it through Alipay, and then write the value
 * onto the card's secure element through a connected device. Amounts load on a background thread,
 * the order is created on another, payment starts on the main thread, and the card top-up runs in
 * the background again. Each attempt first pauses SendDataUtils and opens the SE wired mode with
 * an APDU command, and it ends by closing that mode; a type constant carried along that chain
 * picks the next step. The fields orderData, cplc, money and realMoney carry state from the order
 * step to the top-up, retry and refund steps.
 */
package com.alvenix.fiyta.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.alvenix.fiyta.ActUtils.DevConUtils;
import com.alvenix.fiyta.ActUtils.JsonUtils;
import com.alvenix.fiyta.ActUtils.SendDataUtils;
import com.alvenix.fiyta.ActUtils.WsUtils;
import com.alvenix.fiyta.R;
import com.alvenix.fiyta.adapter.RechargeAdapter;
import com.alvenix.fiyta.application.BaseApplication;
import com.alvenix.fiyta.bean.BaseResponse;
import com.alvenix.fiyta.bean.CardData;
import com.alvenix.fiyta.bean.CityBusCardData;
import com.alvenix.fiyta.bean.EventData;
import com.alvenix.fiyta.bean.MoneyData;
import com.alvenix.fiyta.bean.OrderData;
import com.alvenix.fiyta.consts.Constant;
import com.alvenix.fiyta.consts.SendCategory;
import com.alvenix.fiyta.consts.TimeOut;
import com.alvenix.fiyta.utils.AlipayTools;
import com.alvenix.fiyta.utils.BluetoothUtils;
import com.alvenix.fiyta.utils.FormatUtils;
import com.alvenix.fiyta.utils.L;
import com.alvenix.fiyta.utils.NetUtils;
import com.alvenix.fiyta.utils.PersionUtis;
import com.alvenix.fiyta.utils.T;
import com.alvenix.fiyta.views.LoadDialog;
import com.elterix.business.bean.ServerResponse;
import com.elterix.business.common.SnowballService;
import com.elterix.common.util.JsonUtil;
import com.yunos.cloudkit.api.callback.SendDataCallback;
import com.yunos.cloudkit.tools.CKUserTrackUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registers itself with the application in onCreate and unregisters in onDestroy.
 */
public class BusCardRechargeActivity extends BaseActivity {
    private static final String TAG = "BusCardRechargeActivity";
    /**
     * Step types passed through stopSendData, openGetSEWiredMode, closeSEWiredMode and
     * swichAction. START creates an order and pays. AGAIN retries only the card top-up for the
     * existing order. SUCCESS credits the local balance and opens the success screen.
     */
    private static final int SE_RECHARGE_START = 0;
    private static final int SE_RECHARGE_AGAIN = 1;
    private static final int SE_RECHARGE_SUCCESS = 2;
    BaseApplication app;
    GridView gvRecharge;
    RechargeAdapter rechargeAdapter;
    List<MoneyData> moneyDatas = new ArrayList<>();
    /**
     * True when reached from the card-opening flow; it shows the step image, switches the title
     * and makes onDestroy post an EventData of type 10.
     */
    boolean isOpen;
    String instance_id;
    String nickName;
    String cardId;
    String cityCode;
    ImageView ivStep;
    TextView tvTitle;
    Button btnRecharge;
    /**
     * Any message, whatever its what value, only refreshes the amount grid.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            rechargeAdapter.notifyDataSetChanged();
        }
    };

    TextView tvBalance;
    String balance;
    /**
     * Card balance in cents, parsed from the balance extra.
     */
    int intBalance;
    /**
     * Amount charged, in cents, held as a float. With a promotion it is the promotional price
     * rather than the face value, so 49.5 gives 4950. The order, the payment and the tracking fee
     * all read it.
     */
    float money = 1;
    /**
     * Face value of the chosen amount in cents, so 50 gives 5000; this, not money, is added to the
     * saved card balance.
     */
    int realMoney = 1;
    OrderData orderData;
    /**
     * Set again in recharge and reused by cardTopup as device_id in the token.
     */
    String cplc = "";
    Dialog mLoading;
    /**
     * Counts top-up retries; once it is above 2, the retry dialog also offers a refund.
     */
    int cardTopupNumber = 0;
    String card_number;
    String activity_flag;
    /**
     * Promotional prices from activity_amount, matched to the recharge amounts by index.
     */
    String[] activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_card_recharge);
        app = (BaseApplication)getApplication();
        app.addActivity(this);
        ivStep = (ImageView) findViewById(R.id.ivStep);
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        btnRecharge = (Button) findViewById(R.id.btnRecharge);
        btnRecharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Face value of the first selected amount, or 0 when none is selected; this local
                // hides the money field.
                float money = 0;
                for (MoneyData m : moneyDatas) {
                    if (m.isSelect()) {
                        money = m.getMoney();
                        break;
                    }
                }
                // The balance is in cents, so the sum is in yuan: a card holding 95000 (950.00)
                // plus 100 gives 1050 and is refused. Only the face value is checked, not a
                // promotional price.
                if (intBalance/100f + money > 1000f) {
                    T.show(getString(R.string.bus_card_over_balance_toast));
                } else {
                    if (!NetUtils.isConnected(BusCardRechargeActivity.this)) {
                        T.show(getString(R.string.not_net));
                        return;
                    }
                    // The click ends after asking to turn Bluetooth on, so the user has to press
                    // the button again.
                    if (!BluetoothUtils.isBluetoothOpen()) {
                        BluetoothUtils.openBluetooth(BusCardRechargeActivity.this);
                        return;
                    }
                    if (!DevConUtils.instance().isConnected()) {
                        T.show(getString(R.string.connect_device_fail));
                        return;
                    }
                    // The loading dialog disables the button; stopSendData(0) then starts the
                    // START chain of opening the wired mode and calling recharge.
                    openDialog(getString(R.string.get_order_ing));
                    stopSendData(0);
                }
            }
        });
        gvRecharge = (GridView) findViewById(R.id.gvRecharge);
        tvBalance = (TextView) findViewById(R.id.tvBalance);
        initValue();
    }

    /**
     * Reads the card from the intent extras and matches it to a saved bus city by instance_id; if
     * none matches, cityCode, nickName and cardId stay null. The balance extra is in cents and
     * shown divided by 100, so "1234" gives 12.34 before formatting. A missing or empty value
     * counts as 0, and a non-numeric one makes parseInt throw.
     */
    private void initValue() {
        instance_id = getIntent().getStringExtra("instance_id");
        balance = getIntent().getStringExtra("balance");
        card_number = getIntent().getStringExtra("card_number");
        isOpen = getIntent().getBooleanExtra("isOpen", false);
        List<CityBusCardData> datas = PersionUtis.getBusCitys();
        for (CityBusCardData data : datas) {
            if (data.getInstance_id().equals(instance_id)) {
                cityCode = data.getCityCode();
                nickName = data.getNickName();
                cardId = data.getCard_id();
                break;
            }
        }
        rechargeAdapter = new RechargeAdapter(this, moneyDatas);
        gvRecharge.setAdapter(rechargeAdapter);
        if (TextUtils.isEmpty(balance)) {
            balance = "0";
        }
        intBalance = Integer.parseInt(balance);
        FormatUtils formatUtils = new FormatUtils();
        tvBalance.setText("¥" + formatUtils.getD2(intBalance/100f));
        if (isOpen) {
            ivStep.setVisibility(View.VISIBLE);
            tvTitle.setText(R.string.add_bus_card);
            // The Language_type string picks the step image, so it follows the device locale.
            if (getString(R.string.Language_type).equals("0")) {
                ivStep.setImageResource(R.drawable.bus_car_open1e);
            }
        } else {
            ivStep.setVisibility(View.GONE);
            tvTitle.setText(R.string.recharge);
        }
        // Called after the adapter is attached, so the amounts added later show up once the
        // handler refreshes the grid.
        getMoney();
    }

    /**
     * On a background thread, fetches the card's cplc and asks the server for the allowed amounts.
     * Result code 0000 fills the grid. Code 400814 and any exception show a network toast, other
     * codes show an unsupported-city toast, and an empty cplc shows nothing.
     */
    private void getMoney() {
        //获取充值金额
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String cplc = WsUtils.getCplc(BusCardRechargeActivity.this, instance_id);
                    if (!TextUtils.isEmpty(cplc)) {
                        String vendor_id = "YOUR_SP_ID";
                        ServerResponse responseData = WsUtils.rechargeCoupon(BusCardRechargeActivity.this, vendor_id, cplc, cardId);
                        if (responseData.getResult_code().equals("0000")) {
                            JSONObject jsonObject = new JSONObject(responseData.getData());
                            activity_flag = jsonObject.getString("activity_flag");
                            // "0" means no promotion. Any other value makes recharge charge the
                            // price at the same index in activity_amount: with amounts "50,100"
                            // and prices "49.5,99", choosing 50 charges 49.5.
                            if(activity_flag.equals("0")){
                                L.d(TAG, "未参加活动");
                            }
                            else{
                                L.d(TAG, "参加活动");
                                String activity_amount = jsonObject.getString("activity_amount");
                                activity = activity_amount.split(",");
                            }
                            String rechargeAmounts = jsonObject.getString("recharge_amount");
                            // The first amount is preselected. The amounts are parsed on this
                            // background thread, added to the list on the main thread, and the
                            // grid is refreshed on the main thread through handler.
                            String[] amounts = rechargeAmounts.split(",");
                            final List<MoneyData> loaded = new ArrayList<>();
                            for (int i = 0; i < amounts.length; i++) {
                                String amount = amounts[i];
                                if (i == 0) {
                                    loaded.add(new MoneyData(Float.valueOf(amount), true));
                                } else {
                                    loaded.add(new MoneyData(Float.valueOf(amount), false));
                                }
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    moneyDatas.addAll(loaded);
                                }
                            });
                            // Posted to the main looper after the runOnUiThread task above, so the
                            // refresh runs once the list already holds the new amounts.
                            handler.sendEmptyMessage(1);
                        } else if (responseData.getResult_code().equals("400814")) {
                            T.show(getString(R.string.init_net_fail));
                        } else {
                            T.show(getString(R.string.bus_card_city_support_fail));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    T.show(getString(R.string.init_net_fail));
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        app.removeActivity(BusCardRechargeActivity.this);
        if (isOpen) {
            // Only the opening flow posts this type-10 event when the screen goes away.
            EventBus.getDefault().post(new EventData(10, ""));
        }
    }

    /**
     * Pauses SendDataUtils before talking to the secure element. If a send is still in progress,
     * opening the wired mode waits for its finish callback; otherwise it happens at once. The only
     * setStart shown is in closeDialog, so each path has to end there to resume sending.
     */
    private void stopSendData(final int type) {
        SendDataUtils.instance().setStop();
        if (SendDataUtils.instance().isSending) {
            SendDataUtils.instance().setOnSendOverListener(new SendDataUtils.OnSendOverListener() {
                @Override
                public void finish() {
                    openGetSEWiredMode(type);
                }
            });
        } else {
            openGetSEWiredMode(type);
        }
    }

    /**
     * Sends the APDU command built from "01"; closeSEWiredMode sends the one built from "00". On
     * success, START goes on to recharge and AGAIN to cardTopup. On failure the mode is closed
     * with the same type, so a failed AGAIN comes back to the retry dialog and a failed START only
     * shows a toast.
     */
    private void openGetSEWiredMode(final int type) {
        JSONObject cmd = JsonUtils.getApud("01");
        final int cmdNo = SendCategory.CATEGORY_APDU;
        DevConUtils.instance().getConn().sendData(cmd, cmdNo, new SendDataCallback(cmdNo, TimeOut.SEND_DATA_TIME_OUT) {
            @Override
            public void onSuccess(String s) {
                L.d(TAG, "APDU onSuccess:" + s);
                switch (type) {
                    case SE_RECHARGE_START:
                        recharge();
                        break;
                    case SE_RECHARGE_AGAIN:
                        cardTopup();
                        break;
                }
            }

            @Override
            public void onFail(int i) {
                L.d(TAG, "APDU onFail:" + i);
                closeSEWiredMode(type);
                switch (type) {
                    case SE_RECHARGE_START:
                        T.show(getString(R.string.generate_order_fail));
                        break;
                    case SE_RECHARGE_AGAIN:
                        L.d(TAG, "充值失败");
                        break;
                }
            }
        });
    }

    /**
     * On a background thread, finds the selected amount, fetches the cplc, creates the order and
     * then starts Alipay on the main thread. Each early exit and any exception close the wired
     * mode with START, which only dismisses the loading dialog.
     */
    public void recharge() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean selected = false;
                    for (int i = 0; i < moneyDatas.size(); i++) {
                        MoneyData moneyData = moneyDatas.get(i);
                        if (moneyData.isSelect()) {
                            if(activity_flag.equals("0")){
                                L.d(TAG,"未参加活动");
                                // Math.round returns an int that is stored in the float field, so
                                // 20.0 becomes 2000.
                                money = Math.round(moneyData.getMoney()*100);
                            }
                            else{
                                L.d(TAG,"参加活动");
                                money = Math.round(Float.valueOf(activity[i])*100);
                            }
                            // realMoney always holds the face value, while money may hold the
                            // promotional price.
                            realMoney = Math.round(moneyData.getMoney()*100);
                            selected = true;
                            break;
                        }
                    }
                    if (!selected) {
                        closeSEWiredMode(SE_RECHARGE_START);
                        T.show(getString(R.string.generate_order_fail));
                        return;
                    }
                    L.d(TAG, "money = " + money);
                    // Kept in the field because cardTopup sends it as device_id.
                    cplc = WsUtils.getCplc(BusCardRechargeActivity.this, instance_id);
                    if (TextUtils.isEmpty(cplc)) {
                        closeSEWiredMode(SE_RECHARGE_START);
                        T.show(getString(R.string.generate_order_fail));
                        return;
                    } else {
                        L.d(TAG, "获取优惠金额");
                        // The order amount is money in cents, cast to int.
                        orderData = WsUtils.getOrder(BusCardRechargeActivity.this, "phone", instance_id, (int)money, cplc, cityCode, card_number, "2", activity_flag);
                        if (orderData == null) {
                            closeSEWiredMode(SE_RECHARGE_START);
                            return;
                        } else {
                            // The dialog is dismissed and the button enabled directly, not through
                            // closeDialog. SendDataUtils therefore stays paused and the wired mode
                            // stays open while the user pays.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mLoading != null) {
                                        mLoading.dismiss();
                                    }
                                    btnRecharge.setEnabled(true);
                                }
                            });
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    float money2 = money/100f;
                                    AlipayTools alipayTools = new AlipayTools(BusCardRechargeActivity.this, orderData.getSignedData());
                                    alipayTools.SetOnAlipayListener(new AlipayTools.OnAlipayListener() {
                                        @Override
                                        public void onSucesss(String reslut) {
                                            L.d("-----------------------------onSucesss 支付成功");
                                            Message message = new Message();
                                            message.what = SDK_PAY_FLAG;
                                            message.obj = reslut;
                                            // The result goes through mHandler, which was built on
                                            // the main thread, so cardTopup starts from there.
                                            mHandler.sendMessage(message);
                                        }

                                        @Override
                                        public void onFailed(int code) {
                                            // A failed payment closes the wired mode with START,
                                            // which only dismisses the loading dialog.
                                            closeSEWiredMode(SE_RECHARGE_START);
                                            T.show(getString(R.string.pay_fail));
                                        }
                                    });
                                    alipayTools.pay();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    closeSEWiredMode(SE_RECHARGE_START);
                }
            }
        }).start();
    }

    /**
     * Message code linking the Alipay callback to mHandler.
     */
    private static final int SDK_PAY_FLAG = 1;

    private Handler mHandler = new Handler() {
        @Override
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    String resultStatus = (String)msg.obj;
                    L.d(TAG, "resultStatus = " + resultStatus);
                    // On "9000" the top-up starts with the wired mode still open. Every other
                    // result closes the mode with START, and "8000" gets its own confirmation
                    // toast.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        cardTopup();
                    } else {
                        if (TextUtils.equals(resultStatus, "8000")) {
                            T.show(getString(R.string.pay_result_confirmation));
                        } else {
                            T.show(getString(R.string.pay_fail));
                        }
                        //判断resultStatus 为非"9000"则代表可能支付失败
                        closeSEWiredMode(SE_RECHARGE_START);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Shows the loading dialog and, on a background thread, asks the wallet service to write the
     * paid order onto the card. It relies on orderData and cplc set by recharge. Result code "0"
     * closes the wired mode with SUCCESS and reports the fee. A null response or any other code
     * closes it with AGAIN, which leads to the retry dialog.
     */
    private void cardTopup() {
        openDialog(getString(R.string.pay_sucess_card_top_up));
        new Thread(new Runnable() {
            @Override
            public void run() {
                String vendor_id = "YOUR_SP_ID";
                String sp_id = vendor_id;
                String deviceId = cplc;
                String bizSerialNo = orderData.getSnbOrderNo();
                // The token joins the service id, the cplc as device id and the order's serial
                // number: sp_id=...&device_id=<cplc>&biz_serial_no=<order no>.
                final String token = "sp_id="+sp_id+"&device_id="+deviceId+"&biz_serial_no="+bizSerialNo;
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("instance_id", instance_id);
                jsonObject.addProperty("token", token);
                L.d(TAG, "充值");
                String jsonRet = SnowballService.getInstance(BusCardRechargeActivity.this).getWalletServiceProvider().cardTopup(jsonObject.toString());
                L.d(TAG, "充值："+jsonRet);
                BaseResponse baseResponse = JsonUtil.getInstance().deSerializeString(jsonRet, BaseResponse.class);
                if (baseResponse!=null&&baseResponse.getResult_code().equals("0")) {
                    closeSEWiredMode(SE_RECHARGE_SUCCESS);
                    Map<String, String> arg = new HashMap<>();
                    // The tracked fee is the charged amount in yuan, so 4950 cents is reported as
                    // 49.5.
                    float fMoney = money/100f;
                    arg.put("fee", ""+fMoney);
                    CKUserTrackUtils.sendUTData("bus_charge_success", arg);
                } else {
                    closeSEWiredMode(SE_RECHARGE_AGAIN);
                }
            }
        }).start();
    }

    /**
     * Offers to retry the top-up for the same order, and also a refund once the counter is above
     * 2. Trace: failures with the counter at 0, 1 and 2 show retry only, and each retry adds one,
     * so the fourth failure shows both buttons.
     */
    private void againCardTopupAlertDialog(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (cardTopupNumber > 2) {
                    final AlertDialog dialog = new AlertDialog.Builder(BusCardRechargeActivity.this).create();
                    dialog.show();
                    dialog.setTitle(R.string.note);
                    dialog.setContentView(R.layout.dialog_update);
                    TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
                    tvTitle.setText(R.string.note);
                    TextView tvContent = (TextView) dialog.findViewById(R.id.tvContent);
                    tvContent.setText(getString(R.string.card_top_up_error_pls_again_or_refund));
                    TextView tvDelete = (TextView) dialog.findViewById(R.id.tvDelete);
                    tvDelete.setText(R.string.again);
                    tvDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog != null) dialog.dismiss();
                            // A retry skips the order and payment: stopSendData(AGAIN) reopens the
                            // wired mode and goes straight to cardTopup with the existing
                            // orderData.
                            cardTopupNumber++;
                            openDialog(getString(R.string.pay_sucess_card_top_up));
                            stopSendData(SE_RECHARGE_AGAIN);
                        }
                    });
                    TextView tvCancel = (TextView) dialog.findViewById(R.id.tvCancel);
                    tvCancel.setText(R.string.refund);
                    tvCancel.setVisibility(View.VISIBLE);
                    tvCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (dialog != null) dialog.dismiss();
                            // The refund uses the same order number that was paid.
                            refundApplyWs();
                        }
                    });
                } else {
                    final AlertDialog dialog = new AlertDialog.Builder(BusCardRechargeActivity.this).create();
                    dialog.show();
                    dialog.setTitle(R.string.note);
                    dialog.setContentView(R.layout.dialog_update);
                    TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
                    tvTitle.setText(R.string.note);
                    TextView tvContent = (TextView) dialog.findViewById(R.id.tvContent);
                    tvContent.setText(getString(R.string.card_top_up_error_pls_again));
                    TextView tvDelete = (TextView) dialog.findViewById(R.id.tvDelete);
                    tvDelete.setText(R.string.again);
                    tvDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog != null) dialog.dismiss();
                            cardTopupNumber++;
                            openDialog(getString(R.string.pay_sucess_card_top_up));
                            stopSendData(SE_RECHARGE_AGAIN);
                        }
                    });
                }
            }
        });
    }

    /**
     * Asks the server to refund the paid order. On success it closes the dialog and finishes the
     * activity. An empty cplc, a false result or an exception bring back the retry dialog; the
     * counter is unchanged there, so that dialog still offers the refund.
     */
    private void refundApplyWs() {
        openDialog(getString(R.string.refund_ing));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String cplc = WsUtils.getCplc(BusCardRechargeActivity.this, instance_id);
                    if (TextUtils.isEmpty(cplc)) {
                        closeDialog();
                        againCardTopupAlertDialog();
                    } else {
                        boolean isSuccess = WsUtils.refund(BusCardRechargeActivity.this, orderData.getSnbOrderNo(), "2", cplc);
                        if (isSuccess) {
                            closeDialog();
                            finish();
                        } else {
                            closeDialog();
                            againCardTopupAlertDialog();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    closeDialog();
                    againCardTopupAlertDialog();
                }
            }

        }).start();
    }

    /**
     * Credits realMoney, in cents, to the first saved card with the same instance_id: a stored
     * "1500" plus 5000 becomes "6500", and a null balance becomes the amount itself. It then posts
     * the recharge event and saves the data.
     */
    private void addMoneyToCard() {
        List<CardData> cardDatas = PersionUtis.persionData.getCardDatas();
        for (CardData cardData : cardDatas) {
            if (cardData != null && cardData.getInstance_id().equals(instance_id)) {
                if (cardData.getBalance() == null) {
                    cardData.setBalance(""+realMoney);
                } else {
                    int balance = Integer.parseInt(cardData.getBalance());
                    balance = balance + realMoney;
                    cardData.setBalance(""+balance);
                }
                EventBus.getDefault().post(new EventData(Constant.EVENT_RECHARGE, ""));
                PersionUtis.savePersionData(this);
                break;
            }
        }
    }

    /**
     * Does nothing while a loading dialog is showing, so the current message stays. Otherwise, on
     * the main thread, it replaces any old dialog and disables the recharge button. The isShowing
     * check runs on the caller's thread, which may be a background one.
     */
    private void openDialog(final String msg) {
        if (!(mLoading != null && mLoading.isShowing())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mLoading != null) {
                        mLoading.dismiss();
                    }
                    mLoading = LoadDialog.createLoadingDialog(BusCardRechargeActivity.this, getString(R.string.note), msg);
                    mLoading.show();
                    btnRecharge.setEnabled(false);
                }
            });
        }
    }

    /**
     * Dismisses the loading dialog, enables the button again and restarts SendDataUtils, undoing
     * the pause made by stopSendData.
     */
    private void closeDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mLoading != null) {
                    mLoading.dismiss();
                }
                btnRecharge.setEnabled(true);
                SendDataUtils.instance().setStart();
            }
        });
    }

    /**
     * Whether the close command succeeds, fails or throws, swichAction runs with the given type,
     * so the next step never depends on the close succeeding.
     */
    private void closeSEWiredMode(final int type) {
        try {
            L.d(TAG, "closeSEWiredMode");
            JSONObject cmd = JsonUtils.getApud("00");
            final int cmdNo = SendCategory.CATEGORY_APDU;
            DevConUtils.instance().getConn().sendData(cmd, cmdNo, new SendDataCallback(cmdNo, TimeOut.SEND_DATA_TIME_OUT) {
                @Override
                public void onSuccess(String s) {
                    L.d(TAG, "closeSEWiredMode onSuccess:" + s);
                    swichAction(type);
                }

                @Override
                public void onFail(int i) {
                    L.d(TAG, "closeSEWiredMode onFail:" + i);
                    swichAction(type);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            swichAction(type);
        }
    }

    /**
     * Closes the loading dialog first. SUCCESS then credits the local balance and opens the
     * success screen, AGAIN shows the retry dialog, and START does nothing more.
     */
    private void swichAction(final int type) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                closeDialog();
                switch (type) {
                    // This code already runs on the main thread, so the inner runOnUiThread
                    // executes its task at once.
                    case SE_RECHARGE_SUCCESS:
                        //充值成功
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addMoneyToCard();
                                Intent intent = new Intent(BusCardRechargeActivity.this, BusCardOpenSuccessActivity.class);
                                intent.putExtra("instance_id", instance_id);
                                intent.putExtra("isOpen", isOpen);
                                startActivity(intent);
                            }
                        });
                        break;
                    case SE_RECHARGE_AGAIN:
                        againCardTopupAlertDialog();
                        break;
                }
            }
        });
    }

}

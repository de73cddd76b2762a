/*
 * Runs the flow that opens a bus card on a connected device. After network, Bluetooth and device
 * checks, it pauses the app's regular data sending and sends an APDU request over the device
 * connection. A worker thread then fetches the CPLC, requests the card download and an order, and
 * hands the signed order to Alipay. A successful payment comes back through mHandler and starts
 * issueCard, which on success queries the card and makes it the default when the user has no cards
 * yet. Each path ends in closeSEWiredMode and then swichAction, which resets the waiting UI and
 * opens the recharge screen or offers a retry or a refund; cplc, orderData, cardNumber and balance
 * are written by earlier steps and read by later ones, so the steps must run in this order.
 */
package com.alvenix.fiyta.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.alvenix.fiyta.ActUtils.DevConUtils;
import com.alvenix.fiyta.ActUtils.JsonUtils;
import com.alvenix.fiyta.ActUtils.SendDataUtils;
import com.alvenix.fiyta.ActUtils.WsUtils;
import com.alvenix.fiyta.R;
import com.alvenix.fiyta.application.BaseApplication;
import com.alvenix.fiyta.bean.BaseResponse;
import com.alvenix.fiyta.bean.CardData;
import com.alvenix.fiyta.bean.CityBusCardData;
import com.alvenix.fiyta.bean.OrderData;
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
import com.yunos.cloudkit.api.callback.SendDataCallback;
import com.yunos.cloudkit.tools.CKUserTrackUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 公交卡开卡界面
 */
public class BusCardOpenActivity extends BaseActivity {
    /**
     * Value mHandler checks in message.what to recognise a payment result; it is the only message
     * kind the handler acts on.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final String TAG = "BusCardOpenActivity";
    /**
     * Used to register this screen in onCreate, to unregister it in onDestroy, and to call
     * finishActivity before the recharge screen opens.
     */
    BaseApplication app;
    Button btnOpenCard;
    RelativeLayout rlWait;
    LinearLayout llOpenSuccess;
    ImageView ivProgress;
    /**
     * Card product passed in by the previous screen under the "data" extra; its instance id, city
     * code, amount and activity flag feed every server and wallet call here.
     */
    CityBusCardData cityBusCardData;
    TextView tvMoney, tvCity;
    Gson gson = new Gson();
    /**
     * True from the moment stopSendData starts a flow until closeAnimation resets the UI;
     * onBackPressed refuses to leave while it is set.
     */
    boolean isOpenCard = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_card_open);
        app = (BaseApplication) getApplication();
        app.addActivity(this);
        //根据语言类型切换步骤图
        ImageView ivStep = (ImageView) findViewById(R.id.ivStep);
        // Only language type "0" swaps in the alternate step image; any other value keeps the
        // image set by the layout.
        if(getString(R.string.Language_type).equals("0")){
            ivStep.setImageResource(R.drawable.bus_car_open1e);
        }

        btnOpenCard = (Button) findViewById(R.id.btnOpenCard);
        btnOpenCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in the order network, Bluetooth, device; when Bluetooth is off, the
                // click only asks to turn it on, so the user must tap again afterwards.
                if (!NetUtils.isConnected(BusCardOpenActivity.this)) {
                    T.show(getString(R.string.not_net));
                } else {
                    if (!BluetoothUtils.isBluetoothOpen()) {
                        BluetoothUtils.openBluetooth(BusCardOpenActivity.this);
                    } else {
                        if (DevConUtils.instance().isConnected()) {
                            // The spinner is shown first because stopSendData may wait for a send
                            // in progress before the SE work starts.
                            openAnimation();
                            stopSendData(SE_OPEN_START);
                        } else {
                            T.show(getString(R.string.connect_device_fail));
                        }
                    }
                }
            }
        });

        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.add_bus_card);

        rlWait = (RelativeLayout) findViewById(R.id.rlWait);
        llOpenSuccess = (LinearLayout) findViewById(R.id.llOpenSuccess);
        ivProgress = (ImageView) findViewById(R.id.ivProgress);
        tvMoney = (TextView) findViewById(R.id.tvMoney);
        tvCity = (TextView) findViewById(R.id.tvCity);

        //卡面的字体
        TextView tvBusNO = (TextView) findViewById(R.id.tvBusNO);
        tvBusNO.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/405-CAI978.TTF"));

        //初始化数据
        initValue();
    }

    /**
     * 初始化数据
     */
    private void initValue() {
        // The starting intent must carry a CityBusCardData under "data"; without it, the toString
        // call on the next line throws and the screen cannot start.
        cityBusCardData = (CityBusCardData) getIntent().getSerializableExtra("data");
        L.d(cityBusCardData.toString());
        // The amount is held in cents. For example, 5000 becomes 50.0 before getD2 formats it.
        float money = cityBusCardData.getMoney() / 100f;
        FormatUtils formatUtils = new FormatUtils();
        tvMoney.setText(String.format(getString(R.string.money), formatUtils.getD2(money)));
        tvCity.setText(String.format(getString(R.string.bus_card_city), cityBusCardData.getCityName()));
    }

    /**
     * 停止收发数据，然后进入开启se通道
     */
    private void stopSendData(final int type) {
        isOpenCard = true;
        // Sending is halted so the APDU exchange does not interleave with regular traffic;
        // closeAnimation calls setStart to resume it on every outcome.
        SendDataUtils.instance().setStop();
        // If a send is still in progress, the next step waits for its finish callback; otherwise
        // it runs at once.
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
     * 获取se的传输通道
     *
     * @param type 0：表示开卡；1：表示再次个人化
     */
    private void openGetSEWiredMode(final int type) {
        // Sends the request built by getApud("01") over the device connection; on success,
        // SE_OPEN_START continues to openCard and SE_OPEN_AGAIN goes straight to issueCard,
        // skipping payment.
        JSONObject jsonObject = JsonUtils.getApud("01");
        DevConUtils.instance().getConn().sendData(jsonObject, SendCategory.CATEGORY_APDU, new SendDataCallback(SendCategory.CATEGORY_APDU, TimeOut.SEND_DATA_TIME_OUT) {
            @Override
            public void onSuccess(String s) {
                L.d(TAG, "APDU onSuccess:" + s);
                switch (type) {
                    case SE_OPEN_START:
                        openCard();
                        break;
                    case SE_OPEN_AGAIN:
                        issueCard();
                        break;
                }
            }

            @Override
            public void onFail(int i) {
                L.d(TAG, "APDU onFail:" + i);
                // A failed first attempt ends with SE_NOTHING, which only resets the UI, while a
                // failed retry maps to SE_AGAIN so the retry dialog appears again.
                switch (type) {
                    case SE_OPEN_START:
                        closeSEWiredMode(SE_NOTHING);
                        break;
                    case SE_OPEN_AGAIN:
                        closeSEWiredMode(SE_AGAIN);
                        break;
                }
                T.show(getString(R.string.open_bus_card_fail));
            }
        });
    }


    /**
     * 1.获取cplc
     * 2.请求公交开卡
     */
    private void openCard() {
        // The network and wallet calls below block, so they run on a new thread; only the payment
        // step is posted back to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //开启se成功,获取cplc
                cplc = WsUtils.getCplc(BusCardOpenActivity.this, cityBusCardData.getInstance_id());
                if (TextUtils.isEmpty(cplc)) {
                    closeSEWiredMode(SE_NOTHING);
                    T.show(getString(R.string.open_bus_card_fail));
                } else {
                    //请求公交开卡
                    boolean isDownCard = WsUtils.downCard(BusCardOpenActivity.this, cityBusCardData);
                    // A failed download ends the flow at once, with the UI reset through
                    // SE_NOTHING.
                    if (!isDownCard) {
                        closeSEWiredMode(SE_NOTHING);
                    } else {
                        //请求订单
                        orderData = WsUtils.getOrder(BusCardOpenActivity.this, "phone", cityBusCardData.getInstance_id(), cityBusCardData.getMoney(), cplc, cityBusCardData.getCityCode(), "", "1",cityBusCardData.getActivity_flag());
                        if (orderData == null) {
                            closeSEWiredMode(SE_NOTHING);
                        } else {
                            //前往支付宝进行支付
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The signed order data goes to AlipayTools; its success
                                    // callback forwards the result string to mHandler instead of
                                    // acting here.
                                    AlipayTools alipayTools = new AlipayTools(BusCardOpenActivity.this, orderData.getSignedData());
                                    alipayTools.SetOnAlipayListener(new AlipayTools.OnAlipayListener() {
                                        @Override
                                        public void onSucesss(String reslut) {
                                            L.d(TAG, "onSucesss 支付成功");
                                            Message message = new Message();
                                            message.what = SDK_PAY_FLAG;
                                            message.obj = reslut;
                                            mHandler.sendMessage(message);
                                        }

                                        @Override
                                        public void onFailed(int code) {
                                            L.d(TAG, "onFailed 支付失败");
                                            T.show(getString(R.string.get_order_error));
                                            // A failed payment call ends the flow with SE_NOTHING,
                                            // which only resets the UI.
                                            closeSEWiredMode(SE_NOTHING);
                                        }
                                    });
                                    alipayTools.pay();
                                }
                            });

                        }
                    }
                }

            }
        }).start();
    }

    /**
     * Written by openCard and read by issueCard; it stays empty until openCard has fetched it.
     */
    private String cplc = "";
    /**
     * Filled by getBusInfo from the card query and passed to the recharge screen on success.
     */
    private String cardNumber = "", balance = "";

    /**
     * 个人化（写卡）
     */
    private void issueCard() {
        // Runs on its own thread because the wallet call blocks; it needs cplc and orderData from
        // an earlier openCard run, and each retry reuses both.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Example: with cplc "ABC" and order number "N1", the token ends in
                // device_id=ABC&biz_serial_no=N1 after the fixed sp_id part.
                String token = "sp_id=YOUR_SP_ID&" +
                        "device_id=" + cplc + "&" +
                        "biz_serial_no=" + orderData.getSnbOrderNo();
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("category", "loadinstall");
                jsonObject.addProperty("instance_id", cityBusCardData.getInstance_id());
                jsonObject.addProperty("token", token);
                // Only this one instance id gets an extra_info field carrying the city code; every
                // other card sends no extra_info.
                if (cityBusCardData.getInstance_id().equals("5943542E55534552")) {
                    jsonObject.addProperty("extra_info", "city_code=" + cityBusCardData.getCityCode());
                }
                L.d(TAG, "---------个人化开始-----------");
                L.d(TAG, jsonObject.toString());
                String strIssueCard = SnowballService.getInstance(BusCardOpenActivity.this).getWalletServiceProvider().issueCard(
                        jsonObject.toString());
                L.e(TAG, "-----------------------------个人化：" + strIssueCard);
                ServerResponse response = gson.fromJson(strIssueCard, ServerResponse.class);
                // A missing or unparsable reply counts as a failed personalization and leads to
                // the retry dialog through SE_AGAIN.
                if (response == null || TextUtils.isEmpty(response.getResult_code())) {
                    closeSEWiredMode(SE_AGAIN);
                } else {
                    // Result code "0" is the only success value; getBusInfo then ends the flow
                    // itself, so no close call is made in this branch.
                    if (response.getResult_code().equals("0")) {
                        //得到余额，获取部分数据
                        getBusInfo(cityBusCardData.getInstance_id());

                        //上传用户行为标签
                        Map<String, String> map = new HashMap<>();
                        map.put("bus_city", cityBusCardData.getCityName());
                        CKUserTrackUtils.sendUTData("bind_bus_success", map);

                    } else {
                        //个人化失败
                        closeSEWiredMode(SE_AGAIN);
                    }
                }
            }
        }).start();
    }

    /**
     * Runs on the issueCard worker thread; each branch of the card query ends in closeSEWiredMode,
     * with SE_SUCCESS after a good query and SE_GET_BUS_INFO_FAIL otherwise.
     */
    private void getBusInfo(String instance_id) {
        try {
            //判断数量
            int carSize = PersionUtis.persionData.getCardDatas().size();
            L.d(TAG, "carSize = " + carSize);
            // With no cards yet, the new card is switched in as the default; any exception in this
            // step is only logged, and the card query below still runs.
            if (carSize == 0) {
                //设置默认卡
                L.d(TAG, "开始设为默认卡:" + instance_id);
                String str1 = SnowballService.getInstance(BusCardOpenActivity.this).getWalletServiceProvider().cardSwitch(instance_id);
                L.d(TAG, "设为默认返回:" + str1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //查询卡片信息
        try {
            L.d(TAG, "getBusInfo instance_id = " + instance_id);
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("instance_id", instance_id);
            String str = SnowballService.getInstance(BusCardOpenActivity.this).getWalletServiceProvider().cardQuery(
                    jsonObject.toString());

            L.e(TAG, "getBusInfo " + str);
            // The reply is parsed twice: first as a BaseResponse for the result code, then its
            // data field as a CardData.
            BaseResponse responeCarData = gson.fromJson(str, BaseResponse.class);
            if (responeCarData == null || TextUtils.isEmpty(responeCarData.getResult_code())) {
                T.show(getString(R.string.get_bus_cards_error));
                closeSEWiredMode(SE_GET_BUS_INFO_FAIL);
            } else {
                if (responeCarData.getResult_code().equals("0")) {
                    CardData tempData = null;
                    try {
                        // A data field that fails to parse leaves tempData null, which is handled
                        // like an empty reply.
                        tempData = gson.fromJson(responeCarData.getData(), CardData.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (tempData == null) {
                        L.e("获取公交卡详情失败");
                        T.show(getString(R.string.get_bus_cards_error));
                        closeSEWiredMode(SE_GET_BUS_INFO_FAIL);
                    } else {
                        L.d("显示数据");
                        //下发指令，进入展示页面
                        cardNumber = tempData.getCard_number();
                        balance = tempData.getBalance();
                        // Card number and balance are stored before the close call because
                        // swichAction reads them when it builds the recharge intent.
                        closeSEWiredMode(SE_SUCCESS);
                    }
                } else {
                    // The server message is shown when present; otherwise a generic error text is
                    // shown.
                    if (TextUtils.isEmpty(responeCarData.getResult_msg())) {
                        T.show(getString(R.string.get_bus_cards_error));
                    } else {
                        T.show(responeCarData.getResult_msg());
                    }
                    closeSEWiredMode(SE_GET_BUS_INFO_FAIL);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            closeSEWiredMode(SE_GET_BUS_INFO_FAIL);
        }

    }

    /**
     * Outcome codes for closeSEWiredMode and swichAction; swichAction acts only on SE_AGAIN and
     * SE_SUCCESS, so SE_NOTHING and SE_GET_BUS_INFO_FAIL only reset the UI.
     */
    private static final int SE_NOTHING = 0;
    private static final int SE_AGAIN = 1;
    private static final int SE_SUCCESS = 2;
    private static final int SE_GET_BUS_INFO_FAIL = 3;
    /**
     * Next-step codes read only by openGetSEWiredMode; they share the values 0 and 1 with the
     * outcome codes but are used in a different switch.
     */
    private static final int SE_OPEN_START = 0;
    private static final int SE_OPEN_AGAIN = 1;

    /**
     * 关闭se的传输通道
     *
     * @param type 代表开卡成功还是开卡失败，0：代表开卡失败，1：代表开卡失败，请重试，2：代表开卡成功，3，代表个人化的时候没拿到余额
     */
    private void closeSEWiredMode(final int type) {
        try {
            L.d(TAG, "closeSEWiredMode");
            // Sends the request built by getApud("00"); swichAction is called on success, on
            // failure and on an exception alike, so the outcome is handled whether or not the
            // device answers well.
            JSONObject jsonObject = JsonUtils.getApud("00");
            DevConUtils.instance().getConn().sendData(jsonObject, SendCategory.CATEGORY_APDU, new SendDataCallback(SendCategory.CATEGORY_APDU, TimeOut.SEND_DATA_TIME_OUT) {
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
     * 再次个人化弹窗
     */
    private void againIssueCardAlertDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The check keeps a dialog from being built for a screen that is already
                    // destroyed.
                    if (!isDestroyed()) {
                        // A refund is offered only when the retry count is above two: counts 0, 1
                        // and 2 give the retry-only dialog, so the refund choice first appears on
                        // the fourth failure.
                        if (issueCardNumber > 2) {
                            final AlertDialog dialog = new AlertDialog.Builder(BusCardOpenActivity.this).create();
                            dialog.show();
                            dialog.setTitle(R.string.note);
                            dialog.setContentView(R.layout.dialog_update);
                            ((TextView) dialog.findViewById(R.id.tvTitle)).setText(R.string.note);
                            TextView tvContent = (TextView) dialog.findViewById(R.id.tvContent);
                            tvContent.setText(getString(R.string.issueCard_error_again_or_refund));
                            TextView tvDelete = (TextView) dialog.findViewById(R.id.tvDelete);
                            tvDelete.setText(R.string.again);
                            tvDelete.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Each tap counts one retry and restarts with SE_OPEN_AGAIN,
                                    // which sends the "01" request again and then goes straight to
                                    // issueCard without a new payment.
                                    if (dialog != null)
                                        dialog.dismiss();
                                    //再次开启se
                                    issueCardNumber++;
                                    openAnimation();
                                    stopSendData(SE_OPEN_AGAIN);
                                }
                            });
                            TextView tvCancel = (TextView) dialog.findViewById(R.id.tvCancel);
                            tvCancel.setText(R.string.refund);
                            tvCancel.setVisibility(View.VISIBLE);
                            tvCancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (dialog != null)
                                        dialog.dismiss();
                                    // The refund runs on its own thread behind a loading dialog;
                                    // the retry count is not changed, so a failed refund brings
                                    // back this same refund-offering dialog.
                                    refundApplyWs();
                                }
                            });
                        } else {
                            final AlertDialog dialog = new AlertDialog.Builder(BusCardOpenActivity.this).create();
                            dialog.show();
                            dialog.setTitle(R.string.note);
                            dialog.setContentView(R.layout.dialog_update);
                            ((TextView) dialog.findViewById(R.id.tvTitle)).setText(R.string.note);
                            TextView tvContent = (TextView) dialog.findViewById(R.id.tvContent);
                            tvContent.setText(getString(R.string.issueCard_error_pls_again));
                            TextView tvDelete = (TextView) dialog.findViewById(R.id.tvDelete);
                            tvDelete.setText(R.string.again);
                            tvDelete.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (dialog != null)
                                        dialog.dismiss();
                                    //再次开启se
                                    issueCardNumber++;
                                    openAnimation();
                                    stopSendData(SE_OPEN_AGAIN);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Number of retries the user has started from the dialogs; it is never reset while this screen
     * lives.
     */
    int issueCardNumber = 0;

    private void refundApplyWs() {
        openDialog(getString(R.string.refund_ing));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A fresh CPLC is fetched into a local variable that shadows the field; the
                    // refund uses it together with the order number from orderData.
                    String cplc = WsUtils.getCplc(BusCardOpenActivity.this, cityBusCardData.getInstance_id());
                    if(TextUtils.isEmpty(cplc)){
                        closeDialog();
                        againIssueCardAlertDialog();
                    }else{
                        boolean isSuccess = WsUtils.refund(BusCardOpenActivity.this, orderData.getSnbOrderNo(), "1", cplc);
                        // Only a successful refund closes the screen; an empty CPLC, a failed
                        // refund or an exception all reopen the retry dialog.
                        if (isSuccess) {
                            closeDialog();
                            finish();
                        } else {
                            closeDialog();
                            againIssueCardAlertDialog();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    closeDialog();
                    againIssueCardAlertDialog();
                }

            }
        }).start();
    }

    /**
     * 对应关闭se卡通道
     *
     * @param type 代表开卡成功还是开卡失败，0：代表开卡失败，1：代表开卡失败，请重试，2：代表开卡成功，3，代表个人化的时候没拿到余额
     */
    private void swichAction(final int type) {
        // Called from device callbacks and worker threads, so the work is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //关闭动画
                closeAnimation();
                switch (type) {
                    case SE_AGAIN:
                        //再次开卡提示
                        againIssueCardAlertDialog();
                        break;
                    case SE_SUCCESS:
                        // On success, finishActivity is called on the application before the
                        // recharge screen starts with the card data from getBusInfo and isOpen set
                        // to true.
                        app.finishActivity();
                        Intent intent = new Intent(BusCardOpenActivity.this, BusCardRechargeActivity.class);
                        intent.putExtra("instance_id", cityBusCardData.getInstance_id());
                        intent.putExtra("card_number", cardNumber);
                        intent.putExtra("balance", balance);
                        intent.putExtra("isOpen", true);
                        startActivity(intent);
                        break;
                }
            }
        });
    }

    /**
     * 支付回调
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    String resultStatus = (String) msg.obj;
                    // resultStatus 为“9000”表示支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        //支付成功
                        issueCard();
                    } else {
                        // “8000”表示支付结果待确认
                        if (TextUtils.equals(resultStatus, "8000")) {
                            T.show(getString(R.string.pay_result));
                        } else {
                            // 其他值视为支付失败
                            T.show(getString(R.string.pay_result_fail));
                        }
                        // Any result other than "9000", whether pending or failed, ends the flow
                        // and resets the UI with SE_NOTHING.
                        closeSEWiredMode(SE_NOTHING);
                    }
                    break;
                }
            }
        }
    };

    OrderData orderData;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the addActivity call in onCreate.
        app.removeActivity(this);
    }

    /**
     * 打开动画
     */
    private void openAnimation() {
        // Hiding the start button keeps a second tap from starting another flow while this one
        // runs.
        btnOpenCard.setVisibility(View.INVISIBLE);
        rlWait.setVisibility(View.VISIBLE);
        llOpenSuccess.setVisibility(View.GONE);

        // 加载旋转动画并设置匀速插值器
        Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.tip);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        // 开始动画
        ivProgress.startAnimation(operatingAnim);
    }

    /**
     * 关闭动画
     */
    private void closeAnimation() {
        // runOnUiThread runs at once when already on the UI thread, as it is when called from
        // swichAction; clearing isOpenCard here is what lets back navigation work again.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isOpenCard = false;
                btnOpenCard.setVisibility(View.VISIBLE);
                rlWait.setVisibility(View.GONE);
                llOpenSuccess.setVisibility(View.VISIBLE);
                // Resuming sending right after this undoes the setStop from stopSendData, whatever
                // the outcome was.
                ivProgress.clearAnimation();
                //恢复收发数据
                SendDataUtils.instance().setStart();
            }
        });
    }

    Dialog mLoading;

    /**
     * 显示进度条
     */
    private void openDialog(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any earlier loading dialog is dismissed first, so only one is shown at a time.
                if (mLoading != null) {
                    mLoading.dismiss();
                }
                mLoading = LoadDialog.createLoadingDialog(BusCardOpenActivity.this, getString(R.string.note), msg);
                mLoading.show();
            }
        });
    }

    /**
     * 收起进度条
     */
    private void closeDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mLoading != null) {
                    mLoading.dismiss();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back is ignored with a toast while isOpenCard is set; the flag becomes false only in
        // closeAnimation.
        if (isOpenCard) {
            T.show(getString(R.string.open_bus_card_ing));
        } else {
            finish();
        }
    }

}

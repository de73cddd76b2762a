/*
 * Shows one bus card passed in the launching Intent and lets the user make it the default card or
 * delete it from the secure element on the connected device. Both actions follow the same chain.
 * First, stopSendData pauses SendDataUtils and openGetSEWiredMode sends the APDU request built
 * from "01". Then the chosen wallet call runs on a worker thread. Last, closeSEWiredMode sends the
 * request built from "00", and the loading dialog is dismissed while SendDataUtils restarts.
 * EventBus links this screen to others: it receives recharge events to refresh the shown card, and
 * it posts events when a card becomes the default or is deleted.
 */
package com.alvenix.fiyta.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.alvenix.fiyta.ActUtils.DevConUtils;
import com.alvenix.fiyta.ActUtils.JsonUtils;
import com.alvenix.fiyta.ActUtils.SendDataUtils;
import com.alvenix.fiyta.ActUtils.WsUtils;
import com.alvenix.fiyta.R;
import com.alvenix.fiyta.bean.BaseResponse;
import com.alvenix.fiyta.bean.CardData;
import com.alvenix.fiyta.bean.CityBusCardData;
import com.alvenix.fiyta.bean.EventData;
import com.alvenix.fiyta.consts.Constant;
import com.alvenix.fiyta.consts.SendCategory;
import com.alvenix.fiyta.consts.TimeOut;
import com.alvenix.fiyta.utils.BluetoothUtils;
import com.alvenix.fiyta.utils.FormatUtils;
import com.alvenix.fiyta.utils.L;
import com.alvenix.fiyta.utils.NetUtils;
import com.alvenix.fiyta.utils.PersionUtis;
import com.alvenix.fiyta.utils.T;
import com.alvenix.fiyta.views.LoadDialog;
import com.alvenix.fiyta.views.PopSureDialog;
import com.elterix.business.common.SnowballService;
import com.yunos.cloudkit.api.callback.SendDataCallback;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.json.JSONObject;

/**
 * 公交卡信息
 */
public class BusCardInfoActivity extends BaseActivity {
    private static final String TAG = "BusCardInfoActivity";
    /**
     * Action codes are passed from the button handlers through stopSendData and
     * openGetSEWiredMode, so one APDU callback can branch to setDefault or deleteCard.
     */
    private static final int SE_DEFALT = 0;   //设为默认
    private static final int SE_DELETE = 1;    //删除
    /**
     * Both worker threads share this instance to parse wallet responses into BaseResponse.
     */
    Gson gson = new Gson();
    Button btDefault;
    TextView tvCity, tvBusNO, tvMoney;
    /**
     * The card shown on screen is read from the Intent extra "data" at the end of onCreate, and it
     * is replaced when a recharge event brings a fresh copy from the stored list.
     */
    CardData cardData;

    /**
     * Created by showDialog on the UI thread and dismissed by dismissDialog once the closing APDU
     * call returns.
     */
    Dialog mLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_bus_card_info);

        // Registered here and unregistered in onDestroy, so onEventMainThread receives EventData
        // only while this screen exists.
        EventBus.getDefault().register(this);

        btDefault = (Button) findViewById(R.id.btDefault);
        btDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in the order network, Bluetooth, then device link, and the first
                // failure stops the action. A closed Bluetooth adapter only triggers the request
                // to open it, so the user has to tap again.
                if (!NetUtils.isConnected(BusCardInfoActivity.this)) {
                    T.show(getString(R.string.not_net));
                    return;
                }
                if (!BluetoothUtils.isBluetoothOpen()) {
                    BluetoothUtils.openBluetooth(BusCardInfoActivity.this);
                    return;
                }
                if (!DevConUtils.instance().isConnected()) {
                    T.show(getString(R.string.connect_device_fail));
                    return;
                }

                // The dialog stays up until closeSEWiredMode dismisses it, whichever way the
                // sequence ends.
                showDialog(getString(R.string.set_default_bus_card_ing));
                stopSendData(SE_DEFALT);
            }
        });

        tvCity = (TextView) findViewById(R.id.tvCity);

        tvBusNO = (TextView) findViewById(R.id.tvBusNO);
        tvBusNO.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/405-CAI978.TTF"));

        tvMoney = (TextView) findViewById(R.id.tvMoney);
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BusCardInfoActivity.this.finish();
            }
        });

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.bus_card);

        findViewById(R.id.btLossReport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        findViewById(R.id.btDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Delete asks for confirmation first, and only the dialog's delete callback starts
                // the sequence. Unlike the default button, this path makes no network, Bluetooth
                // or device check before sending.
                PopSureDialog popSureDialog = new PopSureDialog();
                popSureDialog.show(BusCardInfoActivity.this, v, R.string.bus_delete_note, R.string.delete);
                popSureDialog.setOnClickListener(new PopSureDialog.OnClickListener() {
                    @Override
                    public void delete() {
                        showDialog(getString(R.string.delete_bus_card_ing));
                        stopSendData(SE_DELETE);
                    }
                });
            }
        });
        findViewById(R.id.tvRecharge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The recharge screen receives the card's id, number and balance as separate
                // extras, with isOpen set to false.
                Intent intent = new Intent(BusCardInfoActivity.this, BusCardRechargeActivity.class);
                intent.putExtra("instance_id", cardData.getInstance_id());
                intent.putExtra("card_number", cardData.getCard_number());
                intent.putExtra("balance", cardData.getBalance());
                intent.putExtra("isOpen", false);
                if (cardData.getInstance_id().equals("5943542E55534552")) {
                }
                startActivity(intent);
            }
        });

        findViewById(R.id.tvDetails).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The details screen is keyed only by the card's instance id, under the extra name
                // param1.
                Intent intent = new Intent(BusCardInfoActivity.this, BusCardDetailsActivity.class);
                intent.putExtra("param1", cardData.getInstance_id());
                startActivity(intent);
            }
        });

        // cardData must be set before initValue, which dereferences it. The click handlers above
        // read it only later, when tapped.
        cardData = (CardData) getIntent().getSerializableExtra("data");
        initValue();
    }

    /**
     * Fills the views from cardData. It runs at creation and again after each matching recharge
     * event, so each view is set from scratch on every call.
     */
    private void initValue() {
        // An activation status of "1" hides the set-default button. Other values leave its
        // visibility as it is, so a later call never shows it again.
        if (cardData.getActivation_status().equals("1")) {
            btDefault.setVisibility(View.GONE);
        }

        // A null number still shows the formatted label, with an empty string in place of the
        // number.
        if (cardData.getCard_number() == null) {
            tvBusNO.setText(String.format(getString(R.string.card_number), ""));
        } else {
            tvBusNO.setText(String.format(getString(R.string.card_number), cardData.getCard_number()));
        }

        if (cardData.getBalance() == null) {
            tvMoney.setText("");
        } else {
            // The balance is stored as a whole number of cents: "1250" gives 1250 / 100f = 12.5,
            // which FormatUtils.getD2 formats after the ¥ sign. A non-numeric string makes
            // parseInt throw NumberFormatException.
            int i = Integer.parseInt(cardData.getBalance());
            FormatUtils formatUtils = new FormatUtils();
            tvMoney.setText("¥" + formatUtils.getD2(i / 100f));
        }

        // The city name comes from the first stored city whose instance id equals the card's. With
        // no match, tvCity keeps its previous text.
        List<CityBusCardData> cityBusCardDatas = PersionUtis.getBusCitys();
        for (CityBusCardData cityBusCardData : cityBusCardDatas) {
            if (cityBusCardData.getInstance_id().equals(cardData.getInstance_id())) {
                tvCity.setText(String.format(getString(R.string.bus_card_city), cityBusCardData.getCityName()));
                break;
            }
        }
    }

    /**
     * 停止发送数据
     */
    private void stopSendData(final int type) {
        // setStop comes first so that no new transfer begins. If one is in progress, the APDU
        // waits for its finish callback; otherwise it goes out at once. dismissDialog later calls
        // setStart to resume sending.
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
     * 使用SE
     */
    private void openGetSEWiredMode(final int type) {
        // The request built from "01" is sent before any wallet call. onSuccess picks the
        // operation by type, while onFail shows the matching error and still runs
        // closeSEWiredMode, so the dialog closes and sending resumes.
        JSONObject jsonObject = JsonUtils.getApud("01");
        DevConUtils.instance().getConn().sendData(jsonObject, SendCategory.CATEGORY_APDU, new SendDataCallback(SendCategory.CATEGORY_APDU, TimeOut.SEND_DATA_TIME_OUT) {
            @Override
            public void onSuccess(String s) {
                L.d(TAG, "APDU onSuccess:" + s);
                switch (type) {
                    case SE_DEFALT:
                        setDefault();
                        break;
                    case SE_DELETE:
                        deleteCard();
                        break;
                }
            }

            @Override
            public void onFail(int i) {
                L.d(TAG, "APDU onFail:" + i);
                switch (type) {
                    case SE_DEFALT:
                        T.show(getString(R.string.set_default_bus_card_error));
                        closeSEWiredMode(SE_DEFALT, false);
                        break;
                    case SE_DELETE:
                        T.show(getString(R.string.delete_bus_card_fail));
                        closeSEWiredMode(SE_DELETE, false);
                        break;
                }
            }
        });
    }

    /**
     * 设为默认
     */
    private void setDefault() {
        // The wallet call blocks, so it runs on its own thread, and the event post and finish are
        // handed back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                L.d(TAG, "开始设为默认卡:" + cardData.getInstance_id());
                String str = SnowballService.getInstance(BusCardInfoActivity.this).getWalletServiceProvider().cardSwitch(cardData.getInstance_id());
                L.d(TAG, "设为默认返回:" + str);

                // A null response or an empty result code counts as failure. Result code "0" means
                // success; any other code shows the response's message, or the generic error when
                // that message is empty.
                BaseResponse responeData = gson.fromJson(str, BaseResponse.class);
                if (responeData != null && !TextUtils.isEmpty(responeData.getResult_code())) {
                    if (responeData.getResult_code().equals("0")) {
                        T.show(getString(R.string.set_default_bus_card_success));
                        // On success the id is first saved locally as the default. Then the event
                        // carrying the id is posted and the screen finishes on the UI thread.
                        PersionUtis.setDefault(BusCardInfoActivity.this, cardData.getInstance_id());

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                EventBus.getDefault().post(new EventData(Constant.EVENT_DEFAULT, cardData.getInstance_id()));
                                BusCardInfoActivity.this.finish();
                            }
                        });
                    } else {
                        if (TextUtils.isEmpty(responeData.getResult_msg())) {
                            T.show(getString(R.string.set_default_bus_card_error));
                        } else {
                            T.show(responeData.getResult_msg());
                        }
                    }
                } else {
                    T.show(getString(R.string.set_default_bus_card_error));
                }
                // Reached after each branch above, success included, so the closing APDU follows
                // the wallet call whatever its answer.
                closeSEWiredMode(SE_DEFALT, true);
            }
        }).start();
    }

    /**
     * 删除卡片
     */
    private void deleteCard() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                // An empty CPLC for this card ends the delete before the wallet call: the SE mode
                // is closed with the failure flag and the failure text is shown.
                String Cplc = WsUtils.getCplc(BusCardInfoActivity.this, cardData.getInstance_id());
                if (TextUtils.isEmpty(Cplc)) {
                    closeSEWiredMode(SE_DELETE, false);
                    T.show(getString(R.string.delete_bus_card_fail));
                    return;
                }

                L.d(TAG, "删除卡片" + cardData.getInstance_id());
                // The request JSON is built by concatenating the instance id with the category
                // deleteapp.
                String str = SnowballService.getInstance(BusCardInfoActivity.this).getWalletServiceProvider().appletManage("{\"instance_id\":\"" + cardData.getInstance_id() + "\",\"category\":\"deleteapp\"}");
                L.e(TAG, "删除卡片 ：str = " + str);

                BaseResponse deleteBaseResponse = gson.fromJson(str, BaseResponse.class);
                // Only result code "0" counts as success. A null response or any other code shows
                // the response message, or the generic failure text when there is none.
                if (deleteBaseResponse != null && "0".equals(deleteBaseResponse.getResult_code())) {
                    T.show(getString(R.string.delete_bus_card_sucess));
                    // On success the locally stored card list is cleared and saved. Then
                    // closeSEWiredMode with SE_DELETE posts EventData type 12 and finishes the
                    // screen.
                    PersionUtis.persionData.getCardDatas().clear();
                    PersionUtis.savePersionData(BusCardInfoActivity.this);
                    closeSEWiredMode(SE_DELETE, true);
                } else {
                    if (deleteBaseResponse == null || TextUtils.isEmpty(deleteBaseResponse.getResult_msg())) {
                        T.show(getString(R.string.delete_bus_card_fail));
                    } else {
                        T.show(deleteBaseResponse.getResult_msg());
                    }
                    // Failure also goes through closeSEWiredMode with SE_DELETE, and its success
                    // callback branches on type alone.
                    closeSEWiredMode(SE_DELETE, false);
                }
            }
        }).start();
    }

    /**
     * 关闭SE
     */
    private void closeSEWiredMode(final int type, boolean isSucess) {
        // Success and failure of the "00" request both dismiss the dialog, and only a delete also
        // posts EventData type 12 and finishes the screen on the UI thread. An exception thrown
        // while building or sending the request also dismisses the dialog, so the loading state is
        // cleared on that path too.
        try {
            L.d(TAG, "closeSEWiredMode");
            JSONObject jsonObject = JsonUtils.getApud("00");
            DevConUtils.instance().getConn().sendData(jsonObject, SendCategory.CATEGORY_APDU, new SendDataCallback(SendCategory.CATEGORY_APDU, TimeOut.SEND_DATA_TIME_OUT) {
                @Override
                public void onSuccess(String s) {
                    L.d(TAG, "closeSEWiredMode onSuccess:" + s);
                    dismissDialog();
                    if (type == SE_DELETE) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                EventBus.getDefault().post(new EventData(12, ""));
                                BusCardInfoActivity.this.finish();
                            }
                        });
                    }

                }

                @Override
                public void onFail(int i) {
                    L.d(TAG, "closeSEWiredMode onFail:" + i);
                    dismissDialog();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            dismissDialog();
        }
    }

    private void showDialog(final String content) {
        // A new dialog is created only when none is showing, so a repeated tap does not stack a
        // second one.
        if (mLoading == null || !mLoading.isShowing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLoading = LoadDialog.createLoadingDialog(BusCardInfoActivity.this, getString(R.string.note), content);
                    mLoading.show();
                }
            });
        }
    }

    private void dismissDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mLoading != null) {
                    mLoading.dismiss();
                }
                // This setStart pairs with the setStop in stopSendData and resumes data transfers
                // once the SE sequence is over.
                SendDataUtils.instance().setStart();
            }
        });
    }

    /**
     * Runs on the main thread for each posted EventData, and acts only on recharge events. It
     * looks up this card by instance id in the stored list, then replaces cardData and redraws,
     * for example to show the new balance after a recharge.
     */
    public void onEventMainThread(EventData obj) {
        if (obj.getType() == Constant.EVENT_RECHARGE) {
            L.d("充值");
            List<CardData> cardDatas = PersionUtis.persionData.getCardDatas();
            for (CardData tempCardData : cardDatas) {
                // Null entries are skipped, and the first matching id wins.
                if (tempCardData != null && tempCardData.getInstance_id().equals(cardData.getInstance_id())) {
                    cardData = tempCardData;
                    initValue();
                    break;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}

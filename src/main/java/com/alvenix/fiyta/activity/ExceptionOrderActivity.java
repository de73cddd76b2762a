/*
 * Lists abnormal orders fetched from a web service for three fixed card instance identifiers, and
 * lets the user request a refund for one of them. Loading starts only when network, Bluetooth and
 * the device link are all up. It then pauses the SendDataUtils queue, waiting for any send in
 * progress, and sends the device a command built from "01". On a worker thread it looks up a cplc
 * string and the order list for each card, and merges the results on the UI thread, newest first.
 * The fetch's callback paths end by sending the "00" command and closing the loading dialog, which
 * also restarts the send queue.
 */
package com.alvenix.fiyta.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvenix.fiyta.ActUtils.DevConUtils;
import com.alvenix.fiyta.ActUtils.JsonUtils;
import com.alvenix.fiyta.ActUtils.SendDataUtils;
import com.alvenix.fiyta.ActUtils.WsUtils;
import com.alvenix.fiyta.R;
import com.alvenix.fiyta.adapter.ExceptionOrderAdapter;
import com.alvenix.fiyta.bean.EventData;
import com.alvenix.fiyta.bean.ExceptionOrderData;
import com.alvenix.fiyta.consts.SendCategory;
import com.alvenix.fiyta.consts.TimeOut;
import com.alvenix.fiyta.utils.BluetoothUtils;
import com.alvenix.fiyta.utils.L;
import com.alvenix.fiyta.utils.NetUtils;
import com.alvenix.fiyta.utils.T;
import com.alvenix.fiyta.views.LoadDialog;
import com.yunos.cloudkit.api.callback.SendDataCallback;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class ExceptionOrderActivity extends BaseActivity {

    private static final String TAG = "ExceptionOrderActivity";
    ExceptionOrderAdapter exceptionOrderAdapter;
    List<ExceptionOrderData> exceptionOrders = new ArrayList<>();
    Dialog mLoading;
    /**
     * The order picked for refund. It is assigned on the UI thread before the refund worker starts
     * and is later updated in place on success.
     */
    ExceptionOrderData exceptionOrderData;
    /**
     * Card instance identifiers queried in array order by getData. Each fetched order is tagged
     * with its identifier so a refund can look up the cplc for the same card.
     */
    String[] cards = {"535A542E57414C4C45542E454E56", "315041592E5359532E4444463031",
            "5943542E55534552"};
    /**
     * Parses order_time in sort, which runs only inside runOnUiThread blocks. A time not in this
     * pattern makes the comparator treat that pair as equal.
     */
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    TextView tvNoOrder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_card_details);
        tvNoOrder = (TextView) findViewById(R.id.tvNoOrder);
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExceptionOrderActivity.this.finish();
            }
        });
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.error_orders);
        ListView lvCardDetails = (ListView) findViewById(R.id.lvCardDetails);
        exceptionOrderAdapter = new ExceptionOrderAdapter(this, exceptionOrders);
        // position indexes exceptionOrders. The chosen order is kept in a field because refundApplyWs
        // reads it from its worker thread.
        exceptionOrderAdapter.setOnRefundListener(new ExceptionOrderAdapter.OnRefundListener() {
            @Override
            public void refund(int position) {
                exceptionOrderData = exceptionOrders.get(position);
                refundApplyWs();
            }
        });
        lvCardDetails.setAdapter(exceptionOrderAdapter);
        initValue();
    }

    private void initValue() {
        getExceptionOrder();
    }

    /**
     * Shows the loading dialog, then on a worker thread fetches the cplc for the selected order's
     * card and calls the refund service with that order's serial number and type. An empty cplc, a
     * false result or an exception only closes the dialog. On success the order's status becomes
     * "1004" with a matching description, the list is redrawn and an EventData with code 14 is
     * posted on EventBus.
     */
    private void refundApplyWs() {
        openDialog(getString(R.string.refund_ing));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String cplc =
                        WsUtils.getCplc(ExceptionOrderActivity.this,
                            exceptionOrderData.getInstance());
                    if (TextUtils.isEmpty(cplc)) {
                        closeDialog();
                    } else {
                        boolean isSuccess = WsUtils.refund(ExceptionOrderActivity.this,
                            exceptionOrderData.getBiz_serial_no(),
                            exceptionOrderData.getOrder_type(),
                            cplc);
                        if (isSuccess) {
                            closeDialog();
                            // The order object is also read by the adapter, so it is changed on
                            // the UI thread before notifyDataSetChanged.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    exceptionOrderData.setOrder_status("1004");
                                    exceptionOrderData.setOrder_status_desc("扣款成功，退款中");
                                    exceptionOrderAdapter.notifyDataSetChanged();
                                    EventBus.getDefault().post(new EventData(14, ""));
                                }
                            });
                        } else {
                            closeDialog();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    closeDialog();
                }
            }
        }).start();
    }

    /**
     * Safe to call from worker threads because the work is posted to the UI thread. Any dialog
     * already held in mLoading is dismissed first, so mLoading refers to the one currently shown.
     */
    private void openDialog(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mLoading != null) {
                    mLoading.dismiss();
                }
                mLoading = LoadDialog.createLoadingDialog(ExceptionOrderActivity.this,
                    getString(R.string.note),
                    msg);
                mLoading.show();
            }
        });
    }

    /**
     * Calls setStart on SendDataUtils on every call, even when no dialog exists. This pairs with
     * the setStop issued before a fetch.
     */
    private void closeDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mLoading != null) {
                    mLoading.dismiss();
                }
                SendDataUtils.instance().setStart();
            }
        });
    }

    /**
     * Checks network first, then Bluetooth, then the device link. If Bluetooth is off, it only
     * asks to open it and does not fetch. Each failed check returns without opening the loading
     * dialog.
     */
    private void getExceptionOrder() {
        L.d(TAG, "getExceptionOrder");
        if (!NetUtils.isConnected(this)) {
            T.show(getString(R.string.not_net));
        } else if (!BluetoothUtils.isBluetoothOpen()) {
            BluetoothUtils.openBluetooth(this);
        } else if (!DevConUtils.instance().isConnected()) {
            T.show(getString(R.string.connect_device_fail));
        } else {
            openDialog(getString(R.string.get_data_ing));
            // The device queue is stopped before the command is sent. If a send is still running,
            // the command waits for that send's finish callback, so the two never overlap on the
            // connection.
            SendDataUtils.instance().setStop();
            if (SendDataUtils.instance().isSending) {
                SendDataUtils.instance().setOnSendOverListener(new SendDataUtils.OnSendOverListener() {
                    @Override
                    public void finish() {
                        openGetSEWiredMode();
                    }
                });
            } else {
                openGetSEWiredMode();
            }
        }
    }

    /**
     * Sends the command built by JsonUtils.getApud("01"). On success getData runs. On failure "00"
     * is sent and the error string is shown.
     */
    private void openGetSEWiredMode() {
        JSONObject jsonObject = JsonUtils.getApud("01");
        DevConUtils.instance().getConn().sendData(jsonObject, SendCategory.CATEGORY_APDU, new SendDataCallback(SendCategory.CATEGORY_APDU, TimeOut.SEND_DATA_TIME_OUT) {
            @Override
            public void onSuccess(String s) {
                L.d(TAG, "APDU onSuccess:" + s);
                getData();
            }

            @Override
            public void onFail(int i) {
                L.d(TAG, "APDU onFail:" + i);
                closeSEWiredMode();
                T.show(getString(R.string.get_data_error));
            }
        });
    }

    /**
     * Runs the network calls off the UI thread, one card at a time. An empty cplc for any card
     * stops the loop, but orders merged from earlier cards stay in the list. A null order list
     * skips that card without a message.
     */
    private void getData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    for (int i = 0; i < cards.length; i++) {
                        L.d("查询" + cards[i]);
                        String cplc = WsUtils.getCplc(ExceptionOrderActivity.this, cards[i]);
                        if (TextUtils.isEmpty(cplc)) {
                            T.show(getString(R.string.get_data_error));
                            closeSEWiredMode();
                            return;
                        } else {
                            final List<ExceptionOrderData> tempDatas =
                                WsUtils.getExceptionOrders(ExceptionOrderActivity.this, cplc,
                                    cards[i]);
                            if (tempDatas != null) {
                                for (ExceptionOrderData data : tempDatas) {
                                    // Tags each order with its card before the list is handed to
                                    // the UI thread.
                                    data.setInstance(cards[i]);
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Results are appended, not replaced, so the list grows
                                        // card by card. For example, 2 orders from the first card
                                        // and an empty list from the second leave 2 rows and hide
                                        // tvNoOrder. tvNoOrder is updated only when a non-null
                                        // list arrives.
                                        exceptionOrders.addAll(tempDatas);
                                        sort();
                                        exceptionOrderAdapter.notifyDataSetChanged();
                                        if (exceptionOrders.size() == 0) {
                                            tvNoOrder.setVisibility(View.VISIBLE);
                                        } else {
                                            tvNoOrder.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }
                        }
                    }
                    closeSEWiredMode();
                } catch (Exception e) {
                    e.printStackTrace();
                    T.show(getString(R.string.get_data_error));
                    closeSEWiredMode();
                }
            }
        }).start();
    }

    /**
     * Sorts orders newest first: when arg0's time is later, the comparator returns -1, so arg0
     * comes first. For example, an order at 10:05 sorts above one at 09:30 on the same day. A
     * parse failure yields 0 for that pair.
     */
    private void sort() {
        Collections.sort(exceptionOrders, new Comparator<ExceptionOrderData>() {

            @Override
            public int compare(ExceptionOrderData arg0, ExceptionOrderData arg1) {
                int result = 0;
                try {
                    Date d1 = df.parse(arg0.getOrder_time());
                    Date d2 = df.parse(arg1.getOrder_time());
                    if (d1.getTime() > d2.getTime()) {
                        result = -1;
                    } else if (d1.getTime() < d2.getTime()) {
                        result = 1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return result;
            }
        });
    }

    /**
     * Closes the dialog on success, on failure and when sending throws, so the dialog and the
     * queue restart do not depend on the device answering.
     */
    private void closeSEWiredMode() {
        try {
            L.d(TAG, "closeSEWiredMode");
            JSONObject jsonObject = JsonUtils.getApud("00");
            DevConUtils.instance().getConn().sendData(jsonObject, SendCategory.CATEGORY_APDU, new SendDataCallback(SendCategory.CATEGORY_APDU,
                TimeOut.SEND_DATA_TIME_OUT) {
                @Override
                public void onSuccess(String s) {
                    L.d(TAG, "closeSEWiredMode onSuccess:" + s);
                    closeDialog();
                }

                @Override
                public void onFail(int i) {
                    L.d(TAG, "closeSEWiredMode onFail:" + i);
                    closeDialog();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            closeDialog();
        }
    }
}

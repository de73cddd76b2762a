/*
 * Shows one card's transactions by running three steps in a fixed order over the shared send
 * queue. onCreate pauses the queue, and once no send is in progress it sends APDU "01" to open
 * wired mode. A background thread then asks the wallet for the transactions and posts them to the
 * list. APDU "00" closes wired mode on every path, and only after that answer is the dialog
 * dismissed and the queue restarted.
 */
package com.alvenix.fiyta.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alvenix.fiyta.ActUtils.DevConUtils;
import com.alvenix.fiyta.ActUtils.JsonUtils;
import com.alvenix.fiyta.ActUtils.SendDataUtils;
import com.alvenix.fiyta.R;
import com.alvenix.fiyta.adapter.BusCardDetailsAdapter;
import com.alvenix.fiyta.bean.BaseResponse;
import com.alvenix.fiyta.bean.seData;
import com.alvenix.fiyta.consts.SendCategory;
import com.alvenix.fiyta.consts.TimeOut;
import com.alvenix.fiyta.utils.L;
import com.alvenix.fiyta.utils.T;
import com.alvenix.fiyta.views.LoadDialog;
import com.elterix.business.common.SnowballService;
import com.yunos.cloudkit.api.callback.SendDataCallback;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The transactions of one card (instance id in "param1"), as the card keeps them: read through the
 * wallet in SE wired mode, like the other card screens.
 */
public class BusCardDetailsActivity extends BaseActivity {
    private static final String TAG = "BusCardDetailsActivity";

    /**
     * Shared with the adapter, so it is changed only on the UI thread, followed by
     * notifyDataSetChanged.
     */
    private final List<seData> seDatas = new ArrayList<>();
    private BusCardDetailsAdapter adapter;
    private Dialog mLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_card_details);
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.bus_card_details);
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        adapter = new BusCardDetailsAdapter(this, seDatas);
        ((ListView) findViewById(R.id.lvCardDetails)).setAdapter(adapter);
        // Without a link the screen stays empty: no dialog is shown and the send queue is not
        // paused.
        if (!DevConUtils.instance().isConnected()) {
            T.show(getString(R.string.connect_device_fail));
            return;
        }
        mLoading = LoadDialog.createLoadingDialog(this, getString(R.string.note), getString(R.string.get_data_ing));
        mLoading.show();
        // After pausing, a send already under way is allowed to finish through OnSendOverListener,
        // so the open APDU does not mix with it.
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

    private void openGetSEWiredMode() {
        // A failed open still sends the close APDU, because that path is what dismisses the dialog
        // and restarts the queue.
        DevConUtils.instance().getConn().sendData(JsonUtils.getApud("01"), SendCategory.CATEGORY_APDU, new SendDataCallback(SendCategory.CATEGORY_APDU, TimeOut.SEND_DATA_TIME_OUT) {
            @Override
            public void onSuccess(String s) {
                getTransactions();
            }

            @Override
            public void onFail(int i) {
                L.d(TAG, "APDU onFail:" + i);
                T.show(getString(R.string.get_data_error));
                closeSEWiredMode();
            }
        });
    }

    private void getTransactions() {
        // The wallet query blocks, so it runs off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If "param1" is missing, org.json's put with a null value leaves the key out,
                    // and the query gets "{}".
                    String param = new JSONObject().put("instance_id", getIntent().getStringExtra("param1")).toString();
                    String result = SnowballService.getInstance(BusCardDetailsActivity.this).getWalletServiceProvider()
                            .cardTransactionQuery(param);
                    L.d(TAG, "transactions " + result);
                    Gson gson = new Gson();
                    BaseResponse response = gson.fromJson(result, BaseResponse.class);
                    // Result code "0" means success. data is JSON text whose "transaction_list"
                    // field is read as text and parsed by Gson into the list.
                    if ("0".equals(response.getResult_code())) {
                        final List<seData> list = gson.fromJson(new JSONObject(response.getData())
                                .getString("transaction_list"), new TypeToken<List<seData>>() {
                        }.getType());
                        // The parsed list is handed to the UI thread because the ListView reads
                        // seDatas there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                seDatas.addAll(list);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        T.show(getString(R.string.get_data_error));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    T.show(getString(R.string.get_data_error));
                }
                // This sits outside the try, so wired mode is closed after success, a non-zero
                // code and an exception alike.
                closeSEWiredMode();
            }
        }).start();
    }

    /** Closes the wired mode; either answer dismisses the dialog and restarts the send queue. */
    private void closeSEWiredMode() {
        // The answer may come on another thread, so both outcomes go through dismissDialog, which
        // posts to the UI thread.
        DevConUtils.instance().getConn().sendData(JsonUtils.getApud("00"), SendCategory.CATEGORY_APDU, new SendDataCallback(SendCategory.CATEGORY_APDU, TimeOut.SEND_DATA_TIME_OUT) {
            @Override
            public void onSuccess(String s) {
                dismissDialog();
            }

            @Override
            public void onFail(int i) {
                dismissDialog();
            }
        });
    }

    private void dismissDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mLoading != null) {
                    mLoading.dismiss();
                }
                // Restarting the queue pairs with setStop in onCreate and comes only after wired
                // mode is closed.
                SendDataUtils.instance().setStart();
            }
        });
    }
}

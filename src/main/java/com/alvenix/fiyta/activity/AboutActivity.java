/*
 * Shows an About screen listing the paired device's name, model, MAC address, firmware version and
 * app version, taken from PersionUtis.persionData and DeviceManager. A hidden series of quick taps
 * on the content area reveals two extra rows, CUUID and CPLC, which can be copied by long-pressing
 * them. If no CPLC is cached, a loading dialog appears and SendDataUtils is paused. The screen
 * then sends a getApud("01") APDU, reads the CPLC on a worker thread, rebuilds the list on the UI
 * thread, and sends getApud("00"). Finally, closeDialog resumes sending and dismisses the dialog.
 */
package com.alvenix.fiyta.activity;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvenix.fiyta.ActUtils.DevConUtils;
import com.alvenix.fiyta.ActUtils.JsonUtils;
import com.alvenix.fiyta.ActUtils.SendDataUtils;
import com.alvenix.fiyta.ActUtils.WsUtils;
import com.alvenix.fiyta.R;
import com.alvenix.fiyta.adapter.AboutAdapter;
import com.alvenix.fiyta.bean.ValueData;
import com.alvenix.fiyta.consts.SendCategory;
import com.alvenix.fiyta.consts.TimeOut;
import com.alvenix.fiyta.utils.AppUtils;
import com.alvenix.fiyta.utils.L;
import com.alvenix.fiyta.utils.PersionUtis;
import com.alvenix.fiyta.utils.T;
import com.alvenix.fiyta.views.LoadDialog;
import com.yunos.cloudkit.api.callback.SendDataCallback;
import com.yunos.cloudkit.devices.api.Device;
import com.yunos.cloudkit.devices.api.DeviceManager;
import com.yunos.cloudkit.devices.api.DeviceProperty;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "AboutActivity";

    private TextView tvTitle;
    private ImageView ivBack;
    private ListView lvInfo;

    AboutAdapter aboutAdapter;

    Device mDevice;
    Dialog mLoading;

    /**
     * Written by the worker thread in getCplc and read on the UI thread by showList and the
     * long-press copy handler.
     */
    String cplc = "";


    /**
     * Tap-counter state: number counts taps that each come within 1000 ms of the previous one, and
     * the reveal fires when it reaches total.
     */
    Long clickTime = 0L;
    int number = 0;
    int total = 5;

    /**
     * Filled by showList and copied when the second-to-last row is long-pressed.
     */
    String cuuid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_after_repairing);
        findViews();
        initValue();
        bindEvents();
    }

    private void findViews() {
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        ivBack = (ImageView) findViewById(R.id.ivBack);
        lvInfo = (ListView) findViewById(R.id.lvInfo);

        // Rapid repeated taps reveal the CUUID and CPLC entries
        findViewById(R.id.contentLL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Once number equals total, this guard ignores every later tap, so the reveal runs
                // at most once per activity instance.
                if (number < total){
                    Long time = System.currentTimeMillis();
                    Log.d(TAG,"onClick = " + time );

                    // The first tap always resets, because clickTime starts at 0, so six taps are
                    // needed. For example, taps at 0, 400, 800, 1200, 1600 and 2000 ms give 0, 1,
                    // 2, 3, 4, 5, and the sixth reveals. A gap over 1000 ms starts the count
                    // again.
                    if (time - clickTime > 1000){
                       number = 0;
                    }else {
                        number++;
                    }


                    Log.d(TAG,"number = " + number);
                    clickTime = time;

                    if (number == total){
                        cplc = PersionUtis.persionData.getCpcl();
                        if (TextUtils.isEmpty(cplc)){
                            stopSendData();
                        }else {
                            showList();
                        }

                        // Rows are matched from the end of the list: the last row copies cplc and
                        // the second-to-last copies cuuid, which matches the order showList
                        // appends them. With seven rows, positions 6 and 5 copy. Returning false
                        // leaves the long-press unconsumed.
                        lvInfo.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                            @Override
                            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                                if (position +1 ==  aboutAdapter.getCount()){
                                    // 得到剪贴板管理器
                                    ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                    cmb.setText(cplc);
                                    T.show(getString(R.string.copy_cplc));
                                }else if (position +2 ==  aboutAdapter.getCount()){
                                    // 得到剪贴板管理器
                                    ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                    cmb.setText(cuuid);
                                    T.show(getString(R.string.copy_cuuid));
                                }
                                return false;
                            }
                        });


                    }
                }

            }
        });
    }

    private void initValue() {
        tvTitle.setText(getString(R.string.about));


        showListNotCPLC();

    }

    /**
     * Builds the five base rows. showList repeats these same five and then appends CUUID and CPLC,
     * so any change to the base rows must be made in both methods.
     */
    private void showListNotCPLC(){
        mDevice  = DeviceManager.instance().getDeviceByAddr(PersionUtis.persionData.getMacAdress());
        DeviceProperty vProperty = mDevice.getDeviceProperty();
        L.d(TAG,mDevice.toString());
        L.d(TAG,vProperty.getManufacturer()+" , "+vProperty.getDeviceModel());

        List<ValueData> valueDatas = new ArrayList<>();
        valueDatas.add(new ValueData(getString(R.string.internal_name), getMacName()));
        valueDatas.add(new ValueData(getString(R.string.device_model), vProperty.getDeviceModel()));
        valueDatas.add(new ValueData(getString(R.string.mac_adress), PersionUtis.persionData.getMacAdress()));
        valueDatas.add(new ValueData(getString(R.string.internal_version), PersionUtis.persionData.getDeviceVersion()));
        valueDatas.add(new ValueData(getString(R.string.app_version), "V" + AppUtils.getVersionName(AboutActivity.this)));

        aboutAdapter = new AboutAdapter(this, valueDatas);
        lvInfo.setAdapter(aboutAdapter);
    }


    private void showList(){
        mDevice  = DeviceManager.instance().getDeviceByAddr(PersionUtis.persionData.getMacAdress());
        DeviceProperty vProperty = mDevice.getDeviceProperty();
        L.d(TAG,mDevice.toString());
        L.d(TAG,vProperty.getManufacturer()+" , "+vProperty.getDeviceModel());

        List<ValueData> valueDatas = new ArrayList<>();
        valueDatas.add(new ValueData(getString(R.string.internal_name), getMacName()));
        valueDatas.add(new ValueData(getString(R.string.device_model), vProperty.getDeviceModel()));
        valueDatas.add(new ValueData(getString(R.string.mac_adress), PersionUtis.persionData.getMacAdress()));
        valueDatas.add(new ValueData(getString(R.string.internal_version), PersionUtis.persionData.getDeviceVersion()));
        valueDatas.add(new ValueData(getString(R.string.app_version), "V" + AppUtils.getVersionName(AboutActivity.this)));

        cuuid = getCuuid();
        valueDatas.add(new ValueData(getString(R.string.cuuid), cuuid));
        valueDatas.add(new ValueData(getString(R.string.cplc), cplc));

        aboutAdapter = new AboutAdapter(this, valueDatas);
        lvInfo.setAdapter(aboutAdapter);
    }

    /**
     * Prefers the device's own CUUID and falls back to its default connection's CUUID. Any
     * exception, or two empty values, yields "".
     */
    private String getCuuid(){
        try {
            if (!TextUtils.isEmpty(mDevice.getCuuid())){
                L.d(TAG,"mDevice.getCuuid()");
                return mDevice.getCuuid();
            }else if (!TextUtils.isEmpty(mDevice.getDefaultDeviceConnection().getCuuid())){
                L.d(TAG,"mDevice.getDefaultDeviceConnection().getCuuid()");
                return mDevice.getDefaultDeviceConnection().getCuuid();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Builds the display name from characters 8 to 11 of the stored MAC with colons removed. For
     * example, "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF", so the suffix is "EEFF" after the fixed
     * prefix. Both branches produce the same text. A non-empty MAC needs at least 12 characters
     * after colons are removed, or substring throws.
     */
    private String getMacName(){
        Device mDevice  = DeviceManager.instance().getDeviceByAddr(PersionUtis.persionData.getMacAdress());
        DeviceProperty vProperty = mDevice.getDeviceProperty();
        L.d(TAG,vProperty.toString());

        String name = "";
        String macAdress = "";
        if (!TextUtils.isEmpty(PersionUtis.persionData.getMacAdress())){
            macAdress = PersionUtis.persionData.getMacAdress().replace(":","").substring(8,12);
        }

        if(vProperty.getDeviceModel().equals("A1001")){
            name = "FIYTA · "+macAdress;
        }else{
            name = "FIYTA · "+macAdress;
        }

        return name;
    }

    private void bindEvents(){
        ivBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ivBack:
                finish();//返回
                break;
        }
    }


    /**
     * Shows the loading dialog and asks SendDataUtils to stop. If a send is still in progress, the
     * APDU sequence waits for the send-over listener; otherwise it starts at once. This keeps the
     * APDU exchange from overlapping the current transfer. closeDialog later calls setStart to
     * resume.
     */
    private void stopSendData(){
        mLoading = LoadDialog.createLoadingDialog(this, getString(R.string.note), getString(R.string.get_device_info));
        mLoading.show();

        SendDataUtils.instance().setStop();

        if (SendDataUtils.instance().isSending) {
            SendDataUtils.instance().setOnSendOverListener(new SendDataUtils.OnSendOverListener() {
                @Override
                public void finish() {
                    openGetSEWiredMode();
                }
            });
        }else{
            openGetSEWiredMode();
        }
    }



    /**
     * On success, the CPLC lookup begins. On failure, the dialog closes and sending resumes with
     * the list left at five rows, so a later reveal is impossible because the tap guard is already
     * spent.
     */
    private void openGetSEWiredMode(){
        JSONObject jsonObject = JsonUtils.getApud("01");
        DevConUtils.instance().getConn().sendData(jsonObject, SendCategory.CATEGORY_APDU, new SendDataCallback(SendCategory.CATEGORY_APDU,TimeOut.SEND_DATA_TIME_OUT) {
            @Override
            public void onSuccess(String s) {
                L.d(TAG,"APDU onSuccess:" + s);
                getCplc();
            }


            @Override
            public void onFail(int i) {
                L.d(TAG,"APDU onFail:" + i);
                closeDialog();
            }
        });
    }


    /**
     * WsUtils.getCplc may call the wallet service synchronously, so it runs on a new thread.
     * showList is posted to the UI thread because it replaces the adapter. The instance id passed
     * here is not the one getCplc trims, so the full CPLC comes back.
     */
    private void getCplc(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // If the lookup fails, cplc is empty and showList still runs, adding an empty CPLC
                // row.
                cplc =  WsUtils.getCplc(AboutActivity.this, "535A542E57414C4C45542E454E56");
                if (!TextUtils.isEmpty(cplc)){
                    L.d(TAG,cplc);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        L.d(TAG,"notifyDataSetChanged");
                        showList();
                    }
                });

                // Sent from the worker thread right after posting, without waiting for the list
                // update to run.
                closeSEWiredMode();
            }
        }).start();
    }

    /**
     * Sends the getApud("00") APDU. Success, failure and a thrown exception all end in
     * closeDialog, so this step never leaves the dialog showing or sending paused.
     */
    private void closeSEWiredMode(){

        try {
            L.d(TAG,"closeSEWiredMode");
            JSONObject jsonObject = JsonUtils.getApud("00");
            DevConUtils.instance().getConn().sendData(jsonObject, SendCategory.CATEGORY_APDU, new SendDataCallback(SendCategory.CATEGORY_APDU,TimeOut.SEND_DATA_TIME_OUT) {
                @Override
                public void onSuccess(String s) {
                    L.d(TAG,"closeSEWiredMode onSuccess:" + s);
                    closeDialog();
                }


                @Override
                public void onFail(int i) {
                    L.d(TAG,"closeSEWiredMode onFail:" + i);
                    closeDialog();
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            closeDialog();
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Resumes SendDataUtils before dismissing the dialog. The null check and the reset make a
     * second call only resume sending again.
     */
    private void closeDialog(){
        SendDataUtils.instance().setStart();
        if (mLoading != null){
            mLoading.dismiss();
            mLoading = null;
        }
    }
}

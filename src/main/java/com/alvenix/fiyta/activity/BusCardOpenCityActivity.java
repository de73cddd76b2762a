/*
 * Lists the bus-card cities the user has not opened yet and looks up each one's opening fee before
 * the grid can be used. onCreate fills the list in getCityBusCards, then initValue binds the
 * adapter and, when the list is not empty, shows a loading dialog and calls stopSendData.
 * stopSendData pauses SendDataUtils and then sends the APDU built from "01". On success,
 * getOpenCardMoney prices every city on a background thread. closeSEWiredMode then sends the APDU
 * built from "00", and closeDialog restarts SendDataUtils and either refreshes the grid or
 * finishes. Taps on the grid go through the checks in clickItem.
 */
package com.alvenix.fiyta.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvenix.fiyta.ActUtils.DevConUtils;
import com.alvenix.fiyta.ActUtils.JsonUtils;
import com.alvenix.fiyta.ActUtils.SendDataUtils;
import com.alvenix.fiyta.ActUtils.WsUtils;
import com.alvenix.fiyta.R;
import com.alvenix.fiyta.adapter.CityBusCardAdapter;
import com.alvenix.fiyta.application.BaseApplication;
import com.alvenix.fiyta.bean.CardData;
import com.alvenix.fiyta.bean.CityBusCardData;
import com.alvenix.fiyta.consts.SendCategory;
import com.alvenix.fiyta.consts.TimeOut;
import com.alvenix.fiyta.utils.BluetoothUtils;
import com.alvenix.fiyta.utils.L;
import com.alvenix.fiyta.utils.NetUtils;
import com.alvenix.fiyta.utils.PersionUtis;
import com.alvenix.fiyta.utils.SPUtils;
import com.alvenix.fiyta.utils.T;
import com.alvenix.fiyta.views.LoadDialog;
import com.elterix.business.bean.ServerResponse;
import com.yunos.cloudkit.api.callback.SendDataCallback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 开通公交卡城市列表
 *每次做开通卡操作之前 先关闭中转模式，
 * 开通成功之后重新开启
 */
public class BusCardOpenCityActivity extends BaseActivity {
    CityBusCardAdapter adapter;
    /**
     * Cities still available to open. The fee thread writes money and activity flag into these
     * same objects, and the adapter shows them after notifyDataSetChanged.
     */
    List<CityBusCardData> cityBusCardDatas = new ArrayList<>();
    GridView gvCity;
    private static  String TAG="BusCardOpenCityActivity";
    BaseApplication app;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_card_open_city);
        app = (BaseApplication)getApplication();
        app.addActivity(this);
        ImageView   ivStep =(ImageView)findViewById(R.id.ivStep);
        // When Language_type is "0", the step image switches to bus_car_open1e; otherwise the
        // layout's own image stays.
        if(getString(R.string.Language_type).equals("0")){
            ivStep.setImageResource(R.drawable.bus_car_open1e);
        }
        gvCity = (GridView)findViewById(R.id.gvCity);
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView)findViewById(R.id.tvTitle)).setText(R.string.add_bus_card);
        // getCityBusCards must run first, because initValue decides from the list size whether to
        // start the fee lookup.
        getCityBusCards();
        initValue();
    }
    private void initValue(){
        L.d(TAG,"cityBusCardDatas.size() = "+cityBusCardDatas.size());
        adapter = new CityBusCardAdapter(this,cityBusCardDatas);
        gvCity.setAdapter(adapter);
        adapter.setOnClickListener(new CityBusCardAdapter.OnClickListener() {
            @Override
            public void click(int pos) {
                // The index is kept in a field so that onActivityResult can call clickItem again
                // for the same item after the protocol screen returns.
                position =pos;
                clickItem();
            }
        });
        // With an empty list there is no dialog and no device traffic, and SendDataUtils is never
        // paused.
        if(cityBusCardDatas.size()>0) {
            mLoading = LoadDialog.createLoadingDialog(this, getString(R.string.note), getString(R.string.bus_card_city_support_ing));
            mLoading.show();
            stopSendData();
        }
    }

    /**
     * 开通的时候，如果该卡还需要选择城市，先进入城市选择
     */
    private void clickItem(){

        // The checks run in order: protocol agreed, network, Bluetooth, then device link. Each
        // failure returns early, and the protocol screen reports back through request code 6.
        if(!(Boolean)SPUtils.get(this, "SP_PROTOCOL",false)) {
            Intent it = new Intent(this, OpenProtocolActivity.class);
            startActivityForResult(it, 6);
            return;
        }
        if(!NetUtils.isConnected(this)){
            T.show(getString(R.string.not_net));
            return;
        }
        if(!BluetoothUtils.isBluetoothOpen()){
            // After asking to turn Bluetooth on, the method returns, so the user has to tap the
            // item again.
            BluetoothUtils.openBluetooth(this);
            return;
        }
        if(!DevConUtils.instance().isConnected()){
            T.show(getString(R.string.connect_device_fail));
            return;
        }
        CityBusCardData data = cityBusCardDatas.get(position);
        // Cards with this instance id may need a city first. A cityCode of "-1" opens
        // SelectOpenCityActivity with request code 5, and its result is handled in showGDCity.
        if(data.getInstance_id().equals("5943542E55534552")) {
            if(data.getCityCode().equals("-1")){//需要选城市
                Intent it = new Intent(this, SelectOpenCityActivity.class);
                startActivityForResult(it, 5);
            }else{

                Intent it =new Intent(this,BusCardOpenActivity.class);
                it.putExtra("data",data);
                startActivity(it);
            }
        }else{
            Intent it =new Intent(this,BusCardOpenActivity.class);
            it.putExtra("data",data);
            startActivity(it);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        app.removeActivity(this);
    }

    int position=0;
    /**
     * 获取已开通的卡
     * 然后对比，列出未开通的
     */
    public  void getCityBusCards(){
        // Starts from the full city list and then drops every entry whose instance id matches a
        // card the user already holds.
        cityBusCardDatas.addAll(PersionUtis.getBusCitys());
        if(PersionUtis.persionData!=null&&PersionUtis.persionData.getCardDatas()!=null) {
            for(CardData cardData :PersionUtis.persionData.getCardDatas()) {
                for (int i=0;i<cityBusCardDatas.size();i++) {
                    CityBusCardData data =cityBusCardDatas.get(i);
                    // Entries with a null object or an empty id on either side are skipped, so
                    // they stay in the list.
                    if(cardData==null||data==null||TextUtils.isEmpty(cardData.getInstance_id())||TextUtils.isEmpty(data.getInstance_id()))
                        continue;
                    if( cardData.getInstance_id().equals(data.getInstance_id())){
                        cityBusCardDatas.remove(i);
                        // Stepping i back is needed because removing shifts later items down. For
                        // example, after removing index 2, the old index 3 is now at 2 and would
                        // otherwise be skipped.
                        i--;
                    }
                }
            }
        }
    }

    private Dialog mLoading;
    /**
     * 每次做开通卡操作之前 都要先关闭中转模式，
     * 开通成功之后重新开启
     */
    private void stopSendData(){
        // Sending is stopped first. If a send is still running, the APDU waits for its finish
        // callback; otherwise it goes out at once.
        SendDataUtils.instance().setStop();
        if(SendDataUtils.instance().isSending){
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

    private void openGetSEWiredMode(){
        // On failure of this command the dialog closes and the activity finishes without sending
        // the "00" command.
        JSONObject jsonObject =  JsonUtils.getApud("01");
        DevConUtils.instance().getConn().sendData(jsonObject, SendCategory.CATEGORY_APDU, new SendDataCallback(SendCategory.CATEGORY_APDU,TimeOut.SEND_DATA_TIME_OUT) {
            @Override
            public void onSuccess(String s) {
                L.d(BusCardOpenCityActivity.TAG, "APDU onSuccess:" + s);
                getOpenCardMoney();
            }

            @Override
            public void onFail(int i) {
                L.d(BusCardOpenCityActivity.TAG, "APDU onFail:" + i);
                closeDialog(true);
            }
        });
    }

    /**
     * Runs on a new thread because WsUtils.getCplc and cardFee return their results directly from
     * the calling thread.
     */
    private void getOpenCardMoney(){

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The first city that fails stops the loop and finishes the activity; cities
                    // already priced keep their updated values.
                    for (CityBusCardData data : cityBusCardDatas) {

                        String cplc =WsUtils.getCplc(BusCardOpenCityActivity.this,data.getInstance_id());
                        if (TextUtils.isEmpty(cplc)) {
                            T.show(getString(R.string.bus_card_city_support_fail));
                            closeSEWiredMode(true);
                            return;
                        }
                        // Requests the fee using the fixed id string, the card's cplc and its card
                        // id.
                        ServerResponse responseData = WsUtils.cardFee(BusCardOpenCityActivity.this,"1504209900006274",cplc , data.getCard_id());
                        // Only "0000" is parsed. "400814" shows the init_net_fail message, and any
                        // other code shows the generic support failure.
                        if (responseData.getResult_code().equals("0000")) {
                            JSONObject jsonObject = new JSONObject(responseData.getData());
                            String activity_flag = jsonObject.getString("activity_flag");
                            if (activity_flag.equals("0")) { // 未参加活动
                                L.d(TAG,"未参加活动");
                                // Amount is stored in cents, e.g. "12.5" gives 1250; any fraction
                                // of a cent is truncated.
                                data.setMoney(new BigDecimal(jsonObject.getString("charge_amount")).movePointRight(2).intValue());
                            } else { //参加了
                                L.d(TAG,"参加活动");
                                // When activity_flag is anything but "0", activity_amount is used,
                                // with the same conversion to cents.
                                data.setMoney(new BigDecimal(jsonObject.getString("activity_amount")).movePointRight(2).intValue());
                            }
                            data.setActivity_flag(activity_flag);
                        } else {
                            if(responseData.getResult_code().equals("400814")) {
                                T.show(getString(R.string.init_net_fail));
                            }else{
                                T.show(getString(R.string.bus_card_city_support_fail));
                            }
                            closeSEWiredMode(true);
                            return;
                        }
                    }
                    // Every city is priced, so isFinish is false: the grid refreshes and the
                    // activity stays open.
                    closeSEWiredMode(false);
                }catch (Exception e){
                    e.printStackTrace();
                    closeSEWiredMode(true);
                }

            }
        }).start();
    }
    private void closeSEWiredMode(final boolean isFinish){
        try {

            L.d(TAG, "closeSEWiredMode");
            // The dialog closes whether the device reports success or failure, and also if
            // sendData throws.
            JSONObject jsonObject = JsonUtils.getApud("00");
            DevConUtils.instance().getConn().sendData(jsonObject, SendCategory.CATEGORY_APDU, new SendDataCallback(SendCategory.CATEGORY_APDU, TimeOut.SEND_DATA_TIME_OUT) {
                @Override
                public void onSuccess(String s) {
                    L.d(BusCardOpenCityActivity.TAG, "closeSEWiredMode onSuccess:" + s);
                    closeDialog(isFinish);
                }

                @Override
                public void onFail(int i) {
                    L.d(BusCardOpenCityActivity.TAG, "closeSEWiredMode onFail:" + i);
                    closeDialog(isFinish);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            closeDialog(isFinish);
        }
    }

    private void closeDialog(final boolean isFinish){
        // Posted to the UI thread because callers include the fee thread and device callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mLoading != null&&mLoading.isShowing()) {
                    mLoading.dismiss();
                }
                // Every close path restarts sending, which pairs with setStop in stopSendData.
                SendDataUtils.instance().setStart();
                if(isFinish) {
                    finish();
                }else{
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 5 with result 9 carries the chosen city's name and code. Request 6 with result
        // 10 reruns clickItem for the stored position.
        if(requestCode==5&&resultCode==9){
            String name =data.getStringExtra("name");
            String code =data.getStringExtra("code");
            showGDCity(name,code);
        }else if(requestCode==6&&resultCode==10){
            clickItem();
        }
    }

    private void showGDCity(String name,String code){
        for(CityBusCardData data :cityBusCardDatas){

            // Each matching entry takes the chosen city. If the code is still "-1", selection
            // opens again; otherwise BusCardOpenActivity starts with the updated entry.
            if(data.getInstance_id().equals("5943542E55534552")){
                data.setCityName(name);
                data.setCityCode(code);
                adapter.notifyDataSetChanged();
                if(data.getCityCode().equals("-1")){//需要选城市
                    Intent it = new Intent(this, SelectOpenCityActivity.class);
                    startActivityForResult(it,5);
                }else{

                    Intent it =new Intent(this,BusCardOpenActivity.class);
                    it.putExtra("data",data);
                    startActivity(it);
                }
            }
        }
    }
}

/*
 * Lets the user toggle ring and vibration alerts for a lost-phone warning and pushes the resulting
 * notice settings to the connected device. The switches start from the stored SettingData; every
 * change is saved locally, then a settings JSON is built and queued through SendDataUtils while a
 * loading dialog is shown. The send result and Bluetooth state arrive as EventBus events on the
 * main thread, so registering in onCreate and unregistering in onDestroy bracket the activity's
 * life.
 */
package com.alvenix.fiyta.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.alvenix.fiyta.ActUtils.DevConUtils;
import com.alvenix.fiyta.ActUtils.HomeUtils;
import com.alvenix.fiyta.ActUtils.JsonUtils;
import com.alvenix.fiyta.ActUtils.SendDataUtils;
import com.alvenix.fiyta.R;
import com.alvenix.fiyta.application.BaseApplication;
import com.alvenix.fiyta.bean.EventData;
import com.alvenix.fiyta.bean.SendData;
import com.alvenix.fiyta.bean.SettingData;
import com.alvenix.fiyta.consts.SendCategory;
import com.alvenix.fiyta.event.EventSendData;
import com.alvenix.fiyta.utils.BluetoothUtils;
import com.alvenix.fiyta.utils.L;
import com.alvenix.fiyta.utils.PersionUtis;
import com.alvenix.fiyta.utils.T;
import com.alvenix.fiyta.views.LoadDialog;
import com.alvenix.fiyta.views.SwitchButton;
import com.yunos.cloudkit.tools.CKUserTrackUtils;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LostActivity extends BaseActivity{
    private static final String TAG = "LostActivity";
    SwitchButton sButtonVibration;
    SwitchButton sButtonRing;
    JSONObject jsonObject;
    Dialog mLoading;
    BaseApplication app;
    SettingData settingData;
    /**
     * True when at least one of the two switches is on; it goes into the JSON sent to the device
     * and is stored as missphone only after the device confirms.
     */
    boolean isMissphone = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lost);
        EventBus.getDefault().register(this);
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView)findViewById(R.id.tvTitle)).setText(R.string.lost_phone);
        sButtonRing = (SwitchButton) findViewById(R.id.sButtonRing);
        sButtonVibration = (SwitchButton) findViewById(R.id.sButtonVibration);
        settingData = PersionUtis.persionData.getSettingData();
        // Stored data without settings gets a fresh SettingData attached, so the later setters and
        // saves always have an object to write to.
        if (settingData == null) {
            settingData = new SettingData();
            PersionUtis.persionData.setSettingData(settingData);
        }
        sButtonRing.setChecked(settingData.isRing());
        sButtonVibration.setChecked(settingData.isVibration());
        // The listener is attached after setChecked(), so restoring the saved state does not
        // trigger a send.
        sButtonRing.setOnCheckedChangeListener(onCheckedChangeListener);
        sButtonVibration.setOnCheckedChangeListener(onCheckedChangeListener);
    }
    CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // For example, ring off and vibration on gives isMissphone true; only both off gives
            // false.
            if (!sButtonRing.isChecked() && !sButtonVibration.isChecked()) {
                L.d(TAG,"关");
                isMissphone = false;
            } else {
                L.d(TAG,"开");
                isMissphone = true;
            }
            // Switch states are saved right away, before the device answers; missphone itself is
            // updated only in the success branch of the event handler.
            settingData.setRing(sButtonRing.isChecked());
            settingData.setVibration(sButtonVibration.isChecked());
            PersionUtis.savePersionData(LostActivity.this);
            getAllStatus();
        }
    };



    /**
     * 点击开关回调
     */
    private void getAllStatus() {
        // The JSON carries every notice setting from settingData plus the computed isMissphone and
        // the stored secondTime, so the device receives the full setting set on each toggle.
        JSONObject jsonObject = JsonUtils.getSettingSendFromApp(settingData.isAll(), settingData.isCall(), settingData.isMessage(), settingData.isWechat(), settingData.isQq(), settingData.isTaobao(), settingData.isAlipay(), settingData.isOther(), settingData.isVibrator(), settingData.isStepcount(),  isMissphone,PersionUtis.persionData.getSecondTime());
        // A null JSON only shows an error; Bluetooth off closes the screen silently; a
        // disconnected device shows an error and closes; only the last branch sends.
        if (jsonObject == null) {
            T.show(getString(R.string.json_data_error));
        } else if (!BluetoothUtils.isBluetoothOpen()) {
            finish();
        } else if (!DevConUtils.instance().isConnected()) {
            T.show(getString(R.string.connect_device_fail));
            finish();
        } else {
            L.d(jsonObject.toString());
            mLoading = LoadDialog.createLoadingNoTextDialog(LostActivity.this, getString(R.string.note), getString(R.string.set_notice_ing));
            mLoading.show();
            // The CATEGORY_NOTICE category is what onEventMainThread(EventSendData) filters on to
            // dismiss the dialog and handle the result.
            SendData sendData = new SendData(jsonObject,SendCategory.CATEGORY_NOTICE,true);
            SendDataUtils.instance().addSendData(sendData);
        }
    }


    /**
     * 设置成功回调
     * @param eventSendData
     */
    public void onEventMainThread(EventSendData eventSendData) {
        // Events of any other category are ignored and leave the dialog showing.
        if (eventSendData.getCategory() == SendCategory.CATEGORY_NOTICE) {
            if (mLoading != null) {
                mLoading.dismiss();
            }
            if (eventSendData.isSuccess()) {
                L.d(TAG,"设置成功");
                // On success the state is saved again with missphone, the home settings are
                // refreshed, and a click event keyed "linklost " (with its trailing space) is
                // recorded with value "1" or "0".
                settingData.setMissphone(isMissphone);
                settingData.setRing(sButtonRing.isChecked());
                settingData.setVibration(sButtonVibration.isChecked());
                PersionUtis.savePersionData(LostActivity.this);

                HomeUtils homeUtils=new HomeUtils(this,app);
                homeUtils.updateSet(this);

                Map<String,String> map=new HashMap<String, String>();
                map.put("linklost ",isMissphone ? "1":"0");
                CKUserTrackUtils.ctrlClick(this.getClass().getName(), "linklost ", map);
            } else {
                // On failure the screen closes, but the switch states saved in onCheckedChanged
                // stay stored.
                T.show(getString(R.string.set_notice_error));
                finish();
            }
        }
    }

    /**
     * 蓝牙回调
     * @param eventData
     */
    public void onEventMainThread(EventData eventData) {
        // Type 0 enables both switches, type 1 disables them, and any other type leaves them
        // unchanged.
        if (eventData.getType() == 0) {
            setEnabled(true);
        } else if (eventData.getType() == 1) {
            setEnabled(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
    private void setEnabled(boolean enabled) {
        sButtonRing.setEnabled(enabled);
        sButtonVibration.setEnabled(enabled);
    }
}

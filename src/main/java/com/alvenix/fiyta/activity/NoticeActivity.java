/*
 * Lets the user turn device reminders for phone notifications on or off, through one master switch
 * and seven per-source switches, and pushes each change to the connected device. onCreate loads
 * the switches from the shared SettingData in PersionUtis.persionData, creating an empty one if
 * there is none. It then attaches two listeners that keep the master and child switches consistent
 * without setting each other off. Every change goes through getAllStatus, which builds a JSON
 * packet and queues it with SendDataUtils under CATEGORY_NOTICE. The result comes back later as an
 * EventSendData on the EventBus. Only a successful result copies the switch states into
 * SettingData and saves them, so the saved settings trail the screen until the device confirms.
 */
package com.alvenix.fiyta.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvenix.fiyta.ActUtils.DevConUtils;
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

public class NoticeActivity extends BaseActivity {

    private static final String TAG = "NoticeActivity";
    /**
     * The master switch plus seven per-source switches. After any child changes, the master is
     * checked exactly when at least one child is checked.
     */
    SwitchButton swAll,sButtonCall,sButtonMessage,sButtonWx,sButtonQQ,sButtonTaobao,sButtonZhifubao,sButtonOther;
    JSONObject jsonObject;
    /**
     * Loading dialog shown while a send is pending. The result handler dismisses it and sets it to
     * null, so a later event does not dismiss it again.
     */
    Dialog mLoading;
    /**
     * Container of the seven per-source switches, shown only while the master switch is on.
     */
    LinearLayout llSwitch;
    /**
     * This is the same object held by PersionUtis.persionData. The setters in onEventMainThread
     * therefore change the shared data that savePersionData writes.
     */
    SettingData settingData;
    BaseApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        // Registers for EventSendData and EventData. This is paired with the unregister in
        // onDestroy; without it the bus would keep delivering to, and holding, a finished
        // activity.
        EventBus.getDefault().register(this);
        llSwitch = (LinearLayout)findViewById(R.id.llSwitch);

        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView)findViewById(R.id.tvTitle)).setText(R.string.remind_noti);
        swAll = (SwitchButton) findViewById(R.id.swAll);
        sButtonCall = (SwitchButton) findViewById(R.id.sButtonCall);
        sButtonMessage = (SwitchButton) findViewById(R.id.sButtonMessage);
        sButtonWx = (SwitchButton) findViewById(R.id.sButtonWx);
        sButtonQQ = (SwitchButton) findViewById(R.id.sButtonQQ);
        sButtonTaobao = (SwitchButton) findViewById(R.id.sButtonTaobao);
        sButtonZhifubao = (SwitchButton) findViewById(R.id.sButtonZhifubao);
        sButtonOther = (SwitchButton) findViewById(R.id.sButtonOther);
        // If no settings exist yet, a default SettingData is attached to the shared personal data.
        // Later setters and saves then have an object to write into.
        settingData = PersionUtis.persionData.getSettingData();
        if(settingData == null) {
            settingData = new SettingData();
            PersionUtis.persionData.setSettingData(settingData);
        }
        // Saved states are applied before any listener is attached, so restoring them sends
        // nothing to the device.
        swAll.setChecked(settingData.isAll());
        sButtonCall.setChecked(settingData.isCall());
        sButtonMessage.setChecked(settingData.isMessage());
        sButtonWx.setChecked(settingData.isWechat());
        sButtonQQ.setChecked(settingData.isQq());
        sButtonTaobao.setChecked(settingData.isTaobao());
        sButtonZhifubao.setChecked(settingData.isAlipay());
        sButtonOther.setChecked(settingData.isOther());
        swAll.setOnCheckedChangeListener(onAllCheckChangeListener);
        sButtonCall.setOnCheckedChangeListener(onCheckedChangeListener);
        sButtonMessage.setOnCheckedChangeListener(onCheckedChangeListener);
        sButtonWx.setOnCheckedChangeListener(onCheckedChangeListener);
        sButtonQQ.setOnCheckedChangeListener(onCheckedChangeListener);
        sButtonTaobao.setOnCheckedChangeListener(onCheckedChangeListener);
        sButtonZhifubao.setOnCheckedChangeListener(onCheckedChangeListener);
        sButtonOther.setOnCheckedChangeListener(onCheckedChangeListener);

        // Visibility is set here once because getAllStatus, which also sets it, only runs after a
        // change.
        if(swAll.isChecked()) {
            llSwitch.setVisibility(View.VISIBLE);
        } else {
            llSwitch.setVisibility(View.GONE);
        }

    }

    /**
     * Handles a change to any child switch. It sets the master to the OR of all seven children:
     * turning off the last checked child turns the master off, and turning on any one child turns
     * it on.
     */
    CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // The master's listener is detached first so that setChecked does not run
            // onAllCheckChangeListener. That listener would force every child to the master's new
            // value and undo the user's single choice.
            swAll.setOnCheckedChangeListener(null);
            if(sButtonCall.isChecked() || sButtonMessage.isChecked() || sButtonWx.isChecked()||sButtonQQ.isChecked()
                    ||sButtonTaobao.isChecked() ||sButtonZhifubao.isChecked() ||sButtonOther.isChecked()) {
                swAll.setChecked(true);
            } else {
                swAll.setChecked(false);
            }
            swAll.setOnCheckedChangeListener(onAllCheckChangeListener);

            // One packet is sent for each child change, carrying the full set of states.
            getAllStatus();
        }
    };
    /**
     * Handles the user flipping the master switch. It copies the new state to all seven children
     * and sends a single packet.
     */
    CompoundButton.OnCheckedChangeListener onAllCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // Child listeners are removed while the children are set. Otherwise each setChecked
            // would re-enter onCheckedChangeListener and send up to seven extra packets.
            sButtonCall.setOnCheckedChangeListener(null);
            sButtonMessage.setOnCheckedChangeListener(null);
            sButtonWx.setOnCheckedChangeListener(null);
            sButtonQQ.setOnCheckedChangeListener(null);
            sButtonTaobao.setOnCheckedChangeListener(null);
            sButtonZhifubao.setOnCheckedChangeListener(null);
            sButtonOther.setOnCheckedChangeListener(null);

            sButtonCall.setChecked(isChecked);
            sButtonMessage.setChecked(isChecked);
            sButtonWx.setChecked(isChecked);
            sButtonQQ.setChecked(isChecked);
            sButtonTaobao.setChecked(isChecked);
            sButtonZhifubao.setChecked(isChecked);
            sButtonOther.setChecked(isChecked);

            // Reattached only after all seven are set, so later taps on a child are handled again.
            sButtonCall.setOnCheckedChangeListener(onCheckedChangeListener);
            sButtonMessage.setOnCheckedChangeListener(onCheckedChangeListener);
            sButtonWx.setOnCheckedChangeListener(onCheckedChangeListener);
            sButtonQQ.setOnCheckedChangeListener(onCheckedChangeListener);
            sButtonTaobao.setOnCheckedChangeListener(onCheckedChangeListener);
            sButtonZhifubao.setOnCheckedChangeListener(onCheckedChangeListener);
            sButtonOther.setOnCheckedChangeListener(onCheckedChangeListener);
            getAllStatus();
        }
    };

    /**
     * Builds the full settings packet from the current switch states and queues it. Vibrator,
     * step-count and anti-lost values come from the saved settings, not from this screen.
     */
    private void getAllStatus() {

        // Keeps the child list visible only while the master is on.
        if(swAll.isChecked()) {
            llSwitch.setVisibility(View.VISIBLE);
        } else {
            llSwitch.setVisibility(View.GONE);
        }
        // The switch values come from the widgets, and the last argument comes from
        // PersionUtis.persionData.getSecondTime().
        jsonObject = JsonUtils.getSettingSendFromApp(swAll.isChecked(), sButtonCall.isChecked(), sButtonMessage.isChecked()
                , sButtonWx.isChecked(), sButtonQQ.isChecked(), sButtonTaobao.isChecked(), sButtonZhifubao.isChecked()
                ,sButtonOther.isChecked(),settingData.isVibrator(), settingData.isStepcount()
                ,settingData.isMissphone(), PersionUtis.persionData.getSecondTime());
        // A null packet shows a toast and sends nothing. SettingData is written only on a success
        // event, so the saved state stays as it was.
        if(jsonObject == null) {
            T.show(getString(R.string.json_data_error));
            return;
        }

        // With Bluetooth off, the screen closes without a message. The switch changes are not
        // saved because SettingData was not updated.
        if(!BluetoothUtils.isBluetoothOpen()) {
            finish();
            return;
        }

        // Unlike the Bluetooth check, this case shows a toast before closing. The unsaved changes
        // are dropped in the same way.
        if(!DevConUtils.instance().isConnected()) {
            T.show(getString(R.string.connect_device_fail));
            finish();
            return;
        }
        L.d(jsonObject.toString());
        // The dialog stays up until a CATEGORY_NOTICE result event arrives.
        mLoading = LoadDialog.createLoadingNoTextDialog(NoticeActivity.this,getString(R.string.note),getString(R.string.set_notice_ing));
        mLoading.show();
        // SendData gets true as its third argument here, while the notification listener passes
        // false.
        SendData sendData = new SendData(jsonObject, SendCategory.CATEGORY_NOTICE,true);
        SendDataUtils.instance().addSendData(sendData);

    }

    /**
     * Receives send results on the main thread. Events of any other category, such as the
     * per-notification sends, are ignored.
     */
    public void onEventMainThread(EventSendData event) {
        if (event.getCategory() == SendCategory.CATEGORY_NOTICE) {
            if(mLoading != null) {
                mLoading.dismiss();
                mLoading = null;
            }
            // Only a confirmed send stores the states. On failure, a toast is shown and the screen
            // closes, so the next open shows the last confirmed states.
            if(event.isSuccess()) {
                settingData.setAll(swAll.isChecked());
                settingData.setCall(sButtonCall.isChecked());
                settingData.setWechat(sButtonWx.isChecked());
                settingData.setMessage(sButtonMessage.isChecked());
                settingData.setQq(sButtonQQ.isChecked());
                settingData.setTaobao(sButtonTaobao.isChecked());
                settingData.setAlipay(sButtonZhifubao.isChecked());
                settingData.setOther(sButtonOther.isChecked());
                // Saves the whole personal data object, which contains this SettingData.
                PersionUtis.savePersionData(this);

                //用户来电
                Map<String, String> phoneCallProps = new HashMap<String, String>();
                phoneCallProps.put("phone_call",sButtonCall.isChecked() ? "1" : "0");
                CKUserTrackUtils.ctrlClick(getClass().getName(), "phone_call", phoneCallProps);
                //消息
                Map<String, String> messageProps = new HashMap<String, String>();
                messageProps.put("message",sButtonMessage.isChecked() ? "1" : "0");
                CKUserTrackUtils.ctrlClick(getClass().getName(), "message", messageProps);
                //微信
                Map<String, String> wechatProps = new HashMap<String, String>();
                wechatProps.put("Weichat",sButtonWx.isChecked() ? "1" : "0");
                CKUserTrackUtils.ctrlClick(getClass().getName(), "Weichat", wechatProps);
                //QQ
                Map<String, String> qqProps = new HashMap<String, String>();
                qqProps.put("QQ",sButtonQQ.isChecked() ? "1" : "0");
                CKUserTrackUtils.ctrlClick(getClass().getName(), "QQ", qqProps);
                //淘宝
                Map<String, String> taobaoProps = new HashMap<String, String>();
                taobaoProps.put("Taobao",sButtonTaobao.isChecked() ? "1" : "0");
                CKUserTrackUtils.ctrlClick(getClass().getName(), "Taobao", taobaoProps);
                //支付宝
                Map<String, String> alipayProps = new HashMap<String, String>();
                alipayProps.put("Alipay",sButtonZhifubao.isChecked() ? "1" : "0");
                CKUserTrackUtils.ctrlClick(getClass().getName(), "Alipay", alipayProps);
                //其他
                Map<String, String> otherProps = new HashMap<String, String>();
                otherProps.put("Else",sButtonOther.isChecked() ? "1" : "0");
                CKUserTrackUtils.ctrlClick(getClass().getName(), "Else", otherProps);
                //整体的
                Map<String, String> allProps = new HashMap<String, String>();
                // The master switch is reported last, under the key "whole".
                allProps.put("whole",swAll.isChecked() ? "1" : "0");
                CKUserTrackUtils.ctrlClick(getClass().getName(), "whole", allProps);
            } else {
                T.show(getString(R.string.set_notice_error));
                finish();
            }
        }
    }

    /**
     * EventData type 0 enables every switch and type 1 disables them. Any other type leaves them
     * unchanged.
     */
    public void onEventMainThread(EventData event) {
        if(event.getType() == 0) {
            setEnabled(true);
        } else if(event.getType() == 1) {
            setEnabled(false);
        }
    }

    /**
     * Covers the master and all seven children, so no switch can be toggled while disabled.
     */
    private void setEnabled(boolean isEanbled) {
        swAll.setEnabled(isEanbled);
        sButtonCall.setEnabled(isEanbled);
        sButtonWx.setEnabled(isEanbled);
        sButtonMessage.setEnabled(isEanbled);
        sButtonQQ.setEnabled(isEanbled);
        sButtonTaobao.setEnabled(isEanbled);
        sButtonZhifubao.setEnabled(isEanbled);
        sButtonOther.setEnabled(isEanbled);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After this call, send results are no longer delivered here, so the outcome of a send
        // still pending is never saved by this screen.
        EventBus.getDefault().unregister(this);
    }
}
